/*
 * Abstract view of a document reached through a document tree. fromTreeUri resolves the tree URI
 * to the document URI of the tree's root and wraps that URI in a TreeDocumentFile.
 */
package app.documentfile;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

public abstract class DocumentFile {
    /**
     * Document that listed this one; null for the tree root made by fromTreeUri.
     */
    private final DocumentFile parent;

    DocumentFile(DocumentFile parent) {
        this.parent = parent;
    }

    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
        return new TreeDocumentFile(null, context, documentUri);
    }

    public abstract String getName();
    public abstract Uri getUri();
    public abstract boolean isDirectory();
    public abstract boolean canRead();
    public abstract long length();
    public abstract DocumentFile[] listFiles();
}
