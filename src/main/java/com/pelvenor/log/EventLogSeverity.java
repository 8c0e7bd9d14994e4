/*
 * Integer severity codes for event log entries, passed with each Utils.addEvent call.
 */
package com.pelvenor.log;

public class EventLogSeverity {
	// Event log severities
	public static final int EVENT_LOG_SEVERITY_WARNING = 1;
	public static final int EVENT_LOG_SEVERITY_ERROR = 2;
	public static final int EVENT_LOG_SEVERITY_INFORMATION = 3;
}
