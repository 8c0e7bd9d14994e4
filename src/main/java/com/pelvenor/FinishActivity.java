package com.pelvenor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pelvenor.log.EventLogSeverity;

public class FinishActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(Constants.TAG, "FinishActivity called");
		String message = "Shutting down " + getString( R.string.app_name );
		
		Utils.addEvent(message, this, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		
		// System.exit(0) ends the whole process, so every static field in Globals and Singleton
		// returns to its default on the next start.
		finish();
        System.exit(0); 		
		
	}
	
}
