/*
 * Callback contract through which progress updates are delivered as ProgressInfo snapshots.
 */
package com.elbeno.copymydata.httpserver;

public interface ProgressHandler {
	void reportProgress(ProgressInfo aProgressInfo);
}
