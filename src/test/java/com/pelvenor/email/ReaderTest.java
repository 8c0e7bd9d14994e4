/*
 * Exercises reading commands from a mailbox. deliver() drops a message from a given sender into
 * the cam account's inbox, and fireAlarm() calls EmailAlarmReceiver directly and lets the read
 * run. The tests then check the seen flag in that inbox, replies in the owner's inbox, preference
 * changes and logged events. The busy flag and start time in Singleton decide whether an alarm
 * starts a new read or treats the running one as stuck.
 */
package com.pelvenor.email;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.pelvenor.AppTest;
import com.pelvenor.EmailAlarmReceiver;
import com.pelvenor.Globals;
import com.pelvenor.Singleton;

import java.util.List;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

/** The email command reader: EmailAlarmReceiver → ReadEmailAsyncTask over IMAPS (GreenMail). */
public class ReaderTest extends AppTest {

	/**
	 * The mail server is up and tasks run inline, so one fireAlarm() completes a full read.
	 */
	private void startReader() {
		startMail();
		runTasksInline();
	}

	private void deliver(String subject) throws Exception {
		deliver(subject, "owner@localhost");
	}

	private void deliver(String subject, String from) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(from);
		m.setSubject(subject);
		m.setText("");
		// The message goes straight into the cam user's store, and getReceivedMessages() still
		// counts it.
		mail.getManagers().getUserManager().getUser("cam").deliver(m);
	}

	private void fireAlarm() {
		new EmailAlarmReceiver().onReceive(app, new Intent(app, EmailAlarmReceiver.class));
		idle();
	}

	private List<StoredMessage> inbox(String email) throws Exception {
		GreenMailUser user = mail.getManagers().getUserManager().getUserByEmail(email);
		return mail.getManagers().getImapHostManager().getInbox(user).getMessages();
	}

	@Test
	public void viewStatusMailIsReadAndAnswered() throws Exception {
		startReader();
		// email off: the command is read, but nothing is sent and a warning is logged
		Globals.PREF_ENABLE_EMAIL = false;
		deliver("VIEW STATUS");
		fireAlarm();
		// The command was read and marked seen even though no reply could be sent.
		assertTrue(inbox("cam@localhost").get(0).isSet(Flags.Flag.SEEN));
		assertEquals(1, mail.getReceivedMessages().length); // only the command itself
		assertTrue(events().contains("sendAsyncMail called, email not enabled. Subject Command received by email"));

		Globals.PREF_ENABLE_EMAIL = true;
		deliver("VIEW STATUS");
		fireAlarm();
		assertTrue(inbox("cam@localhost").get(1).isSet(Flags.Flag.SEEN));
		List<StoredMessage> replies = inbox("owner@localhost");
		assertEquals(1, replies.size());
		MimeMessage reply = replies.get(0).getMimeMessage();
		assertEquals("Command received by email", reply.getSubject());
		// Body part 0 of the reply holds the status text.
		assertTrue(((Multipart) reply.getContent()).getBodyPart(0).getContent().toString().contains("PHONE STATUS"));
		assertFalse(Singleton.mEmailCommandReaderBusy);
	}

	@Test
	public void detectionLevelIsSetOnlyWithinRange() throws Exception {
		startReader();
		deliver("SET DETECTION LEVEL=200");
		deliver("SET DETECTION LEVEL=0");
		fireAlarm(); // oldest first
		assertEquals(200, Globals.PREF_SENSITIVITY);
		// The second alarm reads the 0 command. It is marked seen but rejected, so 200 stays both
		// in Globals and in the stored preference string.
		fireAlarm();
		assertTrue(inbox("cam@localhost").get(1).isSet(Flags.Flag.SEEN));
		assertEquals(200, Globals.PREF_SENSITIVITY);
		assertEquals("200", PreferenceManager.getDefaultSharedPreferences(app).getString("prefSensitivity", null));
	}

	@Test
	public void commandFromAnotherSenderIsIgnored() throws Exception {
		startReader();
		deliver("SET DETECTION LEVEL=300", "Stranger <stranger@localhost>");
		fireAlarm();
		assertTrue(inbox("cam@localhost").get(0).isSet(Flags.Flag.SEEN));
		// The sender does not match, so the message is only marked seen. The level keeps its
		// earlier 1500, and the ignored command is logged with the full From text.
		assertEquals(1500, Globals.PREF_SENSITIVITY);
		assertTrue(events().contains("Ignored command SET DETECTION LEVEL=300 from Stranger <stranger@localhost> by email"));
	}

	@Test
	public void busyReaderStartsNoSecondUntilStuck() {
		// A reader marked busy and started just now makes the alarm do nothing: no read starts and
		// the flag stays set.
		Singleton.mEmailCommandReaderBusy = true;
		Singleton.mStartedEmailCommandReaderAtInMillis = System.currentTimeMillis();
		fireAlarm();
		assertTrue(Singleton.mEmailCommandReaderBusy);
		assertFalse(events().contains("Reading email"));

		// busy for over 15 minutes: stuck, so the flag is cleared and the alarm set again
		Globals.PREF_ENABLE_READ_EMAIL_COMMANDS = true;
		// 16 minutes is past the 15-minute limit, so the flag is cleared and, with reading
		// enabled, the alarm is set again.
		Singleton.mStartedEmailCommandReaderAtInMillis = System.currentTimeMillis() - 16 * 60 * 1000;
		fireAlarm();
		assertFalse(Singleton.mEmailCommandReaderBusy);
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}
}
