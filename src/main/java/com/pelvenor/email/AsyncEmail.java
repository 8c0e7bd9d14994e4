package com.pelvenor.email;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pelvenor.ErrorHandler;
import com.pelvenor.Singleton;
import com.pelvenor.Utils;
import com.pelvenor.log.EventLogSeverity;

import java.util.Arrays;

public class AsyncEmail {	
	
	public AsyncEmail(){	
	}	
	public void SendMail(Context pContext, String from, String to, String subject, String body, 
			             String username, String password, String fileWithPath)
	{
		if (Singleton.mSendingEmailData)
		{
			String msg = "..sending already email data '" + subject + "'" + fileWithPath + ", returning...";
        	Log.d("PelveNor", msg);
        	Utils.addEvent(msg, pContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
        	return;
		}
    	Singleton.mSendingEmailData = true;
    	new SendEmailAsyncTask(pContext).execute(from, to, subject, body, username, password, fileWithPath);
	}
	
    /**
     * Asynchronously sends data to previously specified email address
     * 
     * 
     */  
	public  class SendEmailAsyncTask extends AsyncTask<Object, Void, Void> {
		
		@Override
        protected void onPostExecute( final Void unused ) {
			
             super.onPostExecute(unused);
             Utils.addEvent("Sent mail, subject " + mSubject, mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
             Singleton.mSendingEmailData = false;
        }
	    String methodName = "SendEmailAsyncTask() ";
	    Context mContext;
	    String mSubject = "";
	    
	    public SendEmailAsyncTask(Context context){
    	     mContext = context;
	    }    
		@Override
	    protected Void doInBackground(Object... params) {
	        
	        // convert params
	    	String from = params[0].toString();
	    	String[] to = {params[1].toString()};
	    	mSubject = params[2].toString();
	    	String body = params[3].toString();
	    	String userName = params[4].toString();
	    	String passWord = params[5].toString();
	    	String fileWithPath = params[6].toString();
	    	
	        Log.d("PelveNor", methodName + "Started..."); 
	        
	        	        
	        Mail m = new Mail(userName, passWord );
	        
	        if(fileWithPath.length() >0){
	        	try{
	                m.addAttachment(fileWithPath);	        
	            }catch(Exception e){
	            	ErrorHandler.getInstance().handle(e);	            	
	                Log.e("PelveNor", "Could not attach file " + fileWithPath + " AsyncEmail: ", e);
		        }
	        }	       

	        m.setTo(to);
	        m.setFrom(from);
	        m.setSubject(mSubject);
	        m.setBody(body);            
	        
	        try { 	        	
	        	Log.d("PelveNor", "AsyncEmail called To...[" + Arrays.toString(to) +"]");
	        	Log.d("PelveNor", "AsyncEmail called userName...[" + userName +"]");
	        	String pw = "";
	        	if (passWord.length() > 0) {
	        		pw = "********";
	        	}
	        	Log.d("PelveNor", "AsyncEmail called passWord...[" + pw +"]");
	        	Log.d("PelveNor", "AsyncEmail called from...[" + from +"]");
	           if(m.send()) {
	            	   Log.d("PelveNor", "AsyncEmail was sent successfully to " + Arrays.toString(to));
	           } else {
	        	   Log.e("PelveNor", "AsyncEmail was not sent");
	           }
	        }catch(Exception e){
	        	ErrorHandler.getInstance().handle(e);
	        	Log.e("PelveNor", "Could not send AsyncEmail: ", e);
	        }
	        
	        Log.d("PelveNor", methodName + "Exit...");
		    
	        return null;
	    }
	}		
	

}
