/*
 * Integer codes for the kinds of data item, stored in DataItem's mDataType. The real kinds use the
 * values 0 to 17 with no gaps, and EUnknown sits far outside that range as the default for untyped
 * items.
 */
package com.elbeno.copymydata.httpserver;

public class DataItemTypeId {
	public final static int EContact            = 0;
	public final static int ECalendar           = 1;
	public final static int EAccount	        = 2;

    public final static int EPhoto              = 3;
	public final static int EMusic              = 4;
	public final static int EVideo              = 5;   
	
	public final static int EMessage	        = 6;
	public final static int EBrowserBookmark	= 7;
	public final static int EInstalledApp 		= 8;
	public final static int ESettings 			= 9;

	public final static int EAudioMusic			= 10;
	public final static int EAudioPodcast		= 11;
	public final static int EAudioAlarm 		= 12;
	public final static int EAudioRingtone      = 13;
	public final static int EAudioNotification  = 14;
	
	public final static int EVideoMedia		    = 15;
	public final static int EBookMedia			= 16;
	public final static int ECloudAccounts		= 17;
	
	/**
	 * Used as DataItem's initial type, so any item still reading 10000 never had its type set.
	 */
	public final static int EUnknown = 10000;
}
