/*
 * Checks that events written through Utils.addEvent and ErrorHandler reach both the log file and
 * the EventLogActivity text, newest first. The clear button must ask first, delete only on yes,
 * and keep its dialog through pause and recreation. The send, close and back actions must each
 * leave the screen. EventDataSQLHelper.deleteLastRows must drop the oldest rows.
 */
package com.pelvenor.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvenor.AppTest;
import com.pelvenor.ErrorHandler;
import com.pelvenor.Globals;
import com.pelvenor.R;
import com.pelvenor.Utils;

import java.io.File;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class EventLogTest extends AppTest {

	private ActivityController<EventLogActivity> open() {
		return Robolectric.buildActivity(EventLogActivity.class).setup();
	}

	private static String shown(EventLogActivity log) {
		return ((TextView) log.findViewById(R.id.output)).getText().toString();
	}

	@Test
	public void eventsReachLogFileAndScreenNewestFirst() throws Exception {
		// In the file the severity name comes before the text, here Information.
		Utils.addEvent("Deer seen", app, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
		ErrorHandler.getInstance().handle(new IllegalStateException("camera lost"));
		String file = Utils.getStringFromFile(new File(Utils.getPelveNorAppFolder(), Utils.getLogFileName()).getPath());
		assertTrue(file, file.contains(":Information:Deer seen\n"));
		String text = shown(open().get());
		// DOTALL lets .* cross lines. The later error, tagged 2, must appear before the earlier
		// information event, tagged 3.
		assertTrue(text, Pattern.compile(": 2: [^\n]*camera lost.*\n.*: 3: Deer seen\n", Pattern.DOTALL).matcher(text).find());
	}

	@Test
	public void clearAsksAndDeletesOnlyOnYes() {
		Utils.addEvent("Deer seen", app, 3);
		ActivityController<EventLogActivity> screen = open();
		EventLogActivity log = screen.get();
		log.findViewById(R.id.btnClearLog).performClick();
		// After answering no, the dialog flag is cleared and the event stays both on screen and in
		// the database.
		answer(AlertDialog.BUTTON_NEGATIVE);
		idle();
		assertFalse(Globals.mClearLogDialogCalled);
		assertTrue(shown(log).contains("Deer seen"));
		assertTrue(events().contains("Deer seen"));

		log.findViewById(R.id.btnClearLog).performClick();
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		// Pause and resume keep the same dialog. Recreating the activity shows a new one, and yes
		// on it deletes the events, leaving only the count of deleted rows.
		screen.pause().resume();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		log = screen.recreate().get();
		assertNotSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		answer(AlertDialog.BUTTON_POSITIVE);
		idle();
		assertFalse(Globals.mClearLogDialogCalled);
		assertFalse(shown(log).contains("Deer seen"));
		assertTrue(events().matches("\\d+ Events deleted\n"));
	}

	@Test
	public void sendToDeveloperCloseAndBackLeaveTheScreen() {
		Utils.addEvent("Deer seen", app, 3);
		EventLogActivity log = open().get();
		log.findViewById(R.id.btnSendToDeveloper).performClick();
		// The send button starts a chooser wrapping an ACTION_SEND intent whose text holds the
		// log, then finishes the screen.
		Intent chooser = nextActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Deer seen"));
		assertTrue(log.isFinishing());

		EventLogActivity closed = open().get();
		((ViewGroup) closed.findViewById(R.id.btnClearLog).getParent()).getChildAt(2).performClick();
		assertTrue(closed.isFinishing());
		EventLogActivity back = open().get();
		assertTrue(shadowOf(back).clickMenuItem(R.id.menu_back));
		assertTrue(back.isFinishing());
	}

	@Test
	public void deleteLastRowsKeepsTheNewestAndCountsTheRest() {
		EventDataSQLHelper helper = new EventDataSQLHelper(app);
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("events", null, null);
		// The 1500 rows are inserted inside one transaction.
		db.beginTransaction();
		for (int i = 0; i < 1500; i++) {
			ContentValues row = new ContentValues();
			row.put("title", "e" + i);
			db.insert("events", null, row);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		// deleteLastRows removes the oldest rows and returns how many. The first row left is e
		// plus that count, so e0 up to the one before it are gone. A second call finds nothing
		// more to remove and returns 0.
		int deleted = helper.deleteLastRows();
		assertTrue(deleted > 0);
		String[] left = events().split("\n");
		assertEquals(1500 - deleted, left.length);
		assertEquals("e" + deleted, left[0]);
		assertEquals(0, new EventDataSQLHelper(app).deleteLastRows());
	}
}
