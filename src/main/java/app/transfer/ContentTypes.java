/*
 * Builds MIME-style content types: the text after the last dot of a path becomes the subtype, or a
 * given default when there is none. The data set number picks the top-level type. For example,
 * data set 3 with "pics/cat.png" gives "image/png", while data set 7 with "notes" logs a warning
 * and gives "application/binary".
 */
package app.transfer;

import app.logging.Logger;

public abstract class ContentTypes {

    public static String buildContentType(String filePath, String mimeType, String defExtension) {
        String ext = getFileExtension(filePath);
        if (ext.equals("")) ext = defExtension;
        String result = mimeType + "/" + ext;
        return result;
    }

    public static String getDataSetContentType(String filePath, int dataSet) {
        String mimeType;
        switch (dataSet) {
            case 3:
                mimeType = "image";
                break;
            case 4:
                mimeType = "audio";
                break;
            case 5:
                mimeType = "video";
                break;
            default:
                Logger.warn("CMDUtilsHttp", "getDataSetContentType, Unexpected DataSet: " + dataSet);
                mimeType = "application";
                break;
        }
        String result = buildContentType(filePath, mimeType, "binary");
        return result;
    }

    public static String getFileExtension(String filePath) {
        String result = "";
        // The search covers the whole path, so "v1.2/readme" yields "2/readme" and a trailing dot
        // yields an empty extension.
        int index = filePath.lastIndexOf(".");
        if (index != -1) {
            result = filePath.substring((index + 1));
        }
        return result;
    }
}
