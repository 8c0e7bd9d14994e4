/*
 * Handles the broadcast from the daily alarm armed by Scheduler and calls
 * CommandMethods.startDetection with the application context; any exception is passed to
 * ErrorHandler and also written to the error log.
 */
package com.pelvenor.scheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelvenor.CommandMethods;
import com.pelvenor.ErrorHandler;
import com.pelvenor.PelveNorApp;

public class SchedulerAlarmReceiver extends BroadcastReceiver
{
  @Override
  public void onReceive(Context context, Intent intent) 
  {
	  String methodName = "onReceive() ";
	  try {
		  Log.d("PelveNor", methodName + "Start scheduler message received");
		  Bundle bundle = intent.getExtras();
		  bundle.getString("alarm_message");
		  
		  Log.d("PelveNor", methodName + " Camera already on, returning..");
		  
		  CommandMethods.startDetection(PelveNorApp.getMyAppContext());

	  } catch (Exception e) {
		ErrorHandler.getInstance().handle(e);
		Log.e("PelveNor", "Error at AlarmReceiver:" + methodName + ":", e);
	  }
  }
}
