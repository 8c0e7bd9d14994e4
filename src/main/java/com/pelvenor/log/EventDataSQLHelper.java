package com.pelvenor.log;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The event log table: _id, time (millis), severity, title, in that order.
 */
public class EventDataSQLHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "events.db";
	private static final int DATABASE_VERSION = 1;
	/** How many of the newest rows deleteLastRows keeps. */
	private static final int ROWS_KEPT = 1000;

	public EventDataSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER, severity INTEGER, title TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Deletes the rows older than the newest ROWS_KEPT and returns how many were deleted.
	 */
	public int deleteLastRows() {
		SQLiteDatabase db = getWritableDatabase();
		int rows = db.delete("events", "_id NOT IN (SELECT _id FROM events ORDER BY _id DESC LIMIT ?)",
				new String[] { String.valueOf(ROWS_KEPT) });
		db.close();
		return rows;
	}
}
