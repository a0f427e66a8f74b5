package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.pin.model.AnalyticsListener;
import app.pin.model.Screen;

import app.core.LayoutIds;
import app.core.ViewIds;

import app.ui.BaseFragment;

/**
 * Non-cancelable consent screen; the listener receives true for accept and false for decline.
 */
public class AnalyticsFragment extends BaseFragment {
    private AnalyticsListener listener;

    public static String screenTag() {
        return "analytics";
    }

    private void bindButtons(final View view) {
        final androidx.appcompat.widget.AppCompatButton accept = view.findViewById(ViewIds.acceptButton);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before setListener, or with a null listener, do nothing.
                if (listener != null)
                    listener.onChoice(true);
            }
        });
        final androidx.appcompat.widget.AppCompatButton decline = view.findViewById(ViewIds.declineButton);
        decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onChoice(false);
            }
        });
    }

    @Override
    public Object getPayload() {
        return Screen.ANALYTICS;
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    public void setListener(AnalyticsListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the layout for the new configuration; buttons are rebound so clicks still reach the
     * current listener.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final Context context = getContext();
        if (context == null) return;

        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup root = (ViewGroup) getView();
        if (root == null) return;

        root.removeAllViews();
        final View child = inflater.inflate(LayoutIds.analyticsLayout, root, false);
        bindButtons(child);
        root.addView(child);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragment = inflater.inflate(LayoutIds.fragmentContainerLayout, container, false);
        final View view = inflater.inflate(LayoutIds.analyticsLayout, container, false);
        bindButtons(view);
        ((ViewGroup)fragment).addView(view);
        return fragment;
    }
}
