package app.files;

import static org.junit.Assert.assertEquals;

import android.provider.DocumentsContract;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which picked folders the files upload walks. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTreeSourceTest {

    private static String tree(String documentId) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId).toString();
    }

    @Test
    public void foldersOfTheSameNameOnTwoVolumesAreBothWalked() {
        String phone = tree("primary:Music");
        String card = tree("1234-5678:Music");
        String[] paths = new DocumentTreeSource().dedupePaths(new String[] {phone, card, phone});
        assertEquals(new HashSet<>(Arrays.asList(phone, card)), new HashSet<>(Arrays.asList(paths)));
        assertEquals(2, paths.length);
    }
}
