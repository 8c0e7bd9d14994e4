package com.pelvenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelvenor.log.EventLogSeverity;
import com.pelvenor.ui.SplashActivity;

public class BootCompleteReceiver extends BroadcastReceiver{

	@Override
    public void onReceive(Context context, Intent intent) {
		// Global settings must be loaded first, because after a reboot the static fields hold only
		// their defaults.
		Utils.addEvent("BootCompleteReceiver.onReceive() called", context, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);		
		// Lets read global settings from preferences
		Utils.setGlobalsFromPreferences(sharedPref);
		Utils.addEvent("Globals.PREF_START_APP_ON_PHONE_REBOOT=" + Globals.PREF_START_APP_ON_PHONE_REBOOT, context, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		if (Globals.PREF_START_APP_ON_PHONE_REBOOT)
		{
	        Intent myIntent = new Intent(context, SplashActivity.class);
	        // Required because a receiver context is not an Activity and has no task to start
	        // into.
	        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        context.startActivity(myIntent);
		}
    }	

}
