/*
 * Maps an integer data-item type to a generator implementing CMDGenerateAPI, keeping the latest
 * one in static fields so repeated requests for the same type reuse it. getGenerator compares the
 * requested type with the cached type. On a mismatch or an empty cache it clears the cache, asks
 * createGenerator for a new instance, and caches it only when one was built. Asking for a
 * different type therefore discards the previous generator and whatever it held.
 */
package com.elbeno.copymydata.httpserver;

import com.elbeno.copymydata.core.DLog;

public class CMDGenerateFactory {

    //
    //
    private static final String TAG = "CMDGenerateFactory";

    //
    //
    private static CMDGenerateAPI mCurrentGenerator = null;
    /**
     * -1 means no generator is cached; it is reset at the start of every fresh lookup, so a failed
     * creation leaves the cache empty.
     */
    private static int mCurrentType = -1;

    /*
     * createGenerator
     */
    private static CMDGenerateAPI createGenerator(int aDataItemType) {

        //
        CMDGenerateAPI generator = null;

        //
        // Create a generator based on the data content type...
        switch (aDataItemType) {

            case 0:
                generator = new CMDGenerateContacts();
                break;

            case 1:
                generator = new CMDGenerateCalendar();
                break;

            case 7:
                generator = new CMDGenerateBookmarks();
                break;

            case 8:
                generator = new CMDGenerateInstalledApps();
                break;

            case 9:
                generator = new CMDGenerateSettings();
                break;

            // Types 10 through 14 all get an audio generator, and the exact type is passed on to
            // its constructor.
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
                generator = new CMDGenerateAudio(aDataItemType);
                break;

            case 15:
                generator = new CMDGenerateVideo(aDataItemType);
                break;

            case 16:
                generator = new CMDGenerateEBooks(aDataItemType);
                break;

            case 17:
                generator = new CMDGenerateCloudAccounts(aDataItemType);
                break;

            // Types not listed, such as 2 through 6, give null.
            default:

                //
                // It's an error!
                generator = null;
                break;
        }

        //
        return generator;
    }

    /*
     * getGenerator
     */
    public static CMDGenerateAPI getGenerator(int aDataItemType) {
        //
        // Asking for different data type than we currently have?
        CMDGenerateAPI generator = null;
        // Example: with type 16 cached, asking for 16 returns the same instance, while asking for
        // 0 builds a contacts generator and replaces it.
        if ((mCurrentType != aDataItemType) ||
                (mCurrentGenerator == null)) {

            // different or not yet created...
            mCurrentGenerator = null;
            mCurrentType = -1;

            //
            generator = createGenerator(aDataItemType);

            //
            if (generator != null) {
                // Caching only on success means an unknown type returns null, and the next call
                // for any type builds a new generator.
                mCurrentGenerator = generator;
                mCurrentType = aDataItemType;
            }
        }
        else {

            //
            // We can just use the existing item...
            generator = mCurrentGenerator;
        }

        //
        return generator;
    }

    //
    // Logging helpers
    @SuppressWarnings("unused")
    private static void traceit(String aText) {
        DLog.verbose(TAG, aText);
    }
    private static void logit(String aText) {
        DLog.log(TAG, aText);
    }
    private static void warnit(String aText) {
        DLog.warn(TAG, aText);
    }
    private static void errorit(String aText) {
        DLog.error(TAG, aText);
    }
}
