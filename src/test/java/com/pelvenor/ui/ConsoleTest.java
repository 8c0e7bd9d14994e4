package com.pelvenor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvenor.AppTest;
import com.pelvenor.CloseAppActivity;
import com.pelvenor.EmailAlarmReceiver;
import com.pelvenor.FinishActivity;
import com.pelvenor.Globals;
import com.pelvenor.R;
import com.pelvenor.Singleton;
import com.pelvenor.TwitterFeedActivity;
import com.pelvenor.about.AboutActivity;
import com.pelvenor.detection.MotionDetectionActivity;
import com.pelvenor.log.EventLogActivity;
import com.pelvenor.preferences.SettingsActivity;
import com.pelvenor.scheduler.SchedulerAlarmReceiver;
import com.pelvenor.services.BatteryReceiverService;
import com.pelvenor.services.LocationService;
import com.pelvenor.services.SmsReceiverService;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

public class ConsoleTest extends AppTest {

	private ActivityController<MainActivity> console() {
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Clicks the list entry that holds item, as the user taps it. */
	private static void tap(ListView list, Object item) {
		for (int i = 0; i < list.getCount(); i++) {
			if (item.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, i);
		}
	}

	private Set<String> stoppedServices() {
		Set<String> names = new HashSet<>();
		for (Intent s; (s = shadowOf(app).getNextStoppedService()) != null; ) names.add(s.getComponent().getClassName());
		return names;
	}

	@Test
	public void consoleShowsStatusAndItsMenuHandsOn() {
		MainActivity main = console().get();
		String status = ((TextView) main.findViewById(R.id.txtStatus)).getText().toString();
		assertTrue(status, status.contains("PHONE STATUS:") && status.contains("Motion detection status: Unknown"));
		ShadowActivity menu = shadowOf(main);
		menu.clickMenuItem(R.id.menu_start_detection);
		assertEquals(MotionDetectionActivity.class.getName(), started());
		menu.clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), started());
		menu.clickMenuItem(R.id.menu_more);
		assertEquals(ListOfActivitiesMoreActivity.class.getName(), started());
		ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(
				ReflectionHelpers.getStaticField(Singleton.class, "mSounds"), "soundPool"));
		menu.clickMenuItem(R.id.menu_buttolo);
		assertTrue(pool.wasResourcePlayed(R.raw.buttolo));
		menu.clickMenuItem(R.id.menu_deer_contact);
		assertTrue(pool.wasResourcePlayed(R.raw.deer_contact));
		menu.clickMenuItem(R.id.menu_roe_deer_call);
		assertTrue(pool.wasResourcePlayed(R.raw.roe_deer_calls));
	}

	/** Types text into the settings field key through its dialog and presses OK. */
	private void type(SettingsActivity settings, String key, String text) {
		EditTextPreference field = (EditTextPreference) settings.findPreference(key);
		tap(settings.getListView(), field);
		field.getEditText().setText(text);
		answer(AlertDialog.BUTTON_POSITIVE);
		idle();
	}

	@Test
	public void settingsStorePasswordEncryptedAndReloadGlobalsOnLeaving() {
		ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
		idle();
		type(screen.get(), "prefPasswordCrypted", "hunter2");
		type(screen.get(), "prefSensitivity", "42");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		String stored = prefs.getString("prefPasswordCrypted", "");
		assertFalse(stored, stored.isEmpty() || stored.contains("hunter2"));
		prefs.edit().putBoolean("prefSendEmail", true).putBoolean("prefReadEmailCommands", true)
				.putBoolean("prefEnableScheduler", true).commit();
		screen.pause();
		assertEquals("hunter2", Globals.PREF_EMAIL_PASSWORD);
		assertEquals(42, Globals.PREF_SENSITIVITY);
		Set<String> alarms = new HashSet<>();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			alarms.add(shadowOf(a.operation).getSavedIntent().getComponent().getClassName());
		}
		assertEquals(Set.of(EmailAlarmReceiver.class.getName(), SchedulerAlarmReceiver.class.getName()), alarms);
	}

	@Test
	public void moreListOpensLogAboutAndFeed() {
		ListOfActivitiesMoreActivity more = Robolectric.buildActivity(ListOfActivitiesMoreActivity.class).setup().get();
		ListView list = more.findViewById(R.id.ListView01);
		tap(list, app.getString(R.string.menu_log));
		assertEquals(EventLogActivity.class.getName(), started());
		tap(list, app.getString(R.string.menu_about));
		assertEquals(AboutActivity.class.getName(), started());
		tap(list, app.getString(R.string.menu_twitter_feed));
		assertEquals(TwitterFeedActivity.class.getName(), started());
		assertTrue(more.isFinishing());

		TwitterFeedActivity feed = Robolectric.buildActivity(TwitterFeedActivity.class).setup().get();
		Intent page = nextActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().startsWith("http"));
		assertTrue(feed.isFinishing());
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String text = ((TextView) about.findViewById(R.id.txtAbout)).getText().toString();
		assertTrue(text, text.contains("PelveNor") && text.contains("1.0") && text.contains(Singleton.mAppHomePage));
	}

	@Test
	public void quitYesStopsServicesAndEndsInFinishActivity() {
		shadowOf(console().get()).clickMenuItem(R.id.menu_quit);
		answer(AlertDialog.BUTTON_POSITIVE);
		idle();
		assertEquals(Set.of(BatteryReceiverService.class.getName(), SmsReceiverService.class.getName(),
				LocationService.class.getName()), stoppedServices());
		Intent close = nextActivity();
		assertEquals(CloseAppActivity.class.getName(), close.getComponent().getClassName());

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		notifications.notify(1, new Notification());
		Robolectric.buildActivity(CloseAppActivity.class, close).create();
		assertEquals(Set.of(SmsReceiverService.class.getName()), stoppedServices());
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(FinishActivity.class.getName(), started());
	}

	@Test
	public void quitNoKeepsRunningAndOpenDialogReturnsOnRecreate() {
		ActivityController<MainActivity> screen = console();
		shadowOf(screen.get()).clickMenuItem(R.id.menu_quit);
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		screen.pause().resume();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		screen.recreate();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(asked, again);
		answer(AlertDialog.BUTTON_NEGATIVE);
		idle();
		assertFalse(Globals.mQuitDialogCalled);
		assertTrue(stoppedServices().isEmpty());
		assertNull(nextActivity());
		screen.recreate();
		assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
	}
}
