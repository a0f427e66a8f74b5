/*
 * Fragment offering the USB connection screen with two buttons. The previous button is forwarded
 * to PageCallbacks.onDeviceListClicked and the next button to onFindCodeClicked. It is not
 * cancelable. On a configuration change the inner layout is inflated again into the existing
 * fragment view. The buttons are bound again because the new views carry no click listeners.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import app.core.LayoutIds;
import app.core.ViewIds;
import app.pin.model.PageCallbacks;
import app.pin.model.Screen;
import app.ui.BaseFragment;

public class USBFragment extends BaseFragment {
    private PageCallbacks listener;

    /**
     * With this constructor button clicks do nothing until setListener is called.
     */
    public USBFragment() {
        super();
    }

    public USBFragment(PageCallbacks listener) {
        super();
        setListener(listener);
    }

    public static String getScreenName() {
        return "usb";
    }

    /**
     * Each click checks listener at click time, so a null listener ignores the press and a
     * listener set after binding still receives it.
     */
    private void bindButtons(View rootView) {
        ((AppCompatButton)rootView.findViewById(ViewIds.previousButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDeviceListClicked();
                }
            }
        });
        ((AppCompatButton)rootView.findViewById(ViewIds.nextButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFindCodeClicked();
                }
            }
        });
    }

    @Override
    public Object getPayload() {
        return Screen.USB;
    }

    @Override
    public boolean isCancelable() {
        // Always false, so this screen cannot be dismissed as a cancel.
        return false;
    }

    public void setListener(PageCallbacks listener) {
        this.listener = listener;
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

        // Old children are removed before adding the new layout so only one copy is shown.
        container.removeAllViews();
        View newRootView = inflater.inflate(LayoutIds.usb, container, false);
        bindButtons(newRootView);
        container.addView(newRootView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The usb layout sits inside a container layout, which getView later returns for
        // onConfigurationChanged to refill.
        ViewGroup fragmentRoot =  (ViewGroup)inflater.inflate(LayoutIds.fragmentContainer, container, false);
        View rootView = inflater.inflate(LayoutIds.usb, container, false);
        bindButtons(rootView);
        fragmentRoot.addView(rootView);
        return fragmentRoot;
    }
}
