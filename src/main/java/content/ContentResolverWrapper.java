/*
 * Forwards file-descriptor, stream and query calls to a ContentResolver that may be null, so code
 * using it can run with no resolver present.
 */
package content;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class ContentResolverWrapper {
    private final ContentResolver resolver;

    public ContentResolverWrapper(ContentResolver resolver) {
        this.resolver = resolver;
    }

    /**
     * With a null resolver, each method returns null instead of throwing, so callers must check
     * the result. Otherwise results and exceptions such as FileNotFoundException come straight
     * from the resolver.
     */
    public ParcelFileDescriptor openFileDescriptor(@NonNull Uri uri, @NonNull String mode, @Nullable CancellationSignal cancellationSignal) throws FileNotFoundException {
        if (resolver != null) {
            return resolver.openFileDescriptor(uri, mode, cancellationSignal);
        } else {
            return null;
        }
    }

    public InputStream openInputStream(@NonNull Uri uri) throws FileNotFoundException {
        if (resolver != null) {
            return resolver.openInputStream(uri);
        } else {
            return null;
        }
    }

    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (resolver != null) {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } else {
            return null;
        }
    }
}
