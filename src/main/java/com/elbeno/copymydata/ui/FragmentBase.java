/*
 * Shared base for the pager pages. Subclasses reach the host through a static activity reference,
 * move the pager by index and report each resulting page index to TestManager. The defaults
 * (backgroundable, back goes to the previous page, no work on pause) can be overridden per page.
 * The exit-confirmation dialog is held in a static field, so it is tracked across all pages.
 */
package com.elbeno.copymydata.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.apple.movetoios.R;

public class FragmentBase extends Fragment {
	/**
	 * Static, so it is shared by every page; both buttons set it back to null, which lets the next
	 * request build a new dialog.
	 */
	private static AlertDialog alertDialog = null;
	private Activity mActivity;
	 
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    mActivity=activity;
	  }
		
	/**
	 * Get a reference to the Parent Activity 
	 */
	protected PageViewActivity getPageActivityRef() {
		return PageViewActivity.getPageActivityRef();
	}
	
	public boolean isBackgroundable() {
		return true;
	}
	
	public void navigateNext(NonSwipablePageViewer pager) {
		pager.setCurrentItem(pager.getCurrentItem() + 1);
        // The index is read back after it is set, so TestManager receives whatever index the pager
        // holds after the move.
        TestManager.setPageInfo(pager.getCurrentItem());
	}

	public void navigatePrev(NonSwipablePageViewer pager) {
		pager.setCurrentItem(pager.getCurrentItem() - 1);
        TestManager.setPageInfo(pager.getCurrentItem());
	}
	
	public void navigateTo(NonSwipablePageViewer pager, int index) {
		pager.setCurrentItem(index);
        TestManager.setPageInfo(pager.getCurrentItem());
	}
	
	/**
	 * The default ignores doubleClick and steps back one page; IntroFragment overrides this.
	 */
	public void backButtonNavigate(NonSwipablePageViewer pager, boolean doubleClick) {
		// Generally this method will do a simple previous navigation
		navigatePrev(pager);
	}
	
	public void pausing() {
		
	}

    /**
     *
     * Screen Display Functions
     */
    protected void displayToast(String message, int duration, int gravity) {
        // Display a Toast
        Toast toast=Toast.makeText(this.getPageActivityRef(), message, duration);
        toast.setGravity(gravity, 0, 0);

        toast.show();
    }
    
    protected void dismissExitAppDialog()
    {
        if (alertDialog != null)
            alertDialog.dismiss();
    }

    protected void displayExitAppDialog()
    {
        // A dialog is built only when none is held or the held one is not showing, so repeated
        // back presses do not stack dialogs.
        if (alertDialog == null || !alertDialog.isShowing())
        {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getPageActivityRef());

            alertDialogBuilder.setTitle(this.getString(R.string.BACK_CONFIRMATION_TITLE))
                    .setMessage(this.getString(R.string.BACK_CONFIRMATION_DESCRIPTION))
                    .setPositiveButton(R.string.BACK_CONFIRMATION_BUTTON_CONTINUE, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog = null;
                        }
                    })
                    .setNegativeButton(R.string.BACK_CONFIRMATION_BUTTON_EXIT, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            alertDialog = null;
                            // Exit minimizes the activity through the host rather than closing it.
                            getPageActivityRef().minimizeActivity();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert);

            alertDialog = alertDialogBuilder.show();
        }
    }

}
