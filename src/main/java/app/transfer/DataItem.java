/*
 * Carries one transferable item as mostly string fields that default to empty strings, with the
 * data type defaulting to 10000. The fields are filled through setters, for example by
 * MessagesAccess, and DataAccess reads the data type and ids back to route requests. toJson writes
 * the string fields under fixed keys, leaving out the data type, raw bytes and timestamp. toString
 * includes the data type and raw bytes.
 */
package app.transfer;

import java.util.Arrays;

import org.json.JSONObject;

import app.logging.Logger;

public class DataItem {
    private int dataType =  10000;
    private String itemId = "";
    private String itemSize = "";
    private String accountId = "";
    private String globalId = "";
    private String readableSummary = "";
    private String relativePath = "";
    private String metaData = "";
    private String modifiedStamp = "";
    /**
     * Null until setRawData is called; Arrays.toString in toString renders null as "null".
     */
    private byte[] rawData;
    private String bucket = "";
    private long timestamp;

    public byte[] getRawData() {
        return rawData;
    }

    public int getDataType() {
        return dataType;
    }

    public String getModifiedStamp() {
        return modifiedStamp;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setItemSize(String size) {
        itemSize = size;
    }

    public void setModifiedStamp(String stamp) {
        modifiedStamp = stamp;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Builds a new object on each call. Any exception while adding keys is logged and null is
     * returned instead of a partial object, so callers must handle null.
     */
    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            result.put("modifiedStamp", modifiedStamp);
            result.put("globalID", globalId);
            result.put("itemID", itemId);
            result.put("accountID", accountId);
            result.put("readableSummary", readableSummary);
            result.put("itemSize", itemSize);
            result.put("metaData", metaData);
            result.put("bucket", bucket);
            // For example, itemId "42" with an empty summary gives relativePath "42" even when a
            // path is set.
            if (relativePath == null || readableSummary.length() == 0) {
                // Fall back to the item id when there is no relative path or no readable summary
                result.put("relativePath", itemId);
            } else {
                result.put("relativePath", relativePath);
            }
        } catch (Exception ex) {
            Logger.warn("DataItem", "toJson, Exception: " + ex);
            result = null;
        }
        return result;
    }

    @Override
    public String toString() {
        // Labels differ from field names, for example accountId prints as mParentAccountId; bucket
        // and timestamp are not printed.
        return "DataItem{" +
                ", mDataType=" + dataType +
                ", mItemId='" + itemId + '\'' +
                ", mItemSize='" + itemSize + '\'' +
                ", mParentAccountId='" + accountId + '\'' +
                ", mGlobalItemId='" + globalId + '\'' +
                ", mReadableSummary='" + readableSummary + '\'' +
                ", mRelativePath='" + relativePath + '\'' +
                ", mMetaData='" + metaData + '\'' +
                ", mRawData=" + Arrays.toString(rawData) +
                ", mModifiedStamp='" + modifiedStamp + '\'' +
                '}';
    }
}
