/*
 * Consecutive integer codes, 0 through 11, for the stages of sending, receiving and processing
 * data, user login and logout, getting backup info, and quit commands.
 */
package com.elbeno.copymydata.sdk;

public class CMDProgressStatus {

 /**
  * These codes are consecutive rather than single bits, so each value names exactly one state and
  * two of them cannot be ORed together.
  */
 public static final int CMD_SENDING_DATA		       = 0;
 public static final int CMD_SENT_DATA                 = 1;
 public static final int CMD_RECEIVING_DATA            = 2;
 public static final int CMD_RECEIVED_DATA             = 3;
 public static final int CMD_PROCESSING_OUTGOING_DATA  = 4;
 public static final int CMD_PROCESSING_INCOMING_DATA  = 5;
 public static final int CMD_USER_LOGGING_IN           = 6;
 public static final int CMD_USER_LOGGING_OUT          = 7;
 public static final int CMD_USER_LOGGED_OUT           = 8;	
 public static final int CMD_GETTING_BACKUP_INFO		 = 9;
 public static final int CMD_QUIT_COMMAND_RECEIVED	 = 10;
 public static final int CMD_QUIT_COMMAND_SENT	     = 11;
	
}
