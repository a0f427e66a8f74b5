/*
 * Gathers drawable resource IDs as static int fields: the lettered fields hold fixed integer
 * literals, and the named fields take their values from the generated R.drawable class.
 */
package app.core;

import com.apple.movetoios.R;

public abstract class DrawableIds {
    /**
     * These literals keep their values even if the generated resource IDs shift on a later build;
     * the R-backed fields below follow such changes.
     */
    public static int drawableA = 2131230839;
    public static int drawableB = 2131230853;
    public static int drawableC = 2131230855;
    public static int drawableD = 2131230900;
    public static int drawableE = 2131230941;
    public static int drawableF = 2131230955;
    public static int drawableG = 2131230956;
    public static int drawableH = 2131230958;
    public static int drawableI = 2131230963;
    public static int onboardingFirst = R.drawable.onboarding_first;
    public static int onboardingSecond = R.drawable.onboarding_second;
    public static int onboardingThird = R.drawable.onboarding_third;
    public static int notificationIcon = R.drawable.notification_icon;
    public static int defaultItemIcon = R.drawable.default_item_icon;
    public static int device_ipad = R.drawable.device_ipad;
    public static int device_iphone = R.drawable.device_iphone;
    public static int digitBackground = R.drawable.digit_background;
    public static int simItemIcon = R.drawable.sim_item_icon;
}
