/*
 * Sends real SMS_RECEIVED broadcasts, built as raw GSM PDUs, to a running SmsReceiverService and
 * checks which commands take effect. The @Before method enables remote control for one allowed
 * number, clears the stored sender and creates the service. A command works only from that number
 * while remote control is on. The commands tested stop detection, turn on the email reader with
 * its alarm, and mail the status.
 */
package com.pelvenor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.pelvenor.AppTest;
import com.pelvenor.EmailAlarmReceiver;
import com.pelvenor.Globals;
import com.pelvenor.Singleton;

import java.io.ByteArrayOutputStream;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Remote control by SMS: real SMS_RECEIVED broadcasts to the running SmsReceiverService. */
public class SmsTest extends AppTest {
	private static final String OWNER = "+358401234567";
	private ServiceController<SmsReceiverService> service;

	@Before
	public void startService() {
		Globals.PREF_ALLOW_REMOTE_CONTROL = true;
		Globals.PREF_SMS_REMOTE_PHONE_NUMBER = OWNER;
		// Cleared so a test can see the sender stored by an accepted command.
		Singleton.mSmsFromPhoneNumber = "";
		service = Robolectric.buildService(SmsReceiverService.class).create();
	}

	/** Broadcasts a GSM SMS-DELIVER PDU from an international number, text in GSM 7-bit. */
	private void sms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		// The leading + is dropped, and the 0x91 type byte written next marks the number as
		// international.
		String digits = from.substring(1);
		pdu.write(0); // no SMSC
		pdu.write(0x04); // SMS-DELIVER, no more messages
		pdu.write(digits.length());
		pdu.write(0x91);
		// Digits are packed two per byte, the second digit in the high nibble, with F padding an
		// odd count: "12345" gives 0x21, 0x43, 0xF5.
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | digits.charAt(i) - '0');
		}
		pdu.write(0); // PID
		pdu.write(0); // DCS: GSM 7-bit
		pdu.write(new byte[] { 0x52, 0x10, 0x51, 0x21, 0x43, 0x65, 0 }, 0, 7); // 25-01-15 12:34:56
		// The length counts characters (septets), not bytes.
		pdu.write(text.length());
		// Packs each 7-bit code after the bits already held and writes every full byte. "ST"
		// (0x53, 0x54) gives 0x53, then 0x2A from the six bits left over.
		int acc = 0, bits = 0;
		for (char c : text.toCharArray()) { // A-Z, 0-9 and space have their ASCII codes in GSM 7-bit
			acc |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) pdu.write(acc & 0xFF);
		}
		if (bits > 0) pdu.write(acc);
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		intent.putExtra("pdus", new Object[] { pdu.toByteArray() });
		// Tells the platform to parse the PDU in the 3GPP (GSM) format.
		intent.putExtra("format", "3gpp");
		app.sendBroadcast(intent);
		idle();
	}

	@Test
	public void stopDetectionOnlyFromAllowedNumber() {
		assertTrue(Singleton.mSmsReceiverServiceIsRunning);
		// A different number, and then remote control switched off, both leave the status
		// unchanged.
		sms("+358409999999", "STOP DETECTION");
		Globals.PREF_ALLOW_REMOTE_CONTROL = false;
		sms(OWNER, "STOP DETECTION");
		assertEquals(Globals.MOTION_DETECTION_STATUS_UNKNOWN, Globals.mMotionDetectionStatus);

		Globals.PREF_ALLOW_REMOTE_CONTROL = true;
		// Only the allowed number with remote control on requests the stop, and that number is
		// stored as the last sender.
		sms(OWNER, "STOP DETECTION");
		assertEquals(Globals.MOTION_DETECTION_STATUS_REQUEST_STOP, Globals.mMotionDetectionStatus);
		assertEquals(OWNER, Singleton.mSmsFromPhoneNumber);

		// Destroying the service clears its running flag.
		service.destroy();
		assertFalse(Singleton.mSmsReceiverServiceIsRunning);
	}

	@Test
	public void startEmailReaderTurnsReaderOn() {
		// The command turns the preference on in memory and in stored preferences, and schedules
		// an alarm aimed at EmailAlarmReceiver.
		sms(OWNER, "START EMAIL READER");
		assertTrue(Globals.PREF_ENABLE_READ_EMAIL_COMMANDS);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("prefReadEmailCommands", false));
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(EmailAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void viewStatusSendsStatusMail() throws Exception {
		startMail();
		runTasksInline();
		// The status goes out as a mail, with the status text in body part 0.
		sms(OWNER, "VIEW STATUS");
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals("Command received by email", received[0].getSubject());
		assertTrue(((Multipart) received[0].getContent()).getBodyPart(0).getContent().toString().contains("PHONE STATUS"));
	}
}
