package com.apple.movetoios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager2.widget.ViewPager2;

import com.apple.movetoios.view.EulaFragment;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.core.StringIds;
import app.core.ViewIds;

/** The warning dialog at launch and the intro pages. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static AlertDialog warningDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void warningDialogContinueKeepsTheAppAndQuitFinishesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = warningDialog();
        assertEquals(activity.getString(StringIds.stopexploited_ok),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        warningDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void introPagesAdvanceLinkToMoreAndContinueToTheLicence() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        warningDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TabLayout tabs = activity.findViewById(ViewIds.introTabs);
        ViewPager2 pager = activity.findViewById(ViewIds.introPager);
        assertEquals(3, tabs.getTabCount());
        int first = tabs.getSelectedTabPosition();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals((first + 1) % 3, tabs.getSelectedTabPosition());
        assertEquals((first + 1) % 3, pager.getCurrentItem());

        // "learn more" opens the browser when one can show the link
        String url = activity.getString(StringIds.intro_more_url);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        activity.findViewById(ViewIds.pauseButton).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());

        activity.findViewById(ViewIds.resumeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(EulaFragment.getFragmentName()));
    }
}
