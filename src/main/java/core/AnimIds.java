package core;

import com.apple.movetoios.R;

/**
 * Animation resource ids for the fragment transitions: a pushed screen slides in from the end and
 * the one it covers slides out; popping plays the reverse.
 */
public abstract class AnimIds {
    public static int enterAnim = R.anim.nav_enter;
    public static int exitAnim = R.anim.nav_exit;
    public static int popEnterAnim = R.anim.nav_pop_enter;
    public static int popExitAnim = R.anim.nav_pop_exit;
}
