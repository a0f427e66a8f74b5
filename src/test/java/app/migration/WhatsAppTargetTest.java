package app.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.StringIds;
import standin.ChatExportProvider;

/** The rules the chat hand-off rests on: the package check and the export result codes. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.migration", shadows = ChatAppCertificate.class)
public class WhatsAppTargetTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private boolean verified(String[] error) {
        return new MigrationProvider().isAppVerified(context, error);
    }

    @Test
    public void packageIsVerifiedOnlyWithOneStartActivityAndAnAcceptedCertificate() {
        String[] error = new String[1];
        assertFalse(verified(error));
        assertEquals("could not find any activity.", error[0]);

        ChatExportProvider.installPackage(context,
                "some other certificate".getBytes(StandardCharsets.US_ASCII));
        assertFalse(verified(error));
        assertTrue(error[0], error[0].startsWith("could not verify the package."));

        ChatExportProvider.installPackage(context, ChatAppCertificate.CERTIFICATE);
        assertTrue(verified(null));
        assertEquals(ChatAppCertificate.hash(), new MigrationProvider().getSignatureHash(context));

        ResolveInfo second = new ResolveInfo();
        second.activityInfo = new ActivityInfo();
        second.activityInfo.packageName = "other.app";
        second.activityInfo.name = "Impostor";
        shadowOf(context.getPackageManager())
                .addResolveInfoForIntent(new Intent(ChatExportProvider.START_ACTION), second);
        assertFalse(verified(error));
        assertEquals("found too many activities.", error[0]);
    }

    @Test
    public void exportResultCodesMapToTheirOwnDialogTexts() {
        WhatsAppTarget target = new WhatsAppTarget();
        int[] codes = {0, 101, 103, 105, 102};
        int[] primary = {StringIds.primaryCodeZero, StringIds.primaryCode101, StringIds.primaryCode103,
                StringIds.primaryCode105, StringIds.primaryCodeOther};
        int[] secondary = {StringIds.secondaryCodeZero, StringIds.secondaryCode101,
                StringIds.secondaryCode103, StringIds.secondaryCode105, StringIds.secondaryCodeOther};
        for (int i = 0; i < codes.length; i++) {
            assertEquals("primary " + codes[i], primary[i], target.mapPrimaryCode(codes[i]));
            assertEquals("secondary " + codes[i], secondary[i], target.mapSecondaryCode(codes[i]));
        }
    }
}
