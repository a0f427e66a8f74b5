/*
 * Hosts a step-by-step setup flow as pages in a pager that can't be swiped. Pages move only when
 * the navigation bar, the back key or the options menu asks the current page to navigate. The
 * activity also owns the RestServer. It creates the server on every resume, starts it with a
 * passkey and stops it on pause or close. It passes each server status update to the registered
 * ServerStateListeners and each key press to the KeyListeners. The serverStarted and
 * resumedFromServer flags carry an interrupted transfer from onPause to an error dialog in
 * onResume. An acknowledgement page can be slotted in at index 2 from the menu and is taken out on
 * the next back navigation.
 */
package com.elbeno.copymydata.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.widget.Scroller;

import com.apple.movetoios.R;
import com.elbeno.copymydata.restserversdk.RestDataset;
import com.elbeno.copymydata.restserversdk.RestServer;
import com.elbeno.copymydata.restserversdk.RestServerFactory;
import com.elbeno.copymydata.restserversdk.RestServerInfo;
import com.elbeno.copymydata.util.AppLogger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class PageViewActivity extends FragmentActivity implements ActivityCompat.OnRequestPermissionsResultCallback, KeyEvent.Callback, RestServer.StatusListener {

    /**
     * All of these are requested at once under request code 1. Of them, only a denied
     * coarse-location permission changes what the activity does.
     */
    private final static String[] PERMISSIONS = {
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.READ_CONTACTS",
            "android.permission.READ_CALENDAR",
            "android.permission.READ_SMS",
            "android.permission.GET_ACCOUNTS",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Set at the start of onCreate, so it holds the most recently created activity and is null
     * before any onCreate has run.
     */
    private static PageViewActivity instance;
    private NonSwipablePageViewer viewPager;
    private PageAdapter pageAdapter;
    private RestServer restServer = null;
    /**
     * This same list object is handed to PageAdapter, so inserting or removing the acknowledgement
     * page there also shifts the indexes seen by getCurrentPage, findPage and indexOfPage.
     */
    private List<Fragment> pages = null;
    private List<ServerStateListener> serverStateListeners = new ArrayList<>();
    private List<KeyListener> keyListeners = new ArrayList<>();
    private NavigationBarView navigationBar;
    /**
     * True from a successful startRestController call until stopRestController. It keeps stop from
     * being sent to a server that was never started.
     */
    private boolean serverStarted = false;
    /**
     * Set in onPause from serverStarted and cleared in onResume once the interrupted-transfer
     * dialog has been shown.
     */
    private boolean resumedFromServer = false;
    private boolean keepServerRunning = false;
    /**
     * Built once in createPages and kept out of the initial list. The adapter inserts and removes
     * this same instance.
     */
    private Fragment acknowledgementPage;
    /**
     * True while the acknowledgement page is in the list, so that the next goPrevPage removes it.
     */
    private boolean showAcknowledgement = false;
    /**
     * Captured in onCreateOptionsMenu. While it is null, setAcknowledgementMenuVisibility does
     * nothing.
     */
    private Menu optionsMenu = null;
    /**
     * Read by onCreateOptionsMenu to decide whether the acknowledgement item is inflated.
     */
    boolean acknowledgementShown = false;

    public PageViewActivity() {
    }

    private static void logDebug(String s) {
        AppLogger.debug("PageViewActivity", s);
    }

    private static void logInfo(String s) {
        AppLogger.info("PageViewActivity", s);
    }

    private static void logError(String s) {
        AppLogger.error("PageViewActivity", s);
    }

    public static PageViewActivity getInstance() {
        return instance;
    }

    /**
     * Logs each permission's current state, then requests the whole list even if some are already
     * granted. The answer arrives in onRequestPermissionsResult with request code 1.
     */
    @SuppressLint("InlinedApi")
    public void requestPermissions() {
        for (String permission : PERMISSIONS) {
            logDebug(ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED ? (permission + " granted") : (permission + " not granted"));
        }

        logDebug("will request permissions");
        ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code is ignored.
        if (requestCode == 1) {
            logDebug("did request permissions");
            boolean permissionOK = true;

            // grantResults runs parallel to permissions, so the same index gives a permission's
            // outcome.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    logDebug((permissions[i] + " granted"));
                else {
                    logDebug((permissions[i] + " not granted"));
                    // Other denials are only logged. A denied coarse-location permission alone
                    // sends the user back to the start.
                    if (permissions[i].equals("android.permission.ACCESS_COARSE_LOCATION"))
                        permissionOK = false;
                }
            }


            // Scrolls to page 0 with animation and keeps PageTracker in step with the pager.
            if (!permissionOK) {
                // Location permission was denied, go back to the first page
                viewPager.setCurrentItem(0, true);
                PageTracker.setPosition(0);
            }
        }
    }

    /**
     * Compares exact runtime classes, so a subclass of pageClass does not match. Returns the first
     * match, or null. The acknowledgement page is found only while it is inserted.
     */
    public Fragment findPage(Class pageClass) {
        for (Fragment page : pages) {
            if (page.getClass() == pageClass) {
                return page;
            }
        }

        return null;
    }

    /**
     * Every listener is told about the status first, in the order it registered. The switch after
     * that only logs.
     */
    @Override
    public void onRestServerStatusUpdate(RestServer.Status status, RestServerInfo info) {
        logInfo("onRestServerStatusUpdate, Status " + status);

        for (ServerStateListener serverStateListener : serverStateListeners) {
            logInfo("call Server State Handler " + status);
            serverStateListener.onServerStateChanged(status, info);
        }

        switch (status) {
            case ERestServerIdle:
                logError("onRestServerStatusUpdate, Unexpected Idle Status");
                break;

            case ERestServerSearching:
                logInfo("onRestServerStatusUpdate, Searching for Remote Device");
                break;

            case ERestServerConnecting:
                logInfo("onRestServerStatusUpdate, Connecting to Remote Device");
                break;

            case ERestServerConnected:
                logInfo("onRestServerStatusUpdate, Connected");
                break;

            case ERestServerDisplayDatasets:
                logInfo("onRestServerStatusUpdate, ");

            case ERestServerTransferActive:
                logInfo("onRestServerStatusUpdate, ERestServerTransferActive");
                break;

            case ERestServerTransferComplete:
                logInfo("onRestServerStatusUpdate, ERestServerTransferComplete");
                break;

            case ERestServerError:
                logError("onRestServerStatusUpdate, Transfer Error");
                break;

            default:
                logError("onRestServerStatusUpdate, Unexpected Status: " + status);
                break;
        }
    }

    /**
     * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false, so the
     * device reports no hardware menu key. Because the field is static, the config instance passed
     * to setBoolean is not used. Any failure, such as the field not existing, is only logged.
     */
    private void makeActionOverflowMenuShown() {
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                logInfo("makeActionOverflowMenuShown, GOT menuKeyField");
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            Log.d("PageViewActivity", e.getLocalizedMessage());
        }
    }

    /**
     * Uses contains, so a listener that equals one already registered is not added twice. The same
     * holds for server state listeners below.
     */
    public void addKeyListener(KeyListener k) {
        if (keyListeners.contains(k)) return;

        keyListeners.add(k);
    }

    public void addServerStateListener(ServerStateListener handler) {
        if (serverStateListeners.contains(handler)) return;

        serverStateListeners.add(handler);
    }

    /**
     * Back never finishes the activity directly. It always goes through page navigation, which
     * also removes an inserted acknowledgement page.
     */
    @Override
    public void onBackPressed() {
        logInfo("onBackPressed, Back Pressed");
        goPrevPage();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        logInfo("onConfigurationChanged");
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final AccelerateInterpolator sInterpolator;

        // Published before super.onCreate, so fragments restored during that call can already
        // reach the activity through getInstance.
        instance = this;

        logInfo("onCreate");
        super.onCreate(savedInstanceState);

        // Either layout must provide a NonSwipablePageViewer with id viewpager and a NavigationBar
        // with id nav_bar, because both are cast below.
        setContentView(ScreenUtils.isSmallScreen(this) ? R.layout.activity_page_small_view : R.layout.activity_page_view);

        // Pages must exist before the adapter is built. The navigation listener set up next
        // reaches them only when pressed.
        pages = createPages();
        setUpNavigationBar(true);

        pageAdapter = new PageAdapter(getSupportFragmentManager(), pages);

        viewPager = (NonSwipablePageViewer) findViewById(R.id.viewpager);
        viewPager.setAdapter(pageAdapter);

        // Make sure that the overflow menu item is displayed, even if there is a permanent menu key
        makeActionOverflowMenuShown();

        // Set the speed of the page transition
        try {
            Field mScroller;
            // Writes a new Scroller with an AccelerateInterpolator into the ViewPager field named
            // here. If the lookup or write fails, the trace is printed and the pager keeps its
            // default scroller.
            mScroller = ViewPager.class.getDeclaredField("m");
            mScroller.setAccessible(true);
            sInterpolator = new AccelerateInterpolator();
            Scroller scroller = new Scroller(this, sInterpolator);
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException | IllegalAccessException ex) {
            ex.printStackTrace();
        }

        ScreenUtils.setupScreen(this);
    }

    /**
     * With an action bar, navigation goes through ActionBarNavigation and the layout's nav_bar is
     * hidden. Otherwise the layout's bar is used. Either way, its next and prev callbacks lead to
     * goNextPage and goPrevPage.
     */
    private void setUpNavigationBar(boolean useActionBar) {

        if (useActionBar && getActionBar() != null) {
            logInfo("setUpNavigationBar, Got Action Bar");

            ActionBar ab = getActionBar();
            if (ab == null) {
                logError("Action bar Onject not available");
                return;
            }

            navigationBar = new ActionBarNavigation(this, ab);
            ((NavigationBar) findViewById(R.id.nav_bar)).setVisibility(View.GONE);
        } else {
            logInfo("setUpNavigationBar, Using Nav Bar");
            navigationBar = (NavigationBar) findViewById(R.id.nav_bar);
        }

        navigationBar.setOnNavigationListner(new NavigationListener() {
            @Override
            public void onNext() {
                logInfo("Next");
                goNextPage();
            }

            @Override
            public void onPrev() {
                logInfo("Prev");
                goPrevPage();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        logInfo("onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu);

        // Returning false here means no options menu is shown.
        if (menu == null) {
            logInfo("onCreateOptionsMenu, Menu is NULL");
            return false;
        }

        optionsMenu = menu;

        // The item is inflated only after setAcknowledgementMenuVisibility(true) has set the flag
        // and called invalidateOptionsMenu, which runs this method again.
        if (acknowledgementShown) getMenuInflater().inflate(R.menu.pageview_activity_actions, menu);

        return true;
    }

    /**
     * Also reached from NonSwipablePageViewer for D-pad left and right. Every key listener sees
     * each key before the framework's default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        logInfo("onKeyDown, Key: " + keyCode);

        // Don't orry about this list changing while were iterating over it
        for (KeyListener kl : new ArrayList<>(keyListeners)) {
            kl.onKey(keyCode, event);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        switch (item.getItemId()) {
            case R.id.action_acknowledgement:
                // Setting this flag makes the next back navigation remove the page again.
                showAcknowledgement = true;

                // The page is put in at index 2 before goNextPage asks the current page to
                // navigate forward.
                pageAdapter.insertAcknowledgementPage();
                goNextPage();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called as part of the activity lifecycle when an activity is going into
     * the background, but has not (yet) been killed.
     */

    @Override
    public void onPause() {
        super.onPause();
        logInfo("onPause");

        // Leaving while the screen is on and the current page is not active:
        // deactivate the page and stop the rest server, remembering whether it
        // was running so onResume can report the interrupted transfer

        PowerManager pm;

        pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // getCurrentPage casts the page at the pager's index, so every entry in pages must be a
        // PageFragmentBase.
        if (pm.isScreenOn() && !getCurrentPage().isActive()) {
            getCurrentPage().deactivate();
            // Copied before stopRestController, because stopping resets serverStarted to false.
            resumedFromServer = serverStarted;
            stopRestController();
        }
    }

    /**
     * Called as part of the activity lifecycle when the user returns to an
     * activity that is in the background, but has not (yet) been killed.
     */
    @Override
    public void onResume() {
        super.onResume();
        logInfo("onResume");

        // Brings PageTracker back in step with the pager after onStop set it to -1.
        PageTracker.setPosition(viewPager.getCurrentItem());

        if (resumedFromServer) {
            logInfo("onResume, Came Back from started server");
            resumedFromServer = false;
            // After an interrupted transfer, the flow restarts at page 0 with no animation. The
            // dialog's OK button only dismisses it.
            viewPager.setCurrentItem(0, false);
            PageTracker.setPosition(0);
            new AlertDialog.Builder(this).setTitle(getString(R.string.TRANSFER_INTERRUPTED_ERROR_TITLE)).setMessage(getString(R.string.TRANSFER_INTERRUPTED_ERROR_DESCRIPTION))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();

        }

        // Runs on every resume, including the first. The server only exists from this point on, so
        // calls made before the first onResume find restServer null and do nothing.
        restartController();
    }

    @Override
    public void onStart() {
        logInfo("onStart");
        super.onStart();
    }

    /**
     * Called when you are no longer visible to the user. You will next receive
     * either {@link #onStart}, {@link #onDestroy}, or nothing, depending on
     * later user activity.
     */
    @Override
    public void onStop() {
        logInfo("onStop");
        super.onStop();
        // -1 marks that no page is on screen while the activity is not visible.
        PageTracker.setPosition(-1);
    }

    /**
     * Sends stop to any existing server and then replaces it with a new one from the factory,
     * passing this activity for all three arguments.
     */
    private void restartController() {
        if (restServer != null) {
            logInfo("restartController, Stopping Rest Server");
            restServer.stop();
        }

        restServer = RestServerFactory.create(this, this, this);
    }

    public void removeKeyListener(KeyListener k) {
        keyListeners.remove(k);
    }

    public void removeServerStateListener(ServerStateListener handler) {
        serverStateListeners.remove(handler);
    }

    public void setNavigationButtonVisibility(boolean prevActive, boolean nextActive) {
        logInfo("setNavigationButtonVisibility, Prev: " + prevActive + ", Next: " + nextActive);
        // Hands both flags to whichever navigation bar setUpNavigationBar chose.
        navigationBar.setButtonsVisible(prevActive, nextActive);
    }

    public void setNavigationButtonVisibility(boolean active) {
        setNavigationButtonVisibility(active, active);
    }

    /**
     * Showing sets the flag and rebuilds the menu so onCreateOptionsMenu inflates the item. Hiding
     * skips the rebuild and hides menu item 0 in place, so the acknowledgement action must be the
     * first item in that menu resource.
     */
    public void setAcknowledgementMenuVisibility(boolean visible) {
        logInfo("setAcknowledgementMenuVisibility, Visible: " + visible + ", Showing: " + acknowledgementShown);

        if (optionsMenu == null) {
            logInfo("setAcknowledgementMenuVisibility, No Menu set");
            return;
        }

        if (visible) {
            if (!acknowledgementShown) {
                acknowledgementShown = true;

                invalidateOptionsMenu();
            }
        } else {
            // Menu is shown, disable it

            if (acknowledgementShown) {
                acknowledgementShown = false;
                optionsMenu.getItem(0).setVisible(false);
            }
        }
    }

    public void setServerFiles(String[] categories) {

        // Does nothing before the first onResume has created the server.
        if (restServer == null) return;

        restServer.setFiles(categories);
    }

    /**
     * Compares by identity and returns -1 if the fragment is absent. While the acknowledgement
     * page is inserted, every page that was at index 2 or later reports an index one higher.
     */
    public int indexOfPage(Fragment theFragment) {
        int i;
        for (i = 0; i < pages.size(); i++) {
            if (pages.get(i) == theFragment) {
                return i;
            }
        }

        return -1;
    }

    public NonSwipablePageViewer getViewPager() {
        return viewPager;
    }

    public void resetServerFlag() {
        keepServerRunning = false;
    }

    public PageFragmentBase getCurrentPage() {
        return (PageFragmentBase) pages.get(viewPager.getCurrentItem());
    }

    public void closeActivity() {
        logInfo("closeActivity");

        // The server is stopped before finish, so no started server outlives the activity through
        // this path.
        stopRestController();
        finish();
    }

    public RestDataset[] getServerFiles() {
        // Returns an empty array rather than null, so callers can loop over the result without
        // checking.
        if (restServer == null) return new RestDataset[0];

        return restServer.getDatasets();
    }

    /**
     * Starts the server
     * @param passkey the passkey handed to the server on start
     */

    public void startRestController(String passkey) {

        // Does nothing, and leaves serverStarted false, if onResume has not yet created a server.
        if (restServer == null) return;

        logInfo("startRestController, Starting Rest Server");
        restServer.start(passkey);
        serverStarted = true;
        logInfo("startRestController, Rest Server Started");
    }

    public void stopRestController() {

        if (restServer == null) return;

        logInfo("startRestController, Stopping Rest Server");
        // serverStarted is reset only when stop is actually sent.
        if (serverStarted) {
            restServer.stop();
            serverStarted = false;
        }
    }

    private void goNextPage() {

        // The current page decides how to move and is given the pager to do it.
        getCurrentPage().navigateNext(viewPager);
    }

    private void goPrevPage() {
        if (showAcknowledgement) {
            // Removal happens before navigation, so navigatePrev is called on whatever page sits
            // at the pager's current index once the list has changed.
            pageAdapter.removeAcknowledgementPage();
            showAcknowledgement = false;
        }

        getCurrentPage().navigatePrev(viewPager);
    }

    /**
     * Eight pages in a fixed order. Their positions are the indexes the pager and PageTracker use.
     */
    private List<Fragment> createPages() {

        List<Fragment> pages = new ArrayList<Fragment>();
        pages.add(FirstPageFragment.newInstance());
        pages.add(SecondPageFragment.newInstance());
        pages.add(ThirdPageFragment.newInstance());
        pages.add(FourthPageFragment.newInstance());
        pages.add(FifthPageFragment.newInstance());
        pages.add(SixthPageFragment.newInstance());
        pages.add(SeventhPageFragment.newInstance());
        pages.add(EighthPageFragment.newInstance());
        acknowledgementPage = AcknowledgementPageFragment.newInstance(); // Not added to list of pages, used for dynamic acknowledgements

        return pages;
    }

    /**
     * Holds the activity's own page list, not a copy, so its inserts and removes change the
     * activity's view of the pages too.
     */
    private class PageAdapter extends android.support.v4.a.q {
        FragmentManager activity;
        private List<Fragment> pages;
        /**
         * Set by insert and remove so that a(Object) returns POSITION_NONE for every fragment. It
         * is cleared the next time a(int) returns a page.
         */
        private boolean forceRefresh = false;

        public PageAdapter(FragmentManager activity, List<Fragment> pages) {
            super(activity);

            this.activity = activity;
            this.pages = pages;
        }

        @Override
        public Fragment a(int n) {
            forceRefresh = false;
            return pages.get(n);
        }

        @Override
        public int b() {
            return pages.size();
        }

        @Override
        public int a(Object obj) {
            Fragment frag = (Fragment) obj;

            if (forceRefresh) return POSITION_NONE;

            int index = pages.indexOf(frag);

            if (index >= 0) {
                return index;
            } else {
                return POSITION_NONE;
            }
        }

        public void insertAcknowledgementPage() {
            forceRefresh = true;
            // Always goes in at index 2. For example, the third page moves from index 2 to 3 and
            // the acknowledgement page becomes the third page shown.
            pages.add(2, acknowledgementPage);
            c();
        }

        public void removeAcknowledgementPage() {
            forceRefresh = true;
            // Removes the acknowledgement page if present. If it isn't in the list, nothing is
            // removed but the refresh is still forced.
            pages.remove(acknowledgementPage);
            c();
        }
    }

}
