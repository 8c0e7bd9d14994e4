package com.pelvenor.about;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.pelvenor.R;
import com.pelvenor.Singleton;
import com.pelvenor.Utils;

/**
 * Shows the app's name, version and home page.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		((TextView) findViewById(R.id.txtAbout)).setText(getString(R.string.app_name) + "\nVersion "
				+ Utils.getAppVersion(this) + "\n" + Singleton.mAppHomePage);
	}
}
