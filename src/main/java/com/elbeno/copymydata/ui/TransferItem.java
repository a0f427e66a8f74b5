/*
 * Row model for the transfer list; items start selected and print as their heading.
 */
package com.elbeno.copymydata.ui;

public class TransferItem
{
	public String id = "";
	public String Heading = "";
	public String Subeading = "";
	public boolean Selected = true; // default
	
	@Override
	public String toString()
	{
		return Heading;
	}
}
