/*
 * Collects a numeric code from two sources, both feeding the PinEntryView: the on-screen
 * KeyboardView, which calls onDigitSelected, and hardware keys passed through the KeyEventListener
 * installed in onStart. The entry view reports its state back through onCodeStateChanged, and a
 * Full or FullOk state hands the code to the listener. bindViews must run, through onCreateView,
 * before onStart and onStop, since both use codeEntryView without a null check. onStop clears the
 * code and detaches the key listener again.
 */
package com.apple.movetoios.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.LayoutIds;
import app.core.ViewIds;
import app.pin.model.CodeListener;
import app.pin.model.KeyEventListener;
import app.pin.model.Screen;
import app.pin.model.StorageLevel;
import app.ui.BaseFragment;

/**
 * Code entry Fragment; passes the entered code to the listener once it is complete.
 */
public class EnterCodeFragment extends BaseFragment implements CodeEntryListener, DigitListener {

    private KeyboardView keyboard;

    private CodeListener listener;

    private PinEntryView codeEntryView;

    public EnterCodeFragment(CodeListener listener){
        setListener(listener);
    }

    /**
     * This constructor is required for recreating a Fragment on the activity.
     */
    public EnterCodeFragment(){
    }

    public static String getFragmentName(){
        return "enter_code";
    }

    private void bindViews(View v) {
    	codeEntryView = (PinEntryView) v.findViewById(ViewIds.code_entry);
    	codeEntryView.setCodeEntryEventListner(this);
    	
        keyboard = (KeyboardView) v.findViewById(ViewIds.keyboard);

        keyboard.setListener(this);

        // Key 10 is the only key whose enabled state this fragment sets; here it is enabled only
        // when the entry view already reports Full, and a later Partial state disables it again.
        int keepEnabled = 10;

        keyboard.setKeyEnabled(keepEnabled, codeEntryView.getCodeState() == StorageLevel.Full);
    }

    @Override
    public Object getPayload() {
            return Screen.ENTER_CODE;
    }

    @Override
    public boolean isCancelable() {
    	return false;
    }

	@Override
	public void onStart() {
		super.onStart();
		// On each start the entry view is told entry is complete, and if the code size already
		// equals the char size the code is sent at once, so a code that is full at start is
		// delivered without waiting for a state change.
		codeEntryView.onEntryComplete();
		if(codeEntryView.getCodeSize() == codeEntryView.getCharSize()){
			if(listener != null){
				String code = codeEntryView.getCode();
				listener.onCodeEntered(code);
			}
		}
		
		if (listener != null) {
			// Hardware key events go to the entry view only while the listener is set; each onStart
			// installs a new key listener.
			listener.onKeyListenerAttached(new KeyEventListener() {
				
				@Override
				public void onKey(int keyCode, KeyEvent event) {
					if (codeEntryView != null) {
						codeEntryView.handleKeyEvent(keyCode, event);
					} 
				}
			});
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// The code is cleared on stop, so a half-entered code is lost and the listener drops the
		// key listener.
		codeEntryView.onEntryReset();
		codeEntryView.clearCode();
		
		if (listener != null) {
			listener.onKeyListenerDetached();
		}
	}
	
   public void setListener(CodeListener listener){
       this.listener = listener;
   }


    @Override
    public void onDigitSelected(int digit) {
        codeEntryView.addDigit(digit);
    }

	@Override
	public void onCodeStateChanged(StorageLevel newState, int index) {
		// Only Partial, Full and FullOk act; any other state falls to default and changes nothing,
		// while Full and FullOk both deliver the current code.
		switch (newState) {
		default:
			break;
		case Partial:
			keyboard.setKeyEnabled(10, false);
			break;
		case FullOk:
		case Full:
			// Returns rather than breaks, with the same effect, since nothing follows the switch.
			if(listener == null){
	            return;
	        }
			String code = codeEntryView.getCode();

			listener.onCodeEntered(code);
			break;
		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        Context c = getContext();
        if (c != null) {
            LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup container = (ViewGroup) getView();
            if (container != null) {
                // Every child of the root view is replaced by a fresh code layout and rebound, so
                // keyboard and codeEntryView point at the new views afterwards.
                container.removeAllViews();
                View v = inflater.inflate(LayoutIds.fragment_enter_code, container, false);
                bindViews(v);
                container.addView(v);
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	View parent = inflater.inflate(LayoutIds.fragment_base, container, false);
    
        View v = inflater.inflate(LayoutIds.fragment_enter_code, container, false);
        
        bindViews(v);
        
        ((ViewGroup) parent).addView(v);
        
        return parent;
    }
}
