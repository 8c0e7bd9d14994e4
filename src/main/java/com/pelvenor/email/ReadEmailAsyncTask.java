package com.pelvenor.email;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.pelvenor.Command;
import com.pelvenor.CommandMethods;
import com.pelvenor.ErrorHandler;
import com.pelvenor.Globals;
import com.pelvenor.Singleton;
import com.pelvenor.TakePictureActivity;
import com.pelvenor.PelveNorApp;
import com.pelvenor.PelveNorStatus;
import com.pelvenor.Utils;
import com.pelvenor.log.EventLogAsyncTask;
import com.pelvenor.log.EventLogSeverity;

import java.io.File;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;

public class ReadEmailAsyncTask extends AsyncTask<String, String, String> {

	private Context mContext;
	private static String TAG = "PelveNor";
	
	
    public ReadEmailAsyncTask(Context t) {
      	   
        try{
        	Utils.addEvent("Reading email, started at " + Utils.getISODateTimeFromMillis(Singleton.mStartedEmailCommandReaderAtInMillis), t, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
            mContext = t;
        }catch(Exception e){
           	ErrorHandler.getInstance().handle(e);
           	Singleton.mEmailCommandReaderBusy = false;
    	}
    } 
    
	@Override
	protected String doInBackground(String... fileWithPath) {
		String responseString = "";		
		try{
		    
		    EmailManager m = new EmailManager(Globals.PREF_EMAIL_USERNAME, 
		    		                          Globals.PREF_EMAIL_PASSWORD, 
		    		                          "imap://" + Globals.PREF_EMAIL_USERNAME + ":" +
		    		                          Globals.PREF_EMAIL_PASSWORD	+ "@" + "gmail.imap.com/",
		    		                          "smtp.gmail.com",
		    		                          "imap.gmail.com");
		    
		    Message[] message = m.getUnreadMailsSinceDate();
	  	    
		    
		    if (message == null){
		    	Utils.addEvent("No emails, message null. Returning", null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		    	return responseString;
		    }	
		    
		    Utils.addEvent("Emails read.. Got " + message.length + " messages", null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		    Log.w(TAG, "Got results " + message.length);
		    
	  	    String cmd = "";
	  	    String from = "";
			if (message.length > 0) {
	            if (message[0] == null){
	            	Utils.addEvent("Message null, cannot continue", null, EventLogSeverity.EVENT_LOG_SEVERITY_ERROR);
	            	return responseString;
			    }	            
	            if (message[0].getSubject() == null){
		    	   Utils.addEvent("Message subject null, setting mail as read", null, EventLogSeverity.EVENT_LOG_SEVERITY_WARNING);
	            }
	            else{
   	            	cmd = message[0].getSubject().trim();
	            }
	            message[0].setFlag(Flags.Flag.SEEN, true);
		       // get email address
	            from = message[0].getFrom()[0].toString();
	            // only the owner, the address the app mails to, may give commands
	            if (!((InternetAddress) message[0].getFrom()[0]).getAddress().equalsIgnoreCase(Globals.PREF_EMAIL_TO)) {
	            	Utils.addEvent("Ignored command " + cmd + " from " + from + " by email", mContext, EventLogSeverity.EVENT_LOG_SEVERITY_WARNING);
	            	cmd = "";
	            }
		    	m.close(false);
			}
			runCommand(mContext, cmd, from);
		}
		catch(Exception e)
		 {
		 	ErrorHandler.getInstance().handle(e);
		 	Singleton.mEmailBusy = false;
		 }
		return responseString;
	}

	/**
	 * Runs one command, given as an email subject or an sms text, from the given sender.
	 */
	public static String runCommand(Context mContext, String cmd, String from) {
		String responseString = "";
		try{
			boolean mCommandReceived = false;
		    // do something with email subject
		    if (cmd.equalsIgnoreCase("RESET GLOBALS")) {
	    	    CommandMethods.resetGlobals(mContext);
			    mCommandReceived = true;
		    }
		    else if ((cmd.compareToIgnoreCase("TAKE PICTURE") == 0) ||
		    		 (cmd.compareToIgnoreCase("TAKE LOWRES PICTURE") ==0)){
	  	 	    Log.d(TAG, "TAKE PICTURE");
		  	    if (Singleton.mCameraBusy){
			  	    Log.w(TAG, "Camera busy, returning...");
		  	    	Utils.addEvent("Camera busy, returning..." +
		  	    			       "Cancelling 'TAKE LOWRES PICTURE' command", null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		  	    }else{
		            Intent myIntent = new Intent(mContext, TakePictureActivity.class);
	                Bundle b = new Bundle();
	                b.putInt("Command", Command.TAKE_LOWRES_PICTURE);
	                myIntent.putExtras(b);
	                // needed because getApplicationContext calls for non activities require this flag
	                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                mContext.startActivity(myIntent);
		  	    
			    }
	            mCommandReceived = true;  
       	    }		    
		    else if(cmd.compareToIgnoreCase("TAKE LOWRES PICTURE AND SEND BY EMAIL") == 0) {
	  		    Log.d(TAG, "TAKE PICTURE AND SEND BY EMAIL");
	  		    CommandMethods.takeLowResPicAndSendByEmail(mContext);
	  		    mCommandReceived = true;
		    }
		    else if(cmd.compareToIgnoreCase("TAKE HIGHRES PICTURE AND SEND BY FTP") == 0) {
	    	    Log.d(TAG, "TAKE HIRES PICTURE AND SEND BY FTP");
		    	if (Singleton.mCameraBusy){
			  	    Log.w(TAG, "Camera busy, returning...");
		  	    	Utils.addEvent("Camera busy, returning..." +
		  	    			       "Cancelling 'TAKE HIRES PICTURE AND SEND BY FTP' command", null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		  	    }else{
			  	    Intent myIntent = new Intent(mContext, TakePictureActivity.class);
			  	    Bundle b = new Bundle();
			  	    b.putInt("Command", Command.TAKE_HIGHRES_PICTURE_AND_SEND_BY_FTP);
			  	    myIntent.putExtras(b);
			  	    // needed because getApplicationContext calls for non activities require this flag
			  	    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  	    mContext.startActivity(myIntent);
		  	    }
		  	    mCommandReceived = true;
		    }
		    else if(cmd.compareToIgnoreCase("TAKE LOWRES PICTURE AND SEND BY FTP") == 0) {
		    	Log.d(TAG, "TAKE LOWRES PICTURE AND SEND BY FTP");		    	 
		  	    if (Singleton.mCameraBusy){
			  	    Log.w(TAG, "Camera busy, returning...");
		  	    	Utils.addEvent("Camera busy, returning..." +
		  	    			       "Cancelling 'TAKE LOWRES PICTURE AND SEND BY FTP' command", null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		  	    }else{
		  	    	CommandMethods.takeLowResPictureAndSendByFtp(mContext);
		  	    }
		  	    mCommandReceived = true;
		    }
		    else if(cmd.compareToIgnoreCase("TAKE HIGHRES PICTURE AND SEND BY EMAIL") == 0){
  	    	    Log.d(TAG, "TAKE HIRES PICTURE AND SEND BY EMAIL");
	    	    Globals.gCloseDetectionAtOnPause = true;
	    	    Intent myIntent = new Intent(mContext, TakePictureActivity.class);
		  	    Bundle b = new Bundle();
		  	    b.putInt("Command", Command.TAKE_HIGHRES_PICTURE_AND_SEND_BY_EMAIL);
		  	    myIntent.putExtras(b);
		  	    // needed because getApplicationContext calls for non activities require this flag
		  	    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	    mContext.startActivity(myIntent);
			    mCommandReceived = true;    
		    }
		    else if(cmd.compareToIgnoreCase("VIEW LOG") == 0){
	  	 	    Log.d(TAG, "VIEW LOG");
	  	 	    
	  	 	    EventLogAsyncTask elat = new EventLogAsyncTask(mContext, Command.VIEW_LOG);
	  	 	    elat.execute();	  
	  	 	    mCommandReceived = true;
		    }
		    else if(cmd.compareToIgnoreCase("VIEW STATUS") == 0){
		  	    PelveNorStatus.mSmsFromPhoneNumber = from;
		  	    Utils.sendAsyncMail(mContext, "Command received by email", PelveNorStatus.GetStatus(), "");
		  	    mCommandReceived = true;
		    }
		    else if(cmd.compareToIgnoreCase("DELETE LOG") == 0){
		    	File outputFile = new File(Utils.getPelveNorAppFolder(), Utils.getLogFileName());
		    	if (outputFile.exists()){
	   		
	   	 		    outputFile.delete();
	   		  	    Utils.addEvent("Logfile deleted", mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		    	}
		    	mCommandReceived = true;
		    }
		    else if(cmd.compareToIgnoreCase("START DETECTION") == 0){
		    	Log.d(TAG, cmd);		    	
		  	    CommandMethods.startDetection(mContext);
		  	    mCommandReceived = true;
		    }
		    else if(cmd.compareToIgnoreCase("STOP DETECTION") == 0){
		    	Log.d(TAG, cmd);
		    	Utils.addEvent("Requesting motion detection stop from email", mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		    	CommandMethods.stopDetection();
		    	mCommandReceived = true;
		    }
		    else if(cmd.equalsIgnoreCase("PELVENOR SHUTDOWN")) {
		 	    Log.d(TAG, cmd);
			    Utils.addEvent("Received command " + cmd + " from " + from + " by email", mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
			    CommandMethods.shutDown();
		    	mCommandReceived = true;
		    }
        	else if(cmd.equalsIgnoreCase("STOP EMAIL READER")) {
		 	    Log.d(TAG, cmd);
        	    Globals.PREF_ENABLE_READ_EMAIL_COMMANDS = false;
        	    Utils.cancelAllAlarms(PelveNorApp.getMyAppContext());
		    	mCommandReceived = true;
		    }
		    
		    else if (cmd.toUpperCase().startsWith("SET MOTION SENSITIVITY=")){
		    	String sensitivity =cmd.substring(cmd.lastIndexOf('=') + 1);
		    	CommandMethods.setDetectionLevel(sensitivity, mContext);
		    } 
		    else if (cmd.toUpperCase().startsWith("SET DETECTION LEVEL=")){
		    	String sensitivity =cmd.substring(cmd.lastIndexOf('=') + 1);
		    	CommandMethods.setDetectionLevel(sensitivity, mContext);
		    }  
		    else if (cmd.toUpperCase().startsWith("SET DELAY=")){
		    	String delay =cmd.substring(cmd.lastIndexOf('=') + 1);
		    	CommandMethods.setDelayLevel(delay, mContext);
		    } 
		    else if (cmd.toUpperCase().startsWith("SET SCHEDULER START TIME=")){
		    	String time =cmd.substring(cmd.lastIndexOf('=') + 1);
		    	CommandMethods.setSchedulerStartTime(time, mContext);
		    } 
		    else if (cmd.toUpperCase().startsWith("SET SCHEDULER END TIME=")){
		    	String time =cmd.substring(cmd.lastIndexOf('=') + 1);
		    	CommandMethods.setSchedulerEndTime(time, mContext);
		    } 
		    else if (cmd.toUpperCase().startsWith("SET SCHEDULER ON")){
		    	CommandMethods.updateScheduler(mContext, true);
		    } 
		    else if (cmd.toUpperCase().startsWith("SET SCHEDULER OFF")){
		    	CommandMethods.updateScheduler(mContext, false);
		    } 
		    else if (cmd.toUpperCase().startsWith("DELETE FILES")){
		    	CommandMethods.deleteFiles(mContext);
		    } 
     		else if (cmd.toUpperCase().startsWith("SET PICTURE BURST=")){
				String delay =cmd.substring(cmd.lastIndexOf('=') + 1);
		    	CommandMethods.setPictureBurst(delay, mContext);
		    } 
	        
		
		    if (mCommandReceived){
		 	    Utils.addEvent("Received command " + cmd + " from " + from + " by email", mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		    }
		}
		catch(Exception e)
		 {
		 	ErrorHandler.getInstance().handle(e);
		 	Singleton.mEmailBusy = false;
		 }		
		return responseString;
	}
	

		    
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		Singleton.mEmailCommandReaderBusy = false;
	}
}
