package com.apple.movetoios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.OtherDevice;

/**
 * The app's start: launches MainActivity under Robolectric and prints what the screen shows, then,
 * with the other device's stand-in running, goes through setup, types the stand-in's code and
 * prints the screen it pairs to. Run with README's start command; it is no test (surefire's
 * default includes skip it). The code is the system property "code" (default 123456).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== screen");
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            print(dialog.getWindow().getDecorView());
        }

        String code = System.getProperty("code", "123456");
        OtherDevice device = OtherDevice.start(code);
        try {
            System.out.println("== other device (stand-in) at " + device.getAddress().getHostAddress()
                    + ", http " + device.getPlainPort() + ", https " + device.getSecurePort() + ", code " + code);
            MainActivity paired = WifiPairing.pairToPicker(device, code).get();
            System.out.println("== screen after typing the code");
            print(paired.getWindow().getDecorView());
        } finally {
            device.stop();
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println((view instanceof android.widget.Button ? "[button] " : "")
                    + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
