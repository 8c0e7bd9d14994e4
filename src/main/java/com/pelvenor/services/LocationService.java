/*
 * Requests network-provider location updates when the service is created and copies each fix whose
 * reported accuracy is within minAccuracyMeters into Globals, with the time it arrived. Toasts, on
 * by default, report stored and rejected fixes and provider changes. The tuning values are static
 * and are read only when the updates are requested in onCreate, so setters change a running
 * service only after it is created again. onDestroy removes the listener, and same-process clients
 * can get the instance through LocalBinder.
 */
package com.pelvenor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.pelvenor.ErrorHandler;
import com.pelvenor.Globals;
import com.pelvenor.R;
import com.pelvenor.Singleton;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class LocationService extends Service {
	/**
	 * Passed to requestLocationUpdates as the minimum interval and distance between updates.
	 */
	private static long minTimeMillis = 2000;
	private static long minDistanceMeters = 10;
	/**
	 * Fixes with a larger reported accuracy radius, or none at all, are not copied to Globals.
	 */
	private static float minAccuracyMeters = 50000f;
	private static boolean showingDebugToast = true;

	private LocationManager lm;
	private LocationListener locationListener;

	public static final String DATABASE_NAME = "GPSLOGGERDB";
	public static final String TRIPS_TABLE_NAME = "TRIPS";
	public static final String POINTS_TABLE_NAME = "LOCATION_POINTS";

	private SQLiteDatabase			db;
	/**
	 * Up to seven fraction digits with no trailing zeros, for example 12.345678912 prints as
	 * 12.3456789.
	 */
	private final DecimalFormat		sevenSigDigits	= new DecimalFormat("0.#######");
	private final DateFormat		timestampFormat	= new SimpleDateFormat("yyyyMMddHHmmss");
	/**
	 * Starts at 0, which equals LocationProvider.OUT_OF_SERVICE, so a first out-of-service status
	 * produces no toast.
	 */
	private int						lastStatus		= 0;

	@Override
	public void onCreate() {
		super.onCreate();		
		
		Singleton.mLocationServiceIsRunning = true;
		
		startLoggerService();
	}

	private void startLoggerService() {
		try {
			// Get the location manager
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationListener = new MyLocationListener();
			// Only the network provider is used; a failure here, such as a missing permission,
			// goes to ErrorHandler and no updates arrive.
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMillis, minDistanceMeters, locationListener);
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
	}

	private void shutdownLoggerService() {
		// Stops updates to the listener registered in startLoggerService.
		lm.removeUpdates(locationListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		shutdownLoggerService();

		// Tell the user we stopped.
		Toast.makeText(this, R.string.local_service_stopped, Toast.LENGTH_SHORT).show();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Class for clients to access. Because we know this service always runs in
	 * the same process as its clients, we don't need to deal with IPC.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can get the service instance from the
		 * binder.
		 */
		LocationService getService() {
			return LocationService.this;
		}
	}

	// This is the object that receives interactions from clients.
	private final IBinder mBinder = new LocalBinder();

	public class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			if (loc != null) {
				boolean pointIsRecorded = false;
				try {
					try {
						// For example an accuracy of 30 m is accepted; a fix without accuracy is
						// rejected and Globals keep their last values.
						if (loc.hasAccuracy() && loc.getAccuracy() <= minAccuracyMeters) {
							pointIsRecorded = true;
							Globals.gLatitude = loc.getLatitude();
							Globals.gLongitude = loc.getLongitude();
							Globals.gAccuracy = loc.getAccuracy();
							Globals.gAltitude = loc.getAltitude();
							Globals.gProvider = loc.getProvider();						
							// Device time of receipt, not the fix's own timestamp.
							Globals.gLocationLastTimeUpdateInMillis = System.currentTimeMillis();
						}
					} catch(Exception e) {
						// A failure while copying is only logged, and pointIsRecorded may already
						// be true, so the toast can still say the fix was stored.
						Log.e("PelveNor", e.toString());
					}
					if (pointIsRecorded) {
						if (showingDebugToast)
							Toast.makeText(getBaseContext(), 
									"Location stored: \nLat: " + sevenSigDigits.format(loc.getLatitude()) + 
									" \nLon: " + sevenSigDigits.format(loc.getLongitude()) + 
									" \nAlt: " + (loc.hasAltitude() ? loc.getAltitude() + "m" : "?") + 
									" \nAcc: " + (loc.hasAccuracy() ? loc.getAccuracy() + "m" : "?"), Toast.LENGTH_SHORT).show();
					} else {
						if (showingDebugToast)
							Toast.makeText(getBaseContext(), 
									"Location not accurate enough: \nLat: " + sevenSigDigits.format(loc.getLatitude()) + 
									" \nLon: " + sevenSigDigits.format(loc.getLongitude()) + 
									" \nAlt: " + (loc.hasAltitude() ? loc.getAltitude() + "m" : "?") + 
									" \nAcc: " + (loc.hasAccuracy() ? loc.getAccuracy() + "m" : "?"), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					ErrorHandler.getInstance().handle(e);
				}
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (showingDebugToast)
				Toast.makeText(getBaseContext(), "onProviderDisabled: " + provider, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (showingDebugToast)
				Toast.makeText(getBaseContext(), "onProviderEnabled: " + provider, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// A status that matches none of the three values leaves this null, so the toast shows
			// "null".
			String showStatus = null;
			if (status == LocationProvider.AVAILABLE)
				showStatus = "Available";
			if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
				showStatus = "Temporarily Unavailable";
			if (status == LocationProvider.OUT_OF_SERVICE)
				showStatus = "Out of Service";
			// Toasts only when the status differs from the previous call, then remembers it.
			if (status != lastStatus && showingDebugToast)
				Toast.makeText(getBaseContext(), "new status: " + showStatus, Toast.LENGTH_SHORT).show();
			lastStatus = status;
		}
	}

	/**
	 * No validation; the new value applies only when the service next requests updates.
	 */
	public static void setMinTimeMillis(long _minTimeMillis) {
		minTimeMillis = _minTimeMillis;
	}

	public static long getMinTimeMillis() {
		return minTimeMillis;
	}

	public static void setMinDistanceMeters(long _minDistanceMeters) {
		minDistanceMeters = _minDistanceMeters;
	}

	public static long getMinDistanceMeters() {
		return minDistanceMeters;
	}

	public static float getMinAccuracyMeters() {
		return minAccuracyMeters;
	}

	/**
	 * No validation; it applies to the next fix received, since the check reads it on each update.
	 */
	public static void setMinAccuracyMeters(float minAccuracyMeters) {
		LocationService.minAccuracyMeters = minAccuracyMeters;
	}

	public static void setShowingDebugToast(boolean showingDebugToast) {
		LocationService.showingDebugToast = showingDebugToast;
	}

	public static boolean isShowingDebugToast() {
		return showingDebugToast;
	}
}
