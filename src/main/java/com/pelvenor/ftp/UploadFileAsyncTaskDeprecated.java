/*
 * Uploads one local file to an FTP server on an AsyncTask background thread, with the host,
 * credentials and directory fixed in the code. It connects, logs in, moves to the pelvenor_images
 * directory, then stores the file in binary passive mode under the name that Filename yields,
 * printing server replies to logcat. Unlike UploadFileAsyncTask, it has no lock or shared flag, so
 * several instances can upload at once. It also writes nothing to the event log and sends no
 * notification. doInBackground returns the empty string when it completes.
 */
package com.pelvenor.ftp;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvenor.Filename;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class UploadFileAsyncTaskDeprecated extends AsyncTask< String, String, String> {
 	 	

    @Override
    protected String doInBackground(String... fileWithPath) {
        String responseString = "";
        FTPClient ftpClient = new FTPClient();
        // Declared before the try so the finally block can close it, even when the connection
        // failed before the stream was opened.
        BufferedInputStream buffIn = null;
        try {
            ftpClient.connect(InetAddress.getByName(""), 21);
            ftpClient.login("", "");
            // The outcome only selects a console message; the store is attempted either way.
            boolean success = ftpClient.changeWorkingDirectory("pelvenor_images");
            // getStatus sends a STAT command, so showServerReply below prints the STAT reply
            // rather than the reply to the directory change.
            Log.d("PelveNor",ftpClient.getStatus());
            showServerReply(ftpClient);
            if (success) {
              System.out.println("Successfully changed working directory.");
            } else {
              System.out.println("Failed to change working directory. See server's reply.");
            }
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            buffIn = new BufferedInputStream(new FileInputStream(fileWithPath[0]));
            // Binary mode keeps the bytes unchanged; passive mode makes the client open the data
            // connection.
            ftpClient.enterLocalPassiveMode();

	  		Filename filename = new Filename( fileWithPath[0], '/', '.' );
          
            Log.d("PelveNor","filename.filenamewithextension()="+filename.filenamewithextension() );
            // storeFile returns false when the server rejects the transfer; network failures
            // arrive in the exception branches instead.
            success = ftpClient.storeFile(filename.filenamewithextension(), buffIn);
            showServerReply(ftpClient);

            if (success) {
              System.out.println("Successfully uploaded data.");
            } else {
              System.out.println("Failed to upload data. See server's reply.");
            }
            buffIn.close();
            ftpClient.logout();
            ftpClient.disconnect();

            } catch (SocketException e) {
                // Failures are only printed and logged; no shared state or event log is touched
                // here.
                e.printStackTrace();
                Log.e("PelveNor","Error at upload",e );
            } catch (UnknownHostException e) {
                e.printStackTrace();
                Log.e("PelveNor","Error at upload",e );
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("PelveNor","Error at upload",e );
            } finally {
                // Cleanup errors are caught here, so a failed close or disconnect does not escape
                // doInBackground, unlike in UploadFileAsyncTask.
                try {
                    if (buffIn != null) buffIn.close();
                    if (ftpClient.isConnected()) ftpClient.disconnect();
                } catch (IOException e) {
                    Log.e("PelveNor","Error at upload",e );
                }
            }

            Log.d( "PelveNor", "FTP contacted" );
        return responseString;
    }
    
 
    /**
     * Logs each reply line of the last command to logcat only.
     */
    private static void showServerReply(FTPClient ftpClient) {
        String[] replies = ftpClient.getReplyStrings();
        if (replies != null && replies.length > 0) {
          for (String aReply : replies) {
            Log.d("PelveNor", "SERVER: " + aReply);
          }
        }
      }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }


}
