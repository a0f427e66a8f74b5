/*
 * Guides the user through one missing requirement at a time. It asks a RequirementsChecker which
 * requirement is missing and shows that requirement's title, description and one action button.
 * What the button does depends on two flags: granted ends the checks, and requested turns a
 * permission request into opening a settings page. updateStatus recomputes both flags when the
 * view is bound and on every resume, so returning to the screen redraws it. For the battery
 * requirement it registers a BatteryOptimizationChecker whose callback updates granted and the
 * button label; the checker is unregistered before each new registration and when the view is
 * destroyed.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import battery.BatteryOptimizationCallback;
import battery.BatteryOptimizationChecker;
import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.pin.model.Requirement;
import app.pin.model.RequirementsChecker;
import app.pin.model.Screen;
import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

public class SettingsFragment extends BaseFragment {

    private RequirementsChecker controller;
    private TextView titleView;
    private TextView descriptionView;
    private AppCompatButton actionButton;
    private BatteryOptimizationChecker batteryMonitor;
    /**
     * Last non-null requirement shown. It is kept when the checker later reports none, so its text
     * stays on screen.
     */
    private Requirement status;
    /**
     * When true, a click finishes the checks instead of requesting anything.
     */
    private boolean granted;
    /**
     * True once the current requirement has been requested, or at once for requirements handled on
     * a settings page; cleared whenever the status changes.
     */
    private boolean requested;

    public SettingsFragment() {
        super();
    }

    public static String permissionTag() {
        return ("permission");
    }

    /**
     * Decision order matters. When granted and the next requirement is null, Battery or
     * WorkProfile, the checks finish. When not granted, the first click on a pending permission
     * requests it, and any later click (or the first one for a system setting, which starts as
     * requested) opens its settings page. Every other path only refreshes the status.
     */
    private void onActionClicked() {
        if (controller == null) {
            return;
        }

        // Fetched again on every click rather than trusting status, so a requirement met since the
        // last refresh is noticed here.
        Requirement requirement = controller.getMissingRequirement();

        if (granted) {
            // When granted and some other requirement is still missing, control falls through to
            // updateStatus, which shows that new requirement.
            if (requirement == null || (requirement == Requirement.Battery || requirement == Requirement.WorkProfile)) {
                controller.onContinueClicked();
                return;
            }
        } else if (requirement != null && !requested) {
            // Set before the callback so that a second click opens the settings page instead of
            // requesting the permission again.
            requested = true;
            // Passes status, the requirement on screen, which can differ from the one just
            // fetched.
            controller.onRequestPermissionClicked(status);
            return;
        } else if (requirement != null) {
            controller.onOpenSettingsClicked(status);
            return;
        }

        // Also reached when not granted and the checker now reports nothing. Example: status VPN,
        // checker returns null, so updateStatus(null) keeps the VPN text and sets granted true,
        // and the next click continues.
        updateStatus(requirement);
    }

    /**
     * The status is filled in only when a controller is already set; otherwise the views keep
     * their layout text until onResume.
     */
    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(ViewIds.title);
        descriptionView = (TextView) view.findViewById(ViewIds.description);

        actionButton = (AppCompatButton) view.findViewById(ViewIds.primaryButton);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onActionClicked();
            }
        });

        if (controller != null) {
            updateStatus(controller.getMissingRequirement());
        }
    }

    /**
     * Example: status null, then LocationPermission arrives. requested is cleared, granted becomes
     * false and the button reads continue. The first click requests the permission and sets
     * requested, and the next resume with the same status shows the settings label.
     */
    private void updateStatus(Requirement currentStatus) {
        // A new requirement starts unrequested, so its first click asks for it.
        if (this.status != currentStatus) {
            requested = false;
        }

        // A null requirement keeps the previous status, so its title and description stay on
        // screen.
        if (currentStatus != null) {
            status = currentStatus;
        }

        // 0 means no string for this status, and the views then keep their current text.
        int title = 0;
        int description = 0;

        if (status != null) {
            switch (status) {
                // Every requirement except the permission ones is marked requested straight away,
                // so its first click opens its settings page and the button reads the settings
                // label.
                case Battery:
                    requested = true;
                    title = StringIds.batteryTitle;
                    description = StringIds.batteryDescription;
                    break;
                case AirplaneMode:
                    requested = true;
                    title = StringIds.airplaneModeTitle;
                    description = StringIds.airplaneModeDescription;
                    break;
                case VPN:
                    requested = true;
                    title = StringIds.vpnTitle;
                    description = StringIds.vpnDescription;
                    break;
                case WorkProfile:
                    requested = true;
                    title = StringIds.workProfileTitle;
                    description = StringIds.workProfileDescription;
                    break;
                case WiFi:
                    requested = true;
                    title = StringIds.wifiTitle;
                    description = StringIds.wifiDescription;
                    break;
                case Location:
                    requested = true;
                    title = StringIds.locationTitle;
                    description = StringIds.locationDescription;
                    break;
                case LocationPermission:
                    title = StringIds.locationPermissionTitle;
                    description = StringIds.locationPermissionDescription;
                    break;
                case NotificationPermission:
                    title = StringIds.notificationPermissionTitle;
                    description = StringIds.notificationPermissionDescription;
                    break;
                case ForegroundPermission:
                    title = StringIds.foregroundPermissionTitle;
                    description = StringIds.foregroundPermissionDescription;
                    break;
            }
        }

        if (title != 0) {
            titleView.setText(title);
        }
        if (description != 0) {
            descriptionView.setText(description);
        }

        // A fresh checker is registered on every refresh; the previous one is unregistered first,
        // so this fragment holds at most one registration.
        if (status == Requirement.Battery) {
            if (batteryMonitor != null) {
                batteryMonitor.unregister(getContext());
            }

            batteryMonitor = new BatteryOptimizationChecker();
            // granted starts from register's return value, and BatteryStateListener may change it
            // later.
            granted = batteryMonitor.register(getContext(), new BatteryStateListener());

            // Until the app is exempt from battery optimization, the button opens the settings
            // page for it; once exempt it continues.
            actionButton.setText(granted ? StringIds.continueLabel : StringIds.settingsLabel);
            actionButton.setEnabled(true);

        } else if (status == Requirement.WorkProfile || currentStatus == null) {
            granted = true;
            actionButton.setText(StringIds.continueLabel);
            actionButton.setEnabled(true);
        } else {
            granted = false;
            // Permission requirements read the continue label until they are first requested.
            // Requirements that the switch marks requested read the settings label from the start.
            actionButton.setText((requested) ? StringIds.settingsLabel : StringIds.continueLabel);
            actionButton.setEnabled(true);
        }
    }

    /**
     * Ignores callbacks once the screen shows another requirement, so a late battery update cannot
     * change granted or the label for it.
     */
    private class BatteryStateListener implements BatteryOptimizationCallback {
        @Override
        public void onStateChanged(boolean whitelisted) {
            if (status != Requirement.Battery) {
                return;
            }

            granted = whitelisted;
            actionButton.setText(granted ? StringIds.continueLabel : StringIds.settingsLabel);
        }
    }

    @Override
    public Object getPayload() {
        return (Screen.SETTINGS);
    }

    @Override
    public ToolbarActionListener getListener() {
        return new ToolbarActionListener() {
            @Override
            public void onThirdAction() {

            }

            @Override
            public void onSecondAction() {

            }

            @Override
            public void onFirstAction() {
                if (controller != null) {
                    controller.onBackClicked();
                }
            }
        };
    }

    /**
     * Refreshing here picks up changes made while the user was away from the screen, such as in a
     * settings page.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (controller != null) {
            updateStatus(controller.getMissingRequirement());
        }
    }

    @Override
    public boolean isCancelable() {
        return (false);
    }

    public void setController(RequirementsChecker controller) {
        this.controller = controller;
    }

    /**
     * Rebuilds the settings layout inside the existing root; bindViews reattaches the click
     * handler and refreshes the status when a controller is set.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Context context = getContext();

        if (context != null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            ViewGroup content = (ViewGroup) getView();

            if (content != null) {
                content.removeAllViews();
                View fragmentView = inflater.inflate(LayoutIds.fragmentSettings, content, false);
                bindViews(fragmentView);
                content.addView(fragmentView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(LayoutIds.fragmentContainer, container, false);

        // Inflated with container only for layout parameters, then added to the generic root
        // container.
        View view = inflater.inflate(LayoutIds.fragmentSettings, container, false);
        bindViews(view);
        ((ViewGroup) contentView).addView(view);

        return (contentView);
    }

    /**
     * Unregisters before the view is torn down, so the battery callback no longer writes to a
     * discarded button.
     */
    @Override
    public void onDestroyView() {
        if (batteryMonitor != null) {
            batteryMonitor.unregister(getContext());
            batteryMonitor = null;
        }

        super.onDestroyView();
    }
}
