/*
 * Fragment shown while waiting for the connection. It holds a ConnectionPhase and writes a waiting
 * message into a TextView whenever the state is applied. The first toolbar action is forwarded to
 * LifecycleListener.onStartPhase and the third to onStopPhase; the second does nothing. Creating
 * the view defaults a missing state to NONE. onStart and configuration-change rebuilds reapply the
 * state, so the text is set once resources are available.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.core.EspressoTestDetector;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.device2.DeviceInfo;
import app.pin.model.ConnectionPhase;
import app.pin.model.LifecycleListener;
import app.pin.model.Screen;
import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

public class WaitingFragment extends BaseFragment {
    /**
     * Replaced on every bind; null until the first layout is inflated.
     */
    private TextView statusText;

    private ConnectionPhase state;
    private LifecycleListener listener;

    public WaitingFragment(LifecycleListener listener) {
        super();
        setListener(listener);
    }

    public WaitingFragment() {
        super();
    }

    public static String getScreenName() {
        return "waiting";
    }

    /**
     * Re-applies the stored state so the new TextView gets its text straight away.
     */
    private void bindViews(View rootView) {
        statusText = rootView.findViewById(ViewIds.waitingText);
        updateState(state);
    }

    @Override
    public Object getPayload() {
        return Screen.WAITING;
    }

    @Override
    public ToolbarActionListener getListener() {
        // The listener is read when an action fires; a null listener makes the actions no-ops.
        return new ToolbarActionListener() {
            @Override
            public void onFirstAction() {
                if (listener != null) {
                    listener.onStartPhase();
                }
            }

            @Override
            public void onSecondAction() {
            }

            @Override
            public void onThirdAction() {
                if (listener != null) {
                    listener.onStopPhase();
                }
            }
        };
    }

    @Override
    public boolean isCancelable() {
        // Same rule as isSkippable: true only on a real device when no Espresso test is present.
        return !DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateState(state);
    }

    @Override
    public boolean isSkippable() {
        return !DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent();
    }

    public void setListener(LifecycleListener listener) {
        this.listener = listener;
    }

    /**
     * The state is stored before the attachment check, so a call made while detached is not lost;
     * onStart or the next bind applies it.
     */
    public void updateState(ConnectionPhase state) {
        this.state = state;

        if (!isAdded()) {
            // Resources are only available while attached
            return;
        }

        // The text is the same waitingMessage string for every phase; the state value does not
        // change what is shown.
        String stateName = getString(StringIds.waitingMessage);
        // statusText is null until a layout has been bound, for example when this runs from
        // onStart before onCreateView.
        if (statusText != null) {
            statusText.setText(stateName);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        final Context context = getContext();
        if (context == null) {
            // Not attached to a context.
            return;
        }

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup container = (ViewGroup)getView();

        if (container == null) {
            return;
        }

        // The old layout is removed and a fresh one inflated and bound, keeping the stored state
        // across the change.
        container.removeAllViews();
        View newRootView = inflater.inflate(LayoutIds.waiting, container, false);
        bindViews(newRootView);
        container.addView(newRootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup fragmentRoot = (ViewGroup)inflater.inflate(LayoutIds.fragmentContainer, container, false);
        View rootView = inflater.inflate(LayoutIds.waiting, container, false);
        // A state already set through updateState before the view existed is kept; only a missing
        // one becomes NONE.
        if (state == null) {
            state = ConnectionPhase.NONE;
        }

        bindViews(rootView);
        fragmentRoot.addView(rootView);

        return fragmentRoot;
    }
}
