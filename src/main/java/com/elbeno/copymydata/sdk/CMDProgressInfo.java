/*
 * Read-only view of one progress report: item counts, data type, operation type and a failure
 * flag.
 */
package com.elbeno.copymydata.sdk;

public interface CMDProgressInfo {
	
	public int totalItems();
	public int currentItemNumber();
	public int dataType();
	public boolean failed();
	public int operationType();
			
}
