package com.elbeno.copymydata.httpserver;

/**
 * Wraps one integer result code; 0 means success and any other value is a failure reason.
 */
public class Result {    
    /*
     * Result codes.
     */
    public final static int RESULT_OK= 0;
    public final static int RESULT_NOT_SUPPORTED= 1;
    /**
     * This value is the same number as the HTTP "No Content" status.
     */
    public final static int RESULT_NO_CONTENT= 204;
    public final static int RESULT_DATA_ACCESS_CONTENT_TYPE_NOT_SUPPORTED= 1000;
    public final static int RESULT_ACCOUNT_NOT_FOUND= 5101;
    public final static int RESULT_FOLDER_NOT_FOUND= 5102;
    public final static int RESULT_ITEM_NOT_FOUND= 5103;
    /**
     * The three values ending in BASE start ranges for detail codes; the missing field JSON codes
     * run from 1900 to 1907, below the JSON parse base of 1920.
     */
    public final static int RESULT_REMOTE_DATA_ACCESS_NETWORK_ERROR_BASE= 1024;
    public final static int RESULT_REMOTE_DATA_ACCESS_JSON_PARSE_ERROR_BASE= 1920;
    public final static int RESULT_REMOTE_DATA_ACCESS_JSON_PARSE_MISSING_ITEMID= 1900;
    public final static int RESULT_REMOTE_DATA_ACCESS_JSON_PARSE_MISSING_GLOBALID= 1901;
    public final static int RESULT_REMOTE_DATA_ACCESS_JSON_PARSE_MISSING_ACCOUNTID= 1902;
    public final static int RESULT_REMOTE_DATA_ACCESS_JSON_PARSE_MISSING_MODIFIEDSTAMP= 1903;
    public final static int RESULT_REMOTE_DATA_ACCESS_JSON_PARSE_MISSING_SUMMARIES_ARRAY= 1904;
    public final static int RESULT_REMOTE_DATA_ACCESS_JSON_PARSE_MISSING_HUMANREADABLESUMMARY= 1905;
    public final static int RESULT_REMOTE_DATA_ACCESS_JSON_PARSE_MISSING_ITEMSIZE= 1906;
    public final static int RESULT_REMOTE_DATA_ACCESS_JSON_PARSE_MISSING_RELATIVEPATH= 1907;
    public final static int RESULT_REMOTE_DATA_ACCESS_FILE_DATA_MODE_ERROR_BASE= 1950;
    
    /**
     * Codes from 5000 to 5008 are reported by test runs; they are separate from the 5101 to 5103
     * not found codes.
     */
    public final static int RESULT_TEST_COULD_NOT_FIND_DATATYPE_FOLDER= 5000;
    public final static int RESULT_TEST_COULD_NOT_FIND_ACCOUNTS_FOLDER= 5001;
    public final static int RESULT_TEST_COULD_NOT_FIND_ACCOUNT= 5002;
    public final static int RESULT_TEST_COULD_NOT_FIND_ITEM= 5003;
    public final static int RESULT_TEST_SUMMARY_TYPE_NOT_SUPPORTED= 5004;
    public final static int RESULT_TEST_COULD_NOT_FIND_ITEM_ACCOUNT_FOLDER= 5005;
    public final static int RESULT_TEST_PARENT_ACCOUNT_ID_IS_NOT_SET= 5006;
    public final static int RESULT_TEST_COULD_NOT_CREATE_ITEM= 5007;
    public final static int RESULT_TEST_COULD_NOT_DELETE_ITEM= 5008;
    
    public final static int RESULT_TEST_APP_NO_PRIMARY_ACCOUNTS= 6000;
    public final static int RESULT_TEST_APP_NO_SECONDARY_ACCOUNTS= 6001;
    
    /*
     * The result code passed back by methods, so that a failure can be reported
     * as precisely as possible.
     * 
     * Result code should be one of the RESULT_XXX values.
     */
    private int mResultCode= Result.RESULT_OK;
    Result(int aResultCode) {
        mResultCode= aResultCode;
    }
    /*
     * Get the actual result code so that a very precise reason code can be determined.
     */
    int resultCode() {
        return mResultCode;
    }
    /*
     * Helper to let callers check if the result is okay or not.
     */
    boolean isOk() {
        // Only RESULT_OK counts as success; any other code, including 204, is reported as not OK.
        return (mResultCode == Result.RESULT_OK);
    }    
}
