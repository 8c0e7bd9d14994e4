package com.pelvenor;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

/**
 * doInBackground reads only params[0]. Its returned string is passed to onPostExecute on the UI
 * thread.
 */
public class ReverseGeocodingAsyncTask extends AsyncTask<Location, Void, String> {
    private int mJourneyAddressEntryType = 0;   
    private String Address1 = ""; 
    private String Address2 = ""; 
    private String City = ""; 
    private String State = ""; 
    private String Country = ""; 
    private String County = ""; 
    private String PIN = ""; 
    Context mContext;

    public ReverseGeocodingAsyncTask(Context context, int pJourneyAddressEntryType) {
    	mJourneyAddressEntryType = pJourneyAddressEntryType;
    	mContext = context;
    }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        return;
    }
    
    @Override
    protected String doInBackground(Location... params) {
        Location location = params[0];
        return "";
	}
        
}
