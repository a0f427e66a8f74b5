package app.io;

import android.content.ContentProviderClient;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a file opened through a content provider client. Closing the stream also closes the
 * parcel descriptor and releases the client, which must stay alive while the file is read.
 */
public class FileDescriptorHolder extends FileInputStream {
    private ParcelFileDescriptor descriptor;

    private ContentProviderClient client;

    public FileDescriptorHolder(FileDescriptor fd, ParcelFileDescriptor descriptor,
            ContentProviderClient client) {
        super(fd);
        this.descriptor = descriptor;
        this.client = client;
    }

    @Override
    public void close() throws IOException {
        try {
            super.close();
        } finally {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                }
                descriptor = null;
            }
            if (client != null) {
                client.close();
                client = null;
            }
        }
    }
}
