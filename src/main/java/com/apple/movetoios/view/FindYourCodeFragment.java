package com.apple.movetoios.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;

import java.util.List;

import app.core.LayoutIds;
import app.core.StringIds;
import app.core.ViewIds;
import app.pin.model.FindCodeListener;
import app.pin.model.Screen;
import app.ui.BaseFragment;
import app.ui.ToolbarActionListener;

/**
 * Shows where to find the code; the help button is only shown when an installed app can open the help link.
 */
public class FindYourCodeFragment extends BaseFragment {
    private AppCompatButton helpButton;

    private FindCodeListener listener;

    public FindYourCodeFragment(FindCodeListener listener){
        setListener(listener);
    }

    /**
     * This constructor is required for recreating a Fragment on the activity.
     */
    public FindYourCodeFragment(){
    }

    public static String getFragmentName(){
        return "find_your_code";
    }

    /**
     * Load all views into the Fragment and configure their listeners.
     *
     * @param v     Layout to retrieve cached views from
     */
    private void bindViews(View v) {

        helpButton = (AppCompatButton) v.findViewById(ViewIds.help_button);
        // The help button is hidden when no installed app can open the link.
        helpButton.setVisibility(isBrowserAvailable() ? View.VISIBLE : View.GONE);
        helpButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(listener != null){
	                // The help button reports onHelpClicked; back comes from the first toolbar
	                // action.
	                listener.onHelpClicked();
                }
            }
        });

        AppCompatButton nextButton = (AppCompatButton) v.findViewById(ViewIds.next_button);
        nextButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if(listener != null){
                	listener.onEnterCodeClicked();
                }
            }
        });
    }

    @Override
    public boolean isSkippable(){
        // Always skippable, unlike DataPickerFragment, which is skippable only on a real device
        // with no Espresso test.
        return true;
    }

    @Override
    public Object getPayload() {
            return Screen.FIND_YOUR_CODE;
    }

    @Override
    public boolean isCancelable() {
    	return false;
    }

    @Override
    public ToolbarActionListener getListener() {
        ToolbarActionListener tal = new ToolbarActionListener() {
            @Override
            public void onFirstAction() {
                if(listener != null) {
                    listener.onBackClicked();
                }
            }

            @Override
            public void onSecondAction() {
                // no-op
            }

            @Override
            public void onThirdAction() {
                // no-op
            }
        };
        return tal;
    }

    @Override
    public void onResume(){
        super.onResume();

        // hide the help button when no installed app can open the help link
        if(helpButton != null) {
            // Checked again on every onResume, since apps that can open the link may be installed or
            // removed while the screen is away.
            helpButton.setVisibility(isBrowserAvailable() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Check if an installed app can open the help link.
     *
     * @return  True if at least one activity can view the link, false if not or without a context
     */
    protected boolean isBrowserAvailable(){
        Context c = getActivity();

        if(c != null) {
            // Builds a view intent for the link text in find_code_url, so whether the button shows
            // depends on that string.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(StringIds.find_code_url)));
            // Flag 0 lists all activities that match, not only the default ones.
            List activities = c.getPackageManager().queryIntentActivities(browserIntent, 0);
            return (activities != null && activities.size() > 0);
        }

        return false;
    }

    public void setListener(FindCodeListener listener) {
        this.listener = listener;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	View parent = inflater.inflate(LayoutIds.fragment_base, container, false);
    
        View v = inflater.inflate(LayoutIds.fragment_find_your_code, container, false);
        
       bindViews(v);
        ((ViewGroup) parent).addView(v);
        return parent;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        Context c = getContext();
        if (c != null) {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) getView();
            if (container != null) {
                container.removeAllViews();
                View v = inflater.inflate(LayoutIds.fragment_find_your_code, container, false);
                bindViews(v);
                container.addView(v);
            }
        }
    }
}
