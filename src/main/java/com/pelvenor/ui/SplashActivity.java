package com.pelvenor.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.pelvenor.ErrorHandler;
import com.pelvenor.Globals;
import com.pelvenor.Singleton;
import com.pelvenor.PelveNorStatus;
import com.pelvenor.Utils;
import com.pelvenor.log.EventDataSQLHelper;
import com.pelvenor.log.EventLogSeverity;
import com.pelvenor.scheduler.Scheduler;
import com.pelvenor.services.BatteryReceiverService;
import com.pelvenor.services.LocationService;
import com.pelvenor.services.SmsReceiverService;
import com.pelvenor.weather.RequestWeatherAsyncTask;

/**
 * Entry screen. It loads preferences, starts background services and a once-per-second task loop,
 * then opens MainActivity after 100 ms.
 */
public class SplashActivity extends Activity {

	private TaskThread mTaskThread;
	/**
	 * Static so one handler is shared by every instance and keeps posting after this activity
	 * finishes.
	 */
	public static Handler mTaskHandler;
	/**
	 * Starting at 0 lets the first eligible tick fetch weather immediately.
	 */
	public static volatile long mWeatherRefreshedLastTimeInMillis = 0;
	BroadcastReceiver mBatteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String msg = "";
			// -1 when the intent has no level. That counts as below 20 and can trigger the
			// low-battery alert.
			Globals.gBatteryLevel = intent.getIntExtra("level", -1);
			String batteryStatus = "";
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
			if (status
					== BatteryManager.BATTERY_STATUS_CHARGING) {
				batteryStatus = "Charging";
			} else if (status
					== BatteryManager.BATTERY_STATUS_DISCHARGING) {
				batteryStatus = "Dis-charging";
			} else if (status
					== BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
				batteryStatus = "Not charging";
			} else if (status
					== BatteryManager.BATTERY_STATUS_FULL) {
				batteryStatus = "Full";
			}
			else {
				batteryStatus = "Unknown";
			}
			Globals.gBatteryStatus = batteryStatus;

			//Alert if battery is low and it has not been alerted within the last 15 minutes
			//Do not check when charging or battery is full
			if ((status != BatteryManager.BATTERY_STATUS_CHARGING)
					&& (status != BatteryManager.BATTERY_STATUS_FULL)
					) {
				// Alerts at most once per 15 minutes (15 * 60 * 1000 = 900,000 ms) while the level
				// is under 20. After an alert at time t, the next one can come only after t +
				// 900,000.
				if (Globals.gBatteryLevel < 20 && Globals.mLowBatteryAlarmedLastTime + (15 * 60 * 1000) < System.currentTimeMillis()) {
					Globals.mLowBatteryAlarmedLastTime = System.currentTimeMillis();
					msg = "Battery is getting low. " + Globals.gBatteryLevel + "%";
					Utils.addEvent(msg, SplashActivity.this, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
					Utils.alertLowBattery(context, Globals.gBatteryLevel);

					if (Globals.PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY) {
						Intent myIntent = new Intent(context, MainActivity.class);
						// NEW_TASK allows starting from the receiver's context.
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(myIntent);
					}
				}
			}
		}
	};

	//Task thread is called in 1 second intervals on the main thread.
	//It trims the event log and refreshes the weather.
    private class TaskThread implements Runnable {
    	@Override
    	public void run() {
    		try {
    			long currentTime = System.currentTimeMillis();
    			boolean lNetworkIsAvailable = Utils.isNetworkAvailable(SplashActivity.this);

    			//Every 600 calls delete old rows from the event log
    			if (mTaskThreadCallCounter > 600) {
    				mTaskThreadCallCounter = 0;
    				Log.d("PelveNor", "TaskThread called");
    				Utils.addEvent("TaskThread running just ok", SplashActivity.this, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
    				EventDataSQLHelper db = new EventDataSQLHelper(SplashActivity.this);
    				int rowsAffected = db.deleteLastRows();
    				Log.d("PelveNor", "rowsAffected=" + rowsAffected);
    			}
    			else {
    				mTaskThreadCallCounter++;
    			}

    			//Get weather reading every 60 minutes
    			if ((currentTime - mWeatherRefreshedLastTimeInMillis > Globals.MINUTES_WEATHER_REFRESHED*60*1000) && (lNetworkIsAvailable && Globals.gLatitude != 0.0)) {
					// The time is stored before the async request, so a failed fetch waits a full
					// hour before retrying.
					mWeatherRefreshedLastTimeInMillis = currentTime;
    				Log.d("PelveNor", "Requesting weather....");
					RequestWeatherAsyncTask r = new RequestWeatherAsyncTask(SplashActivity.this, Globals.gLatitude, Globals.gLongitude);
					r.execute("");
					Utils.addEvent("Fetching weather", SplashActivity.this, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
    			}

    			//Re-run thread every second
				mTaskHandler.postDelayed(mTaskThread, 1000);
			} catch (Exception e) {
	    		ErrorHandler.getInstance().handle(e);
			}
    	}
    }

    /**
     * Static so the count carries over between activity instances.
     */
    private static volatile int mTaskThreadCallCounter = 0;

    @Override
	public void onDestroy() {
		super.onDestroy();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utils.addEvent("App was started", this, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
        getApplicationContext().registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

	    //Set global variables from preferences in order to have fast access to them.
		//Settings are stored in shared preferences
		//Here set them from shared preferences to global variables
        Utils.setGlobalsFromPreferences(PreferenceManager.getDefaultSharedPreferences(this));

	    //Here set them from global variables to shared preferences (see global variables in Globals.java)
		Utils.setPreferencesFromGlobals(PreferenceManager.getDefaultSharedPreferences(this));

		//Start/stop scheduler
        Scheduler.updateScheduler(Globals.PREF_ENABLE_SCHEDULER);

        // The email reader is scheduled only when both email and email commands are enabled.
        if (Globals.PREF_ENABLE_READ_EMAIL_COMMANDS && Globals.PREF_ENABLE_EMAIL) {
			Utils.setRecurringAlarmEmailReader(this);
		}

		//Start sms receiver background service.
        Log.d("PelveNor", "SplashActivity.onCreate() called");
        // The flag prevents starting the SMS service a second time.
        if (Singleton.mSmsReceiverServiceIsRunning == false) {
	        Log.d("PelveNor", "SplashActivity.onCreate() Starting service...");
	        startService(new Intent(this, SmsReceiverService.class));
        }
        else {
	        Toast.makeText(this, "SplashActivity.onCreate() No need to start service, it's already running", Toast.LENGTH_LONG).show();
	        Log.d("PelveNor", "SplashActivity.onCreate() No need to start service, it's already running");
        }
        
        //Start location service
        if (Globals.PREF_ENABLE_LOCATION) {
	        startService(new Intent(this, LocationService.class));
        }

        //Start battery receiver service
        startService(new Intent(this, BatteryReceiverService.class));

		// Created once on the main thread and reused by later instances.
		if(mTaskHandler == null){
			mTaskHandler = new Handler();
		}
		// the loop of an earlier instance is replaced by this one's
		mTaskHandler.removeCallbacksAndMessages(null);

	    // The first tick runs synchronously inside onCreate. Each tick then schedules the next one
	    // a second later.
	    if (mTaskThread == null) {
	    	mTaskThread = new TaskThread();
	    }

	    //Start task thread.
	    mTaskThread.run();

        SplashHandler mSplashHandler = new SplashHandler();
        Message msg = new Message();
        msg.what = 0;
        // The 100 ms delay lets onCreate finish before SplashHandler opens MainActivity.
        mSplashHandler.sendMessageDelayed(msg, 100);
        
        //Send first email some time after PelveNor is started.
        //Here use static status message.
		new Handler().postDelayed(new Runnable(){
    	    // Runs 60 s after start even if this activity has finished. It mails only when both
    	    // the start-mail and email preferences are on.
    	    @Override
    	    public void run() {
    	        //Send status message
    	    	if (Globals.PREF_SEND_EMAIL_WHEN_APP_STARTS && Globals.PREF_ENABLE_EMAIL) {
	    	    	Log.d("PelveNor", "SplashActivity sending PelveNor started email...");
	                // The name and " started" are trimmed together, so a name of "North" gives
	                // "Android PelveNor North started".
	                Utils.sendAsyncMail(SplashActivity.this, "Android PelveNor " + (Globals.PREF_CAMERA_NAME + " started").trim(), PelveNorStatus.GetStatus(), "");
    	    	}
    	    }
    	}, 60 * 1000);
        
	   }

    /**
     * Opens MainActivity on any message and finishes the splash, so Back does not return here.
     */
    private class SplashHandler extends Handler {
           @Override
           public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Intent intent = new Intent();
                    intent.setClass(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    SplashActivity.this.finish();
           }

    }
}
