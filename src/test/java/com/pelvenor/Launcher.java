package com.pelvenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pelvenor.ui.MainActivity;
import com.pelvenor.ui.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * Starts the app as a phone's launcher would, under Robolectric, and prints the console's text:
 * mvn -q test -Dtest=Launcher. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void launch() throws Exception {
		ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent intent;
		while ((intent = host.getNextStartedService()) != null) {
			Service service = Robolectric.buildService(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
			service.onStartCommand(intent, 0, 1);
		}
		while ((intent = host.getNextStartedActivity()) == null) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		Activity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		System.out.println(((TextView) main.findViewById(R.id.txtStatus)).getText());
	}
}
