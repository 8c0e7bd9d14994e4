/*
 * Shows the idle layout and logs the start, passing any exception from setting the view to the
 * shared error handler instead of letting it end the activity.
 */
package com.pelvenor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.pelvenor.ErrorHandler;
import com.pelvenor.R;

public class IdleActivity extends Activity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
	        setContentView(R.layout.idle_layout);
	        Log.d("PelveNor", "Started IdleActivity");
        } catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}

    }

	
}
