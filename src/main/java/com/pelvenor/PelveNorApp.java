package com.pelvenor;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * The application: holds its context and creates the Singleton when the app starts.
 */
public class PelveNorApp extends Application {

	private static Context mContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		Singleton.init(this);
	}

	public static Context getMyAppContext() {
		return mContext;
	}

	/**
	 * Closes the app through CloseAppActivity, which stops the SMS service and starts
	 * FinishActivity.
	 */
	public static void Shutdown() {
		Intent intent = new Intent(mContext, CloseAppActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
