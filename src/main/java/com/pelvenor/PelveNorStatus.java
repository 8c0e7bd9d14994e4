/*
 * Builds plain-text device reports by reading shared static state from Globals, Singleton, Utils
 * and the Android Build class, without changing any of it. GetStatus joins the sections into one
 * string in a fixed order: phone and motion-detection state, battery, uptime, then optional
 * location and weather, SD card, configuration values, FTP and power settings, and a fixed list of
 * commands. getPhoneInfo lists hardware and build fields, and CurrentDateAndTime returns the same
 * timestamp text that GetStatus prints.
 */
package com.pelvenor;

import android.content.Context;
import android.os.Build;

import java.text.DecimalFormat;

public class PelveNorStatus
{
	/**
	 * Static and volatile, so a write made on one thread is seen by later reads on any other
	 * thread; it starts as an empty string rather than null.
	 */
	public static volatile String 						mSmsFromPhoneNumber = "";
	/**
	 * Shares its name with the CurrentDateAndTime method; Java keeps fields and methods in
	 * separate namespaces, so both can exist.
	 */
	public volatile String 						CurrentDateAndTime;

	/*returns the current date and time*/
	public String CurrentDateAndTime()
	{
	    // Delegates to Utils.now(), the same call GetStatus uses for its "Current date and time"
	    // line, so both give the same format.
	    return Utils.now();
	}

	/**
	 * Returns nine "Label: value" lines taken straight from Build constants; each line, including
	 * the last, ends with a newline.
	 */
	public static String getPhoneInfo(Context activity) {

        StringBuffer info = new StringBuffer();
        info.append("Phone Model: "+Build.MODEL+"\n");
        info.append("Android Version: "+Build.VERSION.RELEASE+"\n");
        info.append("Board: "+Build.BOARD+"\n");
        info.append("Brand: "+Build.BRAND+"\n");
        info.append("Device: "+Build.DEVICE+"\n");
        info.append("Host: "+Build.HOST+"\n");
        info.append("ID: "+Build.ID+"\n");
        info.append("Product: "+Build.PRODUCT+"\n");
        info.append("Type: "+Build.TYPE+"\n");

      return info.toString();
    }
		
	/**
	 * Each += creates a new String, so the report grows by copying; section order here is the
	 * order the reader sees.
	 */
	public static String GetStatus()
	{
			  String message = "";
			  
			  // getUptimeSince fills this holder as an out-parameter from the Singleton start
			  // marker; it must run before the Uptime line reads Days, Hours, Minutes and Secods.
			  Utils.ElapsetData elapsedData = new Utils.ElapsetData();
			  Utils.getUptimeSince( Singleton.mSingletonInitialized, elapsedData );
			  // Prints at most two decimals and drops trailing zeros, e.g. 12.3456 becomes "12.35"
			  // and 12.0 becomes "12".
			  DecimalFormat df = new DecimalFormat("#.##");
			  
				message += "\n\nPHONE STATUS:";
				message += "\nCurrent date and time: " + Utils.now();
				
				message += "\nMotion detection status: ";
				
				// Case labels must be compile-time constants; any value outside the six listed
				// falls to the default and prints "Unknown value".
				switch(Globals.mMotionDetectionStatus)
				{
				case  Globals.MOTION_DETECTION_STATUS_UNKNOWN:		message += "Unknown"; break;						
				case  Globals.MOTION_DETECTION_STATUS_REQUEST_STOP:		message += "Stop requested"; break;		
				case  Globals.MOTION_DETECTION_STATUS_STOPPED:		message += "Stopped"; break;			
				case  Globals.MOTION_DETECTION_STATUS_STOPPING:		message += "Stopping"; break;		
				case  Globals.MOTION_DETECTION_STATUS_RUNNING:		message += "Running"; break;	
				case  Globals.MOTION_DETECTION_STATUS_STARTING_UP:		message += "Starting up"; break;	
				default:		message += "Unknown value"; break;							
				}
				
				// Treats detection as recently on if its last timestamp is under 60000 ms (one
				// minute) old. The clock is read twice, so the printed age can be a few
				// milliseconds larger than the age just tested; a timestamp 45 s old prints about
				// "45000 milliseconds ago".
				if(System.currentTimeMillis() - Globals.mDetectionOnLastTimeInMillis < 60000)
					message += "\nDebug info: Motion detection was on last time " + (System.currentTimeMillis() - Globals.mDetectionOnLastTimeInMillis) + " milliseconds ago";
				else message += "\nDebug info: Motion detection is not on ";
					
				message += "\nAndroid Phone: " + Build.BRAND + " " + Build.MODEL + " Operating System Version:" + Build.VERSION.RELEASE;
				message += "\nPhone battery status: " + Globals.gBatteryStatus;
				message += "\nBattery level: " + Globals.gBatteryLevel + "%";
				// The Celsius value is printed first, followed by its Fahrenheit conversion from
				// Utils.Celsius2Farentheit.
				message += "\nBattery temperature: " + Globals.gBatteryTemperatureInCelsius + "\u00B0C" + "/" + Utils.Celsius2Farentheit(Globals.gBatteryTemperatureInCelsius) + "F";
				message += "\nUptime: " + elapsedData.Days + " day(s), " + elapsedData.Hours + " hour(s), " + elapsedData.Minutes + " minute(s), " + elapsedData.Secods + " second(s)";
				
		
		// Location, map link and weather are all left out unless the location preference is on.
		if( Globals.PREF_ENABLE_LOCATION )
		{
			message += "\nLocation: Lat=" + Globals.gLatitude + " Lon=" + Globals.gLongitude + " Accuracy=" + Globals.gAccuracy + "m Provider=" + Globals.gProvider;
			message += "\nLocation updated last time: " + Utils.getISODateTimeFromMillis(Globals.gLocationLastTimeUpdateInMillis);
			
			// String.format uses the default locale, which may write "60,12345"; replacing the
			// comma gives "60.12345" so the map query uses a dot. Coordinates keep five decimals.
			String gps = "http://www.openstreetmap.org/?" + "mlat=" + String.format("%.5f", Globals.gLatitude).replace(",", ".") + "&mlon=" + String.format("%.5f", Globals.gLongitude ).replace(",", ".") + "&zoom=15";
			message  += "\n" + gps;
			message  += "\n\nWEATHER (Provided by www.worldweatheronline.com)";
			message += "\nTemperature (C/F): " + Globals.gWeather.TempC + "/" + Globals.gWeather.TempF;
			message += "\nWind (Kmph/Miles m/s): " + Globals.gWeather.WindspeedKmph + "/" + Globals.gWeather.WindspeedMiles + "/" + Globals.gWeather.WindspeedMs;
			message += "\nDirection in degrees: " + Globals.gWeather.WinddirDegree;
			message += "\nDirection in 16 point: "  + Globals.gWeather.Winddir16Point;
			message += "\nHumidity: "  + Globals.gWeather.Humidity;
			message += "\nPressure: "  + Globals.gWeather.Pressure;
		}
		
		
		message += "\n\nNETWORK:";
		
		
		
		message += "\n\nSD CARD:";
		message += "\nFree space: " + Utils.getAvailableExternalStorage();
		message += "\nTotal space: " + Utils.getTotalExternalStorage();
			
		message += "\n\nCONFIGURATION VALUES";
		message += "\nCamera name: " + Globals.PREF_CAMERA_NAME;
		
		// Turns the sensitivity setting, on a scale whose top is 9999, into a percentage that df
		// then formats.
		double percent = Utils.getPixelDifferencePercentValue(Globals.PREF_SENSITIVITY, 9999);
		message += "\nDetection sensitivity: " + Globals.PREF_SENSITIVITY + "/9999 " + df.format(percent) + "%";
		
		message += "\nDelay between bursts in seconds: " + Globals.PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS;
		message += "\nPicture burst: " + Globals.PREF_PICTURE_BURST;
		message += "\nMedia folder: " + Globals.PREF_MEDIA_FOLDER;
		message += "\nEnable Low-Res picture: " + Globals.PREF_ENABLE_LOWRES_PICTURE;
		message += "\nEnable shutter: " + Globals.PREF_ENABLE_SHUTTER;
		message += "\nReceive email commands: " + Globals.PREF_ENABLE_READ_EMAIL_COMMANDS;
		message += "\nEmail command reader enabled: " + Globals.PREF_ENABLE_READ_EMAIL_COMMANDS;
		message += "\nMail read interval in minutes: " + Globals.PREF_EMAIL_READ_INTERVAL_IN_MINUTES;
		message += "\nSend email when app starts: " + Globals.PREF_SEND_EMAIL_WHEN_APP_STARTS;
		message += "\nSend low-Res images when movement detected: " + Globals.PREF_SEND_EMAIL_LOWRES;
		message += "\nAllow SMS message control: " + Globals.PREF_ALLOW_REMOTE_CONTROL;
		message += "\nAuto Movement Detection shutdown on low battery: " + Globals.PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY;
		message += "\nStart PelveNor after phone reboot: " + Globals.PREF_START_APP_ON_PHONE_REBOOT;
		message += "\nAllow SMS message control: " + Globals.PREF_ALLOW_REMOTE_CONTROL;
		message += "\nScheduler enabled: " + Globals.PREF_ENABLE_SCHEDULER;
		
		// Start and end times appear only while the scheduler is enabled.
		if(Globals.PREF_ENABLE_SCHEDULER)
		{
			message += "\nScheduler start time: " + Globals.PREF_SCHEDULER_START_TIME;
			message += "\nScheduler end time: " + Globals.PREF_SCHEDULER_END_TIME;
		}

		message += "\n\nFTP settings:";
		message += "\nEnable FTP: " + Globals.PREF_ENABLE_FTP;
		message += "\nFTP Server: " + Globals.PREF_FTP_HOST;
		message += "\nUsername: " + Globals.PREF_FTP_USERNAME;
		message += "\nRemote directory: " + Globals.PREF_FTP_DIRECTORY;
		
		message += "\n\nPower management settings:";
		message += "\nShutdown movement detection when battery low: " + Globals.PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY;
			
		// This command help is fixed text that reads no state, so nothing here updates it when
		// command handling changes; it must be edited by hand.
		message += "\n\nSupported email and sms commands:";
		message += "\n-------------------------------------";
		message += "\nVIEW STATUS - Sends this message";
		message += "\nVIEW LOG - Sends log";
		message += "\nTAKE HIGHRES PICTURE AND SEND BY EMAIL - Takes a high resolution pictures and sends it by email";
		message += "\nTAKE LOWRES PICTURE AND SEND BY EMAIL -Takes a low resolution (640x480) jpg-format picture and sends it by email"; 
		message += "\nTAKE LOWRES PICTURE AND SEND BY FTP - Takes a low resolution (640x480, 15-30 kilobytes) jpg-picture and sends it to pre-configured ftp server"; 
		message += "\nTAKE LOWRES PICTURE - Takes a 640x480 picture and stores it to sd-card (if exists)";
		message += "\nTAKE PICTURE - same than 'take lowres picture'";
		message += "\nRESET GLOBALS - for debugging problems, if email sender or camera freezes this might help ";
		message += "\nPELVENOR SHUTDOWN - stops the pelvenor";
		message += "\nSET PICTURE BURST= - How many pics will be taken after delay when detects a movement. e.g. SET PICTURE BURST=5";
		message += "\nDELETE LOG- Flushes log away";
		message += "\nSTART EMAIL READER (sms only) - Starts email command reader task";
		message += "\nSTOP EMAIL READER - Stops email command reader task";
		message += "\nSTART DETECTION - Starts movement detection";
		message += "\nSTOP DETECTION - Stops movement detection";
		message += "\nSET DETECTION LEVEL - A value between 1-1000, low value means it takes pics from tiny movement. e.g. SET DETECTION LEVEL=200";
		message += "\nSET DELAY - A value between 1-65535, how man seconds waiting until the movement detection starts again after taking a pic. e.g. SET DELAY=60";
		message += "\nSET SCHEDULER ON - Enables automatic detection start at desired time";
		message += "\nSET SCHEDULER OFF - Closes down the scheduler";
		message += "\nSET SCHEDULER START TIME= - Sets the start time, use 24h format e.g. SET SCHEDULER START TIME=18:00";
		message += "\nSET SCHEDULER END TIME= - Time when camera detection shuts down";
		message += "\n-------------------------------------";			
		// Ends the report with the app version and adds no trailing newline.
		message += "\nAPP VERSION=" + Singleton.mAppVersion;
		
		return message;
	}
}
