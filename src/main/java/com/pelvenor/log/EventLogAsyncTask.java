/*
 * Runs an event log command off the UI thread; the command is an int given to the constructor.
 * Only Command.VIEW_LOG does anything: it reads the app's log file from the app folder and mails
 * its text, prefixed with the app version and device details, through Utils.sendAsyncMail. Any
 * other command value does nothing, and any exception goes to ErrorHandler instead of ending the
 * task.
 */
package com.pelvenor.log;

import android.content.Context;
import android.os.AsyncTask;

import com.pelvenor.Command;
import com.pelvenor.ErrorHandler;
import com.pelvenor.Utils;

import java.io.File;

// Runs event log commands in a non-UI thread
public class EventLogAsyncTask extends AsyncTask< Void, Void, Void> {
 	
	/**
	 * -1 until the constructor stores the caller's command.
	 */
	private int mCommand = -1;
	Context mContext;
 
	public EventLogAsyncTask(Context context, int pCommand)
    {
	  mCommand = pCommand;
	  mContext = context;
    }
	
    @Override
    protected void onPostExecute(Void result)
    {
      super.onPostExecute(result);
    }
    
	@Override
    protected Void doInBackground( Void... params)
    {
      try
      {
    	  switch( mCommand ) {
          
          case Command.VIEW_LOG: { // send the log file by e-mail
        	  File dir = new File(Utils.getPelveNorAppFolder());
      		  // Creates the folder if it is missing; an absent log file is reported in the mail
      		  // body rather than raising an error.
      		  dir.mkdirs();
    		  File file = new File(dir, Utils.getLogFileName());
    		  String logMessages;
    		  if( file.exists() )
    			  logMessages = Utils.getStringFromFile( file.getAbsolutePath() );
    		  else
    			  logMessages = "Error: File "+file.getAbsolutePath()+" does not exist";
    		  // The info text ends without a newline, so the log text follows directly after the
    		  // OS release.
    		  String info = Utils.getAppVersion( mContext )+
  					"\n"+
  					"Android Phone: " + android.os.Build.BRAND+" "+android.os.Build.MODEL+" "+
  					"Operating System Version:" + android.os.Build.VERSION.RELEASE;
      		  Utils.sendAsyncMail(mContext, 
      				   			  "PelveNor log "+Utils.getLogFileName(),
      				   			  info + logMessages,
      				   			  "");
	          break;
          }
          default: {
        	  break;
          }
        }        
      }
      catch (Exception e) {
    	ErrorHandler.getInstance().handle(e);
      }
	  return null;
    }    
    
    
}
