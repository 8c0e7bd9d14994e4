/*
 * Shows a list of three menu titles and, on a tap, compares the tapped text with string resources
 * to start the matching activity and finish this one. A helper can show a spinner dialog and start
 * an activity one second later, and the save and destroy callbacks dismiss that dialog. Exceptions
 * in tap handling go to the shared error handler.
 */
package com.pelvenor.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvenor.ErrorHandler;
import com.pelvenor.R;
import com.pelvenor.TwitterFeedActivity;
import com.pelvenor.about.AboutActivity;
import com.pelvenor.log.EventLogActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * List of activities.
 */
public class ListOfActivitiesMoreActivity extends Activity implements
        AdapterView.OnItemClickListener {

	/**
	 * Shared by the helper, its delayed runnable and the lifecycle callbacks; onDestroy sets it to
	 * null.
	 */
	private ProgressDialog mProgressDialog;


    private void startActivityWithProgressDialog(Class pActivity)
    {
    	mProgressDialog = new ProgressDialog(this);
    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	mProgressDialog.setMessage(getString(R.string.main_starting_activity));
		mProgressDialog.setCancelable(true);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.show();

    	// After 1000 ms the runnable starts pActivity in a new task and then dismisses the dialog.
    	new Handler().postDelayed(new Runnable(){
    	    @Override
    	    public void run() {
    	        // This method will be executed once the timer is over
    			Intent myIntent = new Intent(ListOfActivitiesMoreActivity.this, pActivity);
    			myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			ListOfActivitiesMoreActivity.this.startActivity(myIntent);
				// onDestroy may have run during the delay and cleared the field, so dismiss is
				// skipped then.
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
    	    }
    	}, 1000);
    }
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	try {
			// A failure while dismissing is handed to the error handler, and the super call below
			// still runs.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
    	} catch (Exception e) {
    		ErrorHandler.getInstance().handle(e);
    	}
		super.onSaveInstanceState(outState);
	}

    @Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		// Clearing the field makes a still-pending delayed runnable skip its dismiss.
		mProgressDialog = null;
	}

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The add order sets the list order, but onItemClick matches by text, not position.
        List<String> myList = new ArrayList<String>();

        myList.add(getString(R.string.menu_twitter_feed));
        myList.add(getString(R.string.menu_log));
        myList.add(getString(R.string.menu_about));

        // set content view
        setContentView(R.layout.list_activities_more);

        // set up list
        ListView lv = (ListView) findViewById(R.id.ListView01);
        lv.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, myList));
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        try {
        	Intent intent = new Intent();
            // The adapter holds only strings, so this cast holds for every row.
            String selection = (String)parent.getItemAtPosition(position);
            Log.d("PelveNor", selection);

            // Each branch starts its target and then calls finish, so this list is removed from
            // the back stack.
            if (selection.contentEquals(getString(R.string.menu_log)))
            {
				Intent i = new Intent(getApplicationContext(), EventLogActivity.class);
				startActivity(i);
	            finish();
            }
            else if (selection.contentEquals(getString(R.string.menu_support_development)))
            {
				// Opens the store page with flags that keep it out of history and clear it when
				// the task is reset.
				Intent intentMarket = new Intent(Intent.ACTION_VIEW);
				intentMarket.setData(Uri.parse("market://details?id=com.example.donation"));
				intentMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
						Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

				startActivity(intentMarket);
		        finish();
            }
            else if (selection.contentEquals(getString(R.string.menu_twitter_feed)))
            {
            	intent.setClass(this, TwitterFeedActivity.class);
                startActivity(intent);
                finish();
            }
            else if (selection.contentEquals(getString(R.string.menu_about)))
            {
            	intent.setClass(this, AboutActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // Returns true without adding items, so the menu has no entries.
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        // With no cases, every selection is passed to the base class.
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}    
}
