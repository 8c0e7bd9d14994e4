package com.pelvenor;

import android.util.Log;

import com.pelvenor.log.EventLogSeverity;

/**
 * Logs an exception and records it in the event log as an error.
 */
public class ErrorHandler {

	private static final ErrorHandler instance = new ErrorHandler();

	public static ErrorHandler getInstance() {
		return instance;
	}

	public void handle(Exception e) {
		Log.e(Constants.TAG, "Error", e);
		Utils.addEvent("Error: " + e, null, EventLogSeverity.EVENT_LOG_SEVERITY_ERROR);
	}
}
