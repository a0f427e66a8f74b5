/*
 * Collects layout resource IDs as public static int fields so other code can inflate layouts by
 * field name. Twenty-nine fields are fixed integer literals, split into an upper-case group and a
 * lower-case alphabetical group, and the rest read their values from the generated R.layout class.
 * The fields are not final, so any assignment elsewhere changes the value every later reader sees.
 */
package app.core;

import com.apple.movetoios.R;

public abstract class LayoutIds {
    /**
     * Literal values do not follow the generated R IDs if resources are renumbered on a later
     * build; only the R-backed fields further down track such changes.
     */
    public static int layoutA = 2131558537;
    public static int layoutB = 2131558541;
    public static int layoutC = 2131558543;
    /**
     * layouta through layoutz are distinct fields from layoutA, layoutB and layoutC despite
     * sharing letters, since Java names are case-sensitive.
     */
    public static int layouta = 2131558428;
    public static int layoutb = 2131558429;
    public static int layoutc = 2131558431;
    public static int layoutd = 2131558448;
    public static int layoute = 2131558449;
    public static int layoutf = 2131558450;
    public static int layoutg = 2131558451;
    public static int layouth = 2131558452;
    public static int layouti = 2131558453;
    public static int layoutj = 2131558454;
    public static int layoutk = 2131558455;
    public static int layoutl = 2131558456;
    public static int layoutm = 2131558457;
    public static int layoutn = 2131558458;
    public static int layouto = 2131558459;
    public static int layoutp = 2131558460;
    public static int layoutq = 2131558461;
    public static int layoutr = 2131558462;
    public static int layouts = 2131558463;
    public static int layoutt = 2131558464;
    public static int layoutu = 2131558465;
    public static int layoutv = 2131558466;
    public static int layoutw = 2131558467;
    public static int layoutx = 2131558468;
    public static int layouty = 2131558520;
    public static int layoutz = 2131558536;
    /**
     * From here every value is taken from R.layout, so renaming or removing a layout file breaks
     * compilation at the matching line.
     */
    public static int navigationActivity = R.layout.navigation_activity;
    public static int toolbarButtons = R.layout.toolbar_buttons;
    /**
     * These four fields all hold R.layout.fragment_base, so code using any of them inflates the
     * same layout; assigning to one does not change the others.
     */
    public static int fragmentBase = R.layout.fragment_base;
    public static int fragment_base = R.layout.fragment_base;
    public static int fragmentContainer = R.layout.fragment_base;
    public static int fragmentContainerLayout = R.layout.fragment_base;
    public static int introContent = R.layout.intro_content;
    public static int onboardingPage = R.layout.onboarding_page;
    public static int fragment_eula = R.layout.fragment_eula;
    public static int analyticsLayout = R.layout.analytics_layout;
    public static int fragmentSettings = R.layout.fragment_settings;
    public static int acknowledgementLayout = R.layout.acknowledgement_layout;
    public static int categoryRow = R.layout.category_row;
    public static int connectingLayout = R.layout.connecting_layout;
    public static int fragmentSim = R.layout.fragment_sim;
    public static int fragmentSimImport = R.layout.fragment_sim_import;
    public static int fragmentTransferComplete = R.layout.fragment_transfer_complete;
    public static int fragment_data_picker = R.layout.fragment_data_picker;
    public static int fragment_device = R.layout.fragment_device;
    public static int fragment_enter_code = R.layout.fragment_enter_code;
    public static int fragment_find_your_code = R.layout.fragment_find_your_code;
    public static int fragment_hotspot = R.layout.fragment_hotspot;
    public static int item_device = R.layout.item_device;
    public static int keyboardView = R.layout.keyboard_view;
    public static int pinEntryLayout = R.layout.pin_entry_layout;
    public static int progressView = R.layout.progress_view;
    public static int retryContent = R.layout.retry_content;
    public static int simItem = R.layout.sim_item;
    public static int transferItem = R.layout.transfer_item;
    public static int transferring = R.layout.transferring;
    public static int usb = R.layout.usb;
    public static int waiting = R.layout.waiting;
}
