package com.pelvenor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSurfaceView;

public class PictureTest extends AppTest {
	/** Runs TakePictureActivity as started by the intent, up to the picture, and returns the new files of the media folder. */
	private List<String> takePicture(Intent intent) {
		List<String> before = Arrays.asList(new File(Utils.getPelveNorMediaFolder()).list());
		TakePictureActivity activity = Robolectric.buildActivity(TakePictureActivity.class, intent).setup().get();
		assertTrue(Singleton.mCameraBusy);
		SurfaceView preview = activity.findViewById(R.id.preview);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		idle();
		assertTrue(activity.isFinishing());
		assertFalse(Singleton.mCameraBusy);
		List<String> files = new ArrayList<>(Arrays.asList(new File(Utils.getPelveNorMediaFolder()).list()));
		files.removeAll(before);
		return files;
	}

	private Intent command(int command) {
		return new Intent(app, TakePictureActivity.class).putExtra("Command", command);
	}

	private Camera.Size pictureSize() {
		Camera camera = Camera.open();
		Camera.Size size = camera.getParameters().getPictureSize();
		camera.release();
		return size;
	}

	@Test
	public void pictureByEmailIsSavedAndMailedAtItsResolution() throws Exception {
		startMail();
		runTasksInline();
		List<String> saved = takePicture(command(Command.TAKE_LOWRES_PICTURE_AND_SEND_BY_EMAIL));
		assertEquals(1, saved.size());
		assertTrue(saved.get(0).endsWith(".jpg"));
		assertEquals(640, pictureSize().width);
		MimeMessage[] received = mail.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals(saved.get(0), ((Multipart) received[0].getContent()).getBodyPart(1).getFileName());
		assertTrue(events().contains("taken by command 4"));

		saved = takePicture(command(Command.TAKE_HIGHRES_PICTURE_AND_SEND_BY_EMAIL));
		assertEquals(800, pictureSize().width);
		assertEquals(600, pictureSize().height);
		assertEquals(2, mail.getReceivedMessages().length);
	}

	@Test
	public void ftpCommandUploadsThePictureOneAtATime() throws Exception {
		runTasksInline();
		startMail();
		UnixFakeFileSystem files = startFtp();
		files.add(new DirectoryEntry("/pics"));
		Globals.PREF_FTP_DIRECTORY = "/pics";
		CommandMethods.takeLowResPictureAndSendByFtp(app);
		Intent intent = nextActivity();
		assertEquals(Command.TAKE_LOWRES_PICTURE_AND_SEND_BY_FTP, intent.getIntExtra("Command", 0));
		List<String> saved = takePicture(intent);
		assertEquals(saved, files.listNames("/pics"));
		assertTrue(events().contains("Successfully uploaded data."));
		assertFalse(Singleton.mSendingFtpData);
		assertEquals("New image sent by ftp", mail.getReceivedMessages()[0].getSubject());

		// a second upload while one runs is skipped, and mails nothing
		Singleton.mSendingFtpData = true;
		takePicture(intent);
		assertEquals(1, files.listNames("/pics").size());
		assertTrue(Singleton.mSendingFtpData);
		assertEquals(1, mail.getReceivedMessages().length);

		// a failed upload mails nothing either
		Singleton.mSendingFtpData = false;
		Globals.PREF_FTP_PASSWORD = "wrong";
		takePicture(intent);
		assertFalse(Singleton.mSendingFtpData);
		assertEquals(1, mail.getReceivedMessages().length);
	}

	@Test
	public void ftpCommandWithFtpOffStartsNothing() {
		CommandMethods.takeLowResPictureAndSendByFtp(app);
		assertNull(nextActivity());
		assertTrue(events().contains("FTP not enabled at settings"));
	}
}
