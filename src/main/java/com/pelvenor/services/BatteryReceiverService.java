/*
 * Runs as a foreground service that keeps a battery-change receiver registered from onCreate to
 * onDestroy. Each broadcast copies level, temperature and charging status into Globals, and a
 * latch in Globals raises the low-battery alert once per drop to Constants.BATTERY_LOW_LEVEL or
 * below. The alert logs a warning event, can stop detection and can send mail, depending on
 * Globals preferences. onStartCommand sets a Singleton flag, posts an ongoing notification and
 * asks to be restarted if killed.
 */
package com.pelvenor.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.pelvenor.CommandMethods;
import com.pelvenor.Constants;
import com.pelvenor.Globals;
import com.pelvenor.R;
import com.pelvenor.Singleton;
import com.pelvenor.Utils;
import com.pelvenor.log.EventLogSeverity;
import com.pelvenor.ui.MainActivity;

public class BatteryReceiverService extends Service {

	private BroadcastReceiver mBatteryReceiver;
	/**
	 * The system battery action is a sticky broadcast, so the receiver gets the current state as
	 * soon as it is registered.
	 */
	private static final String ACTION = "android.intent.action.BATTERY_CHANGED";

	@Override
	public IBinder onBind(Intent arg0) {
	// Binding is not offered; the service is only started.
	return null;
	}

	@Override
	public void onCreate() {
	super.onCreate();

	/** Register the broadcast receiver dynamically. */

	IntentFilter theFilter = new IntentFilter();

	/** System Defined Broadcast message */
	theFilter.addAction(ACTION);


	mBatteryReceiver = new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {

	String methodName = "onReceive() ";
	// Records when the last reading arrived, so readers of Globals can judge how fresh it is.
	Globals.gBatteryLevelGotLastTimeInMillis = System.currentTimeMillis();
	Globals.gBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	// The extra is in tenths of a degree Celsius.
	int batteryTemperatureInDegrees = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
	
	if(batteryTemperatureInDegrees != 0) {
		// For example 315 becomes 31.5 and the cast truncates it to 31; a missing extra (-1) ends
		// up as 0.
		Globals.gBatteryTemperatureInCelsius = (int)(batteryTemperatureInDegrees / 10.0f);
	} else {
		Globals.gBatteryTemperatureInCelsius = 0;
	}
	
	// Any status outside the four known ones, including a missing extra, is shown as "Unknown".
	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS,
		      BatteryManager.BATTERY_STATUS_UNKNOWN);
		  if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
			  Globals.gBatteryStatus = "Charging";
		  } else if(status == BatteryManager.BATTERY_STATUS_DISCHARGING)  {
			  Globals.gBatteryStatus = "Dis-charging";
		  } else if(status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
			  Globals.gBatteryStatus = "Not charging";
		  } else if(status == BatteryManager.BATTERY_STATUS_FULL) {
			  Globals.gBatteryStatus = "Full";
		  } else {
			  Globals.gBatteryStatus = "Unknown";
		  }

	Log.d("PelveNor", methodName +  "Received batteryReceiver Globals.g_BatteryLevel=" + Globals.gBatteryLevel);
	
	// With threshold T, readings T then T-1 alert only once; a later reading above T clears the
	// latch so the next drop to T alerts again.
	if(!Globals.mLowBatteryAlarmed && Globals.gBatteryLevel <= Constants.BATTERY_LOW_LEVEL) {
		Globals.mLowBatteryAlarmed = true;
		Log.d("PelveNor", methodName +  "ALERT low battery" + Globals.gBatteryLevel);
		Utils.addEvent("ALERT low battery" + Globals.gBatteryLevel, context, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		alertLowBattery(Globals.gBatteryLevel, Globals.PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY, context);
	} else if(Globals.gBatteryLevel > Constants.BATTERY_LOW_LEVEL) {
		Globals.mLowBatteryAlarmed = false;
	}

	} 

	};

	// Registered on the service context, so it must be unregistered with the same instance in
	// onDestroy.
	registerReceiver(mBatteryReceiver, theFilter);
	}

	/** Unregister dynamically at onDestroy() */
	@Override
	public void onDestroy() {


	super.onDestroy();

	this.unregisterReceiver(mBatteryReceiver);
	}

	/** To show event where Broadcast was successful */
	private void showSuccessfulBroadcast()
	{
	Toast.makeText(this, "BATTERY LEVEL data received," + Globals.gBatteryLevel + "%", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Records the warning event with the service context, while mail is sent with the receiver's
	 * context.
	 */
	private void alertLowBattery(int batteryLevel, boolean stopCameraMovementDetectionOnLowbattery, Context pContext) {
		String subject = "Warning: PelveNor battery is getting low. " + batteryLevel + "%";
		Utils.addEvent(subject, this, EventLogSeverity.EVENT_LOG_SEVERITY_WARNING);
		String message = "Battery level=" + batteryLevel + "%";
		if(stopCameraMovementDetectionOnLowbattery) {
			// Detection is stopped before the mail goes out, and the message text says so.
			CommandMethods.stopDetection();
			message = message + "\nShutting down camera movement detection if on";
		}		
		if(Globals.PREF_ENABLE_EMAIL) {
			Utils.sendAsyncMail(pContext, subject, message, "");
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Set on every start command.
    	Singleton.mBatteryLevelReceiverServiceIsRunning = true;  
    	
    	int NOTIFICATION = 65465;

        Notification.Builder builder = new Notification.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                .setTicker(getString(R.string.app_name)).setWhen(System.currentTimeMillis());
        final Intent mainActivityIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pi = PendingIntent.getActivity(this, 0,
                mainActivityIntent, 0);
        Notification note = builder.setContentTitle(getString(R.string.app_name))
                .setContentText("PelveNor is running. Click here to open console").setContentIntent(pi).build();
        // The notification cannot be dismissed from the shade while the service runs.
        note.flags |= Notification.FLAG_NO_CLEAR;
        // Foreground status with this fixed id keeps the service less likely to be killed while it
        // listens.
        startForeground(NOTIFICATION, note);      
        
        // After being killed the system recreates the service and calls this method again with a
        // null intent.
        return START_STICKY;
    }
}
