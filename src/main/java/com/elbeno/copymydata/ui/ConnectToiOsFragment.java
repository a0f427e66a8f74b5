/*
 * A page shown while a connection to the remote device is being made. While it is the visible
 * page, it listens for REST server status updates and, depending on the status, moves the pager
 * forward, jumps to the transfer page, or goes back. bConnected records that connecting has begun,
 * which stops the back key from offering to exit. On error, it clears the entered code, stops the
 * REST controller and returns to the earlier page.
 */
package com.elbeno.copymydata.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.apple.movetoios.R;
import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.restserversdk.CMDRestServerManager;
import com.elbeno.copymydata.restserversdk.CMDRestServerProgressInfo;

public class ConnectToiOsFragment extends FragmentBase implements RestServerEvent {

	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	private static final String TAG = "ConnectToiOsFragment";

	private LinearLayout connectingControl = null;
	private  TextView connectingTextView;
	private final Handler handler = new Handler();
	/**
	 * Set to true on ERestServerConnecting, and cleared on pause, on error, on going back, and
	 * each time the page becomes visible.
	 */
	private boolean bConnected = false;
	
	public final static ConnectToiOsFragment newInstance() {

		ConnectToiOsFragment f = new ConnectToiOsFragment();

		return f;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.connect_to_ios_fragment, container,
				false);

		connectingControl = (LinearLayout) v.findViewById(R.id.connectingControl);
		connectingControl.setVisibility(View.VISIBLE);
		connectingTextView = (TextView) v.findViewById(R.id.description1);
		return v;
	}

	@Override
	public void navigatePrev(NonSwipablePageViewer pager)
	{
		// Stops listening before stopping the controller, so this page receives no further updates
		// once it has been left.
		getPageActivityRef().removeRestEventListner(this);
		getPageActivityRef().stopRestController();
		bConnected = false;
		super.navigatePrev(pager);
	}

	@Override
	public void backButtonNavigate(NonSwipablePageViewer pager, boolean doubleClick)
	{
		// Once connecting has begun, the back key does nothing at all; before that, it offers to
		// exit the app.
		if (!bConnected)
			displayExitAppDialog();
	}

	@Override
	public boolean isBackgroundable() {
		return false;
	}

	@Override
	public void pausing() {
		
		/**
		 * bConnected required so that if we finish the activity any time after bConnected=true
		 * we don't show the finish app dialog
		 */
		bConnected = false;
		getPageActivityRef().removeRestEventListner(this);
	}
	
	@Override
	public void setMenuVisibility(final boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Becoming the visible page attaches the listener and resets the text and flag. Pausing,
		// navigating away or a terminal status detaches it again.
		if (menuVisible) {

			getPageActivityRef().setNavigationVisibility(true);
			getPageActivityRef().setNavigationButtonVisibility(true, false);
			getPageActivityRef().setRestEventListner(this);
			
			connectingTextView.setText(getString(R.string.CONNECTING_DESCRIPTION));
			bConnected = false;
		}
	}
	final Runnable connectionTimeout = new Runnable() {
		public void run() {

			// stop handler
			handler.removeCallbacks(connectionTimeout);
			
			// Reuses the datasets branch, so a timeout moves on to the next page as if the
			// datasets were ready.
			onRestServerStatusUpdate(CMDRestServerManager.CMDRestServerStatus.ERestServerDisplayDatasets,null);
		}

	};

	public void onRestServerStatusUpdate(CMDRestServerManager.CMDRestServerStatus status,CMDRestServerProgressInfo info) {
		switch (status) {
		case ERestServerDisplayDatasets:
			logit("ERestServerDisplayDatasets");
			// The listener is removed before each navigation, so once the page has been left it
			// ignores later updates.
			getPageActivityRef().removeRestEventListner(this);
			this.navigateNext(getPageActivityRef().getPagerRef());
			break;
		case ERestServerConnecting:
			logit("Connecting to Remote Device");
			// From this point the back key no longer shows the exit dialog.
			bConnected = true;
			connectingTextView.setText(getString(R.string.CONNECTING_DESCRIPTION));
			//prevent the user from being able to navigate backward
			getPageActivityRef().setNavigationVisibility(false);
			break;
		case ERestServerConnected:
			logit("Connected");
		
			connectingTextView.setText(getString(R.string.PREPARING_DESCRIPTION));
			break;
		case ERestServerTransferActive:
			logit("ERestServerTransferActive");
			getPageActivityRef().removeRestEventListner(this);
			PageViewActivity pva = getPageActivityRef();
			// Jumps straight to the MoveToiOsFragment page, finding its index through its class.
			this.navigateTo(pva.getPagerRef(),pva.getFragmentIndex(pva.getFragment(MoveToiOsFragment.class)));
			break;
		case ERestServerError:
			errorit("Transfer Error");
			displayToast(getString(R.string.COULD_NOT_COMMUNICATE_WITH_THE_DEVICE), Toast.LENGTH_SHORT,Gravity.TOP |  Gravity.CENTER_HORIZONTAL);

			// Clears the entered code so it must be typed again on the earlier page. The null
			// check covers the case where that fragment is not found.
			EnterCodeFragment ecf = (EnterCodeFragment)getPageActivityRef().getFragment(EnterCodeFragment.class);
			if(ecf != null)
				ecf.clearCode();
			getPageActivityRef().removeRestEventListner(this);
			// navigatePrev repeats this listener removal and controller stop before it goes back.
			getPageActivityRef().stopRestController();
			bConnected = false;
			navigatePrev(getPageActivityRef().getPagerRef());
			break;
		default:
			break;

		}

	}

	private static void traceit(String aText) {
		DLog.verbose(ConnectToiOsFragment.TAG, aText);
	}

	/**
	 * These helpers tag every message with this class's TAG at the matching DLog level.
	 */
	static void logit(String aText) {
		DLog.log(ConnectToiOsFragment.TAG, aText);
	}
	static void warnit(String aText) {
		DLog.warn(ConnectToiOsFragment.TAG, aText);
	}
	private void errorit(String aText) {
		DLog.error(ConnectToiOsFragment.TAG, aText);
	}

}
