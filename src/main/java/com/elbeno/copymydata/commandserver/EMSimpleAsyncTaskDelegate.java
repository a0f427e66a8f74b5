/*
 * Callbacks for a background task to report progress and whether it succeeded.
 */
package com.elbeno.copymydata.commandserver;

public interface EMSimpleAsyncTaskDelegate {
	public void progressUpdate(EMProgressInfo aProgressUpdate);

	public void taskComplete(boolean aSuccess);
}
