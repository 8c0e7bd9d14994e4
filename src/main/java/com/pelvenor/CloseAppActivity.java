package com.pelvenor;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.pelvenor.services.SmsReceiverService;

public class CloseAppActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	// Let's just finalize everything, so that we can start fresh
    	// Stop the SmsReceiverService
    	Intent sendIntent = new Intent(this, SmsReceiverService.class);
    	// The SMS service is stopped before notifications are cleared and the finishing activity
    	// starts.
    	stopService(sendIntent);	

		Log.d(Constants.TAG, "CloseAppActivity called");
	    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Removes every notification this app has posted, not only those of the service.
	    notificationManager.cancelAll();
		
    	Intent myIntent = new Intent(getApplicationContext(), FinishActivity.class);
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    Toast.makeText(this, "Shutting down...", Toast.LENGTH_LONG).show();

    	// finish() follows, so this activity does not stay on the back stack behind
    	// FinishActivity.
    	startActivity(myIntent);
        finish();		
		
	}	

}
