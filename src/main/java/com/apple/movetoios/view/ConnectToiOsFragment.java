/*
 * A Continue button hands off to the callback, and setState then moves the screen through
 * ConnectState values that show or hide the button, the Wi-Fi info and the progress indicator and
 * change the status text. The state, SSID and restricted flag are kept in fields so that each
 * binding of views, at creation or on a configuration change, and onStart can reapply them. The
 * restricted flag is read when views are bound and the SSID when the fragment starts, so both
 * setters belong before those points. Every use of the callback is null-checked, so the
 * no-argument constructor works until setCallback is called.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.apple.movetoios.R;

import base.BaseFragment;
import base.NavigationListener;
import flow.ConnectState;
import flow.ConnectToiOsCallback;
import flow.ScreenType;
import network.ConnectivityUtils;
import util.ProfileUtils;
import wifi.SsidFormatter;

/**
 * Fragment to guide the user to connect to their iOS device.
 */
public class ConnectToiOsFragment extends BaseFragment {
    private ConnectToiOsCallback callback;
    private TextView ssidView;
    private TextView descriptionView;
    /**
     * Kept even while the fragment is detached so it can be reapplied when views are bound or the
     * fragment starts.
     */
    private ConnectState state;
    private View progressContainer;
    private RoundedCornerLayout continueButton;
    private View wifiInfoView;
    private String ssid;
    /**
     * When true, or below Android Q, only the description text is bound, and the Continue, Wi-Fi
     * info, SSID and progress fields are not assigned.
     */
    private boolean restricted;

    public ConnectToiOsFragment() {
        super();
    }

    public ConnectToiOsFragment(ConnectToiOsCallback callback) {
        super();
        setCallback(callback);
    }

    /**
     * Get the fragment tag for this fragment.
     *
     * @return the fragment tag
     */
    public static String getFragmentTag() {
        return "connect_to_ios";
    }

    private void bindViews(View view) {
        descriptionView = view.findViewById(R.id.progress_bar_description);
        if (!restricted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            progressContainer = view.findViewById(R.id.progress_bar_container);
            wifiInfoView = view.findViewById(R.id.wifi_info);
            ssidView = view.findViewById(R.id.ssid);
            continueButton = view.findViewById(R.id.continue_button);
            continueButton.setCornerRadius(getResources().getDimension(R.dimen.rounded_button_corner_radius));
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click sets the state to PRESSED and swaps the button for the progress
                    // indicator directly rather than through setState, then notifies the callback.
                    state = ConnectState.PRESSED;
                    progressContainer.setVisibility(View.VISIBLE);
                    continueButton.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onContinue();
                    }
                }
            });
        }
        // Reapplies the stored state to the freshly bound views; setState tolerates any of them
        // being null.
        setState(state);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inner layout is added to a separate container so onConfigurationChanged can swap it
        // out without recreating the fragment.
        View baseView = inflater.inflate(R.layout.fragment_container, container, false);

        View view = inflater.inflate(R.layout.fragment_connect_to_ios, container, false);

        // setState switches on the state, and a switch on a null enum throws NullPointerException,
        // so a default is needed before bindViews.
        if (state == null) {
            state = ConnectState.NONE;
        }

        bindViews(view);

        ViewGroup wrapper = (ViewGroup) baseView;
        wrapper.addView(view);
        return baseView;
    }

    @Override
    public Object getScreenType() {
        return ScreenType.CONNECT_TO_IOS;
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

            // Continue reaches the callback through the button's own click listener instead of
            // this path.
            @Override
            public void onContinue() {
                // Not used.
            }
        };
    }

    @Override
    public boolean canGoBack() {
        // Back is blocked when the profile is managed or a connection is already up; for example,
        // a connected, unmanaged device gives !false && !true = false.
        return !ProfileUtils.isManaged() && !ConnectivityUtils.isConnected();
    }

    @Override
    public boolean isNextAllowed() {
        return !ProfileUtils.isManaged() && !ConnectivityUtils.isConnected();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final Context context = getContext();
        if (context != null) {
            LayoutInflater inflater = (LayoutInflater)
                    context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The cast relies on the root view being the container returned by onCreateView.
            ViewGroup wrapper = (ViewGroup) getView();
            if (wrapper != null) {
                // The old views are dropped, and the new inflation reads resources for the new
                // configuration; bindViews then rebinds the fields and reapplies the state.
                wrapper.removeAllViews();
                View view = inflater.inflate(R.layout.fragment_connect_to_ios, wrapper, false);
                bindViews(view);
                wrapper.addView(view);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The SSID is formatted and shown in quotes only when both the view and an SSID exist.
        if (ssidView != null && ssid != null) {
            SsidFormatter formatter = new SsidFormatter(ssid);
            ssidView.setText("\"" + formatter.format() + "\"");
        }
        // Pushes any state set while the fragment was not added, since setState only stored it
        // then.
        setState(state);
    }

    /**
     * Sets the callback for ConnectToiOsFragment
     *
     * @param callback the callback that should be set
     */
    public void setCallback(ConnectToiOsCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the SSID of the target iOS device's hotspot
     *
     * @param ssid the target iOS device's SSID
     */
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Sets the fragment connection state to the desired type
     *
     * @param state the state to change to
     */
    public void setState(ConnectState state) {
        this.state = state;
        // Before the fragment is attached there are no views, and getString needs a context, so
        // only the field is updated.
        if (!isAdded()) {
            return;
        }

        // Select the correct progress elements visibility based on the new state
        if (state == ConnectState.NONE) {
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
            }
            if (continueButton != null) {
                continueButton.setVisibility(View.VISIBLE);
            }

            if (wifiInfoView != null) {
                wifiInfoView.setVisibility(View.VISIBLE);
            }
        } else if (state == ConnectState.PRESSED) {
            if (progressContainer != null) {
                progressContainer.setVisibility(View.GONE);
            }
            if (continueButton != null) {
                continueButton.setVisibility(View.GONE);
            }

            if (wifiInfoView != null) {
                wifiInfoView.setVisibility(View.VISIBLE);
            }
        } else {
            if (progressContainer != null) {
                progressContainer.setVisibility(View.VISIBLE);
            }
            if (continueButton != null) {
                continueButton.setVisibility(View.GONE);
            }

            if (wifiInfoView != null) {
                wifiInfoView.setVisibility(View.GONE);
            }
        }

        // Select the correct descriptive text based on the new state
        String descriptionText = "";
        // The state must be non-null here; NONE, PRESSED and CONNECTING share one text, and any
        // value not listed leaves the description empty.
        switch (state) {
            case NONE:
            case PRESSED:
            case CONNECTING:
                descriptionText = getString(R.string.CONNECTING_DESCRIPTION);
                break;
            case AUTHENTICATING:
                descriptionText = getString(R.string.AUTHENTICATING_DESCRIPTION);
                break;
            case PREPARING:
                descriptionText = getString(R.string.PREPARING_DESCRIPTION);
                break;
            case WAITING:
                descriptionText = getString(R.string.WAITING_DESCRIPTION);
                break;
        }

        if (descriptionView != null) {
            descriptionView.setText(descriptionText);
        }
    }

    /**
     * Only bindViews reads this, so a change made after the views are bound takes effect at the
     * next binding.
     */
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }
}
