package com.pelvenor.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;

import com.pelvenor.ErrorHandler;
import com.pelvenor.Globals;
import com.pelvenor.Singleton;
import com.pelvenor.Utils;
import com.pelvenor.email.ReadEmailAsyncTask;
import com.pelvenor.log.EventLogSeverity;

/**
 * Receives SMS while it runs and runs the commands of the allowed remote control number.
 */
public class SmsReceiverService extends Service {

	private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
	private BroadcastReceiver mReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Singleton.mSmsReceiverServiceIsRunning = true;
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					for (SmsMessage sms : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
						runSmsCommand(sms.getOriginatingAddress(), sms.getMessageBody().trim());
					}
				} catch (Exception e) {
					ErrorHandler.getInstance().handle(e);
				}
			}
		};
		registerReceiver(mReceiver, new IntentFilter(ACTION));
	}

	private void runSmsCommand(String from, String cmd) {
		if (!Globals.PREF_ALLOW_REMOTE_CONTROL || !PhoneNumberUtils.compare(from, Globals.PREF_SMS_REMOTE_PHONE_NUMBER)) {
			Utils.addEvent("SMS from " + from + " ignored", this, EventLogSeverity.EVENT_LOG_SEVERITY_WARNING);
			return;
		}
		Singleton.mSmsFromPhoneNumber = from;
		Utils.addEvent("Received command " + cmd + " from " + from + " by sms", this, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		if (cmd.equalsIgnoreCase("START EMAIL READER")) {
			Globals.PREF_ENABLE_READ_EMAIL_COMMANDS = true;
			Utils.setPreferencesFromGlobals(PreferenceManager.getDefaultSharedPreferences(this));
			Utils.setRecurringAlarmEmailReader(this);
		} else {
			ReadEmailAsyncTask.runCommand(this, cmd, from);
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		Singleton.mSmsReceiverServiceIsRunning = false;
		super.onDestroy();
	}
}
