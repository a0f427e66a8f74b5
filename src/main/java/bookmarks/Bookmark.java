/*
 * Holds one bookmark's id, title, URL and favicon bytes, and turns the first three into a JSON
 * object encoded as bytes.
 */
package bookmarks;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark {

    private String bookmarkId;
    private String bookmarkTitle;
    private String bookmarkUrl;
    private byte[] bookmarkFavicon;

    public Bookmark(String bookmarkId,
                    String bookmarkTitle,
                    String bookmarkUrl,
                    byte[] bookmarkFavicon) {

        this.bookmarkId = bookmarkId;
        this.bookmarkTitle = bookmarkTitle;
        this.bookmarkUrl = bookmarkUrl;
        this.bookmarkFavicon = bookmarkFavicon;
    }

    /**
     * Returns the text of a JSON object with the keys id, title and url, encoded in the platform
     * default charset. The favicon is left out, and null is returned if building the JSON fails.
     */
    public byte[] serialize() {
        try {
            JSONObject jsonBookmark = new JSONObject();
            jsonBookmark.put("id", this.bookmarkId);
            jsonBookmark.put("title", this.bookmarkTitle);
            jsonBookmark.put("url", this.bookmarkUrl);

            return jsonBookmark.toString().getBytes();
        } catch (JSONException e) {
            new StringBuilder().append("Bookmark could not be serialized. error=").append(e.toString());
            return null;
        }
    }

}
