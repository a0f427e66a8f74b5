/*
 * Fragment shown while data is sent to the target device. It keeps the latest progress percentage
 * and byte count and pushes them to a ProgressView. It sets a status line chosen from the device
 * title. The first, second and third toolbar actions are forwarded to a ConnectionListener as
 * back, cancel and skip. The stored progress values let onStart and a layout rebuild after a
 * configuration change redisplay the last reading.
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
import app.data.DataCount;
import app.device2.DeviceInfo;
import app.pin.model.ConnectionListener;
import app.pin.model.Screen;
import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

public class TransferringFragment extends BaseFragment {
    private TextView statusText;
    private ProgressView progressView;

    private boolean cancelable;
    private ConnectionListener listener;

    /**
     * Set in onResume and cleared in onPause; updateProgress checks it to decide whether to accept
     * a value.
     */
    private boolean resumed;
    /**
     * Last accepted progress, replayed by bindViews and onStart; it starts at 0 until the first
     * accepted update.
     */
    private int progress;
    private long transferredBytes;

    public TransferringFragment(ConnectionListener listener) {
        super();
        progressView = null;

        setListener(listener);
    }

    /**
     * Without a listener the toolbar actions do nothing until setListener is called.
     */
    public TransferringFragment() {
        super();
        progressView = null;
    }

    public static String getScreenName() {
        return "transferring";
    }

    /**
     * Must run on every freshly inflated layout, because the old statusText and progressView
     * references point at views that are gone. It immediately shows the stored progress with no
     * category breakdown.
     */
    private void bindViews(View rootView) {
        statusText = rootView.findViewById(ViewIds.transferringText);
        progressView = rootView.findViewById(ViewIds.progressView);

        progressView.updateProgress(progress, transferredBytes, null);
        updateStatusText();
    }

    private void updateStatusText() {
        // With no title the status text keeps whatever the layout defines.
        if (title == null) {
            return;
        }

        // Checked in order, so a title such as "My iPad" skips the iPhone test and selects
        // transferringToIpad. A title matching none keeps the generic device string.
        int deviceTypeStringId = StringIds.transferringToDevice;
        if (title.contains("iPhone")) {
            deviceTypeStringId = StringIds.transferringToIphone;
        } else if (title.contains("iPad")) {
            deviceTypeStringId = StringIds.transferringToIpad;
        } else if (title.contains("iPod")) {
            deviceTypeStringId = StringIds.transferringToIpod;
        }
        statusText.setText(getString(deviceTypeStringId));
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    public Object getPayload() {
        return Screen.TRANSFERRING;
    }

    @Override
    public ToolbarActionListener getListener() {
        // The listener is read when an action fires, so a listener set after the toolbar was built
        // is still used.
        return new ToolbarActionListener() {
            @Override
            public void onFirstAction() {
                if (listener != null) {
                    listener.onBack();
                }
            }

            @Override
            public void onSecondAction() {
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onThirdAction() {
                if (listener != null) {
                    listener.onSkip();
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        progressView.updateProgress(progress, transferredBytes, null);
        updateStatusText();
    }

    @Override
    public boolean isCanceledOnTouchOutside() {
        return cancelable;
    }

    @Override
    public boolean isSkippable() {
        // Skipping is offered only on a real device outside an Espresso test run.
        return !DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent();
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void updateProgress(int progressPct, long totalBytes, DataCount categoryBreakdown[]) {
        // Updates arriving while not resumed are dropped; the last recorded values
        // are shown again when the fragment starts.

        if (!resumed) {
            return;
        }

        // Stored before the view check so a later bindViews or onStart shows this value even if no
        // view exists yet.
        progress = progressPct;
        transferredBytes = totalBytes;

        if (progressView == null) {
            return;
        }

        progressView.updateProgress(progressPct, totalBytes, categoryBreakdown);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        final Context context = getContext();
        if (context == null) {
            // Not attached to a context.
            return;
        }

        // Replaces the content inside the existing fragment view rather than recreating the
        // fragment, so the stored progress and title survive the change.
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup container = (ViewGroup)getView();

        if (container == null) {
            return;
        }

        container.removeAllViews();
        // Inflated with attachToRoot false and added explicitly after binding, so the old children
        // are already removed when the new one goes in.
        View newRootView = inflater.inflate(LayoutIds.transferring, container, false);
        bindViews(newRootView);
        container.addView(newRootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The transferring layout is wrapped in a container layout; getView later returns that
        // container, which onConfigurationChanged empties and refills.
        ViewGroup fragmentRoot = (ViewGroup)inflater.inflate(LayoutIds.fragmentContainer, container, false);
        View rootView = inflater.inflate(LayoutIds.transferring, container, false);
        bindViews(rootView);
        fragmentRoot.addView(rootView);
        return fragmentRoot;
    }
}
