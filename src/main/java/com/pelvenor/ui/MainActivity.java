package com.pelvenor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvenor.CommandMethods;
import com.pelvenor.Globals;
import com.pelvenor.PelveNorStatus;
import com.pelvenor.R;
import com.pelvenor.Singleton;
import com.pelvenor.Utils;
import com.pelvenor.preferences.SettingsActivity;

/**
 * The console: shows the status text; its menu starts detection, plays the calls and opens the
 * other screens.
 */
public class MainActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (Globals.mQuitDialogCalled) {
			// the quit dialog was open when the console was recreated, show it again
			Utils.quit(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((TextView) findViewById(R.id.txtStatus)).setText(PelveNorStatus.GetStatus());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_start_detection:
			CommandMethods.startDetection(this);
			break;
		case R.id.menu_buttolo:
			Singleton.get().playButtolo();
			break;
		case R.id.menu_deer_contact:
			Singleton.get().playDeerContact();
			break;
		case R.id.menu_roe_deer_call:
			Singleton.get().playRoeDeerCall();
			break;
		case R.id.menu_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.menu_more:
			startActivity(new Intent(this, ListOfActivitiesMoreActivity.class));
			break;
		case R.id.menu_quit:
			Utils.quit(this);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
}
