/*
 * Shows a screen with nothing to bind: it inflates the SIM import layout into a generic container
 * and rebuilds it on each configuration change. All three toolbar actions do nothing. Cancel and
 * skip are both allowed only when DeviceInfo.isSimulated() and
 * EspressoTestDetector.isEspressoTestPresent() both return false.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.EspressoTestDetector;
import app.core.LayoutIds;
import app.device2.DeviceInfo;
import app.pin.model.Screen;
import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

public class SIMImportFragment extends BaseFragment {
    public SIMImportFragment() {
        super();
    }

    public static String importTag() {
        return "sim_import";
    }

    /**
     * Has no body, but both inflation paths call it right after inflating the layout.
     */
    private void bindViews(View view) {
    }

    @Override
    public Object getPayload() {
        return (Screen.SIM_IMPORT);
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

            }
        };
    }

    @Override
    public boolean isCancelable() {
        return (!DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent());
    }

    @Override
    public boolean isSkippable() {
        return (!DeviceInfo.isSimulated() && !EspressoTestDetector.isEspressoTestPresent());
    }

    /**
     * Empties the root container and inflates the layout again, so resources for the new
     * configuration apply; without a context or a view nothing changes.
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
                View fragmentView = inflater.inflate(LayoutIds.fragmentSimImport, content, false);
                bindViews(fragmentView);
                content.addView(fragmentView);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The returned root is the container, with the import layout added to it as a child;
        // onConfigurationChanged later replaces that child.
        View contentView = inflater.inflate(LayoutIds.fragmentContainer, container, false);

        View view = inflater.inflate(LayoutIds.fragmentSimImport, container, false);
        bindViews(view);
        ((ViewGroup) contentView).addView(view);

        return (contentView);
    }
}
