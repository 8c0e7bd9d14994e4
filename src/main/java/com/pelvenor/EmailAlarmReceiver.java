package com.pelvenor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvenor.email.ReadEmailAsyncTask;
import com.pelvenor.log.EventLogSeverity;

public class EmailAlarmReceiver extends BroadcastReceiver {
	@Override
    public void onReceive(Context pContext, Intent intent) {
		try {
			Log.d(Constants.TAG, "AlarmReceiver.BroadcastReceiver.onReceive() called");
			// Only one email command reader runs at a time. The busy flag is set below and cleared
			// again if starting fails.
			if (Singleton.mEmailCommandReaderBusy) {
				String message = "Email command reader busy, started at " + Utils.getISODateTimeFromMillis(Singleton.mStartedEmailCommandReaderAtInMillis) + " ..returning";
				Log.d(Constants.TAG, message);
				Utils.addEvent(message, pContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
				
				// A reader busy longer than 15 * 60 * 1000 = 900000 ms counts as stuck. Its flag
				// is cleared and all alarms are rebuilt.
				if (Singleton.mStartedEmailCommandReaderAtInMillis + 15 * 60 * 1000 < System.currentTimeMillis()) {
					Utils.addEvent("Got bored waiting busy email reader for 15 minutes, so decided restarting email reader if enabled", pContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
					Singleton.mEmailCommandReaderBusy = false;
					Singleton.mStartedEmailCommandReaderAtInMillis = 0;
					
					// reset existing alarms and restart
			        Utils.cancelAllAlarms(PelveNorApp.getMyAppContext());
			        if (Globals.PREF_ENABLE_READ_EMAIL_COMMANDS) {
			        	Utils.setRecurringAlarmEmailReader(pContext);
			        }    
				}
			} else {
				// Flag and start time are set before execute(), so the next alarm already sees the
				// reader as busy.
				Singleton.mEmailCommandReaderBusy = true;
				Singleton.mStartedEmailCommandReaderAtInMillis = System.currentTimeMillis();
				new ReadEmailAsyncTask(pContext).execute("");
			}
		} catch (Exception ex)
		{
			ErrorHandler.getInstance().handle(ex);
			Singleton.mEmailCommandReaderBusy = false;
		}
    }
}
