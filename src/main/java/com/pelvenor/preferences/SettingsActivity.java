package com.pelvenor.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.pelvenor.Globals;
import com.pelvenor.R;
import com.pelvenor.Utils;
import com.pelvenor.scheduler.Scheduler;

/**
 * The settings screen. On leaving it the Globals are reloaded and the alarms applied again.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.setGlobalsFromPreferences(PreferenceManager.getDefaultSharedPreferences(this));
		Utils.cancelAllAlarms(this);
		Scheduler.updateScheduler(Globals.PREF_ENABLE_SCHEDULER);
		if (Globals.PREF_ENABLE_READ_EMAIL_COMMANDS && Globals.PREF_ENABLE_EMAIL) {
			Utils.setRecurringAlarmEmailReader(this);
		}
	}
}
