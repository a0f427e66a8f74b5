/*
 * Holds one progress snapshot: the object being processed, the kind of operation, an optional
 * account and folder, and item counts, handed to ProgressHandler.reportProgress.
 */
package com.elbeno.copymydata.httpserver;

public class ProgressInfo {
	ProgressInfo(String aObjectName, OperationType aOperationType, String aAccountName, String aFolderName, int aTotalItems) {
		mOperationType= aOperationType;
		mObjectName= aObjectName;
		mAccountName= aAccountName;
		mFolderName= aFolderName;
		mTotalItems= aTotalItems;
	}
	/**
	 * The name-only form leaves every other field at Java defaults: null strings and operation
	 * type, zero counts.
	 */
	ProgressInfo(String aObjectName) {
		mObjectName= aObjectName;
	}	
	public enum OperationType {
		EUnknownOperation
		,EGettingAccounts
		,EGettingContactAccounts
		,EGettingCalendarAccounts
		,ECountingContactSummaries
		,EGettingContactSummaries
		,EGettingContactInfo
		,EWritingContactInfo
		,ECountingCalendarSummaries
		,EGettingCalendarSummaries
		,EGettingCalendarInfo
		,EWritingCalendarInfo
		,ECountingPhotoSummaries
		,EGettingPhotoSummaries
		,EGettingPhotoInfo
		,EWritingPhotoInfo
		,ECountingMusicSummaries
		,EGettingMusicSummaries
		,EGettingMusicInfo
		,EWritingMusicInfo
		,ECountingVideoSummaries
		,EGettingVideoSummaries
		,EGettingVideoInfo
		,EWritingVideoInfo
		
	}
	int mTotalItems;
	/**
	 * Neither constructor sets this, so it starts at zero; being package-visible, other code in
	 * the package can assign it.
	 */
	int mCurrentItem;
	String mObjectName;
	OperationType mOperationType;
	String mAccountName;
	String mFolderName;
}
