/*
 * Screen that shows the newest event log entries from the events table and lets the user clear
 * them or mail them. onCreate binds the two buttons, opens an EventDataSQLHelper and fills the
 * TextView from a query capped at 100 rows, newest _id first. Clearing goes through a confirmation
 * dialog, and Globals.mClearLogDialogCalled stays true while that dialog is open, so onResume can
 * show it again on a recreated activity. Sending builds a device summary plus the same rows and
 * passes them to Utils.sendEmail. The helper is closed and set to null in onDestroy, so every
 * query must happen between onCreate and onDestroy.
 */
package com.pelvenor.log;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvenor.Globals;
import com.pelvenor.R;
import com.pelvenor.Utils;

public class EventLogActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Created in onCreate and closed and nulled in onDestroy; getEvents and deleteLog read it
	 * without a null check.
	 */
	EventDataSQLHelper eventsData;
	TextView output;		
	
    private Button mClearLogButton = null,
    			   mSendToDeveloperButton=null;
    private AlertDialog mClearLogDialog = null;

	// Send the log messages to the developer
	View.OnClickListener mSendToDeveloperHandler = new View.OnClickListener() {
	    public void onClick(View v) {
	        	sendToDeveloper();
	        }
	    };

	 
	/**
	 * Creates the helper only when none exists, using the application context rather than this
	 * activity.
	 */
	private void DataAccessLayer()
	{
		// Create a new instance of the database.
		if (eventsData == null)
			eventsData = new EventDataSQLHelper(getApplicationContext());
	}	

	@Override
    public void onCreate(Bundle savedInstanceState) {	 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.log);
        
        mClearLogButton = ((Button) this.findViewById(R.id.btnClearLog));
        mClearLogButton.setOnClickListener( this );
        
        output = (TextView) findViewById(R.id.output);
        
        mSendToDeveloperButton = ((Button) this.findViewById(R.id.btnSendToDeveloper));
        mSendToDeveloperButton.setOnClickListener( mSendToDeveloperHandler );
        
        // Must run before updateTextView, which queries through eventsData.
        if ( eventsData == null)
			eventsData = new EventDataSQLHelper(getApplicationContext());
        updateTextView();
    }    
    
    /**
     * ACTIONBAR MENU HANDLING
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Returning true after the switch marks the back item as handled; any other item goes
            // to the base class.
            case R.id.menu_back:
            {
            	this.finish();
            }
            break;

            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.backbutton, menu);
        return true;
    }



    /**
     * Takes a View so it can serve as a click handler that simply finishes the screen.
     */
    public void closeActivity(View v) {
       	this.finish();
    }

    
	private void updateTextView()
	{
		// Get events
		Cursor cursor = this.getEvents();
		showEvents(cursor);
	}    
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
        // After this, eventsData must not be used; setting it to null lets a later onCreate open a
        // new helper.
        eventsData.close();
        eventsData=null;
    }
	

    @Override
    public void onResume() {
    	super.onResume();
    	// The flag is global, so it survives recreation of this activity; a new instance has
    	// mClearLogDialog null and shows the confirmation again.
    	if( Globals.mClearLogDialogCalled && (mClearLogDialog == null || !mClearLogDialog.isShowing()) ) {
    		// the clear log dialog was open and is gone, show it again
    		clearLog();
    	}
    }	
	    
    public void deleteLog() {
    	SQLiteDatabase db = eventsData.getWritableDatabase();
    	// A null where clause deletes every row, and nb is the count; for example, 42 rows produce
    	// the event text "42 Events deleted".
    	int nb = db.delete("events", null, null);
    	Utils.addEvent(String.valueOf(nb)+" Events deleted", getApplicationContext(), EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
    }
    
    /**
     * Builds the same text as showEvents but returns it for mailing; it runs a fresh query because
     * the displayed cursor has already been read to the end.
     */
    public StringBuilder getLogMessages()
	{
		// Get events
		Cursor cursor = this.getEvents();
		
		StringBuilder ret = new StringBuilder( getString(R.string.log_saved_events) + "\n\n" );
        while (cursor.moveToNext()) {
                // Columns are read by position, 0 id, 1 time in milliseconds, 2 severity and 3
                // title, so this relies on the table's column order, since the query selects all
                // columns.
                long id = cursor.getLong(0);
                String time = Utils.getISODateTimeFromMillis(cursor.getLong(1));
                int severity = cursor.getInt(2);
                String title = cursor.getString(3);
                ret.append( id+": "+time+": "+severity+": "+title+"\n" );
        }
        return ret;
	}
    
    private Cursor getEvents() {
		SQLiteDatabase db = eventsData.getReadableDatabase();
        // The LIMIT is placed inside the orderBy argument, so it follows the ORDER BY clause and
        // keeps the 100 rows with the highest _id.
        Cursor cursor = db.query("events", null, null, null, null, null, "_id DESC LIMIT 100");
        this.startManagingCursor(cursor); // let Android manage the cursor's lifecycle for us
        return cursor;
    }
	
    private void showEvents(Cursor cursor) {
    	// Stuff them all into a big string
        StringBuilder ret = new StringBuilder( getString(R.string.log_saved_events) + "\n\n" );
        while (cursor.moveToNext()) {
                long id = cursor.getLong(0);
                long time = cursor.getLong(1);
                int severity = cursor.getInt(2);
                String title = cursor.getString(3);
                ret.append( id+": "+Utils.getISODateTimeFromMillis(time)+": "+severity+": "+title+"\n" );
        }
 
        // Display on the screen
        output.setText(ret);
    }


	@Override
	public void onClick(View v) {
    	// Only the clear button is routed here; the send button has its own listener.
    	switch(v.getId()) {
    	case R.id.btnClearLog:
    		clearLog();
    		break;
    	}
		
	}
	
	public void clearLog() {
		// Set before the dialog shows so that onResume knows a confirmation is pending; both
		// buttons reset it.
		Globals.mClearLogDialogCalled=true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The dialog cannot be cancelled, so only Yes or No can close it, and both reset the flag.
    	builder.setTitle( getString(R.string.log_question_clear_log) )
    		   .setMessage(getString(R.string.log_question_clear_log))
    		   .setCancelable(false)
    		   .setIcon(R.drawable.ic_launcher)
    		   .setPositiveButton(getString(R.string.generic_yes), new DialogInterface.OnClickListener() {
    			   // yes button
				   @Override 
    			   public void onClick(DialogInterface dialog, int id) {
    				   String method = "quit()onClick";// This method name for general use in message box
    				   Globals.mClearLogDialogCalled=false;//dialog has been closed
    				   try
    				   {
    					   deleteLog();
    					   // Re-queries after the delete so the screen shows the emptied list.
    					   updateTextView();
    				   } 
    				   catch (Exception e) {
    					   Log.e("PelveNor","Error at log:"+method+":",e);
    				   }
    			   }
			   })
    		   .setNegativeButton( getString(R.string.generic_no), new DialogInterface.OnClickListener() {
    			   // Not Yes button
   		       		public void onClick(DialogInterface dialog,
   		       				int id) {
						// do nothing, only return
   		       			Globals.mClearLogDialogCalled=false;//dialog has been closed
   		       			dialog.cancel();						
   		       		}
   		    	});
    	mClearLogDialog = builder.create();
    	mClearLogDialog.show();
	}
	
	public void sendToDeveloper(){
    	DateFormat.getMediumDateFormat( this );
    	String message = "\n" +
    					"PelveNor version: " + Utils.getAppVersion( this )+"\n"+
    					"Android Phone: " + android.os.Build.BRAND+" "+android.os.Build.MODEL+" "+
    					"Operating System Version:" + android.os.Build.VERSION.RELEASE +
    					"\n"+
    					"\n";
		// The mail body is the device summary followed by up to 100 rows from getLogMessages,
		// newest first.
		Utils.sendEmail( "log-recipient@mail.example", 
				   Utils.getAppName( this )+
				   " log messages "+Utils.getCurrentDateString(),
				   message + getLogMessages().toString(),
				   this, this, null );
	}	
    
}
