/*
 * Shows transfer progress by forwarding updateProgress values to a ProgressView. progress and
 * total are cached in fields, so each binding of the view, at creation, on a configuration change
 * and in onStart, redraws the last accepted value. A resumed flag, true only between onResume and
 * onPause, decides which updates are accepted. The navigation listener passes back, next and
 * continue straight to the callback when one is set.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apple.movetoios.R;

import base.BaseFragment;
import base.NavigationListener;
import flow.MoveToiOsCallback;
import flow.ScreenType;
import network.ConnectivityUtils;
import util.ProfileUtils;

/**
 * Fragment that shows the transfer progress from Android to iOS.
 */
public class MoveToiOsFragment extends BaseFragment {
    /**
     * Both start at 0 until the first update arrives while the fragment is resumed.
     */
    private int progress;
    private long total;
    private boolean resumed;

    private MoveToiOsCallback callback;
    private ProgressView progressView = null;
    private boolean restricted;

    public MoveToiOsFragment() {
        super();
    }

    public MoveToiOsFragment(MoveToiOsCallback callback) {
        super();
        setCallback(callback);
    }

    /**
     * Get the fragment tag for this fragment.
     *
     * @return the fragment tag
     */
    public static String getFragmentTag() {
        return "move_to_ios";
    }

    private void bindViews(View view) {
        progressView = view.findViewById(R.id.progress_view);
        // Applies the cached values so a re-inflated view shows the same progress instead of
        // starting empty.
        progressView.setProgress(progress, total);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.fragment_container, container, false);

        View view = inflater.inflate(R.layout.fragment_move_to_ios, container, false);

        bindViews(view);

        ViewGroup wrapper = (ViewGroup) baseView;
        wrapper.addView(view);
        return baseView;
    }

    @Override
    public Object getScreenType() {
        return ScreenType.MOVE_TO_IOS;
    }

    @Override
    public NavigationListener createListener() {
        return new NavigationListener() {
            @Override
            public void onBack() {
                if (callback != null) {
                    callback.onBack();
                }
            }

            @Override
            public void onNext() {
                if (callback != null) {
                    callback.onNext();
                }
            }

            @Override
            public void onContinue() {
                if (callback != null) {
                    callback.onContinue();
                }
            }
        };
    }

    @Override
    public boolean isBackAllowed() {
        // Back is always refused on this screen, whatever the profile or connection state.
        return false;
    }

    @Override
    public boolean isNextAllowed() {
        // Next is allowed only for an unmanaged profile with no active connection.
        return !ProfileUtils.isManaged() && !ConnectivityUtils.isConnected();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Context context = getContext();
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Same swap as the container set up in onCreateView: the inner layout is re-inflated
            // for the new configuration, then rebound and redrawn from the cached values.
            ViewGroup wrapper = (ViewGroup) getView();
            if (wrapper != null) {
                wrapper.removeAllViews();
                View view = inflater.inflate(R.layout.fragment_move_to_ios, wrapper, false);
                bindViews(view);
                wrapper.addView(view);
            }
        }
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * Sets the callback for MoveToiOsFragment
     *
     * @param callback the callback that should be set
     */
    public void setCallback(MoveToiOsCallback callback) {
        this.callback = callback;
    }

    /**
     * Updates the progress view; ignored while the fragment is not resumed.
     *
     * @param progress the progress complete so far
     * @param total the total of the transfer
     */
    public void updateProgress(int progress, long total) {
        // Updates that arrive while paused are dropped, not cached, so after resuming the view
        // shows the last value received while resumed until a new one comes in.
        if (!resumed) {
            return;
        }
        // The values are stored before the null check so a later bindViews can still show them.
        this.progress = progress;
        this.total = total;
        if (progressView == null) {
            return;
        }
        progressView.setProgress(progress, total);
    }

    @Override
    public void onStart() {
        super.onStart();
        // There is no null check here; this relies on onCreateView having bound progressView
        // before onStart.
        progressView.setProgress(progress, total);
    }
}
