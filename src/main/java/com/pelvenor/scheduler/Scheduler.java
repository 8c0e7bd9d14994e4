/*
 * Arms or cancels a daily repeating wake-up alarm that broadcasts to SchedulerAlarmReceiver at the
 * start time held in Globals as an "hour:minute" string. Both branches build the same
 * PendingIntent, so cancel removes the alarm that an earlier call set. Any failure, such as a
 * badly formed start time, goes to ErrorHandler and leaves the alarm as it was.
 */
package com.pelvenor.scheduler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvenor.ErrorHandler;
import com.pelvenor.Globals;
import com.pelvenor.PelveNorApp;

import java.util.Calendar;

public class Scheduler {

	public static void updateScheduler(boolean onoff) {
		try {
			int alarmId = 192837; //unique id
			Intent myScheduledIntent = new Intent(PelveNorApp.getMyAppContext(), SchedulerAlarmReceiver.class);
			
			// A fixed request code and target make every call resolve to one pending intent, which
			// FLAG_UPDATE_CURRENT reuses instead of adding a second alarm.
			PendingIntent pi = PendingIntent.getBroadcast(PelveNorApp.getMyAppContext(), alarmId, myScheduledIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    
		    Calendar cal = Calendar.getInstance();
		    
			AlarmManager alarmMgr = (AlarmManager) PelveNorApp.getMyAppContext().getSystemService(Context.ALARM_SERVICE);
	        if(onoff) {
	        	
	        	// For "07:30" this gives hour 7 and minute 30; a string without a colon throws
	        	// here and is caught below.
	        	String[] startTime = Globals.PREF_SCHEDULER_START_TIME.split(":");
	        	
	        	cal.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startTime[0]));
	    		cal.set(Calendar.MINUTE, Integer.valueOf(startTime[1]));
	    		cal.set(Calendar.SECOND, 0);
	    		cal.set(Calendar.MILLISECOND, 0);
	    		
	    		// If the time has already passed today, for example 07:30 when it is 09:00, the
	    		// first run moves to 07:30 tomorrow so the alarm does not fire at once.
	    		if(cal.getTimeInMillis() < System.currentTimeMillis()) {
	    			Log.d("PelveNor", "Start time " + Globals.PREF_SCHEDULER_START_TIME + " has passed for to day, so let's add one day for the scheduler");
	    			cal.add(Calendar.DAY_OF_YEAR, 1);
	    		}
	    		
	    		// Wall-clock time that wakes the device, then repeats every 24 hours.
	    		alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
	        	
	        	Log.d("PelveNor", "Scheduler IS ON and start time set " + Integer.valueOf(startTime[0]) + ":" + Integer.valueOf(startTime[1]) + " calendar value=" + cal.getTime());
	        } else {
	        	Log.d("PelveNor", "Scheduler removed, because it is not enabled");
	        	alarmMgr.cancel(pi);
	        }
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
	}
	
	/**
	 * Non-static inner Activity whose onCreate only calls the superclass.
	 */
	public class lmt extends Activity {

	    @Override
	    public void onCreate(Bundle savedInstanceState){
	        super.onCreate(savedInstanceState);
	    }
	}
}
