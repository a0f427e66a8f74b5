/*
 * Keeps its own stack of fragments alongside the FragmentManager back stack and offers push, pop,
 * pop-all and pop-to-tag. While paused, each of these calls records a PendingAction in a FIFO
 * queue instead of touching fragments, and onResume replays the queue in order. The bottom
 * fragment is never popped, because each pop returns when the stack holds one entry or none. Back
 * presses and toolbar buttons go to the current fragment's ToolbarActionListener, and back falls
 * back to popFragment. updateToolbar rereads the current fragment's flags after stack changes.
 */
package com.apple.movetoios.navigation;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import core.AnimIds;
import app.core.LayoutIds;
import app.core.ViewIds;

import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;
import app.ui.ToolbarButtonsController;

import app.logging.Logger;

public class NavigationActivity extends AppCompatActivity {

    /**
     * Names the navigation call that a queued PendingAction replays.
     */
    private enum ActionType {
        PUSH,
        POP,
        POP_ALL,
        POP_TO_TAG
    }

    /**
     * Holds the arguments of a deferred call. Only PUSH uses fragment and animated. Both
     * POP_TO_TAG and PUSH use tag.
     */
    private class PendingAction {

        private NavigationActivity.ActionType type;
        private BaseFragment fragment;
        private String tag;
        private boolean animated;

        private PendingAction(NavigationActivity.ActionType type) {
            this.type = type;
        }

        private PendingAction(NavigationActivity.ActionType type, String tag) {
            this.type = type;
            this.tag = tag;
        }

        private PendingAction(NavigationActivity.ActionType type, BaseFragment fragment, String tag, boolean animated) {
            this.type = type;
            this.fragment = fragment;
            this.tag = tag;
            this.animated = animated;
        }

    }

    private ToolbarButtonsController toolbarButtons;
    private Menu optionsMenu;
    /**
     * A raw Stack of BaseFragment whose top is the current fragment. Untagged pushes are stored
     * here too, although they never enter the FragmentManager back stack.
     */
    private Stack fragmentStack;
    private Queue pendingActions;
    /**
     * True from onCreate until the first onPause, and afterwards it tracks the resume state. While
     * it is false, navigation calls are queued.
     */
    private boolean resumed;

    /**
     * Each pass removes the head with poll, so actions replay in the order they were queued until
     * the queue is empty. They run directly now because resumed is already true.
     */
    private void drainPendingActions() {
        Iterator iterator = pendingActions.iterator();

        while (iterator.hasNext()) {
            NavigationActivity.PendingAction action = (NavigationActivity.PendingAction)pendingActions.poll();

            switch (action.type) {
                case PUSH:
                    pushFragment(action.fragment, action.tag, action.animated);
                    break;
                case POP:
                    popFragment();
                    break;
                case POP_ALL:
                    popAllFragments();
                    break;
                case POP_TO_TAG:
                    popToTag(action.tag);
                    break;
            }
        }
    }

    /**
     * Assumes at least one fragment has been pushed, since currentFragment returns null on an
     * empty stack.
     */
    private void handleBack() {
        ToolbarActionListener listener = currentFragment().getListener();

        if (listener != null) {
            listener.onFirstAction();
        } else {
            popFragment();
        }
    }

    /**
     * Does nothing without a support action bar. Each call builds a fresh controller. The second
     * and third actions go only to the fragment's listener and have no fallback.
     */
    private void setupToolbarButtons() {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar == null) {
            return;
        }

        toolbarButtons = new ToolbarButtonsController(this, actionBar);

        toolbarButtons.setListener(new ToolbarActionListener() {

            @Override
            public void onFirstAction() {
                handleBack();
            }

            @Override
            public void onSecondAction() {
                ToolbarActionListener listener = currentFragment().getListener();

                if (listener != null) {
                    listener.onSecondAction();
                }
            }

            @Override
            public void onThirdAction() {
                ToolbarActionListener listener = currentFragment().getListener();

                if (listener != null) {
                    listener.onThirdAction();
                }
            }

        });
    }

    protected BaseFragment currentFragment() {
        if (fragmentStack == null || fragmentStack.size() == 0) {
            return null;
        }

        return (BaseFragment)fragmentStack.peek();
    }

    protected void popAllFragments() {
        if (!resumed) {
            pendingActions.add(new NavigationActivity.PendingAction(NavigationActivity.ActionType.POP_ALL));
            return;
        }

        if (fragmentStack.size() <= 1) {
            return;
        }

        // Popping inclusively from the entry at index 0 removes every back-stack entry in one
        // step. executePendingTransactions applies it now, so the trim and the toolbar update
        // below see the result.
        FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(0);
        getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().executePendingTransactions();

        Logger.log("m2ios", "Popped all fragments");

        // Trims the local stack down to its bottom entry to match.
        while (fragmentStack.size() > 1) {
            fragmentStack.pop();
        }

        updateToolbar();
    }

    protected void popFragment() {
        if (!resumed) {
            pendingActions.add(new NavigationActivity.PendingAction(NavigationActivity.ActionType.POP));
            return;
        }

        if (fragmentStack.size() <= 1) {
            return;
        }

        // popBackStack is asynchronous. The toolbar is refreshed later by the back-stack listener
        // registered in onCreate.
        getSupportFragmentManager().popBackStack();

        BaseFragment fragment = (BaseFragment)fragmentStack.pop();

        Logger.log("m2ios", "Popped fragment with tag: " + fragment.getTag());
    }

    public void popToTag(String tag) {
        if (!resumed) {
            pendingActions.add(new NavigationActivity.PendingAction(NavigationActivity.ActionType.POP_TO_TAG, tag));
            return;
        }

        if (fragmentStack.size() <= 1) {
            return;
        }

        // Ends up holding the tag of the fragment just above the target. For stack A,B,C,D and
        // target B, the loop pops D and then C, so following is C. Popping inclusively to C leaves
        // B on top.
        String following = null;

        // Does nothing when the top fragment already carries the tag. If the tag is absent, the
        // loop stops at the bottom entry.
        if (!((BaseFragment)fragmentStack.peek()).getTag().equals(tag)) {
            while (fragmentStack.size() > 1 && !((BaseFragment)fragmentStack.peek()).getTag().equals(tag)) {
                following = ((BaseFragment)fragmentStack.pop()).getTag();
            }

            getSupportFragmentManager().popBackStack(following, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().executePendingTransactions();

            Logger.log("m2ios", "Popped fragment(s) to tag: " + tag);

            updateToolbar();
        }
    }

    public void pushFragment(BaseFragment fragment, String tag, boolean animated) {
        if (!resumed) {
            pendingActions.add(new NavigationActivity.PendingAction(NavigationActivity.ActionType.PUSH, fragment, tag, animated));
            return;
        }

        // Untagged fragments replace the container contents without a back-stack entry, so the
        // FragmentManager back button cannot reach them.
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();

        if (animated) {
            t.setCustomAnimations(AnimIds.enterAnim, AnimIds.exitAnim, AnimIds.popEnterAnim, AnimIds.popExitAnim);
        }

        // Only tagged fragments are added to the back stack.
        if (tag == null) {
            t.replace(ViewIds.fragmentContainer, fragment);
        } else {
            t.replace(ViewIds.fragmentContainer, fragment, tag);
            t.addToBackStack(tag);
        }

        t.commit();

        Logger.log("m2ios", "Pushed fragment with tag: " + fragment.getTag());

        // The fragment goes onto the local stack whether or not it has a tag.
        fragmentStack.push(fragment);

        // Only the first push refreshes the toolbar here. Later tagged pushes refresh it through
        // the back-stack listener.
        if (fragmentStack.size() == 1) {
            updateToolbar();
        }
    }

    protected void updateToolbar() {
        // Requires a current fragment and a toolbar controller.
        BaseFragment fragment = currentFragment();

        // The fragment flags read as "hidden": isCancelable hides the first (back) button,
        // isCanceledOnTouchOutside the second (cancel), isSkippable the third (skip), and
        // isBackAllowed the options menu.
        toolbarButtons.setFirstButtonHidden(fragment.isCancelable());
        toolbarButtons.setSecondButtonHidden(fragment.isCanceledOnTouchOutside());
        toolbarButtons.setThirdButtonHidden(fragment.isSkippable());

        if (optionsMenu != null && optionsMenu.size() > 0) {
            optionsMenu.getItem(0).setVisible(!fragment.isBackAllowed());
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recreate the toolbar buttons for the updated configuration
        setupToolbarButtons();
        updateToolbar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starting as true lets a subclass push its first fragment from onCreate straight away
        // instead of queuing it.
        resumed = true;
        fragmentStack = new Stack();
        pendingActions = new LinkedList();

        // Keeps the toolbar in step with every back-stack change, including asynchronous pops.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateToolbar();
            }
        });

        setupToolbarButtons();
        setContentView(LayoutIds.navigationActivity);

        // From Android 13 back navigation can be delivered through OnBackInvokedDispatcher, so it
        // is routed to handleBack as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    handleBack();
                }
            });
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        if (menu == null) {
            return false;
        }

        // The menu is kept so updateToolbar can toggle item 0. Returning false keeps the menu from
        // being shown.
        optionsMenu = menu;

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        // Replayed only after resumed is set, so the queued actions execute instead of queuing
        // again.
        drainPendingActions();
    }

}
