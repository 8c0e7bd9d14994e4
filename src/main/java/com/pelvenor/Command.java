package com.pelvenor;

/**
 * Command codes are put in an Intent Bundle under the key "Command", so each value must stay
 * unique. UNKNOWN (-1) is reserved for no match.
 */
public class Command {

	public static final int UNKNOWN = -1;
	public static final int TAKE_LOWRES_PICTURE = 1;
	public static final int TAKE_HIGHRES_PICTURE = 2;
	public static final int TAKE_AND_SEND_PICTURE = 3;
	public static final int TAKE_LOWRES_PICTURE_AND_SEND_BY_EMAIL = 4;
	public static final int TAKE_HIGHRES_PICTURE_AND_SEND_BY_EMAIL = 5;
	public static final int SEND_LATEST_LOWRES_PICTURE = 6;
	public static final int SEND_LATEST_HIGHRES_PICTURE = 7;
	public static final int SEND_LOG = 8;
	public static final int TAKE_PICTURE = 9;
	public static final int PELVENOR_SHUTDOWN = 10;
	public static final int VIEW_LOG = 11;
	public static final int TAKE_LOWRES_PICTURE_AND_SEND_BY_FTP = 12;
	public static final int TAKE_HIGHRES_PICTURE_AND_SEND_BY_FTP = 13;
	public static final int GET_PICTURE_FILE_BY_FTP =14; 
	public static final int GET_PICTURE_FILE_BY_EMAIL = 15;
	public static final int SET_EMAIL_READ_INTERVAL_IN_MINUTES = 16;
	public static final int VIEW_STATUS = 17;
	public static final int START_DETECTION = 18;
	public static final int STOP_DETECTION = 19;
	
}
