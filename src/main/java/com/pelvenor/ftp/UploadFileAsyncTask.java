/*
 * Uploads one local file to the FTP server configured in Globals on an AsyncTask background
 * thread, and allows only one such upload in the app at a time. doInBackground claims the shared
 * Singleton.mSendingFtpData flag under a class-level lock. It then connects, logs in, changes to
 * the configured directory and stores the file in binary passive mode, recording server replies as
 * events. A successful store sets mUrl; onPostExecute then logs that URL on the UI thread,
 * optionally sends a notification mail, and releases the flag. A null result means the flag
 * belonged to another task, so onPostExecute must leave it alone.
 */
package com.pelvenor.ftp;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvenor.ErrorHandler;
import com.pelvenor.Filename;
import com.pelvenor.Globals;
import com.pelvenor.Singleton;
import com.pelvenor.Utils;
import com.pelvenor.log.EventLogSeverity;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * The single String argument is the local file path; the String result is null when the upload was
 * refused and the empty string otherwise.
 */
public class UploadFileAsyncTask extends AsyncTask< String, String, String> {
 	
	private Context mContext = null;
	private boolean mSendEmailNotification=false;
	/**
	 * Remote location of the stored file; it stays empty unless storeFile succeeded, which is what
	 * onPostExecute tests before notifying.
	 */
	private String mUrl="";
	
    /**
     * The context is used for event logging and mail; pSendEmailNotification decides whether
     * onPostExecute mails the URL after a successful store.
     */
    public UploadFileAsyncTask ( Context context, boolean pSendEmailNotification) {
        super();
        mSendEmailNotification=pSendEmailNotification;
        mContext=context;
    }
    /**
     * Make sure only one UPLOAD at the moment.
     */
    @Override
    protected String doInBackground(String... fileWithPath) {
        // Returned on every path that took the flag, so onPostExecute can tell it apart from the
        // null of a refused start.
        String responseString = "";
        try {
            // Make sure only one upload at the moment...
            synchronized (UploadFileAsyncTask.class) {
                if(Singleton.mSendingFtpData ) {
                	String message = "..sending already ftp data "+fileWithPath[0]+", returning...";
                    Log.d("PelveNor", message );
                    Utils.addEvent( message, mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
                    // null tells onPostExecute that this task did not take the flag
                    return null;
                }
                // Set inside the same lock as the check, so two tasks cannot both see false and
                // both upload.
                Singleton.mSendingFtpData = true;
            }
            FTPClient ftpClient = new FTPClient();
            // Declared outside the inner try so the finally block can close it whether or not the
            // store ran.
            BufferedInputStream buffIn = null;
            try {
 
            // Port 21 is the standard FTP control port; the host name is resolved here, so an
            // unresolvable host goes to the UnknownHostException branch.
            ftpClient.connect(InetAddress.getByName(Globals.PREF_FTP_HOST), 21);
  
            // Connect 
            Utils.addEvent( ftpClient.getReplyString(), mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
           
            boolean loggedIn = ftpClient.login(Globals.PREF_FTP_USERNAME, Globals.PREF_FTP_PASSWORD);
            Utils.addEvent( ftpClient.getReplyString(), mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
            // A refused login becomes an IOException, so it takes the same path as a network
            // failure: the flag is cleared and the error handled.
            if (!loggedIn) throw new IOException("FTP login failed");
            // A failed directory change is only logged; the upload still goes ahead into the
            // directory the login left.
            boolean success = ftpClient.changeWorkingDirectory(Globals.PREF_FTP_DIRECTORY);
            Utils.addEvent( ftpClient.getReplyString(), mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);

            showServerReply(ftpClient);
            if (success) {            	
              Log.d("PelveNor", "Successfully changed working directory." );
            } else {
              Log.d("PelveNor", "Failed to change working directory. See server's reply." );
            }
            // Binary mode sends the file bytes unchanged, and passive mode makes the client open
            // the data connection to the server.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            buffIn = new BufferedInputStream(new FileInputStream(fileWithPath[0]));
            ftpClient.enterLocalPassiveMode();

	  		// The remote name comes from filenamewithextension() of a Filename built from the path
	  		// with '/' and '.' as separators.
	  		Filename filename = new Filename( fileWithPath[0], '/', '.' );
          
            Log.d("PelveNor","filename.filenamewithextension()="+filename.filenamewithextension() );
            success = ftpClient.storeFile(filename.filenamewithextension(), buffIn);
            showServerReply(ftpClient);

            if (success) {
            	Utils.addEvent("Successfully uploaded data.",null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
            	// Plain concatenation with no scheme: host H, directory /D and name a.jpg give
            	// H/D/a.jpg.
            	mUrl = Globals.PREF_FTP_HOST + Globals.PREF_FTP_DIRECTORY + "/" + filename.filenamewithextension();
                Log.d("PelveNor", "Successfully uploaded data." );
            } else {
            	Utils.addEvent("Failed to upload data. See server's reply.",null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
                Log.d("PelveNor","Failed to upload data. See server's reply." );
            }
            buffIn.close();
            ftpClient.logout();

            Utils.addEvent( ftpClient.getReplyString(), mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);

            ftpClient.disconnect();

            } catch (SocketException e) {
            	// Each failure branch clears the shared flag; onPostExecute clears it again,
            	// because the result is still the non-null empty string.
            	ErrorHandler.getInstance().handle(e);
                Singleton.mSendingFtpData = false;
                Log.e("PelveNor","Error at upload",e );
            } catch (UnknownHostException e) {
            	ErrorHandler.getInstance().handle(e);
                Singleton.mSendingFtpData = false;
                Log.e("PelveNor","Error at upload",e );
            } catch (IOException e) {
            	ErrorHandler.getInstance().handle(e);
                Singleton.mSendingFtpData = false;
                Log.e("PelveNor","Error at upload",e );
            } finally {
                // Runs after success and after failure; an IOException from close or disconnect
                // escapes to the outer catch.
                if (buffIn != null) buffIn.close();
                if (ftpClient.isConnected()) ftpClient.disconnect();
            }

            Log.d( "PelveNor", "FTP contacted" );
        } catch (Exception e) {
        	ErrorHandler.getInstance().handle(e);
        }
        return responseString;
    }
    
 
    /**
     * Sends each reply line of the last command both to logcat and to the event log.
     */
    private static void showServerReply(FTPClient ftpClient) {
        String[] replies = ftpClient.getReplyStrings();
        if (replies != null && replies.length > 0) {
          for (String aReply : replies) {
            Log.d("PelveNor", "SERVER: " + aReply);
            Utils.addEvent("FTP server reply "+ aReply,null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
          }
        }
      }    
    
    /**
     * Formats the current time in the default time zone as six digits: a four-digit year followed
     * by a two-digit month.
     */
    public static String getCurrentTimeStampYYYYMM()
    {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMM");
        Date now = new Date();
        String strDate = sdfDate.format(now);
        return strDate;
    }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // A null result means this task never took the flag, so it must neither notify nor clear a
        // flag that another upload holds.
        if (result == null) return;
        try {
        	// mUrl is set only once the file is stored
        	if (mUrl.length() > 0) {
        		String info = "New file uploaded by ftp to " + mUrl;
        		if (mSendEmailNotification) Utils.sendAsyncMail(mContext, "New image sent by ftp", mUrl, "");
        		Utils.addEvent(info,null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
        	}
        } catch ( Exception e ) {
        	ErrorHandler.getInstance().handle(e);
        }
        // Releases the flag for the next upload after the notification attempt, whether or not
        // that attempt threw.
        Singleton.mSendingFtpData = false;
    }


}
