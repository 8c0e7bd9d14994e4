package com.pelvenor;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.pelvenor.detection.MotionDetectionActivity;
import com.pelvenor.log.EventLogSeverity;
import com.pelvenor.scheduler.Scheduler;

import java.io.File;

public class CommandMethods {

    public static void takeLowResPicAndSendByEmail(Context pContext) {
        try {

        	// Blocks the calling thread for 2000 ms before starting the picture activity. An
        	// interrupted sleep is logged and the activity is still started.
        	Globals.gCloseDetectionAtOnPause = true;
            try {
                Thread.sleep(2000);

            } catch(InterruptedException e) {
                ErrorHandler.getInstance().handle(e);
            }
        	
            Intent myIntent = new Intent(pContext, TakePictureActivity.class);
            Bundle b = new Bundle();
            b.putInt("Command", Command.TAKE_LOWRES_PICTURE_AND_SEND_BY_EMAIL);
            myIntent.putExtras(b);
            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pContext.startActivity(myIntent);
        	
        } catch (Exception e) {
            ErrorHandler.getInstance().handle(e);
        }
    }	
    
    // Sets the motion detection sensitivity and saves it to preferences
    public static void setDetectionLevel (String pVal, Context pContext) {
        try {
			// Non-numeric input throws NumberFormatException, which is caught, so nothing is
			// saved. Accepted range is 1..9999, so "0" or "10000" leaves the old sensitivity but
			// still saves preferences.
			int val = Integer.parseInt(pVal);
			if (val > 0 && val < 10000) {
		        Globals.PREF_SENSITIVITY = val; //  Reasonable motion detection sensitivity
			}
			
			Utils.setPreferencesFromGlobals(PreferenceManager.getDefaultSharedPreferences(pContext));
        } catch (Exception e) {
            ErrorHandler.getInstance().handle(e);
        }
    }
    
    // Sets the number of pictures taken in a burst and saves it to preferences
    public static void setPictureBurst (String pVal, Context pContext) {
        try {
			int val = Integer.parseInt(pVal);
			// Only 1..99 pictures per burst are accepted. Anything else keeps the current value.
			if (val > 0 && val < 100) {
			    Globals.PREF_PICTURE_BURST = val;			
			}
			
			Utils.setPreferencesFromGlobals(PreferenceManager.getDefaultSharedPreferences(pContext));
        } catch (Exception e) {
            ErrorHandler.getInstance().handle(e);
        }
    }

    // Sets the scheduler end time (HH:mm) and updates the scheduler
    public static void setSchedulerEndTime (String pVal, Context pContext) {
    	
        try {
        	// The time string is stored as given, with no format check. Preferences are saved
        	// before the scheduler is updated.
        	Globals.PREF_SCHEDULER_END_TIME = pVal;
			
			Utils.setPreferencesFromGlobals(PreferenceManager.getDefaultSharedPreferences(pContext));
			Scheduler.updateScheduler(Globals.PREF_ENABLE_SCHEDULER);
        } catch (Exception e) {
            ErrorHandler.getInstance().handle(e);
        }
    }  

    // Sets the scheduler start time (HH:mm) and updates the scheduler
    public static void setSchedulerStartTime (String pVal, Context pContext) {
    	
        try {
        	Globals.PREF_SCHEDULER_START_TIME = pVal;
			
			Utils.setPreferencesFromGlobals(PreferenceManager.getDefaultSharedPreferences(pContext));
			Scheduler.updateScheduler(Globals.PREF_ENABLE_SCHEDULER);
        } catch (Exception e) {
            ErrorHandler.getInstance().handle(e);
        }
    }  
    
    // Sets the delay after a picture burst and saves it to preferences
    public static void setDelayLevel (String pVal, Context pContext) {
        try {
			int val = Integer.parseInt(pVal);
			// Accepts 1..65534 seconds, so "65535" is ignored.
			if (val > 0 && val < 65535) {
		        Globals.PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS = val;
			}
			
			Utils.setPreferencesFromGlobals(PreferenceManager.getDefaultSharedPreferences(pContext));
        } catch (Exception e) {
            ErrorHandler.getInstance().handle(e);
        }
    }    

    // Clear busy flags of the singleton, release the camera and restart alarms
    public static void resetGlobals(Context pContext) {
    	// Busy flags are cleared before the camera is released and the alarms are rebuilt. The
    	// email reader alarm returns only if reading email commands is enabled.
    	Singleton.mSendingEmailData = false;
    	Singleton.mSendingFtpData = false;
    	Singleton.mCameraBusy = false;
    	Singleton.mEmailBusy = false;
    	Singleton.mStartedEmailCommandReaderAtInMillis = 0;
    	releaseCameraAndPreview();
        // reset existing alarms and restart
        Utils.cancelAllAlarms(PelveNorApp.getMyAppContext());
        if (Globals.PREF_ENABLE_READ_EMAIL_COMMANDS) {
        	Utils.setRecurringAlarmEmailReader(pContext);
        }    	
    }    
    
    /**
     * Exceptions from getting or releasing the camera are only logged, so resetGlobals always goes
     * on to the alarms.
     */
    private static void releaseCameraAndPreview() {
        try {
	        Camera camera = Utils.getCameraInstance();
	        if (camera != null) {  
	            //Releases the camera so that other  
	            //applications can use it.  
	        	camera.release();  
	        }
        } catch (Exception e) {
            ErrorHandler.getInstance().handle(e);
        }
    }
	
    public static void shutDown() {
    	
    	// Detection is asked to stop, then given 3000 ms before cleanup. Singleton.get() throws a
    	// RuntimeException if init() was never called.
    	Globals.mMotionDetectionStatus = Globals.MOTION_DETECTION_STATUS_REQUEST_STOP;

        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            ErrorHandler.getInstance().handle(e);
        }    	
        	
        Singleton.get().cleanUp();        
    }
    
    /**
     * Only requests a stop. The detection side must poll mMotionDetectionStatus.
     */
    public static void stopDetection() {
    	Globals.mMotionDetectionStatus = Globals.MOTION_DETECTION_STATUS_REQUEST_STOP;
    }
    
    public static void startDetection(Context pContext) {
    	// Any running detection is asked to stop before a new detection activity is launched.
    	Globals.mMotionDetectionStatus = Globals.MOTION_DETECTION_STATUS_REQUEST_STOP;
    	// if screen is locked, we do not close detection by code
        KeyguardManager myKM = (KeyguardManager) pContext.getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard is up, gCloseDetectionAtOnPause is cleared so pausing does not close
        // detection. When unlocked, the flag keeps its current value.
        if( myKM.inKeyguardRestrictedInputMode()) {
        	Globals.gCloseDetectionAtOnPause = false;
            Log.v(Constants.TAG, "SmsReceiverService screen is locked");
        } else {
            Log.v(Constants.TAG, "SmsReceiverService screen is NOT locked");
        }
	    Intent myIntent = new Intent(pContext, MotionDetectionActivity.class);
	    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    pContext.startActivity(myIntent);
    }
    
    public static void updateScheduler(Context pContext, boolean pVal) {
    	try {
        	// The scheduler is updated before preferences are saved, so if the update throws, the
        	// new flag stays in memory but not in preferences.
        	Globals.PREF_ENABLE_SCHEDULER = pVal;
			
        	Scheduler.updateScheduler(Globals.PREF_ENABLE_SCHEDULER);
			Utils.setPreferencesFromGlobals(PreferenceManager.getDefaultSharedPreferences(pContext));
    	} catch (Exception e) {
    		ErrorHandler.getInstance().handle(e);
    	}
    }
    
    public static void deleteFiles(Context pContext) {
    	try {
	        String folder = Utils.getPelveNorMediaFolder();
	        // TextUtils.isEmpty covers both null and "", so an unset folder deletes nothing.
	        if (!TextUtils.isEmpty(folder)) {
		        File file = new File(Utils.getPelveNorMediaFolder());
		        Utils.delete(file);
	        }
    	} catch (Exception e) {
    		ErrorHandler.getInstance().handle(e);
    	}
    }
    
    public static void takeLowResPictureAndSendByFtp(Context context) {
    	try {
    		if (Globals.PREF_ENABLE_FTP) {
	    		Intent myIntent = new Intent(context, TakePictureActivity.class);
	            Bundle b = new Bundle();
	            b.putInt("Command", Command.TAKE_LOWRES_PICTURE_AND_SEND_BY_FTP);
	            myIntent.putExtras(b);
	            myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(myIntent);
    		} else {
    			// The event is logged with a null context as an error.
    			Utils.addEvent("FTP not enabled at settings, cannot take take pic", null, EventLogSeverity.EVENT_LOG_SEVERITY_ERROR); 
    		}
    	} catch (Exception e) {
    		ErrorHandler.getInstance().handle(e);
    	}    	
    }
}
