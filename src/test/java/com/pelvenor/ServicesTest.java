/*
 * Drives the app's background parts under Robolectric and checks what they visibly do. The splash
 * screen starts three services and then the console, and battery broadcasts become low-battery
 * events, mails and a stop request. Location fixes are filtered by accuracy, the weather is
 * fetched from a local HTTP server, mail commands set scheduler alarms, and boot and media
 * deletion are handled. Battery and location results travel through static fields of Globals,
 * which each test reads after sending a broadcast and calling idle(). The @Before method puts
 * these statics back to fixed values, and the @After method frees the weather server's port.
 */
package com.pelvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelvenor.detection.MotionDetectionActivity;
import com.pelvenor.email.ReadEmailAsyncTask;
import com.pelvenor.scheduler.SchedulerAlarmReceiver;
import com.pelvenor.services.BatteryReceiverService;
import com.pelvenor.services.LocationService;
import com.pelvenor.services.SmsReceiverService;
import com.pelvenor.ui.MainActivity;
import com.pelvenor.ui.SplashActivity;
import com.pelvenor.weather.Weather;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

public class ServicesTest extends AppTest {
	private HttpServer weatherServer;

	@Before
	public void resetServiceState() {
		// Statics are written back to fixed starting values so no test depends on what an earlier
		// one left behind. The last low-battery alarm time and the last weather refresh time both
		// decide whether a new warning or fetch happens.
		Globals.mLowBatteryAlarmedLastTime = 0;
		Globals.PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY = true;
		Globals.gLatitude = 0;
		Globals.gLongitude = 0;
		Globals.gLocationLastTimeUpdateInMillis = 0;
		Globals.gWeather = new Weather();
		SplashActivity.mWeatherRefreshedLastTimeInMillis = 0;
	}

	@After
	public void stopWeatherServer() {
		// A zero delay releases port 80 at once, so a later test can bind it again.
		if (weatherServer != null) weatherServer.stop(0);
	}

	/**
	 * Broadcasts a battery change with the given level and status and a temperature of 250.
	 * BatteryManager reports that in tenths of a degree, so it is 25 °C. idle() follows so the
	 * receivers have handled it before the caller asserts.
	 */
	private void battery(int level, int status) {
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_TEMPERATURE, 250));
		idle();
	}

	/**
	 * Counts occurrences of part. The limit -1 keeps trailing empty pieces, so splitting "a,b,a"
	 * on "a" gives 3 pieces and a count of 2.
	 */
	private int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	@Test
	public void splashStartsServicesOpensConsoleAndWatchesBattery() {
		// Location is enabled in preferences, so the splash screen also starts LocationService.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefEnableLocation", true).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Set<String> services = new HashSet<>();
		// Drains every queued service start and keeps only the class names, so the set comparison
		// ignores start order.
		for (Intent s; (s = shadowOf(app).getNextStartedService()) != null; ) services.add(s.getComponent().getClassName());
		assertEquals(Set.of(SmsReceiverService.class.getName(), LocationService.class.getName(),
				BatteryReceiverService.class.getName()), services);
		// No activity has started yet, because the console opens only after a delay.
		assertNull(nextActivity());
		// Advancing the main looper by 150 ms runs that delayed start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertEquals(MainActivity.class.getName(), started());
		assertTrue(splash.isFinishing());

		// At 10% while charging there is no warning. The same level while discharging adds the
		// event and opens the console again, and the further drop to 9% adds no second warning.
		battery(10, BatteryManager.BATTERY_STATUS_CHARGING);
		assertFalse(events().contains("Battery is getting low"));
		battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertTrue(events().contains("Battery is getting low. 10%"));
		assertEquals(MainActivity.class.getName(), started());
		battery(9, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(1, count(events(), "Battery is getting low"));
	}

	@Test
	public void batteryServiceAlertsOnceAtHalfAndStopsDetectionWhenSet() throws Exception {
		// Mail is started and tasks run inline so the alert mail reaches the server before the
		// mail assertions.
		startMail();
		runTasksInline();
		BatteryReceiverService service = Robolectric.buildService(BatteryReceiverService.class).create().startCommand(0, 1).get();
		// The service runs in the foreground with a notification that points to the console.
		Notification note = shadowOf(service).getLastForegroundNotification();
		assertEquals("PelveNor is running. Click here to open console", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// With the stop option off, the alert must leave the motion detection status unchanged.
		Globals.PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY = false;
		// 60% raises no alert. 40% raises one, fills the battery globals and appends the level
		// directly to the event text.
		battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertFalse(events().contains("ALERT low battery"));
		battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(40, Globals.gBatteryLevel);
		assertEquals(25, Globals.gBatteryTemperatureInCelsius);
		assertEquals("Dis-charging", Globals.gBatteryStatus);
		assertTrue(events().contains("ALERT low battery40"));
		assertEquals(Globals.MOTION_DETECTION_STATUS_UNKNOWN, Globals.mMotionDetectionStatus);
		// Dropping to 30% while still discharging gives no second alert.
		battery(30, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(1, count(events(), "ALERT low battery"));

		// A charging broadcast at 60% re-arms the alert, so the next discharge to 40% alerts
		// again. With the option now on, this alert also requests a detection stop.
		battery(60, BatteryManager.BATTERY_STATUS_CHARGING);
		Globals.PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY = true;
		battery(40, BatteryManager.BATTERY_STATUS_DISCHARGING);
		assertEquals(2, count(events(), "ALERT low battery"));
		assertEquals(Globals.MOTION_DETECTION_STATUS_REQUEST_STOP, Globals.mMotionDetectionStatus);
		// Each of the two alerts sent a mail, and the second mail carries the warning subject with
		// the level.
		assertEquals(2, mail.getReceivedMessages().length);
		assertEquals("Warning: PelveNor battery is getting low. 40%", mail.getReceivedMessages()[1].getSubject());
	}

	@Test
	public void locationUpdateAccurateEnoughReachesGlobalsAndStatus() {
		Globals.PREF_ENABLE_LOCATION = true;
		Robolectric.buildService(LocationService.class).create();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The two fixes are 5 s apart. The first claims 60 km accuracy and is dropped, so the
		// update time stays 0; the 30 m fix is then taken.
		long now = System.currentTimeMillis();
		shadowOf(manager).simulateLocation(location(59.5, 23.5, 60000f, now));
		idle();
		assertEquals(0, Globals.gLocationLastTimeUpdateInMillis);
		shadowOf(manager).simulateLocation(location(60.17, 24.94, 30f, now + 5000));
		idle();
		assertEquals(60.17, Globals.gLatitude, 1e-9);
		assertEquals(24.94, Globals.gLongitude, 1e-9);
		// The update time is checked only loosely, to within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - Globals.gLocationLastTimeUpdateInMillis) < 60000);
		String status = PelveNorStatus.GetStatus();
		// The status text shows the accepted fix and its time formatted by
		// Utils.getISODateTimeFromMillis.
		assertTrue(status, status.contains("Location: Lat=60.17 Lon=24.94 Accuracy=30.0m Provider=network"));
		assertTrue(status, status.contains("Location updated last time: "
				+ Utils.getISODateTimeFromMillis(Globals.gLocationLastTimeUpdateInMillis)));
	}

	/**
	 * Builds a network-provider fix whose elapsed-realtime stamp is the same time in nanoseconds.
	 * Two fixes 5000 ms apart are therefore 5,000,000,000 ns apart on both clocks.
	 */
	private Location location(double lat, double lon, float accuracy, long time) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setAccuracy(accuracy);
		location.setTime(time);
		location.setElapsedRealtimeNanos(time * 1000000L);
		return location;
	}

	@Test
	public void taskLoopFetchesWeatherHourlyAndKeepsItOnServerError() throws Exception {
		// The handler lambda captures queries and code. code is a one-element array so the test
		// can change the reply status later while the reference stays effectively final.
		List<String> queries = new ArrayList<>();
		int[] code = { 200 };
		// Binds port 80 on loopback. The handler records each query string and answers with fixed
		// XML whose temp_C is 11 on status 200 and 99 otherwise, so any value taken from an error
		// reply would show as 99.
		weatherServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		weatherServer.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = ("<data><current_condition><humidity>10</humidity><pressure>1012</pressure><temp_C>" + (code[0] == 200 ? 11 : 99)
					+ "</temp_C><temp_F>51</temp_F><winddir16Point>S</winddir16Point><winddirDegree>180</winddirDegree>"
					+ "<windspeedKmph>11</windspeedKmph><windspeedMiles>7</windspeedMiles></current_condition></data>").getBytes();
			exchange.sendResponseHeaders(code[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		weatherServer.start();
		runTasksInline();
		// These coordinates become the q parameter with four decimals: 60.17 becomes 60.1700.
		Globals.gLatitude = 60.17;
		Globals.gLongitude = 24.94;
		// Opening the splash screen starts the task loop, which fetches the weather once.
		Robolectric.buildActivity(SplashActivity.class).setup();
		idle();
		assertEquals(1, queries.size());
		assertTrue(queries.get(0), queries.get(0).startsWith("q=60.1700,24.9400&format=xml"));
		Weather w = Globals.gWeather;
		// WindspeedMs is derived from the km/h value: 11 km/h is about 3.06 m/s, kept as 3.
		assertEquals("11/51/7/11/3/180/S/10/1012", String.join("/", w.TempC, w.TempF, w.WindspeedMiles, w.WindspeedKmph,
				w.WindspeedMs, w.WinddirDegree, w.Winddir16Point, w.Humidity, w.Pressure));
		// Another 2.1 s of looper time makes no second request, because the last refresh is still
		// recent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertEquals(1, queries.size());

		// Clearing the refresh time makes the next loop pass fetch again. The server now answers
		// 500, and the stored temperature stays 11 instead of the 99 in the error body.
		code[0] = 500;
		SplashActivity.mWeatherRefreshedLastTimeInMillis = 0;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(2, queries.size());
		assertEquals("11", Globals.gWeather.TempC);
	}

	@Test
	public void secondSplashReplacesTheTaskLoop() {
		// mTaskThread is private, so it is read by reflection. It is the Runnable the first splash
		// screen posted to the shared static handler.
		Runnable loop = ReflectionHelpers.getField(Robolectric.buildActivity(SplashActivity.class).setup().get(), "mTaskThread");
		assertTrue(SplashActivity.mTaskHandler.hasCallbacks(loop));
		// A second splash screen removes the first one's runnable, so only one loop stays queued.
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertFalse(SplashActivity.mTaskHandler.hasCallbacks(loop));
	}

	@Test
	public void schedulerAlarmAtNextStartTimeStartsDetection() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Both times are truncated to whole minutes because the command takes HH:mm. One lies two
		// hours ahead and one two hours back.
		LocalDateTime later = LocalDateTime.now().plusHours(2).truncatedTo(ChronoUnit.MINUTES);
		LocalDateTime passed = LocalDateTime.now().minusHours(2).truncatedTo(ChronoUnit.MINUTES);
		// Setting a start time while the scheduler is off schedules no alarm.
		ReadEmailAsyncTask.runCommand(app, "SET SCHEDULER START TIME=" + later.format(DateTimeFormatter.ofPattern("HH:mm")), "owner@localhost");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		ReadEmailAsyncTask.runCommand(app, "SET SCHEDULER ON", "owner@localhost");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// Turning the scheduler on sets a daily repeating alarm at the start time in the default
		// zone.
		assertEquals(later.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.getTriggerAtMs());
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
		// A start time already past today replaces the alarm with one for the same time tomorrow,
		// and still only one alarm exists.
		ReadEmailAsyncTask.runCommand(app, "SET SCHEDULER START TIME=" + passed.format(DateTimeFormatter.ofPattern("HH:mm")), "owner@localhost");
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarm = alarms.peekNextScheduledAlarm();
		assertEquals(passed.plusDays(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.getTriggerAtMs());

		// the system adds the alarm count to the intent it delivers
		Intent fired = shadowOf(alarm.operation).getSavedIntent().putExtra(Intent.EXTRA_ALARM_COUNT, 1);
		// Handing the saved intent straight to the receiver starts motion detection.
		new SchedulerAlarmReceiver().onReceive(app, fired);
		assertEquals(MotionDetectionActivity.class.getName(), started());

		// Turning the scheduler off cancels the alarm.
		ReadEmailAsyncTask.runCommand(app, "SET SCHEDULER OFF", "owner@localhost");
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void bootStartsSplashOnlyWhenSet() {
		// Without the boot preference a boot broadcast starts nothing. With the preference set,
		// the splash screen opens.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertNull(nextActivity());
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefStartCameraOnPhoneBoot", true).commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		assertEquals(SplashActivity.class.getName(), started());
	}

	@Test
	public void deleteFilesCommandEmptiesMediaFolder() throws Exception {
		// One file is made at the top and one inside a subfolder. After DELETE FILES the media
		// folder has no entries at all, so the subfolder is removed too.
		File media = new File(Utils.getPelveNorMediaFolder());
		assertTrue(new File(media, "1.jpg").createNewFile());
		File old = new File(media, "old");
		assertTrue(old.mkdirs());
		assertTrue(new File(old, "2.jpg").createNewFile());
		ReadEmailAsyncTask.runCommand(app, "DELETE FILES", "owner@localhost");
		assertEquals(0, media.list().length);
	}
}
