package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.core.DrawableIds;
import app.core.LayoutIds;
import app.core.ViewIds;
import app.discovery2.DeviceInfo;
import app.pin.model.Screen;
import app.pin.model.ScreenController;
import app.ui.BaseFragment;

/**
 * Shows the detected devices (at most 10) and refreshes the list every 5 seconds while resumed.
 */
public class DeviceFragment extends BaseFragment {
    private Handler refreshHandler;

    private ViewGroup deviceContainer;

    private ProgressBar progressBar;

    private View emptyView;

    private ScreenController listener;

    public DeviceFragment(ScreenController listener){
        setListener(listener);
    }

    /**
     * This constructor is required for recreating a Fragment on the activity.
     */
    public DeviceFragment(){
    }

    public static String getFragmentName(){
        return "device";
    }

    /**
     * Load all views into the Fragment and configure their listeners.
     *
     * @param v     Layout to retrieve cached views from
     */
    private void bindViews(View v) {
        emptyView = v.findViewById(ViewIds.device_section);
        deviceContainer = (ViewGroup) v.findViewById(ViewIds.content_list);

        progressBar = (ProgressBar) v.findViewById(ViewIds.device_progress);

        View finishButton = v.findViewById(ViewIds.finish_button);
        finishButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                listener.onUsbSelected();
            }
        });

        View manualButton = v.findViewById(ViewIds.manual_button);
        manualButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                listener.onHotspotSelected();
            }
        });

        updateDeviceList();

        // One handler for the fragment's life, so a rebind keeps the refresh that cancelRefresh stops.
        if(refreshHandler == null){
            refreshHandler = new Handler();
        }
    }

    /**
     * Update the displayed list of devices. Will also conditionally configure various UI state such as the progress
     * indicator, empty view, etc.
     */
    private void updateDeviceList(){
        deviceContainer.removeAllViews();
        // With no listener the devices are null, and the screen then shows only the progress bar.
        final DeviceInfo[] devices = (listener != null) ? listener.getDevices() : null;
        boolean hasDevices = (devices != null && devices.length > 0);

        // confirm that we have a valid device list
        emptyView.setVisibility(hasDevices ? View.VISIBLE : View.GONE);

        // turn on/off the progress view based on if we have a device list
        progressBar.setVisibility(hasDevices ? View.GONE : View.VISIBLE);

        // An empty array passes this check, but the loop below then adds no rows.
        if(devices == null) {
            return;
        }

        // create a view for each detected device
        for(int i = 0, count = Math.min(devices.length, 10); i < count; i++){

            // Inflates with a null root, so the row keeps no layout parameters from the container.
            final View v = getLayoutInflater().inflate(LayoutIds.item_device,
                null, true);

            final DeviceInfo device = devices[i];
            v.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                	listener.onDeviceSelected(device);
                }
            });

            TextView tv = (TextView) v.findViewById(ViewIds.device_name);

            String name = device.getModelName();
            // Falls back to the device name when the model name is null or empty.
            if(name == null || name.isEmpty()){
                name = device.getDeviceName();
            }

            // Every row's title gets the same id, so a lookup by device_title finds only the first
            // row.
            tv.setId(ViewIds.device_title);
            tv.setText(name);

            String id = device.getMacAddress();
            // Picks the iPad icon only when the value contains "ipad" in any letter case; a null
            // value gets the iPhone icon.
            boolean showTablet = (id != null && id.toLowerCase().contains("ipad"));

            ImageView icon = (ImageView)v.findViewById(ViewIds.device_icon);
            icon.setImageResource(showTablet ? DrawableIds.device_ipad : DrawableIds.device_iphone);

            deviceContainer.addView(v);
        }
    }

    /**
     * Schedule a task to be run after 5 seconds using {@link #refreshRunner}.
     */
    private void scheduleRefresh(){
        // One pass of refreshRunner posts the next, so there is one refresh every 5 seconds until
        // cancelRefresh clears the handler.
        refreshHandler.postDelayed(refreshRunner, 5000);
    }

    /**
     * Task used to update the list of detected devices and schedule another call to update the list in another 5
     * seconds.
     */
    private Runnable refreshRunner = new Runnable(){
        @Override
        public void run(){
            updateDeviceList();
            scheduleRefresh();
        }
    };

    /**
     * Cancel any tasks awaiting execution.
     */
    private void cancelRefresh(){

        if(refreshHandler == null){
            return;
        }

        // A null token removes every pending callback and message, which ends the repeating
        // refresh.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause(){
        // Stops the refresh before the parent's onPause runs, so no update reaches views that are
        // being paused.
        cancelRefresh();
        super.onPause();
    }
    
    @Override
    public boolean isCancelable() {
    	return false;
    }

    @Override
    public Object getPayload() {
            return Screen.DEVICE;
    }

    @Override
    public void onResume(){
        super.onResume();
        // Starts the refresh cycle; refreshHandler must have been set by bindViews before this
        // runs.
        scheduleRefresh();
    }

    public void setListener(ScreenController listener) {
        this.listener = listener;
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	View parent = inflater.inflate(LayoutIds.fragment_base, container, false);
    
        View v = inflater.inflate(LayoutIds.fragment_device, container, false);
        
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
                View v = inflater.inflate(LayoutIds.fragment_device, container, false);
                bindViews(v);
                container.addView(v);
            }
        }
    }
    
}
