/*
 * Builds the license screen: bindViews loads the text through EulaLoader into a TextView and maps
 * dismiss_button to onBackClicked, ready_button to onAgreeClicked and retry_button to
 * onSendFeedbackClicked on the ScreenListener. Both isCancelable and isBackAllowed return false.
 * onConfigurationChanged swaps the inner layout and rebinds, which loads the text again.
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

import app.core.EulaLoader;
import app.core.LayoutIds;
import app.core.ViewIds;
import app.pin.model.Screen;
import app.pin.model.ScreenListener;
import app.ui.BaseFragment;

/**
 * Shows the EULA text together with three buttons whose clicks are reported to the listener.
 */
public class EulaFragment extends BaseFragment {

    private ScreenListener listener;

    private TextView eulaText;

    public EulaFragment(ScreenListener listener){
        setListener(listener);
    }

    /**
     * This constructor is required for recreating a Fragment on the activity.
     */
    public EulaFragment(){
    }

    public static String getFragmentName(){
        return "eula";
    }

    private void bindViews(View v) {
        AppCompatButton button = (AppCompatButton) v.findViewById(ViewIds.dismiss_button);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                // Clicks made before a listener is set are dropped; the same check guards the
                // other two buttons.
                if(listener == null){
                    return;
                }

                listener.onBackClicked();
            }
        });

        // The text is loaded afresh on every bind; requireContext throws if the fragment is not
        // attached, so bindViews must only run while it is.
        EulaLoader loader = new EulaLoader();
        String eula = loader.loadEula(requireContext());
        eulaText = (TextView) v.findViewById(ViewIds.eula_text);
        eulaText.setText(eula);

        // The same local variable is reused for each button; each click listener is set before the
        // variable is reassigned, so every button keeps its own handler.
        button = (AppCompatButton) v.findViewById(ViewIds.ready_button);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                if(listener == null){
                    return;
                }

                listener.onAgreeClicked();
            }
        });

        button = (AppCompatButton) v.findViewById(ViewIds.retry_button);
        button.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v){

                if(listener == null){
                    return;
                }

                listener.onSendFeedbackClicked();
            }
        });
    }

    @Override
    public Object getPayload() {
            return Screen.EULA;
    }

    @Override
    public boolean isCancelable() {
    	return false;
    }
    
    @Override
    public boolean isBackAllowed() {
    	return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // eulaText is set in bindViews, which onCreateView calls before onStart, so no null check
        // is needed here.
        eulaText.clearFocus();
    }

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        Context c = getContext();
        if (c != null) {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) getView();
            if (container != null) {
                // Removes every child of the root view, including what the base layout inflated,
                // before adding the rebound EULA layout.
                container.removeAllViews();
                View v = inflater.inflate(LayoutIds.fragment_eula, container, false);
                bindViews(v);
                container.addView(v);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	View parent = inflater.inflate(LayoutIds.fragment_base, container, false);
    
        View v = inflater.inflate(LayoutIds.fragment_eula, container, false);
        
        bindViews(v);
        ((ViewGroup) parent).addView(v);
        return parent;
    }

}
