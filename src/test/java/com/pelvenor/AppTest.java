package com.pelvenor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.pelvenor.log.EventDataSQLHelper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared set-up: the app as Robolectric starts it, its process-wide state reset, and on request
 * GreenMail as the mail servers and MockFtpServer as the FTP server (SMTP on 3025, IMAPS on 993 for imap.gmail.com). Conscrypt is off:
 * GreenMail's IMAPS asks for cipher suites that only the JDK's own SSL provider has.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTest {
	protected Application app;
	protected GreenMail mail;
	protected FakeFtpServer ftp;

	@Before
	public void resetState() {
		app = RuntimeEnvironment.getApplication();
		Globals.mMotionDetectionStatus = Globals.MOTION_DETECTION_STATUS_UNKNOWN;
		Globals.mQuitDialogCalled = false;
		Globals.mClearLogDialogCalled = false;
		Globals.mLowBatteryAlarmed = false;
		Globals.PREF_MEDIA_FOLDER = "";
		Globals.PREF_ENABLE_EMAIL = false;
		Globals.PREF_ENABLE_FTP = false;
		Globals.PREF_ENABLE_SHUTTER = true;
		Globals.PREF_ALLOW_REMOTE_CONTROL = false;
		Globals.PREF_ENABLE_READ_EMAIL_COMMANDS = false;
		Globals.PREF_ENABLE_SCHEDULER = false;
		Globals.PREF_ENABLE_LOCATION = false;
		Globals.PREF_SENSITIVITY = 1500;
		Globals.PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS = 10;
		Globals.PREF_PICTURE_BURST = 1;
		Globals.PREF_SEND_EMAIL_LOWRES = true;
		Globals.gCloseDetectionAtOnPause = true;
		Singleton.mCameraBusy = false;
		Singleton.mEmailBusy = false;
		Singleton.mSendingEmailData = false;
		Singleton.mSendingFtpData = false;
		Singleton.mEmailCommandReaderBusy = false;
		Singleton.mSmsReceiverServiceIsRunning = false;
	}

	@After
	public void stopServers() {
		ShadowPausedAsyncTask.overrideExecutor(null);
		if (mail != null) mail.stop();
		if (ftp != null) ftp.stop();
	}

	/** Starts GreenMail and points the mail settings at it. */
	protected void startMail() {
		ServerSetup[] servers = { new ServerSetup(3025, "127.0.0.1", "smtp"), new ServerSetup(993, "127.0.0.1", "imaps") };
		for (ServerSetup server : servers) server.setServerStartupTimeout(10000);
		mail = new GreenMail(servers);
		mail.start();
		mail.setUser("cam@localhost", "cam", "secret");
		Globals.PREF_ENABLE_EMAIL = true;
		Globals.PREF_EMAIL_SERVER_NAME = "127.0.0.1";
		Globals.PREF_EMAIL_SERVER_PORT = "3025";
		Globals.PREF_EMAIL_USE_SSL = false;
		Globals.PREF_REQUIRE_SIGN_IN = true;
		Globals.PREF_EMAIL_USERNAME = "cam";
		Globals.PREF_EMAIL_PASSWORD = "secret";
		Globals.PREF_EMAIL_FROM = "cam@localhost";
		Globals.PREF_EMAIL_TO = "owner@localhost";
	}

	/** Starts a fake FTP server on port 21 (user cam, home /) and points the FTP settings at it. */
	protected UnixFakeFileSystem startFtp() {
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/"));
		ftp = new FakeFtpServer();
		ftp.setServerControlPort(21);
		ftp.setFileSystem(files);
		ftp.addUserAccount(new UserAccount("cam", "secret", "/"));
		ftp.start();
		Globals.PREF_ENABLE_FTP = true;
		Globals.PREF_FTP_HOST = "127.0.0.1";
		Globals.PREF_FTP_USERNAME = "cam";
		Globals.PREF_FTP_PASSWORD = "secret";
		Globals.PREF_FTP_DIRECTORY = "";
		return files;
	}

	/** Runs AsyncTasks' background work on the calling thread. */
	protected void runTasksInline() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most thirty seconds. */
	protected void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** The titles of the event log, oldest first, one a line. */
	protected String events() {
		StringBuilder text = new StringBuilder();
		try (Cursor c = new EventDataSQLHelper(app).getReadableDatabase().query("events", null, null, null, null, null, "_id")) {
			while (c.moveToNext()) text.append(c.getString(3)).append('\n');
		}
		return text.toString();
	}

	/** The next activity the app started, or null. */
	protected Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** The class name of the next activity the app started, or null. */
	protected String started() {
		Intent intent = nextActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Clicks a button of the dialog shown last. */
	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}
}
