/*
 * Builds MIME-style content type strings from a media data set number and a file path's extension.
 */
package com.elbeno.copymydata.httpserver;

import com.elbeno.copymydata.core.DLog;

public class CMDUtilsHttp
{
    private static final String TAG = "CMDUtilsHttp";

    /**
     * Data sets 3, 4 and 5 map to image, audio and video; any other value logs a warning and uses
     * application. For example, "/sdcard/a.jpg" with 3 gives "image/jpg", and "/sdcard/a" with 9
     * gives "application/binary".
     */
    public static String getDataSetContentType(
                    String  aMediaPath,
                    int     aDataSet )
    {
        String      major;
        String      minor = "binary";
        String      contentType;

        switch(aDataSet)
        {
            case 3:
                major = "image";
                break;
            case 4:
                major = "audio";
                break;
            case 5:
                major = "video";
                break;

            default:
                warnit("getDataSetContentType, Unexpected DataSet: " + aDataSet);
                major = "application";
                break;
        }

        contentType = getContentType(aMediaPath, major, minor);

        logit("getDataSetContentType, Path: " + aMediaPath + ", Type: " + contentType);
        return (contentType);
    }

    public static String getContentType(
                    String  aMediaPath,
                    String  aMajor,
                    String  aDefaultMinor )
    {
        String      minor;
        String      contentType;

        minor       = getFileExtension(aMediaPath);

        // An empty extension, from a path with no dot or one ending in a dot, falls back to the
        // default minor type.
        if (minor.isEmpty())
        {
            minor = aDefaultMinor;
        }

        contentType = aMajor + "/" + minor;

        logit("getContentType, File: " + aMediaPath + ", Type: " + contentType);
        return (contentType);
    }

    /**
     * Returns the text after the last dot anywhere in the path, not only in the file name. So
     * "dir.v2/file" gives "v2/file", "file." gives "", and a null path throws.
     */
    public static String getFileExtension(
                    String	aPath)
    {
        int		dotPos;
        String	extn = "";

        dotPos = aPath.lastIndexOf(".");

        if (dotPos != -1)
        {
            extn = aPath.substring(dotPos+1);
        }

        return(extn);
    }

    private static void traceit(String aText) {DLog.verbose(TAG, aText);}
    private static void logit(String aText) {DLog.log(TAG, aText);}
    private static void warnit(String aText) {DLog.warn(TAG, aText);}
    private static void errorit(String aText) {DLog.error(TAG, aText);}
}
