/*
 * Shows two kinds of alert dialog for PIN pairing: one displays a message with an OK button, and
 * the other takes digits in a numeric text field. The entry dialog's Done button gets its real
 * listener only after the dialog is shown. That lets a click check the input and keep the dialog
 * open when the PIN is not four characters long. A valid PIN closes both dialogs and is then
 * passed to the delegate. The fields hold the current dialog of each kind and are set back to null
 * when the dialogs are dismissed.
 */
package com.elbeno.copymydata.testui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PinDialog {

	Context mContext = null;
	PinDialogDelegate mDelegate = null;
	EditText mPinEntryField = null;
	
	AlertDialog mPinEntryDialog = null;
	AlertDialog mPinDisplayDialog = null;
	
	/**
	 * Only forgets the display dialog here, because a positive button with a DialogInterface
	 * listener already closes the dialog on click.
	 */
	DialogInterface.OnClickListener mOnPinDisplayClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            mPinDisplayDialog = null;
        }
    };
    
    private DialogInterface.OnShowListener onPinEntryDialogShowListener = new DialogInterface.OnShowListener() {

		   @Override
		   public void onShow(DialogInterface dialog) {

		       // getButton returns the button only once the dialog is shown. Replacing its
		       // listener here removes the default close on click, so invalid input leaves the
		       // dialog open.
		       Button okButton = mPinEntryDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		       okButton.setOnClickListener(mOnPinEntryDialogDoneListener);
		   }
		};    
	
	
	
    private View.OnClickListener mOnPinEntryDialogDoneListener = new View.OnClickListener() {
        public void onClick(View aView) {
        	
        	String pinCode = mPinEntryField.getText().toString();
        	Logger.logToScreen("PinEntryDone, Pin: " + pinCode);
        	// Only the length is checked, so "12345" is rejected and "0042" is accepted.
        	if(pinCode.length() != 4) {
        		Logger.logToScreen("Invalid PIN entered. Must be 4 digits: " + pinCode);
        	} else {
        		// Dismisses before calling the delegate, which also nulls the field and both
        		// dialog references. If the order were reversed, a dialog the delegate opens would
        		// be cancelled straight away.
        		dismissPinDialog();	
        		if(mDelegate != null) {
        			mDelegate.onPinCodeEntered(pinCode);
        		}
        	} 
        }

    };
	
	
	PinDialog(Context aContext, PinDialogDelegate aDelegate) {
		mContext = aContext;
		mDelegate = aDelegate;
	}
	
	public void dismissPinDialog() {
		if(mPinEntryDialog != null) {
			mPinEntryDialog.cancel();
			mPinEntryField = null;
			mPinEntryDialog = null;
		}
		if(mPinDisplayDialog != null) {
			mPinDisplayDialog.cancel();
			mPinDisplayDialog = null;
		}
	}
	
	
	public void showPinDisplayDialog(String aTitle, String aMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(aTitle);
        builder.setMessage(aMessage);
        // Not cancelable, so the back key does not close it; only the OK button does.
        builder.setCancelable(false);
        
        builder.setPositiveButton("OK", mOnPinDisplayClickListener);
        
        mPinDisplayDialog = builder.create();
        mPinDisplayDialog.show();
	}
	
	
	public void showPinEntryDialog(String aTitle, String aMessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(aTitle);
        builder.setMessage(aMessage);
        builder.setCancelable(false);
        
        
        // Passes a null listener here; onPinEntryDialogShowListener attaches the checking listener
        // after show.
        builder.setPositiveButton("Done", null);
	                 
        
        mPinEntryField = new EditText(mContext);
        mPinEntryField.setInputType(InputType.TYPE_CLASS_NUMBER);
        
        builder.setView(mPinEntryField);
        mPinEntryDialog = builder.create();
        
        mPinEntryDialog.setOnShowListener(onPinEntryDialogShowListener);
        mPinEntryDialog.show();
		
	}
	
	
}
