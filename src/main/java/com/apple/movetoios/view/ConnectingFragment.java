package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.pin.model.ConnectingListener;
import app.pin.model.ConnectingStatus;
import app.pin.model.Screen;

import app.core.EspressoTestDetector;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;

import app.device.DeviceIdentifier;
import app.device2.DeviceInfo;

import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

/**
 * Connection progress screen; on Android 10 and later outside setup mode it also shows a connect
 * button with the peer device name.
 */
public class ConnectingFragment extends BaseFragment {
    private ConnectingListener callback;
    private ConnectingStatus state;
    private String peerName;
    private androidx.appcompat.widget.AppCompatButton connectButton;
    private TextView deviceNameView;
    private View progressView, waitingView;
    private TextView statusView;
    private boolean isSetupMode;

    public ConnectingFragment() {
    }

    public ConnectingFragment(ConnectingListener listener) {
        setCallback(listener);
    }

    public static String connectTag() {
        return "connect_to_ios";
    }

    private void bindViews(final View view) {
        statusView = view.findViewById(ViewIds.statusView);
        // These views exist only on this path; elsewhere they stay null and updateState skips
        // them.
        if (!isSetupMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressView = view.findViewById(ViewIds.progressView);
            waitingView = view.findViewById(ViewIds.waitingView);
            deviceNameView = view.findViewById(ViewIds.deviceNameView);
            connectButton = view.findViewById(ViewIds.connectButton);
            connectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pressing asks the callback to retry the connection.
                    state = ConnectingStatus.PRESSED;
                    progressView.setVisibility(View.VISIBLE);
                    connectButton.setVisibility(View.GONE);
                    if (callback != null) callback.onRetryClicked();
                }
            });
        }
        // Reapplies the last state so a re-inflated layout matches what was shown before.
        updateState(state);
    }

    @Override
    public Object getPayload() {
        return Screen.CONNECT_TO_IOS;
    }

    @Override
    public ToolbarActionListener getListener() {
        return new ToolbarActionListener() {
            @Override
            public void onFirstAction() {
                if (callback != null) {
                    callback.onBackClicked();
                }
            }

            @Override
            public void onSecondAction() {

            }

            @Override
            public void onThirdAction() {
                if (callback != null) {
                    callback.onSkipClicked();
                }
            }
        };
    }

    @Override
    public boolean isCancelable() {
        // Cancel and skip are disabled when running on a simulated device or under an Espresso
        // test.
        return !DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent();
    }

    @Override
    public void onStart() {
        super.onStart();

        showPeerName();

        updateState(state);
    }

    private void showPeerName() {
        if (deviceNameView != null && peerName != null) {
            final DeviceIdentifier did = new DeviceIdentifier(peerName);
            final String name = did.getLabel();
            // Label is shown wrapped in double quotes, e.g. "My Phone".
            deviceNameView.setText("\"" + name + "\"");
        }
    }

    @Override
    public boolean isSkippable() {
        return !DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent();
    }

    public void setCallback(ConnectingListener callback) {
        this.callback = callback;
    }

    public void setPeerName(String peerName) {
        this.peerName = peerName;
    }

    /**
     * The state is always stored, but views update only while the fragment is added, so an update
     * made earlier is applied later by onStart or bindViews.
     */
    public void updateState(ConnectingStatus state) {
        this.state = state;
        if (!isAdded()) return;

        if (state == ConnectingStatus.NONE) {
            if (progressView != null)
                progressView.setVisibility(View.GONE);
            if (connectButton != null)
                connectButton.setVisibility(View.VISIBLE);
            if (waitingView != null)
                waitingView.setVisibility(View.VISIBLE);
        } else if (state == ConnectingStatus.PRESSED) {
            if (progressView != null)
                progressView.setVisibility(View.GONE);
            if (connectButton != null)
                connectButton.setVisibility(View.GONE);
            if (waitingView != null)
                waitingView.setVisibility(View.VISIBLE);
        } else {
            if (progressView != null)
                progressView.setVisibility(View.VISIBLE);
            if (connectButton != null)
                connectButton.setVisibility(View.GONE);
            if (waitingView != null)
                waitingView.setVisibility(View.GONE);
        }

        String text = "";
        // A null state throws here; onCreateView sets NONE before the first bind for that reason.
        switch (state) {
            case NONE:
            case CONNECTING:
            case AUTHENTICATING:
            case PRESSED: {
                text = getString(StringIds.connectingText);
                break;
            }
            case PREPARING: {
                text = getString(StringIds.preparingText);
                break;
            }
            case WAITING: {
                text = getString(StringIds.waitingText);
                break;
            }
            // Any other state shows an empty status text.
            default: {
                break;
            }
        }

        if (statusView != null) {
            statusView.setText(text);
        }
    }

    public void setSetupMode(boolean isSetupMode) {
        this.isSetupMode = isSetupMode;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Context context = getContext();
        if (context == null) return;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup root = (ViewGroup) getView();
        if (root == null) return;

        root.removeAllViews();
        final View child = inflater.inflate(LayoutIds.connectingLayout, root, false);
        bindViews(child);
        showPeerName();
        root.addView(child);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragment = inflater.inflate(LayoutIds.fragmentContainerLayout, container, false);
        final View view = inflater.inflate(LayoutIds.connectingLayout, container, false);

        // Keeps a state set through updateState before the view existed; defaults to NONE
        // otherwise.
        if (state == null) state = ConnectingStatus.NONE;

        bindViews(view);
        ((ViewGroup)fragment).addView(view);
        return fragment;
    }
}
