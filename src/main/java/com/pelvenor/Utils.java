/*
 * Static helpers used across the app. They copy settings between SharedPreferences and the shared
 * Globals fields, with the two stored passwords encrypted by SimpleCrypto, and log events both to
 * a daily text file and to an SQLite table. They also register and cancel AlarmManager alarms,
 * send mail by chooser intent or through AsyncEmail, and answer storage, date, bitmap and device
 * queries. Most methods catch exceptions, hand them to ErrorHandler and return a fallback such as
 * an empty string, so failures surface in the handler rather than at the caller. Many read the
 * statically imported Globals, so setGlobalsFromPreferences has to run before code that depends on
 * those values.
 */
package com.pelvenor;

import static com.pelvenor.Globals.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.pelvenor.email.AsyncEmail;
import com.pelvenor.log.EventDataSQLHelper;
import com.pelvenor.log.EventLogSeverity;
import com.pelvenor.preferences.SimpleCrypto;
import com.pelvenor.scheduler.SchedulerAlarmReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
	/**
	 * Pattern used by now(); getISODateTimeFromMillis writes the same pattern as a literal, so
	 * changing it here alone puts the two out of step.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";
	private static final String mClassName="Utils";
	
	/**
	 * Walks a directory depth first, so each child directory is emptied before delete() is called
	 * on it. Only the children are removed; the File passed in stays in place, and a plain file
	 * passed in is not touched.
	 */
	public static void delete(File file)throws IOException{
	    	if (file.isDirectory()) {
	    		for (File child : file.listFiles()) {
	    			delete(child);
	    			child.delete();
	    		}
	    	}
	    }
	
	/**
	 * Uses the device's configured short date format for pContext, so field order and separators
	 * vary with locale and user settings.
	 */
	public static String getDateStringLocalized(Date pDate, Context pContext){
		java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(pContext);
		
		return df.format(pDate);
	}
	
	/**
	 * Draws onto the given bitmap in place through a Canvas and returns that same object, so the
	 * bitmap must be mutable. On any failure the error is reported and the bitmap comes back
	 * partly drawn or unchanged, never null.
	 */
	public static Bitmap createTextsAndWatermark(Bitmap background, boolean pDrawWatermark) {
		try{
			  Canvas canvas = new Canvas(background);

			  double textFontSizePercentage=0.04;
			  double boxSizePercentage=textFontSizePercentage; 
			  // Text size and header strip height both scale with image height. For a 480 px tall
			  // image, 0.04 × 480 = 19.2, which gives a 19 px white strip and 19 px text.
			  double textSizeFloat = (textFontSizePercentage * background.getHeight());
			  double boxSizeFloat=(boxSizePercentage * background.getHeight());
			  
			  Paint paintForBox = new Paint();
              paintForBox.setAntiAlias(false);
              paintForBox.setColor(Color.WHITE);
              
			  // The white strip across the top keeps the black caption readable whatever the
			  // picture shows underneath.
			  canvas.drawRect(0, 0, background.getWidth(), (int) boxSizeFloat, paintForBox);

			  Paint paint = new Paint();
	          paint.setStyle(Paint.Style.FILL);
	          paint.setAntiAlias(true);
	          paint.setTextSize((int) textSizeFloat);
	          paint.setColor(Color.BLACK);
			  
			  
			  // The caption joins the app version and the current local date and time, both read
			  // through the application context rather than a context passed by the caller.
			  String imageText = "Android PelveNor v." + getAppVersion(PelveNorApp.getMyAppContext())
					  + " " + Utils.getCurrentDateTimeStringLocalized(PelveNorApp.getMyAppContext());
			  // The baseline sits 2 px above the bottom of the strip (17 px in the 480 px
			  // example), so descenders stay inside it; x = 5 leaves a small left margin.
			  canvas.drawText(imageText, 5, (int) boxSizeFloat-2, paint);
			  
			  canvas.drawBitmap(background, 0, 0, paint);
			  
			  
			  // The watermark is three translucent white lines starting at mid-height: two 92 px
			  // words one text size apart, then a 32 px line two text sizes below the first. Alpha
			  // 48 of 255 is about 19 percent opacity. These sizes are fixed pixels and do not
			  // scale with the image the way the caption does.
			  if(pDrawWatermark){
				  int alphaValue=48; //0 to 255
				  int textSize=92;
				  
				   Paint paint2 = new Paint();
				   paint2.setColor(Color.WHITE);
				   paint2.setAlpha(alphaValue);
				   paint2.setTextSize(textSize);
				   canvas.drawText("ANDROID", 32, background.getHeight()/2, paint2);
				   canvas.drawText("PELVENOR", 32, background.getHeight()/2+textSize, paint2);
				   
				   Paint paint3=new Paint();
				   paint3.setColor(Color.WHITE);
				   paint3.setAlpha(alphaValue);
				   paint3.setTextSize(32);
				   String URI="http://www.appmaker.example/pelvenor/";
				   canvas.drawText(URI, 32, background.getHeight()/2+(textSize*2), paint3);
			  }
			 }
			 catch(Exception e){
				 ErrorHandler.getInstance().handle(e);
				 Log.e("PelveNor","Image text failed",e);
			 }
			 return background;
	}
	
	/**
	 * The level goes into the body as a percentage. Because this method checks PREF_ENABLE_EMAIL
	 * itself, nothing is sent and no warning event is logged when email is off.
	 */
	public static void alertLowBattery ( Context context, int level)
	{
		// Alert lower battery
		
		if (PREF_ENABLE_EMAIL){
			sendAsyncMail(context,PREF_CAMERA_NAME +":Low battery alert",
					"Battery level=" + level + "%","");
		}
	}
	
	/*
	 * Returns available amount of memory on the external storage as a text.
	 * 
	 * @return External memory size as String
	 */
	public static String getAvailableExternalStorage(){
		String mMethodeNimi="getAvailableExternalStorage() ";
		Log.d("PelveNor", mMethodeNimi + "Started...");
		String availSize = "";
		// Counts only the blocks available to the app, then converts the block count to KB or MB
		// through humanReadableSize. On any exception the empty string set above is returned.
		try{
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getPath()); 
			int availBlocks = stat.getAvailableBlocks(); 
			int blockSize = stat.getBlockSize();
			availSize=humanReadableSize(availBlocks, blockSize);
			Log.d("PelveNor","Available size: " + availSize);
		}
		catch(Exception e){
			Log.e("PelveNor","ERROR AT " + mMethodeNimi,e);
			ErrorHandler.getInstance().handle(e);
		}
		return availSize;
	}
	
	public static String getTotalExternalStorage(){
		String mMethodeNimi="getTotalExternalStorage() ";
		Log.d("PelveNor", mMethodeNimi + "Started...");
		String availSize="";
		try{
			File path = Environment.getExternalStorageDirectory(); 
			StatFs stat = new StatFs(path.getPath()); 
			// Same computation as getAvailableExternalStorage, but over getBlockCount, the
			// volume's total blocks.
			int availBlocks = stat.getBlockCount(); 
			int blockSize = stat.getBlockSize();
			availSize=humanReadableSize(availBlocks, blockSize);
			Log.d("PelveNor","Total size: " + availSize);
		}
		catch(Exception e){
			Log.e("PelveNor","ERROR AT " + mMethodeNimi,e);
			ErrorHandler.getInstance().handle(e);
		}
		return availSize;
	}
	/**
	 * Returns human readable size as KB or MB
	 */
	private static String humanReadableSize(int blocks, int blockSize){
		String size2Return="";
		int temp=blockSize/1024;
		int availSizeK=0;
		if(temp>0){
			availSizeK = blocks * (blockSize/1024) ;  
		}
		else{
			temp=1024/blockSize;
			availSizeK = blocks / temp;
		}
		
		// Zero has its own fixed string. Totals under 1024 KB are shown in KB; from 1024 KB up
		// only whole megabytes are shown.
		if(availSizeK == 0){
			size2Return = "0 KB";
		}	
		else{
			int megaBytes=availSizeK/1024;
			if(megaBytes==0){
				size2Return = "" + availSizeK + " KB";	
			}
			else{
				size2Return = "" + megaBytes + " MB";	
			}
		}
		return size2Return;
	}

	/**
	 * Takes a 1-based month and converts it to Calendar's 0-based field. All fields are read as
	 * UTC, not the device zone, and seconds and milliseconds are zeroed, so the result is an exact
	 * minute; month 1 becomes Calendar's January. Calendar is lenient by default, so out-of-range
	 * values such as minute 60 roll into the next hour instead of failing.
	 */
	public static  long getDateToMillis(int day, int month, int year, int hour, int minute){
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		c.set(year, month-1, day, hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
	/**
	 * Returns true only when an active network exists and reports itself connected. No active
	 * network, or any exception, gives false.
	 */
	public static boolean isNetworkAvailable(Context pContext) {
		boolean mAnswer=false;
		try{
			ConnectivityManager cm = 
					(ConnectivityManager)pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			if (netInfo == null) {
				mAnswer=false;
			}
			else{
				mAnswer=netInfo.isConnected();
			}
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
		return mAnswer;
	}

	/**
	 * Each unit of prefSensitivity is 0.01 percent of the frame's pixel count. The product is
	 * computed in double, so large frames don't overflow int before the final cast, which
	 * truncates. Example: 50 for 640 × 480 gives 307200 × 0.005 = 1536 pixels.
	 */
	public static int getPixelDifferenceAbsoluteValue(int prefSensitivity, int width, int height) {
		
		int value=(int) (prefSensitivity * 0.0001 * width*height);
		return value;
	}
	
	/**
	 * Gives absolutevalue as a percent of maxSize, computed as 100 / (maxSize / absolutevalue) in
	 * double: 1536 of 307200 gives 100 / 200 = 0.5. Because the division is floating point, an
	 * absolutevalue of 0 with a positive maxSize makes the denominator infinite and returns 0.0
	 * instead of throwing.
	 */
	public static double getPixelDifferencePercentValue(int absolutevalue, int maxSize) {
		double valueReal = 100.0/((double) maxSize/absolutevalue);		
		return valueReal;
	}

	/**
	 * Camera.open() with no argument opens the first back-facing camera. An instance returned here
	 * holds the camera until the caller releases it. Null comes back both when opening throws and
	 * when there is no back-facing camera.
	 */
	public static Camera getCameraInstance(){
		String method_name="getCameraInstance() ";
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		}
		catch (Exception e){
			// Camera is not available (in use or does not exist)
			Log.e("PelveNor", method_name, e);
		}
		return c; // returns null if camera is unavailable
	}
     
	/**
	 * Copies stored settings into the Globals fields, parsing numeric settings that are stored as
	 * strings. Keys must match those written by setPreferencesFromGlobals exactly, spelling
	 * included. Any exception, such as a NumberFormatException from a non-numeric stored value,
	 * jumps to the catch; every field after that point is left with its previous value.
	 */
	public static void setGlobalsFromPreferences(SharedPreferences pSettings){
		Utils.addEvent("Utils.setGlobalsFromPreferences() called",PelveNorApp.getMyAppContext(),EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		try
		{
			pSettings.getString("prefLicenseExprirationDate","");
			// Some booleans default to the current global value, so a missing key keeps whatever
			// the field already held; the others default to fixed literals.
			PREF_ENABLE_SHUTTER=pSettings.getBoolean("prefEnableShutter", PREF_ENABLE_SHUTTER);
			PREF_CAMERA_NAME=pSettings.getString("prefCameraName", "");
			// DEFAULT_TRIGGER_SENSITIVITY is passed as the string default, so it must itself parse
			// as an integer.
			PREF_SENSITIVITY=Integer.parseInt(pSettings.getString("prefSensitivity", 
					DEFAULT_TRIGGER_SENSITIVITY));
			PREF_PICTURE_BURST=Integer.parseInt(pSettings.getString("prefPictureBurst", "1"));
			PREF_ENABLE_READ_EMAIL_COMMANDS=pSettings.getBoolean("prefReadEmailCommands", PREF_ENABLE_READ_EMAIL_COMMANDS);
			PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS=Integer.parseInt(pSettings.getString("prefDelayAfterBurst", "10"));
			PREF_SEND_EMAIL_WHEN_APP_STARTS=pSettings.getBoolean("prefSendEmailWhenAppStarts", PREF_SEND_EMAIL_WHEN_APP_STARTS);
			PREF_ENABLE_EMAIL=pSettings.getBoolean("prefSendEmail", false);
			PREF_SEND_EMAIL_LOWRES=pSettings.getBoolean("prefSendEmailLowRes", true);
			PREF_SEND_EMAIL_HIRES=pSettings.getBoolean("prefSendEmailHiRes", true);
			PREF_SEND_EMAIL_VIDEOS=pSettings.getBoolean("prefSendEmailVideo", false);
			PREF_START_CAMERA_ON_APP_START=pSettings.getBoolean("prefStartCameraOnAppStart", false);
			PREF_START_PELVENOR_ON_BOOT=pSettings.getBoolean("prefStartAppOnPhoneBoot", false);
			PREF_EMAIL_FROM=pSettings.getString("prefEmailFrom", "");
			PREF_EMAIL_TO=pSettings.getString("prefEmailTo", "");
			PREF_EMAIL_SERVER_NAME=pSettings.getString("prefEmailServerName", "smtp.gmail.com");
			PREF_EMAIL_SERVER_PORT=pSettings.getString("prefEmailServerPort", "465");
			PREF_EMAIL_USE_SSL=pSettings.getBoolean("prefEmailUseSSL",true);
			PREF_REQUIRE_SIGN_IN=pSettings.getBoolean("prefRequireSignIn",true);
			PREF_EMAIL_USERNAME=pSettings.getString("prefEmailUsername","");
			PREF_ALLOW_REMOTE_CONTROL=pSettings.getBoolean("prefAllowRemoteControl",false);
			PREF_SMS_REMOTE_PHONE_NUMBER=pSettings.getString("prefSMSRemoteControlPhone","");
			PREF_ENABLE_SCHEDULER=pSettings.getBoolean("prefEnableScheduler",false);
			PREF_SCHEDULER_START_TIME=pSettings.getString("prefSchedulerStartTime","08:00");
			PREF_SCHEDULER_END_TIME=pSettings.getString("prefSchedulerStopTime","18:00");
			PREF_ENABLE_VIDEO=pSettings.getBoolean("prefEnableVideo", false);
			PREF_ENABLE_HIRES_PICTURE=pSettings.getBoolean("prefEnableHiResPicture", false);
			PREF_ENABLE_LOWRES_PICTURE=pSettings.getBoolean("prefEnableLowResPicture", true);
			PREF_VIDEO_LENGTH_IN_SECONDS=Integer.parseInt(pSettings.getString("prefVideoLenghtInSeconds", "10"));
			PREF_VIDEO_QUALITY=pSettings.getString("prefVideoQuality", "Low");
			PREF_START_APP_ON_PHONE_REBOOT=pSettings.getBoolean("prefStartCameraOnPhoneBoot", false);
			PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY=
					pSettings.getBoolean("prefPowerShutdownDetectionWhenBatteryLow", PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY);
			PREF_MEDIA_FOLDER=pSettings.getString("prefMediaFolder","");
			// An empty stored folder falls back to getPelveNorMediaFolder. Because
			// PREF_MEDIA_FOLDER is still "" at this point, that returns the public
			// Pictures/PelveNor/ directory.
			if(PREF_MEDIA_FOLDER.contentEquals("")){
				PREF_MEDIA_FOLDER=Utils.getPelveNorMediaFolder();
			}
			PREF_ENABLE_LOCATION=pSettings.getBoolean("prefEnableLocation", false);
			// This second read of prefReadEmailCommands overrides the earlier one, so when the key
			// is missing the field ends up false whatever it held before.
			PREF_ENABLE_READ_EMAIL_COMMANDS=pSettings.getBoolean("prefReadEmailCommands", false);
			// setRecurringAlarmEmailReader also uses this interval, multiplying it by 60000 to get
			// the alarm period in milliseconds.
			PREF_EMAIL_READ_INTERVAL_IN_MINUTES=Integer.parseInt(pSettings.getString("prefReadEmailCommandsIntervalInMinutes", "5"));
			PREF_ENABLE_FTP=pSettings.getBoolean("prefEnableFtp", false);
			PREF_FTP_HOST=pSettings.getString("prefFtpServer", "");
			PREF_FTP_USERNAME=pSettings.getString("prefFtpUsername", "");
			PREF_FTP_DIRECTORY=pSettings.getString("prefFtpDirectory", "");
			//--------------------------------------------------------------------------------------
			//  Decrypt password
			//--------------------------------------------------------------------------------------
			final String password = MASTERPASSWORD;
			// Both passwords are stored only in encrypted form and are decrypted with
			// MASTERPASSWORD, the key setPreferencesFromGlobals encrypts with. An empty stored
			// string skips decryption and sets the global to "".
			String cryptedtext=pSettings.getString("prefPasswordCrypted", "");
			if (!cryptedtext.contentEquals("")){
			    String cleartext = SimpleCrypto.decrypt(password, cryptedtext);
			    PREF_EMAIL_PASSWORD=cleartext;
			}
			else{
				PREF_EMAIL_PASSWORD="";
			}
			//--------------------------------------------------------------------------------------
			//  Decrypt FTP password
			//--------------------------------------------------------------------------------------
			String cryptedtextFtp=pSettings.getString("prefFtpPasswordCrypted", "");
			if (!cryptedtextFtp.contentEquals("")){
			    String cleartext = SimpleCrypto.decrypt(password, cryptedtextFtp);
			    PREF_FTP_PASSWORD=cleartext;
			}
			else{
				PREF_FTP_PASSWORD="";
			}
			//---------------------------------------------------------------------------------------
			addEvent("Utils.setGlobalsFromPreferences() finished",PelveNorApp.getMyAppContext(),EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
	}
	
	public static boolean notUsingMediaRecorderProfiles(){
		// Compatible with SDK
		boolean methodAnswer=false;
		// Build.VERSION.SDK is the API level as a string. Levels up to 10 give true, and 11 or
		// later give false.
		if(Integer.parseInt(Build.VERSION.SDK)<=10){
			methodAnswer=true;
		}
		else{
			methodAnswer=false;
		}
		
		return methodAnswer;
	}
	
	/**
	 * Sets preferences from Globals.
	 * 
	 * @param pSettings SharedPreferences
	 */
	public static void setPreferencesFromGlobals(SharedPreferences pSettings){
		// Writes each mirrored global back under the keys setGlobalsFromPreferences reads. Integer
		// settings are stored as strings so that Integer.parseInt can read them back there. If an
		// exception occurs before commit is reached, none of the edits are saved.
		addEvent("Utils.setPreferencesFromGlobals() called",PelveNorApp.getMyAppContext(),EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		try
		{
			SharedPreferences.Editor editor = pSettings.edit();
			editor.putBoolean("prefEnableShutter", PREF_ENABLE_SHUTTER);
			editor.putString("prefCameraName", PREF_CAMERA_NAME);
			editor.putString("prefSensitivity", String.valueOf(PREF_SENSITIVITY));
			editor.putString("prefPictureBurst", String.valueOf(PREF_PICTURE_BURST));
			editor.putString("prefDelayAfterBurst",String.valueOf(PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS));
			editor.putBoolean("prefSendEmail", PREF_ENABLE_EMAIL);
			editor.putBoolean("prefReadEmailCommands", PREF_ENABLE_READ_EMAIL_COMMANDS);
			editor.putBoolean("prefSendEmailWhenAppStarts", PREF_SEND_EMAIL_WHEN_APP_STARTS);
			editor.putBoolean("prefSendEmailLowRes", PREF_SEND_EMAIL_LOWRES);
			editor.putBoolean("prefSendEmailHiRes", PREF_SEND_EMAIL_HIRES);
			editor.putBoolean("prefSendEmailVideo", PREF_SEND_EMAIL_VIDEOS);
			editor.putBoolean("prefEmailUseSSL",PREF_EMAIL_USE_SSL);
			editor.putBoolean("prefEnableVideo", PREF_ENABLE_VIDEO);
			editor.putString("prefVideoQuality", PREF_VIDEO_QUALITY);
			editor.putBoolean("prefEnableHiResPicture", PREF_ENABLE_HIRES_PICTURE);
			editor.putBoolean("prefEnableLowResPicture", PREF_ENABLE_LOWRES_PICTURE);
			editor.putBoolean("prefStartCameraOnAppStart", PREF_START_CAMERA_ON_APP_START);
			editor.putBoolean("prefStartAppOnPhoneBoot", PREF_START_PELVENOR_ON_BOOT);
			editor.putBoolean("prefPowerShutdownDetectionWhenBatteryLow", PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY);
			editor.putBoolean("prefEnableLocation", PREF_ENABLE_LOCATION);
			editor.putBoolean("prefReadEmailCommands", PREF_ENABLE_READ_EMAIL_COMMANDS);
			editor.putBoolean("prefEnableScheduler", PREF_ENABLE_SCHEDULER);
			editor.putString("prefSchedulerStartTime", PREF_SCHEDULER_START_TIME);
			editor.putString("prefSchedulerStopTime", PREF_SCHEDULER_END_TIME);
			editor.putBoolean("prefStartCameraOnPhoneBoot", PREF_START_APP_ON_PHONE_REBOOT);
			editor.putString("prefMediaFolder", PREF_MEDIA_FOLDER);
			editor.putString("prefReadEmailCommandsIntervalInMinutes", String.valueOf(PREF_EMAIL_READ_INTERVAL_IN_MINUTES));
			editor.putString("prefEmailFrom", PREF_EMAIL_FROM);
			editor.putString("prefEmailTo", PREF_EMAIL_TO);
			editor.putBoolean("prefRequireSignIn", PREF_REQUIRE_SIGN_IN);
			editor.putString("prefEmailUsername", PREF_EMAIL_USERNAME);
			editor.putString("prefEmailServerName", PREF_EMAIL_SERVER_NAME);
			editor.putString("prefVideoLenghtInSeconds", String.valueOf(PREF_VIDEO_LENGTH_IN_SECONDS));
			editor.putString("prefEmailServerPort", String.valueOf(PREF_EMAIL_SERVER_PORT));
			editor.putBoolean("prefAllowRemoteControl", PREF_ALLOW_REMOTE_CONTROL);
			editor.putString("prefSMSRemoteControlPhone", PREF_SMS_REMOTE_PHONE_NUMBER);
			editor.putBoolean("prefEnableFtp", PREF_ENABLE_FTP);
			editor.putString("prefFtpServer", PREF_FTP_HOST);
			editor.putString("prefFtpUsername", PREF_FTP_USERNAME);
			editor.putString("prefFtpDirectory", PREF_FTP_DIRECTORY);
			//--------------------------------------------------------------------------------------
			//  FTP password crypted
			//--------------------------------------------------------------------------------------
			final String password = MASTERPASSWORD;
			String cryptedtext="";
			// Both passwords follow the same rule. A non-empty value is encrypted with
			// MASTERPASSWORD; an empty one is stored as "", which setGlobalsFromPreferences reads
			// back as an empty password without decrypting.
			if (!PREF_FTP_PASSWORD.contentEquals("")){
			     cryptedtext = SimpleCrypto.encrypt(password, PREF_FTP_PASSWORD);
			     editor.putString("prefFtpPasswordCrypted", cryptedtext);
			}
			else{
				editor.putString("prefFtpPasswordCrypted", "");
			}
			//--------------------------------------------------------------------------------------
			//  Password crypted
			//--------------------------------------------------------------------------------------
			if (!PREF_EMAIL_PASSWORD.contentEquals("")){
			     cryptedtext = SimpleCrypto.encrypt(password, PREF_EMAIL_PASSWORD);
			     editor.putString("prefPasswordCrypted", cryptedtext);
			}
			else{
				editor.putString("prefPasswordCrypted", "");
			}
			//--------------------------------------------------------------------------------------
			editor.commit();
			// Commit writes synchronously, so by the time this event is logged the values are
			// saved; printPreferencesToLog then prints the same globals.
			addEvent("Utils.setPreferencesFromGlobals() finished",PelveNorApp.getMyAppContext(),EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
			printPreferencesToLog();
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
	}

	/**
	 * Prints a subset of the globals to logcat at info level. The email password is shown as a
	 * fixed row of asterisks rather than its text, while addresses, the username and the remote
	 * phone number are printed as they are.
	 */
	private static void printPreferencesToLog() {
		try{
			Log.i("PelveNor","Detection sensitivity: " + PREF_SENSITIVITY);
			Log.i("PelveNor","Low-res picture burst: " +PREF_PICTURE_BURST);
			Log.i("PelveNor","Send email: " +PREF_ENABLE_EMAIL);
			Log.i("PelveNor","Send low-Res images: " +PREF_SEND_EMAIL_LOWRES);
			Log.i("PelveNor","Send High-res images: " +PREF_SEND_EMAIL_HIRES);
			Log.i("PelveNor","Send videos: " +PREF_SEND_EMAIL_VIDEOS);
			Log.i("PelveNor","Send email from: " + PREF_EMAIL_FROM);
			Log.i("PelveNor","Send email to: " + PREF_EMAIL_TO);
			Log.i("PelveNor","SMTP Server: " + PREF_EMAIL_SERVER_NAME);
			Log.i("PelveNor","Port: " + PREF_EMAIL_SERVER_PORT);
			Log.i("PelveNor","Use SSL: " + PREF_EMAIL_USE_SSL);
			Log.i("PelveNor","Require Sign in: " + PREF_REQUIRE_SIGN_IN);
			Log.i("PelveNor","Username: " + PREF_EMAIL_USERNAME);
			
			String mPassword="";
			if (PREF_EMAIL_PASSWORD != ""){
				mPassword="********";
			}
			Log.i("PelveNor", "Password: " +mPassword);
			Log.i("PelveNor","SMS Remote control: " + PREF_ALLOW_REMOTE_CONTROL);
			Log.i("PelveNor","Allowed phone number: " + PREF_SMS_REMOTE_PHONE_NUMBER);
			Log.i("PelveNor","Enable or disable video recorder: " + PREF_ENABLE_VIDEO);
			Log.i("PelveNor","Enable or disable high resolution picture: " + PREF_ENABLE_HIRES_PICTURE);
			Log.i("PelveNor","Enable or disable low resolution picture: " + PREF_ENABLE_LOWRES_PICTURE);
			Log.i("PelveNor","Start camera when app starts: " + PREF_START_CAMERA_ON_APP_START);
			Log.i("PelveNor","Start camera when phone boots: " + PREF_START_PELVENOR_ON_BOOT);
			Log.i("PelveNor","Video length in seconds: " + PREF_VIDEO_LENGTH_IN_SECONDS);
			Log.i("PelveNor","Video quality: " + PREF_VIDEO_QUALITY);
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
	}

	/**
	 * True only if parseInt accepts the whole string. Null, empty, decimal, space-padded and
	 * out-of-range values such as "3000000000" all give false; a leading sign, as in "-7", is
	 * accepted.
	 */
	public static boolean isInteger(String value){
		boolean mAnswer=false;
		try{
			Integer.parseInt(value);
			mAnswer=true;
		}
		catch(Exception e){
			mAnswer=false;
		}
		return mAnswer;
	}

	
	/**
	 * Registers an inexact repeating broadcast to EmailAlarmReceiver that wakes the device. It
	 * first fires about 10000 ms from now on the elapsed-realtime clock, which keeps counting
	 * during sleep, then every interval × 60000 ms: 5 minutes gives 300000 ms. FLAG_CANCEL_CURRENT
	 * with request code 0 replaces an earlier pending intent of this kind, and cancelAllAlarms
	 * rebuilds the same intent and code to remove it. The system may batch inexact alarms, so the
	 * actual firing times drift.
	 */
	public static void setRecurringAlarmEmailReader(Context pContext){
		try{
			Intent downloader = new Intent(pContext, EmailAlarmReceiver.class);
			PendingIntent recurringDownload = PendingIntent.getBroadcast(pContext,
			    0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarms = (AlarmManager)
			    pContext.getSystemService(Context.ALARM_SERVICE);
			alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
			    SystemClock.elapsedRealtime() + 10000,
			    60000 * Globals.PREF_EMAIL_READ_INTERVAL_IN_MINUTES,
			    recurringDownload);
			
			addEvent("Automatic email reader for receiving commands set for every " 
					+ Globals.PREF_EMAIL_READ_INTERVAL_IN_MINUTES + " minutes",pContext,EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
		
	}
	/**
	 * Reads versionName from this package's PackageInfo and falls back to "unknown" only when the
	 * lookup throws.
	 */
	public static String getAppVersion(Context pContext)
	{
		String versionName="unknown";
		try
		{
			PackageInfo pinfo = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ErrorHandler.getInstance().handle(e);
		}  catch (Exception e){
			ErrorHandler.getInstance().handle(e);
		}
		return versionName;
	}
	
	/**
	 * Reads the content of a file as a string.
	 * 
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	public static String getStringFromFile (String filePath) throws Exception {
	    // Text is decoded by convertStreamToString with the platform default charset. A missing
	    // file or a read error is thrown to the caller, unlike most helpers here.
	    File fl = new File(filePath);
	    FileInputStream fin = new FileInputStream(fl);
	    String ret = convertStreamToString(fin);
	    //Make sure you close all streams.
	    fin.close();        
	    return ret;
	}
	/**
	 * Reads line by line and adds "\n" after each line, which normalizes line endings and always
	 * leaves a trailing newline: "a\r\nb" becomes "a\nb\n", and an empty stream gives "". The
	 * caller owns the stream; it is not closed here.
	 */
	public static String convertStreamToString(InputStream is) throws Exception {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    while ((line = reader.readLine()) != null) {
	      sb.append(line).append("\n");
	    }
	    return sb.toString();
	}
	
	
	/**
	 * Reads the content of a file.
	 * 
	 * @param filePath
	 * @return
	 */
	public static String readFileAsString(String filePath)
	{
	       // Returns "" for a missing file. On a read error it returns whatever was read up to
	       // that point.
	       String contents = "";
	       try
	       {
	               File file = new File(filePath);
	               if (file.exists())
	               {
	                       FileInputStream fis = null;

	                       try
	                       {
	                       	
	                               fis = new FileInputStream(file);
	                               // Each byte is cast to a char of the same value (0-255), so a
	                               // multi-byte UTF-8 character comes out as several chars.
	                               // Reading stops as soon as available() reports 0.
	                               while (fis.available() > 0)
	                               {
	                                       char c = (char) fis.read();
	                                       contents += String.valueOf(c);
	                               }
	                       } catch (Exception e)
	                       {
	                    	   Log.d("TourGuide",e.toString());
	                       }
	                       finally
	                       {
	                               if (fis != null)
	                               {
	                                       try
	                                       {
	                                               fis.close();
	                                       } catch (IOException ignored)
	                                       { }
	                               }

	                       }

	               }
	       } catch (Exception e)
	       {
	               ErrorHandler.getInstance().handle(e);
			}	      
	       return contents;
	}
	
	public static String getStatusMessage(PelveNorStatus pStatus){
		String msg="";
		try{
			// Returns only the CurrentDateAndTime field. A null status throws inside the try and
			// yields "".
			msg = pStatus.CurrentDateAndTime;
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}

		return msg;
	}
	/**
	 * Mutes the system and music streams; soundsEnable is the counterpart that unmutes the same
	 * two streams.
	 */
	public static void soundsDisable(Context context) {
		try{
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
	}
	
	public static void soundsEnable(Context context) {
		try{
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
		
	}
	
	/**
	 * Builds the PelveNor folder with a trailing slash under the external storage root and creates
	 * it if needed. This is the same path as getPelveNorAppFolder, but here an exception gives "".
	 * A failed mkdirs is not detected, and the path is returned anyway.
	 */
	public static String getAppFolder(){
		String mAppFolder="";
		try{
			mAppFolder=Environment.getExternalStorageDirectory().getPath() + "/PelveNor/";
			File f = new File(mAppFolder);
			f.mkdirs();
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
		return mAppFolder;
	}
	
	/**
	 * Opens a chooser for apps that handle message/rfc822, with recipient, subject and body filled
	 * in, then finishes pActivityToFinish right after starting it. If csvData is non-null it is
	 * first written as UTF-8 to a timestamp-named .csv in the app folder and attached as a file
	 * Uri; the file stays on disk after sending.
	 */
	public static void sendEmail(String pTo, String pSubject, String pBody,Context pContext, Activity pActivityToFinish,
			String csvData) {
		try{
			String[] TO = {pTo};

			Intent email_intent2 = new Intent(Intent.ACTION_SEND);

			email_intent2.setType("message/rfc822");
			email_intent2.putExtra(Intent.EXTRA_EMAIL, TO);
			email_intent2.putExtra(Intent.EXTRA_SUBJECT, pSubject );
			email_intent2.putExtra(Intent.EXTRA_TEXT, pBody);

			// Null sends without an attachment; an empty string still creates and attaches an
			// empty file.
			if(csvData!=null){
				// Write the data to a temporary csv file and attach it
				Log.d("PelveNor","..creating temp file");
				File csv = new File(Utils.getAppFolder(),Utils.getTempCsvFileName());
				Log.d("PelveNor","..temp file done");
				generateCsvFileWithUtf8(csv,csvData, pContext);
				Log.d("PelveNor","..trying to attach file");

				email_intent2.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv));
			}

			pContext.startActivity(Intent.createChooser(email_intent2, "Send mail..."));
			pActivityToFinish.finish();
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
	}
	
	/**
	 * Returns unique temp csv file name.
	 * 
	 * @return
	 */
	public static String getTempCsvFileName(){
		// The name is the current epoch milliseconds plus ".csv", so names stay distinct only if
		// calls are at least a millisecond apart.
		return System.currentTimeMillis() + ".csv";
	}

	/**
	 * Writes the content to a file in UTF-8.
	 */
	public static OutputStreamWriter generateCsvFileWithUtf8(File sFileName, String fileContent, Context pContext)
	{
		// Returns the writer, which the finally block has already closed if the file opened, or
		// null if opening failed, so callers cannot write through it. The full content is also
		// logged at debug level before writing.
		OutputStreamWriter writer = null;
		Log.d("PelveNor", "Writing content" + fileContent);
		try
		{
			try
			{
				//------------------------------------------------------------------------------
				// output a UTF-8 version of the file
				//------------------------------------------------------------------------------
				writer = 
				new OutputStreamWriter(new FileOutputStream(sFileName), "UTF-8");
				//------------------------------------------------------------------------------
				writer.append(fileContent);
				writer.flush();
	    	}
	        catch (IOException e){
	    	    ErrorHandler.getInstance().handle(e);
	        }
	     }
	     finally
	     {
	           try
	           {
	        	   if (writer != null)
	        	   {
	        		   writer.close();
	        	   }
	           }
	           catch (IOException e)
	           {
	        	   ErrorHandler.getInstance().handle(e);
	        	   ErrorHandler.getInstance().handle(e);
	           }
	      }
		Log.d("PelveNor", "Content wrote");
		return writer;
	}
	
	public static String getAppName(Context pContext){
		return pContext.getString(R.string.app_name);
	}
	
	/**
	 * Joins the device's medium date pattern and time pattern with a space (for example "d.M.yyyy"
	 * and "H:mm" give "d.M.yyyy H:mm") and formats the current time with that in the default
	 * locale. Both casts assume Android returns SimpleDateFormat instances; otherwise the
	 * ClassCastException reaches the caller, since there is no catch here.
	 */
	public static String getCurrentDateTimeStringLocalized(Context pContext){
		SimpleDateFormat format=null;
		
		java.text.DateFormat df = android.text.format.DateFormat.getMediumDateFormat(pContext);
			format=(SimpleDateFormat)df;
		String date= format.toLocalizedPattern();
		
		java.text.DateFormat df2 = android.text.format.DateFormat.getTimeFormat(pContext);
			format= (SimpleDateFormat)df2;
		String time=format.toLocalizedPattern();
		String dateAndTime=date + " " + time;
			
	    SimpleDateFormat sdf = new SimpleDateFormat(dateAndTime,Locale.getDefault());
	    Date date_ = new Date(System.currentTimeMillis());
	    return sdf.format(date_);
	}
	
	public static String getCurrentDateString(){
		// Uses Java's default-locale date style, not the device's Android date setting that
		// getDateStringLocalized follows.
		DateFormat dateFormat = java.text.DateFormat.getDateInstance();
		Date myDate = new Date();
		return dateFormat.format(myDate);
	}
	
	/**
	 * Converts time in milliseconds to ISO time string
	 * 
	 * @param pMilliseconds
	 * @return
	 */
	public static String getISODateTimeFromMillis(long pMilliseconds){
		
		// Formats in the device's default time zone with a 24-hour clock. A space, not a 'T',
		// separates date and time, matching DATE_FORMAT_NOW.
		Date curDateTime = new Date(pMilliseconds);
		String currentTimeString =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
				format(curDateTime);
		return currentTimeString;
	}
	
	/**
	 * Dumps an event to the log file and to the database.
	 * 
	 * @param pStringToAdd  String to add
	 * @param pContextNOTINUSE Context, remove this. Context not in use.
	 * @param pSeverity int Number to indicate severity, 1=Warning, 2=Error, 3=Information
	 */
	public static  void addEvent(String pStringToAdd, Context pContextNOTINUSE, int pSeverity) {
		// Appends one line, time:severity:text, to the day's log file in the app folder.
		// Severities 1, 2 and 3 become Warning, Error and Information, and any other value
		// Unknown. The finally block then stores the same event in the database even if the file
		// write failed, using the application context rather than the argument. Exceptions from
		// both parts are swallowed or reported, not passed to the caller.
		try{
			File dir = new File(Utils.getPelveNorAppFolder());
			dir.mkdirs();
			File file = new File(dir, getLogFileName());
			try {
				String severity="Unknown";
				String currentTimeString=Utils.getISODateTimeFromMillis(System.currentTimeMillis());
				switch (pSeverity){
				case 1:
					severity="Warning";
					break;
				case 2:
					severity="Error";
					break;
				case 3:
					severity="Information";
					break;
				}
				// The stream opens in append mode, so events build up over the day. The file name
				// comes from the local date, so the first event after midnight starts a new file.
				FileOutputStream f = new FileOutputStream(file,true);
			    PrintWriter pw = new PrintWriter(f);
			    pw.append(currentTimeString + ":" + severity + ":" + pStringToAdd + "\n");			    
			    pw.flush();
			    pw.close();
			    f.close();
			} catch (FileNotFoundException e) {
				Log.i("PelveNor","******* File not found. Did you" +
				        " add a WRITE_EXTERNAL_STORAGE permission to the   manifest?");
			} catch (IOException e) {
				ErrorHandler.getInstance().handle(e);
			}
			// Logcat receives only the current date string, at error level, not the event text.
			Date date = new Date();
			StringBuffer buffer = new StringBuffer();
			buffer.append(" ");
			buffer.append(date.toString() + " ");
			Log.e("PelveNor",buffer.toString());
		}
		catch(Exception e){
			// Do not handle errors here.
		}
		finally{
			// Also store the event in the database.
			try{
				Context context=PelveNorApp.getMyAppContext();
				addEventToDatabase(pStringToAdd, context, pSeverity);
			}
			catch(Exception e2){
			}
		}
	}

	/**
	 * Adds event to SQLite database. Errors are ignored.
	 * 
	 * @param pStringToAdd
	 * @param pContext
	 * @param pSeverity
	 */
	public static void addEventToDatabase(String pStringToAdd, Context pContext, int pSeverity){
		// Opens the helper's writable database and inserts a row into "events" with the current
		// epoch milliseconds, the text and the numeric severity, then closes it, so every event
		// costs a full open and close. Any failure, including a missing table, is dropped
		// silently.
		try{
			EventDataSQLHelper events=new EventDataSQLHelper(pContext);
			SQLiteDatabase db=events.getWritableDatabase();
			ContentValues values=new ContentValues();
			values.put("time", System.currentTimeMillis());
			values.put("title", pStringToAdd);
			values.put("severity", pSeverity);
			db.insert("events", null, values);
			db.close();
		}
		catch(Exception e){
		}
	}
	
	/**
	 * If no media folder is configured, it uses the public Pictures/PelveNor/ directory. Otherwise
	 * it uses the configured path. Either way the directory is created if missing.
	 */
	public static String getPelveNorMediaFolder(){
		String folder = "";
		try{
			// PREF_MEDIA_FOLDER is read at call time, so the result depends on whether
			// setGlobalsFromPreferences has already loaded it. The default path ends with a slash;
			// a configured one is returned exactly as stored.
			if(PREF_MEDIA_FOLDER.contentEquals("")){
				Log.d("PelveNor","Existing value found");
				folder=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/PelveNor/";
			}
			else{
			
				Log.d("PelveNor","No existing value found, returning " + PREF_MEDIA_FOLDER);
				folder=PREF_MEDIA_FOLDER;
			}
			File file = new File(folder);
	    	if (!file.exists()) {file.mkdirs();}
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
    	return folder;
	}
	
	/**
	 * Returns log file name, used for logging events, mistakes and debugging
	 */
	public static String getLogFileName(){
		// One file name per local calendar day: "pelvenor_" followed by an eight-digit year, month
		// and day stamp.
		Date curDateTime = new Date(System.currentTimeMillis());
		String currentTimeString =new SimpleDateFormat("yyyyMMdd").
		format(curDateTime);
	    String logFile="pelvenor_" + currentTimeString + 
	    			".log";
	    return logFile;
	}
	
	
	public static String getPelveNorAppFolder(){
		// Unlike getAppFolder this has no try block, so storage exceptions reach the caller;
		// addEvent calls it inside its own catch.
		String folder=Environment.getExternalStorageDirectory().getAbsolutePath() + "/PelveNor/";
	    File file = new File(folder);
    	if (!file.exists()) {file.mkdirs();}
		return folder;
	}
	
	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
	    // Parameters come height first, then width. The x and y factors are independent, so the
	    // aspect ratio changes unless they match: 640 × 480 to width 320, height 240 gives 0.5 and
	    // 0.5. With filtering off, pixels are sampled without smoothing. Bitmap.createBitmap may
	    // return the source itself when both factors are 1, so check before recycling the source.
	    int width = bm.getWidth();
	    int height = bm.getHeight();
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = ((float) newHeight) / height;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	    return resizedBitmap;
	}
	
	public static String getMyPhoneId(Context pContext){
		// Reads the system's ANDROID_ID secure setting through the content resolver.
		return Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void sendAsyncMail(Context pContext, String subject, String body, String pFileAttachment){
		try{
			// Sends only when PREF_ENABLE_EMAIL is set. A signature with the app name,
			// Singleton.mAppVersion and two links is added after the body. Sender, recipient and
			// credentials all come from the globals, so setGlobalsFromPreferences must have run
			// first. When email is off, the call is logged as a warning event instead.
			if(PREF_ENABLE_EMAIL){
				String sigu="\n\n" + "--" + "\n" + 
						"Message sent by " + Utils.getAppName(pContext) + " " + Singleton.mAppVersion + "\n" + 
						"http://www.appmaker.example/pelvenor/" + "\n" +
						"https://play.google.com/store/apps/details?id=com.pelvenor";
				AsyncEmail asyncEmail=new AsyncEmail();
				asyncEmail.SendMail(pContext,PREF_EMAIL_FROM, PREF_EMAIL_TO, subject, body + sigu,
						PREF_EMAIL_USERNAME,PREF_EMAIL_PASSWORD, pFileAttachment);
			}
			else{
				addEvent("sendAsyncMail called, email not enabled. Subject " + subject,pContext,EventLogSeverity.EVENT_LOG_SEVERITY_WARNING);
			}
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
	}
	
	public static String now(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(Utils.DATE_FORMAT_NOW);
		// Current time in DATE_FORMAT_NOW, in the device's default time zone.
		return sdf.format(cal.getTime());
	}
	
	/**
	 * Holder that getUptimeSince fills: it sets Days, Hours, Minutes and Secods, and leaves Years
	 * and Months as they were.
	 */
	public static class ElapsetData	{
		public int Years;
		public int Months;
		public int Days;
		public int Hours;
		public int Minutes;
		public int Secods;
	}
	
	public static ElapsetData getUptimeSince(long pInitialTime, ElapsetData pElapsetData){
		// Splits the time since pInitialTime into whole days, hours (0-23), minutes (0-59) and
		// seconds (0-59), writes them into pElapsetData and returns that same object. Example:
		// 90061000 ms gives 1 day, 1 hour, 1 minute and 1 second. A pInitialTime in the future
		// gives negative parts, because Java's % keeps the sign. The breakdown is also printed to
		// stdout.
		long elapsedTimeMillis = System.currentTimeMillis()-pInitialTime;
		float elapsedTimeSec = elapsedTimeMillis/1000.0F;
		// The cast binds before %, so seconds are truncated to a whole number first and then
		// reduced mod 60.
		int elapsedTimeSeconds=(int) elapsedTimeSec % 60 ;
		int elapsedTimeMinutes = (int) (elapsedTimeMillis / (1000 * 60.0F)) % 60;
		int elapsedTimeHours = (int) (elapsedTimeMillis / (1000 * 60 * 60.0F)) % 24;
		int elapsedTimeDays = (int) (elapsedTimeMillis / (1000*60*60*24.0F));
		System.out.println("Elapse time is: " + elapsedTimeDays  
				+ " days " + elapsedTimeHours + " hours " +
				elapsedTimeMinutes + " minutes " + elapsedTimeSeconds + " seconds.");
		pElapsetData.Days=elapsedTimeDays;
		pElapsetData.Hours=elapsedTimeHours;
		pElapsetData.Minutes=elapsedTimeMinutes;
		pElapsetData.Secods=elapsedTimeSeconds;
		return pElapsetData;
	}

	/**
	 * One key is used both for encrypting passwords in setPreferencesFromGlobals and for
	 * decrypting them in setGlobalsFromPreferences, so the two directions always use the same
	 * value.
	 */
	private static final String MASTERPASSWORD = "MASTER_PASSWORD_PLACEHOLDER";

	/**
	 * Sets Globals.mQuitDialogCalled before showing a non-cancelable yes/no dialog, so back
	 * presses and outside taps don't dismiss it. Yes runs Singleton.get().cleanUp() and leaves the
	 * flag true; No resets the flag and closes the dialog. pContext must be able to host a dialog,
	 * such as an Activity; otherwise show() throws and the error goes to ErrorHandler.
	 */
	public static void quit(Context pContext) {
		// ask confirmation to quit
		try{
			Globals.mQuitDialogCalled=true;
			AlertDialog.Builder builder = new AlertDialog.Builder(pContext);
			builder.setTitle(pContext.getString(R.string.quit_question))
			.setMessage(pContext.getString(R.string.quit_program_question)).setCancelable(false)
			.setIcon(R.drawable.ic_launcher)
			.setPositiveButton(pContext.getString(R.string.generic_yes), 
					new DialogInterface.OnClickListener() {
									
				public void onClick(final DialogInterface dialog,
						final int id) {
					try{
						Singleton.get().cleanUp();
					}
					catch(Exception e){
						ErrorHandler.getInstance().handle(e);
					}
				}									
			}	
					).setNegativeButton(pContext.getString(R.string.generic_no),
			new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog,
					final int id) {
								Globals.mQuitDialogCalled=false;
								dialog.cancel();
							}									
						}
					);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
	}


	/**
	 * AlarmManager.cancel removes alarms whose intent matches, so each rebuilt intent targets the
	 * same receiver it was registered with. The email reader uses request code 0, as in
	 * setRecurringAlarmEmailReader; the scheduler intent uses request code 192837 with no flags.
	 */
	public static void cancelAllAlarms(Context pContext) {
		try{
			
			// Email reader
			Intent downloader = new Intent(pContext, EmailAlarmReceiver.class);
			PendingIntent recurringDownload = PendingIntent.getBroadcast(pContext,
			    0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarms = (AlarmManager)
			    pContext.getSystemService(Context.ALARM_SERVICE);
			alarms.cancel(recurringDownload);

			// scheduler
	        Intent intent = new Intent(pContext, SchedulerAlarmReceiver.class);
	        PendingIntent sender = PendingIntent.getBroadcast(pContext, 192837, intent, 0);
	        AlarmManager alarmManager = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
	        alarmManager.cancel(sender);
			addEvent("Recurring alarm removed",pContext,EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		}
		catch(Exception e){
			ErrorHandler.getInstance().handle(e);
		}
	}

	public static int Celsius2Farentheit(int temperatureC) {
		// Computes F = C × 1.8 + 32 and truncates toward zero: 25 gives 77, 37 gives 98.6 and so
		// 98, and -1 gives 30.2 and so 30.
		return (int) (temperatureC * 1.8 + 32);
	}

}
