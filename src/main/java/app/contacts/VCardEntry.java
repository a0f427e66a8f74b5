/*
 * Pairs a contact's _ID, held as the name, with its vCard stream; either field may be null.
 */
package app.contacts;

import java.io.InputStream;

public class VCardEntry {
    private String name;
    private InputStream stream;

    public VCardEntry(String name, InputStream stream) {
        this.name = name;
        this.stream = stream;
    }

    public String getName() {
        return name;
    }

    public InputStream getStream() {
        return stream;
    }
}
