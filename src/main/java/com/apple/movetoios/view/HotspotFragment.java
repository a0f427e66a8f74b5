/*
 * Asks the user to accept or decline the hotspot step with two buttons, each reporting first to
 * the optional HotspotToggleListener and then to the HotspotListener. Decline sends false and then
 * onSkipClicked, and the next button mirrors it with true. The two listeners are set separately.
 * The layout is rebuilt and rebound on configuration change, and the screen cannot be cancelled.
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
import app.pin.model.HotspotListener;
import app.pin.model.HotspotToggleListener;
import app.pin.model.Screen;
import app.ui.BaseFragment;

public class HotspotFragment extends BaseFragment {

    private HotspotListener listener;
    private HotspotToggleListener toggleListener;

    public HotspotFragment(HotspotListener listener){
        setListener(listener);
    }

    public HotspotFragment() { }

    public static String getFragmentName() {
        return "hotspot";
    }

    private void bindViews(View v) {
        final AppCompatButton button = (AppCompatButton) v.findViewById(ViewIds.decline_button);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Without a main listener the toggle listener is not told either, so the toggle
                // listener never hears of a decline that the main listener misses.
                if(listener != null){
                    if (toggleListener != null) {
                        toggleListener.onServerStartedChanged(false);
                    }
                    listener.onSkipClicked();
                }
            }
        });

        final AppCompatButton button2 = (AppCompatButton) v.findViewById(ViewIds.next_button);
        button2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // Accepting reports the toggle as true and then calls onContinueClicked; nothing is
                    // reported when there is no main listener.
                    if (toggleListener != null) {
                        toggleListener.onServerStartedChanged(true);
                    }
                    listener.onContinueClicked();
                }
            }
        });
    }

    @Override
    public boolean isCancelable() {
        return false;
    }

    @Override
    public Object getPayload() {
            return Screen.HOTSPOT;
    }

    public void setListener(HotspotListener listener) {
        this.listener = listener;
    }

    /**
     * Optional; it may stay null, in which case both buttons report only to the main listener.
     */
    public void setToggleListener(HotspotToggleListener listener) {
        this.toggleListener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        Context c = getContext();
        if (c != null) {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) getView();
            if (container != null) {
                // All children of the root view go, then a fresh hotspot layout is bound and
                // added; the buttons hold no state of their own, so rebinding loses nothing.
                container.removeAllViews();
                View v = inflater.inflate(LayoutIds.fragment_hotspot, container, false);
                bindViews(v);
                container.addView(v);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	View parent = inflater.inflate(LayoutIds.fragment_base, container, false);
    
        // The hotspot layout is inflated separately and added inside the base layout, which is the
        // view getView returns later.
        View v = inflater.inflate(LayoutIds.fragment_hotspot, container, false);
        
        bindViews(v);
        ((ViewGroup) parent).addView(v);
        return parent;
    }
    
}
