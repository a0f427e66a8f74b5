/*
 * Shows the datasets offered for transfer as a checkable list and hands the chosen ids back to the
 * page activity. buildDataSetList reads the activity's dataset list, finds each id's display
 * string in cmdIdHash, formats the size and fills the adapter; this runs each time the page
 * becomes visible. navigateNext passes the ids of still-selected rows to the activity. The adapter
 * and cmdIdHash are set up in onCreateView, so that must run before the page is shown.
 */
package com.elbeno.copymydata.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.apple.movetoios.R;
import com.elbeno.copymydata.core.DLog;
import com.elbeno.copymydata.restserversdk.CMDDatasetItem;

import java.util.ArrayList;
import java.util.HashMap;

public class TransferDataFragment extends FragmentBase 
{
	
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	private static final String TAG = "TransferDataFragment";
	
	private ListView list;
	private TransferListAdapter adapter;

	/**
	 * Keys are enum constant names as returned by toString, e.g. "messages", so a dataset id
	 * matches only if spelled exactly the same, case included.
	 */
	private HashMap<String,ResCmdString> cmdIdHash = new HashMap<String,ResCmdString>();

	private enum CMD_ID
	{
		messages,
		contacts,
		calendar,
		bookmarks,
		applications,
		settings,
		music,
		video,
		cloud,
		ebooks,
		photo,
		cameraroll
	};


	public final static TransferDataFragment newInstance()
	{
		TransferDataFragment f = new TransferDataFragment();

		return f;

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        // initialize values
        
    	View v = inflater.inflate(R.layout.transfer_data_fragment, container, false);
    	
    	

        // map dataset ids to their display strings
    	

        cmdIdHash.put(TransferDataFragment.CMD_ID.messages.toString(), new ResCmdString(R.string.TRANSFER_MESSAGES));
        // Each put replaces any earlier entry, so recreating the view refills the map without
        // duplicates.
        cmdIdHash.put(TransferDataFragment.CMD_ID.calendar.toString(), new ResCmdString(R.string.TRANSFER_CALENDAR));
        cmdIdHash.put(TransferDataFragment.CMD_ID.contacts.toString(), new ResCmdString(R.string.TRANSFER_CONTACTS));
        cmdIdHash.put(TransferDataFragment.CMD_ID.bookmarks.toString(), new ResCmdString(R.string.TRANSFER_BOOKMARKS));
        cmdIdHash.put(TransferDataFragment.CMD_ID.applications.toString(), new ResCmdString(R.string.cmd_applications));
        cmdIdHash.put(TransferDataFragment.CMD_ID.settings.toString(), new ResCmdString(R.string.cmd_settings));
        cmdIdHash.put(TransferDataFragment.CMD_ID.music.toString(), new ResCmdString(R.string.cmd_music));
        cmdIdHash.put(TransferDataFragment.CMD_ID.video.toString(), new ResCmdString(R.string.cmd_video));
        cmdIdHash.put(TransferDataFragment.CMD_ID.cloud.toString(), new ResCmdString(R.string.TRANSFER_GOOGLE_ACCOUNT));
        cmdIdHash.put(TransferDataFragment.CMD_ID.ebooks.toString(), new ResCmdString(R.string.cmd_ebooks));
        cmdIdHash.put(TransferDataFragment.CMD_ID.photo.toString(), new ResCmdString(R.string.cmd_photos));
        cmdIdHash.put(TransferDataFragment.CMD_ID.cameraroll.toString(), new ResCmdString(R.string.TRANSFER_CAMERA_ROLL));


        // The adapter keeps this same list object; it starts empty and is filled by
        // buildDataSetList.
        ArrayList<TransferItem> dataSet = new ArrayList<TransferItem>();

        adapter = new TransferListAdapter(this.getPageActivityRef(), dataSet);
        
        list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) 
			{
			}
        	
        });

		return v;

		
	}
    

	
	@Override
	public void setMenuVisibility(boolean visible)
	{
		super.setMenuVisibility(visible);

		// Rebuilding on each show recreates every row with Selected at its default of true, so
		// earlier checkbox choices are reset.
		if(visible)
		{
			// set page to defaults
        	this.getPageActivityRef().setNavigationVisibility(true);
			
			this.getPageActivityRef().setNavigationButtonVisibility(false, true);

			buildDataSetList();

		}

	}


	
	
	@Override
	public void navigateNext(NonSwipablePageViewer pager)
	{
		// pick up all checked boxes
		ArrayList<TransferItem> items = adapter.getItems();
		ArrayList<String> retItems = new ArrayList<String>();
		// Only rows still marked Selected contribute; with none selected an empty array is still
		// passed on.
		for(TransferItem item : items)
		{
			if(item.Selected)
			{
				retItems.add(item.id);
			}
		}
		
		
		String ids[] = retItems.toArray(new String[retItems.size()]);
			
		// The selection is stored before the base navigation runs, so it is already set when the
		// page changes.
		this.getPageActivityRef().setDataSetSelectedList(ids);

		super.navigateNext(pager);
	}

	
	
	
	@Override
	public void backButtonNavigate(NonSwipablePageViewer pager, boolean doubleClick)
	{
		// A single back press offers to exit the app; a double click does nothing here.
		if(doubleClick == false)
		{
			displayExitAppDialog();
		}

		return;
	}
		
	

	
	
	
	
	@Override
	public boolean isBackgroundable() 
	{
		return false;
	}


	
	
	
	
	private void buildDataSetList()
	{
		
		
		// get datalist and fill in the list
		CMDDatasetItem [] cmdDataSet = this.getPageActivityRef().getDataSetDisplayList();
		
		// With no dataset list, only an error is logged and the adapter keeps its previous rows.
		if(cmdDataSet == null)
		{
			errorit("buildDataSetList CMDDataSetEmpty");
			
		}
		else
		{
		
			// clear the adapter
			adapter.clear();
			
			
			// add new items
			for(CMDDatasetItem item: cmdDataSet)
			{
				
				// attempt to find item
				
		        ResCmdString resString = cmdIdHash.get(item.mDatasetId);
		        
		        // Ids missing from cmdIdHash are logged and skipped, so they never appear as rows
		        // and cannot be selected.
		        if(resString == null)
		        {
		        	errorit("TransferDataFragment.buildDataSetList data item not recognized, " + item.mDatasetId);
		        	continue;
		        }

		        
		        // everything is OK, continue 
		        
	        	TransferItem ts = new TransferItem();
	        	ts.id = item.mDatasetId;
	        	ts.Heading = resString.getResString();
	        	
	        	// Under 1048576 bytes the size is shown as truncated whole KB: 5000 bytes gives
	        	// 5000/1024 = 4.88, cast to 4, "4 KB"; anything under 1024 bytes shows "0 KB".
	        	if(item.mDatasetSize < 1024*1024) // Kbyte
	        	{
	        		int kb = (int)(item.mDatasetSize /1024.0f);
	        		ts.Subeading = Integer.toString(kb) + " KB";
	        	}
	        	else if(item.mDatasetSize < 1024*1024*1024) // Mbyte
	        	{
	        		// Up to 1 GiB one decimal is shown: 3145728 bytes is 3145728/1024/1024 = 3.0,
	        		// "3.0 MB"; String.format uses the default locale, so the separator may be a
	        		// comma.
	        		ts.Subeading = String.format("%.1f", (float)item.mDatasetSize /1024.0f /1024.0f ) + " MB"; 
	        	}
	        	else // Gbyte
	        	{
	        		// From 1073741824 bytes up it is shown in GB the same way, e.g. 1610612736
	        		// bytes gives "1.5 GB".
	        		ts.Subeading = String.format("%.1f", (float)item.mDatasetSize /1024.0f /1024.0f /1024.0f ) + " GB" ;
	        	}
	        	
	        	adapter.add(ts);
			}
			
		}
		
	}	
	
	
	
	
	
	/**
	 * Each helper forwards to DLog at its own level under TAG, so all messages from this page
	 * share one tag.
	 */
	private static void traceit(String aText)
	{
		DLog.verbose(TAG, aText);
	}
	static void logit(String aText)
	{
		DLog.log(TAG, aText);
	}
	static void warnit(String aText)
	{
		DLog.warn(TAG, aText);
	}
	private void errorit(String aText)
	{
		DLog.error(TAG, aText);
	}
	
	/**
	 * Holds a string resource id and resolves it only when asked, through the enclosing fragment's
	 * getString.
	 */
	private class ResCmdString
	{
		private int resId = -1;
		
		public ResCmdString(int id)
		{
			resId = id;
		}
		
		public String getResString()
		{
			return getString(resId);
		}
	}
	
}
