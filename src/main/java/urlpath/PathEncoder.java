/*
 * Rebuilds a URL's path and query with each path segment and each query key and value UTF-8
 * form-encoded, so a space becomes '+'. A trailing '/' or bare '?' that split drops is put back,
 * and the kept query pairs are rejoined with '&'.
 */
package urlpath;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PathEncoder {

    private String url;

    public PathEncoder(String url) {
        this.url = url;
    }

    public String normalize() {
        String[] partsByQ = url.split("\\?");

        // More than one '?' returns "/", as does "?" alone, which split turns into an empty array.
        if (partsByQ == null || partsByQ.length == 0 || partsByQ.length > 2) {
            return "/";
        }

        String[] pathNodes = partsByQ[0].split("/");
        if (pathNodes == null) {
            return "/";
        }

        Uri u = Uri.parse("/");
        for (String node : pathNodes) {
            try {
                // withAppendedPath takes an already-encoded segment, so the value is not encoded a
                // second time.
                u = Uri.withAppendedPath(u, URLEncoder.encode(node, StandardCharsets.UTF_8.name()));
            } catch (UnsupportedEncodingException e) {
                u = Uri.withAppendedPath(u, node);
            }
        }

        String  path = u.getEncodedPath();

        // add the last trailing / back
        if (pathNodes.length > 1 && partsByQ[0].endsWith("/")) {
            path += "/";
        }

        // add the last trailing ? back
        if (partsByQ.length == 1 && url.endsWith("?")) {
            path += "?";
        }

        if (partsByQ.length == 2) {
            String[] kvPairs = partsByQ[1].split("&");

            List<String> pairs = new ArrayList<>();
            for (String kvPair : kvPairs) {
                if (kvPair.contains("=")) {
                    String[] kv = kvPair.split("=");
                    // "k=v=w" splits into three parts and "=" into none, so both are dropped; "k="
                    // splits into just "k" and comes out as "k=".
                    if (kv == null || kv.length == 0 || kv.length > 2) {
                        continue;
                    }

                    String key   = kv[0];
                    String value = (kv.length == 2) ? kv[1] : "";

                    StringBuffer p = new StringBuffer();
                    try {
                        p.append(URLEncoder.encode(key, StandardCharsets.UTF_8.name()));
                        if (kv.length > 0) {
                            p.append("=");
                        }
                        p.append(URLEncoder.encode(value, StandardCharsets.UTF_8.name()));
                    } catch (UnsupportedEncodingException uee) {
                    }

                    pairs.add(p.toString());
                } else {
                    try {
                        pairs.add(URLEncoder.encode(kvPair, StandardCharsets.UTF_8.name()));
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }


            // Added even when every pair was dropped, so "a?=" ends in '?'.
            path += "?";
            path += String.join("&", pairs);
        }

        return path;
    }
}
