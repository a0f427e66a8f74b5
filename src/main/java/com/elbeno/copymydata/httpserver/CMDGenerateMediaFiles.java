package com.elbeno.copymydata.httpserver;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.elbeno.copymydata.core.DLog;

import java.io.File;
import java.util.ArrayList;

public class CMDGenerateMediaFiles {
	
	private static final String TAG = "CMDGenerateMediaFiles";
	
	/**
	 * Generate a list of media files
	 * @param aItemType data type of the media (3 images, 5 video, 4 audio)
	 * @return summaries of the existing media files, empty on error
	 */
	public DataItem[] getMediaFileSummaries(int aItemType) {
		traceit(">> getMediaFileSummaries"
				+", Item Type: "+aItemType
				);
		
		// create an array of media file items
		ArrayList<DataItem> fileSummaryList = new ArrayList<DataItem>();
		
		// take a stab at getting the right query options for the media
		Uri queryUri = null;
		
		// Only 3, 5 and 4 select a media store table; any other type leaves queryUri null and the
		// query below is made with no table.
		if( aItemType == 3 ) {
			queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		else if( aItemType == 5 ) {
			queryUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		}
		else if( aItemType == 4 ) {
			queryUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}
		
		// get a cursor for the media
		Cursor mediaCursor = null;
		
		ContentResolver resolver = ApplicationSingleton.getContext().getContentResolver();
		// A null projection returns every column, so the DATA column is present to look up below.
		mediaCursor = resolver.query(queryUri, null, null, null, null);
				
		if( mediaCursor == null ) {
			errorit("<< getMediaFileSummaries"
					+", Could not query: "+queryUri
					);
			// A failed query gives an empty array rather than null, so callers can always iterate
			// the result.
			return new DataItem[0];
		}
		
		// find the column with the symbolic filename of the media
		int filenameColumn = -1;
		
		try {
			
			if( aItemType == 3 ) {
				// getColumnIndex returns -1 when the column is missing; the loop below then skips
				// every row.
				filenameColumn = mediaCursor.getColumnIndex( MediaStore.Images.Media.DATA );
			}
			else if( aItemType == 5 ) {
				filenameColumn = mediaCursor.getColumnIndex( MediaStore.Video.Media.DATA );
			}
			else if( aItemType == 4 ) {
				filenameColumn = mediaCursor.getColumnIndex( MediaStore.Audio.Media.DATA );
			}
		}
		catch( Exception ex ) {
			errorit("<< getMediaFileSummaries"
					+", Exception (Getting Column Indicies): "+ex
					);
			ex.printStackTrace();
			
			// The cursor is closed on every exit path, including both error returns.
			mediaCursor.close();
			return new DataItem[0];
		}
		
		DataItem[] summaries;
		
		// move to the first item
		try {
			if( mediaCursor.moveToFirst() ) {
				do {
					String fileName = filenameColumn >= 0 ? mediaCursor.getString( filenameColumn ) : null;
					
					// A null path from the cursor gives no file, and that row is skipped.
					File file = fileName != null ? new File( fileName ) : null;
					
					// Media store rows can point at files already deleted, so only paths that
					// still exist on disk are listed.
					if( file != null && file.exists() ) {
						
						// create a data item for this file and add it to the list
						DataItem fileItemSummary = new DataItem();
						
						// take off any forward slash
						if( fileName.startsWith("/") ) {
							// Only one leading slash is removed, so "/sdcard/a.jpg" becomes the id
							// "sdcard/a.jpg".
							fileName = fileName.substring(1, fileName.length() );
						}
						
						fileItemSummary.setItemId( fileName );
						// A file that vanished after the exists() check reports a length of 0
						// here.
						fileItemSummary.setItemSize( Long.toString( file.length() ) );
						fileItemSummary.setDataType( aItemType );
						
						fileSummaryList.add( fileItemSummary );
						
					}
				} while( mediaCursor.moveToNext() );
			}
			
			logit("getMediaFileSummaries"
					+", Got Items List. Coverting to Array"
					);

			// If any row throws, nothing gathered so far is returned; the caller gets an empty
			// array instead.
			summaries = fileSummaryList.toArray( new DataItem[fileSummaryList.size()] );
		}
		catch( Exception ex ) {
			errorit("getMediaFileSummaries"
					+", Exception (Retrieving Items): "+ex
					);
			mediaCursor.close();
			return new DataItem[0];
		}
		
		mediaCursor.close();
		traceit("<< getMediaFileSummaries");
		
		return summaries;
	}
	
	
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
