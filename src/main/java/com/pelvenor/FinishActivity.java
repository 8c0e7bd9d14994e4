package com.pelvenor;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

public class FinishActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(Constants.TAG, "FinishActivity called");
		String message = "Shutting down " + getString( R.string.app_name );
		
		Utils.addEvent(message, this, 3);
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		
		// System.exit(0) ends the whole process, so every static field in Globals and Singleton
		// returns to its default on the next start.
		finish();
        System.exit(0); 		
		
	}
	
}
