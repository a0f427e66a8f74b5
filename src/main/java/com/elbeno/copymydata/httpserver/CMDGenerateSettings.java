package com.elbeno.copymydata.httpserver;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.elbeno.copymydata.commandserver.EMProgressInfo;
import com.elbeno.copymydata.commandserver.EMSimpleAsyncTask;
import com.elbeno.copymydata.commandserver.EMSimpleAsyncTaskDelegate;
import com.elbeno.copymydata.core.DLog;

/**
 * Get a list of the settings available on this device and copy them. We treat
 * all the settings as one item.
 */
public class CMDGenerateSettings implements CMDGenerateAPI {
	
	private static final String TAG = "CMDGenerateSettings";
	
	/**
	 * Item id used both in the summary and to pick the wallpaper in getFullItem.
	 */
	private static final String kSettingsIdWallpaper = "wallpaper";
	
	/**
	 * When we successfully initialise the settings this will be set.
	 */
	private static boolean mSettingsInitalised = false;
	
	/**
	 * Thread lock object while we initalise the settings.
	 */
	private static Object mInitialiseLock = new Object(); 
	
	/**
	 * AysncTask to initalise the settings
	 */
	private static SettingsInitTask mInitialisationTask = null;

	
	// ==============================================================
    // Custom types
    // ==============================================================
	
	/**
	 * AsyncTask for initalising the settings in the background
	 */
	class SettingsInitTask extends EMSimpleAsyncTask implements EMSimpleAsyncTaskDelegate {

		/**
		 * Proxy fo the initSettings method. 
		 * @see EMSimpleAsyncTaskDelegate#runTask()
		 */
		@Override
		public void runTask() {
			logit("SettingsInitTask::runTask, initialising settings");
			
			initSettings();
		}

		/**
		 * Completion method. Nothing really happens here. 
		 * @see EMSimpleAsyncTaskDelegate#taskComplete(boolean)
		 */
		@Override
		public void taskComplete(boolean aSuccess) {
			logit("SettingsInitTask::taskComplete"
					+", Success: "+aSuccess
					);
		}

		/**
		 * There's no progress, ignore this.
		 * @see EMSimpleAsyncTaskDelegate#progressUpdate(com.elbeno.copymydata.commandserver.EMProgressInfo)
		 */
		@Override
		public void progressUpdate(EMProgressInfo aProgressInfo) {
			logit("SettingsInitTask::progressUpdate");
		}
		
	}
	

	
	// ==============================================================
	// Local Variables
	// ==============================================================
	
	/**
	 * Contains the PNG bytes of the wallpaper attached to the device if so
	 * definied. otherwise NULL.
	 */
	private static byte[] mWallpaperPng = null;
	
	// ==============================================================
	// Construction
	// ==============================================================
	
	/**
	 * Construct the object.
	 */
	public CMDGenerateSettings() {
		traceit(">> CMDGenerateSettings");
		
		traceit("<< CMDGenerateSettings");
	}
	
	
	// ==============================================================
    // Implementation
    // ==============================================================
	
	/**
	 * Initalise all the settings so they are ready to go when requested.
	 * Runs only once; later calls return straight away.
	 */
	private void initSettings() {
		logit(">> initSetting");
		
		// Shared with the background task, so a caller that arrives while loading is in progress
		// waits here until mWallpaperPng is set.
		synchronized( mInitialiseLock ) {
		
			// The flag is read and written only under the lock, so the wallpaper loads at most
			// once per process even with several instances.
			if( mSettingsInitalised )  {
				logit("initSettings"
						+", Settings already initialised"
						);
			} else {
				
				logit("initSettings"
						+", Initialising Settings"
						);
				
				// initialise the wallpaper
				mWallpaperPng = loadWallpaperPng();
				
				// Set even when the PNG is null, so a device with no custom wallpaper is not
				// looked at again.
				mSettingsInitalised = true;
			}
		}
		logit("<< initSettings");
	}
	
	/**
	 * Kick off the initialisation of the settings in the background.
	 * 
	 * Later calls will still need to block to wait for the background work to
	 * finish. getWallpaperPng() is an example of that.
	 */
	public void initSettingsInBackground() {
		logit(">> initSettingsInBackground");
		
		// create a new asyncronous task to initalise the settings.
		mInitialisationTask = new SettingsInitTask();
		
		// The task is its own delegate, so runTask runs initSettings and the callbacks only log.
		mInitialisationTask.startTask( mInitialisationTask );
		
		logit("<< initSettingsInBackground");
	}
	
	/**
	 * Get the bitmap of the current wallpaper and convert it to PNG for
	 * transmission to the client.
	 * 
	 * @return byte array with the PNG bitmap of the wallpaper or NULL if
	 * there is no wallpaper, it is not a bitmap, or it is the stock wallpaper
	 */
	private byte[] loadWallpaperPng() {
		logit(">> loadWallpaperPng");
		
		// get drawable for the wallpaper
		Drawable wallpaperDrawable = getWallpaperDrawable();
		
		// bail if wallpaper not defined
		if( wallpaperDrawable == null ) {
			traceit("<< loadWallpaperPng"
					+", No wallpaper set"
					);
			return null;
		}
		
		// bail if wallpaper is not bitmap
		if( !(wallpaperDrawable instanceof BitmapDrawable) ) {
			traceit("<< loadWallpaperPng"
					+", Wallpaper is not a bitmap"
					);
			return null;
		}
		
		// get the bitmaps to compare
		BitmapDrawable wallpaperBitmapDrawable = (BitmapDrawable)wallpaperDrawable;
		Bitmap wallpaperBitmap = wallpaperBitmapDrawable.getBitmap();
		
		if( wallpaperBitmap == null ) {
			traceit("<< loadWallpaperPng"
					+", Unable to get bitmap from Wallpaper"
					);
			return null;			
		}
		
		traceit("loadWallpaperPng"
				+", Got bitmap of wallpaper"
				+", Width: "+wallpaperBitmap.getWidth()
				+", Height: "+wallpaperBitmap.getHeight()
				);
		
		// get drawable for the default wallpaper
		Drawable stockWallpaperDrawable = getStockWallpaperDrawable();
		
		if( stockWallpaperDrawable == null ) {
			traceit("<< loadWallpaperPng"
					+", No stock wallpaper"
					);
			// With no stock image to compare against, any wallpaper bitmap counts as custom and is
			// sent.
			return CMDUtilsImage.convertBitmapToPng( wallpaperBitmap );
		}
		
		// bail if stock wallpaper is not bitmap
		if( !(stockWallpaperDrawable instanceof BitmapDrawable) ) {
			traceit("<< loadWallpaperPng"
					+", Stock Image is not a bitmap"
					);
			return CMDUtilsImage.convertBitmapToPng( wallpaperBitmap );
		}
		
		// get the bitmaps to compare
		BitmapDrawable stockBitmapDrawable = (BitmapDrawable)stockWallpaperDrawable;
		Bitmap stockBitmap = stockBitmapDrawable.getBitmap();
		
		if( stockBitmap == null ) {
			traceit("<< loadWallpaperPng"
					+", Unable to get bitmap from Stock"
					);
			return CMDUtilsImage.convertBitmapToPng( wallpaperBitmap );
		}
		
		traceit("loadWallpaperPng"
				+", Got bitmap for stock image"
				+", Width: "+stockBitmap.getWidth()
				+", Height: "+stockBitmap.getHeight()
				);
		
		// now compare
		boolean isStock = stockBitmap.sameAs(wallpaperBitmap);
		
		if( isStock ) {
			traceit("<< loadWallpaperPng"
					+", Wallpaper is Stock"
					);
			return null;
		}
		
		byte[] wallpaperPng =  CMDUtilsImage.convertBitmapToPng( wallpaperBitmap );
		
		traceit("<< loadWallpaperPng"
				+", Returning Current Wallpaper"
				);
		return wallpaperPng;
	}
	
	/**
	 * Get a drawable for the current device wallpaper. Any exception is
	 * logged and results in NULL.
	 * 
	 * @return Drawable from current device wallpaper
	 */
	private Drawable getWallpaperDrawable() {
		traceit(">> getWallpaperDrawable");
		
		Context ctx = ApplicationSingleton.getContext();

		Drawable wallpaper = null;
		
		try {
			WallpaperManager wm = WallpaperManager.getInstance( ctx );
			// peekDrawable returns null when no wallpaper can be read, which loadWallpaperPng
			// reports as "No wallpaper set".
			wallpaper = wm.peekDrawable();
		}
		catch( Exception ex ) {
			warnit("getWallpaperDrawable"
					+", Exception: "+ex
					);
		}
		
		traceit("<< getWallpaperDrawable");
		return wallpaper;
	}
	
	/**
	 * Get a drawable fir the stock wallpaper attached to the device. Only available
	 * on KitKat (API 19) and newer. For all older devices it will always return NULL
	 * 
	 * @return Drawable for stock wallpaper or NULL if not available
	 */
	@TargetApi(19)
	private Drawable getStockWallpaperDrawable() {
		traceit(">> getStockWallpaperDrawable");
		
		// getBuiltInDrawable is only present from API 19, so older devices skip the stock
		// comparison.
		if( Build.VERSION.SDK_INT < 19 ) {
			return null;
		}
		
		Context ctx = ApplicationSingleton.getContext();
		Drawable wallpaper = null;
		
		try {
			WallpaperManager wm = WallpaperManager.getInstance( ctx );
			wallpaper = wm.getBuiltInDrawable();
		}
		catch( Exception ex ) {
			warnit("getStockWallpaperDrawable"
					+", Exception: "+ex
					);
		}
		
		traceit("<< getStockWallpaperDrawable");
		return wallpaper;
	}
	
	/**
	 * Wait for initialisation to complete then return the current wallpaper PNG.
	 * If one is not defined, then it return NULL
	 * 
	 * @return Wallpaper PNG file bitmap
	 */
	private byte[] getWallpaperPng() {
		traceit(">> getWallpaperPng");
		
		// make sure all the settings have been initalised
		initSettings();
		
		traceit("<< getWallpaperPng");
		return mWallpaperPng;
	}

	@Override
	public GenerateResult getAccounts() {
		
		// A single placeholder account, "__all", stands for every setting; the other calls accept
		// only this id.
		DataItem specialAccountAll = new DataItem();
		specialAccountAll.setItemId("__all");
		specialAccountAll.setDataType( 2 );
		
		GenerateResult result = new GenerateResult( 0, specialAccountAll );
		
		return result;
	}

	/**
	 * Get details of the settings 
	 * @see com.elbeno.copymydata.httpserver.CMDGenerateAPI#getItemSummaries(java.lang.String)
	 */
	@Override
	public GenerateResult getItemSummaries(String aAccountId) {
		traceit(">> getItemSummaries");
		
		// all our settings have the account ID "__all" so error if anything else
		if( !aAccountId.equals("__all") ) {
			traceit("getItemSummaries"
					+", Bad Account ID: "+aAccountId
					);
			return new GenerateResult( 5101 );
		}
		
		// Stays null when there is no custom wallpaper, so the summary carries no size.
		String size = null;
		
		byte[] wallpaperPng = getWallpaperPng();
		
		if( wallpaperPng != null ) {
			size = Long.toString( wallpaperPng.length );
			logit("getItemSummaries"
					+", Wallpaper Size: "+size
					);
		}
		
		// create data item to return as the summary
		DataItem item = new DataItem();
		// The summary uses data type 9 while the full item uses 8.
		item.setDataType( 9 );
		item.setItemId( kSettingsIdWallpaper );
		item.setParentAccountId( aAccountId );
		item.setItemSize( size );
		
		GenerateResult result = new GenerateResult( 0, item );
		
		traceit("<< getItemSummaries");
		
		return result;
	}

	@Override
	public GenerateResult getFullItem(String aAccountId, String aItemId) {
		traceit(">> getFullItem");
		
		// all our settings have the account ID "__all" so error if anything else
		if( !aAccountId.equals("__all") ) {
			traceit("getFullItem"
					+", Bad Account ID: "+aAccountId
					);
			return new GenerateResult( 5101 );
		}
		
		// create the basic data item to be retuend
		DataItem dataItem = new DataItem();
		// The item id is echoed back even when it is unknown, but an unknown id gets the 5103
		// result with an empty detail list, not this item.
		dataItem.setDataType( 8 );
		dataItem.setParentAccountId( aAccountId );
		dataItem.setItemId( aItemId );
		
		// check which setting is asked for
		if( aItemId.equals(kSettingsIdWallpaper) ) {
			
			byte[] wallpaperPng = getWallpaperPng();
			
			// package up the response to the client
			GenerateResult result;
			
			// if the wallpaper PNG is null, then there is no custom wallpaper to send (204 = no content)
			if( wallpaperPng == null ) {
				// 204 tells the client there is no custom wallpaper; the item carries no content.
				result = new GenerateResult( 204, dataItem );
			} else {
				
				dataItem.internalize(wallpaperPng);
				
				result = new GenerateResult( 0, dataItem);
				// Only a real PNG payload gets a content type.
				result.setContentType("image/png");
			}
			
			traceit("<< getFullItem - Wallpaper");
			return result;
		}
		
		// if here then we don't know what they're asking for
		warnit("getFullItem"
				+", Unknown Setting: "+aItemId
				);
		
		DataItem[] errorDetail = new DataItem[0];
		GenerateResult result = new GenerateResult( 5103, errorDetail );
		
		traceit("<< getFullItem - Uknown");
		return result;
	}
	
	// ==============================================================
	// Utilities
	// ==============================================================
	
	private static void traceit( String aText ) {
		DLog.verbose( TAG, aText );
	}
	
	private static void logit( String aText ) {
		DLog.log( TAG, aText );
	}
	
	private static void warnit( String aText ) {
		DLog.warn( TAG, aText );
	}
	
	private static void errorit( String aText ) {
		DLog.error( TAG, aText );
	}
}
