package com.elbeno.copymydata.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.apple.movetoios.R;
import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.restserversdk.CMDRestServerManager;
import com.elbeno.copymydata.restserversdk.CMDRestServerProgressInfo;

/**
 * Page where the transfer code is typed; it starts the REST server with that code and moves on
 * once the server reports it is searching.
 */
public class EnterCodeFragment extends FragmentBase implements RestServerEvent, ICodeEntryEventHandler, KeyEventInterface {
	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	private static final String TAG = "EnterCodeFragment";

	private final Handler handler = new Handler();
	
	private CodeEntryControlBase codeEntry;
	private KeyboardView	kbv;

	public static final EnterCodeFragment newInstance() {
	    EnterCodeFragment f = new EnterCodeFragment();
	    return f;
	}

	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	        View v = null;

	        if(ScreenUtils.isSmallScreen(getPageActivityRef())	) {
				v = inflater.inflate(R.layout.enter_code_small_fragment, container, false);
			}
			else {
				v = inflater.inflate(R.layout.enter_code_fragment, container, false);
			}
	        // Bind the CodeEntry object
	        codeEntry = (CodeEntryControlBase)v.findViewById(R.id.codeEntryCk);
	        codeEntry.setCodeEntryEventListner(this);
	        codeEntry.setVisibility(View.VISIBLE);
	        
	        if(ScreenUtils.isSmallScreen(getPageActivityRef())	) {
	        	codeEntry.setPinEntryFontSize(20);
	        }
	        // Bind the Keyboard if the CK option is used and the keyboard view exists
	        kbv = (KeyboardView)v.findViewById(R.id.keyboard_view);
	        if(kbv !=null) {
	        	// The on-screen keyboard is only wired up when the layout's code entry is the CK
	        	// variant, and only if the layout has a keyboard view at all.
	        	if (codeEntry.getClass()==CodeEntryControlCK.class) { 
	        		kbv.setVisibility(View.VISIBLE);
	        		kbv.registerKeyEventInterface(this);
	        		// Key 10 stays disabled until the code is Full, so it cannot act on a partial
	        		// code.
	        		if(codeEntry.getCodeState() != com.elbeno.copymydata.ui.CodeEntryControlBase.CodeEntryState.Full) {
	        			kbv.setKeyEnabled(10, false);
	        		}
	        		else {
	        			kbv.setKeyEnabled(10, true);
	        		}
	        	}
	        }
	        
	        return v;
	    }
	 
	 /** 
	  * setMenuVisibility
	  * Make the keyboard visible or not
	  */
	 @Override
	public void setMenuVisibility(boolean visible) {
		super.setMenuVisibility(visible);
		if(visible) {
			// Display the navigation buttons
			getPageActivityRef().setNavigationVisibility(true);
			// Enable or disable the next navigation button depending on whether 
			// we've got a code entered
			if(codeEntry.getCodeSize() == codeEntry.getCharSize()) {
				getPageActivityRef().setNavigationButtonVisibility(true, true);
			}
			else {
				getPageActivityRef().setNavigationButtonVisibility(true, false);
			}
			codeEntry.showSoftKeyboard();
		}
		else {
			// Null check because visibility can change before onCreateView has bound the control;
			// hiding also clears the code so a revisit starts empty.
			if(codeEntry != null) {
				codeEntry.hideSoftKeyboard();
				codeEntry.clearCode();
			}
		}
	}

	@Override
	public void navigateNext(NonSwipablePageViewer pager) {
		// Listener is registered before the server starts so the first status update is not
		// missed; navigation is hidden while the server starts.
		getPageActivityRef().setRestEventListner(this);
		getPageActivityRef().setNavigationVisibility(false);
		// Get the code from the codeEntry control and start the Rest Server with this code
		String code = codeEntry.getCode();
		logit("Starting Server with code " + code );
		getPageActivityRef().startRestController(code);

	}

	public void clearCode() {
		codeEntry.clearCode();
	}
	 
	@Override
	public void onRestServerStatusUpdate(CMDRestServerManager.CMDRestServerStatus aStatus, CMDRestServerProgressInfo aProgress) {
		switch(aStatus) {
    		// Only the Searching status moves the pager on; the listener is removed first so later
    		// updates do not advance it again. The base navigateNext is called because this
    		// class's own override would restart the server.
    		case ERestServerSearching:
    			logit("Searching for Remote Device");
    			getPageActivityRef().removeRestEventListner(this);
    			super.navigateNext(getPageActivityRef().getPagerRef());
    			break;
    		default:
    			break;
		}
	}

	@Override
	public void onCodeEntryState(CodeEntryControlBase.CodeEntryState aStatus, int aProgress) {
		// Restrict navigation to Next if the code is not valid
		switch(aStatus) {
			case Full: 
			{
				// Move to the next page after 500ms
				handler.postDelayed(deferedNextPage, 500);
			}
			break;
			case FullOk:
				// Navigate automatically if the full code is confirmed
				navigateNext(getPageActivityRef().getPagerRef());
				break;
			case Empty:
			case Partial:
				getPageActivityRef().setNavigationButtonVisibility(true, false);
    			// No break follows this block, so Empty and Partial fall through into default,
    			// which only breaks.
    			if(kbv!= null) {
    				kbv.setKeyEnabled(10, false);
    			}
			default:
				break;
		}
	}
	
	// Delay slightly into the future to allow the last character entry UI to be updated
    final Runnable deferedNextPage = new Runnable() {
        public void run() {
        	// Removing pending copies stops a second Full within the delay from starting the
        	// server twice.
        	handler.removeCallbacks(deferedNextPage, null);
        	navigateNext(getPageActivityRef().getPagerRef());
        }
    };

	@Override
	public void onKeyEvent(int keyValue) {
		logit("Keyboard event " + Integer.toString(keyValue));
		codeEntry.externalKeyEvent(keyValue);
	}

	
	/**
	 * Logging routines
	 */
	private static void traceit(String aText) {
		DLog.verbose(TAG, aText);
	}

	private static void logit(String aText) {
		DLog.log(TAG, aText);
	}

	private static void warnit(String aText) {
		DLog.warn(TAG, aText);
	}

	private static void errorit(String aText) {
		DLog.error(TAG, aText);
	}

}
