/*
 * Runs motion detection end to end. The @Before method primes the detector with a black frame,
 * starts detection through CommandMethods and builds MotionDetectionActivity from the started
 * intent. It then creates the activity's preview surface and takes the camera and the static
 * processing flag by reflection. Tests push NV21 preview frames through the camera callback with
 * feed(), which waits for each detection thread. They check saved JPEGs, mails, FTP uploads, the
 * on-screen count, stopping and camera release, and the last test checks YUV-to-RGB decoding on
 * tiny frames.
 */
package com.pelvenor.detection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.pelvenor.AppTest;
import com.pelvenor.CommandMethods;
import com.pelvenor.Globals;
import com.pelvenor.PelveNorStatus;
import com.pelvenor.R;
import com.pelvenor.Utils;
import com.pelvenor.ui.IdleActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

public class DetectionTest extends AppTest {
	/**
	 * Size of both the surface and every fed frame: 640×480 = 307200 pixels.
	 */
	private static final int W = 640, H = 480;
	private ActivityController<MotionDetectionActivity> controller;
	private Camera camera;
	private AtomicBoolean processing;
	private FakeSurfaceHolder holder;

	@Before
	public void startDetection() throws Exception {
		// No delay after a burst, one picture per burst and sensitivity 10, so the on-screen count
		// ends in /0010.
		Globals.PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS = 0;
		Globals.PREF_SENSITIVITY = 10;
		Globals.PREF_PICTURE_BURST = 1;
		Globals.gCloseDetectionAtOnPause = true;
		// RgbMotionDetection keeps the last frame in a static field: make it a black frame
		new RgbMotionDetection().detect(ImageProcessing.decodeYUV420SPtoRGB(frame(0), W, H), W, H);
		runTasksInline();
		CommandMethods.startDetection(app);
		controller = Robolectric.buildActivity(MotionDetectionActivity.class, nextActivity()).setup();
		holder = shadowOf((SurfaceView) controller.get().findViewById(R.id.preview)).getFakeSurfaceHolder();
		// Calls surfaceCreated on a copy of the callback list, so a callback that adds or removes
		// callbacks cannot break the loop. The surface change that follows gives the activity its
		// 640×480 size.
		for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, W, H);
		camera = (Camera) field(MotionDetectionActivity.class, "camera").get(controller.get());
		// processing is static, so it is read with a null target.
		processing = (AtomicBoolean) field(MotionDetectionActivity.class, "processing").get(null);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** An NV21 frame of one grey level. */
	private static byte[] frame(int y) {
		// NV21 holds a luma plane of W*H bytes followed by W*H/2 bytes of interleaved chroma:
		// 640*480*3/2 = 460800 bytes. Chroma 128 is neutral, so the frame is pure grey at level y.
		byte[] nv21 = new byte[W * H * 3 / 2];
		for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i < W * H ? y : 128);
		return nv21;
	}

	/** Delivers a preview frame and waits until its detection thread is done. */
	private void feed(byte[] frame) throws Exception {
		// The time is cleared first, so await() passes only once this frame's thread has set it
		// again and the processing flag is back to false.
		Globals.mDetectionOnLastTimeInMillis = 0;
		shadowOf(camera).invokePreviewCallback(frame);
		await(() -> Globals.mDetectionOnLastTimeInMillis != 0 && !processing.get());
	}

	private String[] pictures() {
		return new File(Utils.getPelveNorMediaFolder()).list((d, n) -> n.endsWith(".jpg"));
	}

	private String display() {
		// Half a second of looper time lets posted UI updates reach the text view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		return ((TextView) controller.get().findViewById(R.id.txtDetectionPercent)).getText().toString();
	}

	@Test
	public void motionSavesMailsAndUploadsPicture() throws Exception {
		startMail();
		UnixFakeFileSystem files = startFtp();
		// A black frame followed by a grey 128 frame changes every pixel. The event therefore
		// reports 307200 changed pixels, sensitivity 10 and the picture size.
		feed(frame(0));
		feed(frame(128));
		// Waits until one picture exists in the media folder, on the FTP server and in a mail,
		// since these finish on other threads.
		await(() -> pictures().length == 1 && files.exists("/" + pictures()[0]) && mail.getReceivedMessages().length > 0);
		String name = pictures()[0];
		byte[] jpeg = Files.readAllBytes(new File(Utils.getPelveNorMediaFolder(), name).toPath());
		// FF D8 is the JPEG start-of-image marker.
		assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
		assertTrue(events(), events().contains("New detection triggered (" + W * H + "/10/" + W * H + ") picture 640x480 "));
		// the first mail is the picture's; the upload's notice may follow it
		MimeMessage picture = mail.getReceivedMessages()[0];
		assertTrue(picture.getSubject().startsWith("New detection triggered"));
		// Body part 1 is the attachment, named like the saved file.
		assertEquals(name, ((Multipart) picture.getContent()).getBodyPart(1).getFileName());
		// The count is shown against the sensitivity padded to four digits.
		assertTrue(display(), display().contains("Detection: " + W * H + "/0010"));
		assertFalse(events(), events().contains("Error: "));
	}

	@Test
	public void equalFramesSaveNothing() throws Exception {
		// Two black frames in a row: nothing is saved or mailed.
		feed(frame(0));
		feed(frame(0));
		idle();
		assertEquals(0, pictures().length);
		assertTrue(display(), display().contains("Detection: 0001/0010"));
		assertFalse(events().contains("New detection triggered"));
	}

	@Test
	public void stopRequestOpensIdleActivity() throws Exception {
		// After the stop request, the next frame finishes the activity and starts IdleActivity.
		CommandMethods.stopDetection();
		feed(frame(0));
		assertTrue(controller.get().isFinishing());
		Intent idle = nextActivity();
		assertEquals(IdleActivity.class.getName(), idle.getComponent().getClassName());
		// Taking the activity through pause, stop and destroy releases the camera and reports the
		// status as stopped.
		controller.pause().stop().destroy();
		assertTrue(shadowOf(camera).isReleased());
		assertTrue(PelveNorStatus.GetStatus().contains("Motion detection status: Stopped"));
		Robolectric.buildActivity(IdleActivity.class, idle).setup();
		assertFalse(events(), events().contains("Error: "));
	}

	@Test
	public void previewTakesTheLargestFittingPreviewSize() {
		Camera.Parameters p = camera.getParameters();
		// The supported list is rebuilt with two sizes. For a 1024×768 surface, 800×600 is the
		// largest that fits.
		shadowOf(p).initSupportedPreviewSizes();
		shadowOf(p).addSupportedPreviewSize(320, 240);
		shadowOf(p).addSupportedPreviewSize(800, 600);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 1024, 768);
		assertEquals(800, camera.getParameters().getPreviewSize().width);
	}

	@Test
	public void cameraKeptOpenAtStopIsReleasedAtDestroy() {
		// With the close-at-pause option off, pause and stop keep the camera open and only destroy
		// releases it.
		Globals.gCloseDetectionAtOnPause = false;
		controller.pause().stop();
		assertFalse(shadowOf(camera).isReleased());
		controller.destroy();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void nv21FrameDecodesToColours() {
		// 4x2 frame: left pixel pair pure red (Y=81, U=90, V=240), right pair white (Y=255, U=V=128)
		byte[] nv21 = { 81, 81, (byte) 255, (byte) 255, 81, 81, (byte) 255, (byte) 255, (byte) 240, 90, (byte) 128, (byte) 128 };
		// The eight luma bytes come first, then one V,U pair per 2×2 block. In the row-major
		// 4-wide result, indices 0,1,4,5 are the left block and 2,3,6,7 the right.
		int[] rgb = ImageProcessing.decodeYUV420SPtoRGB(nv21, 4, 2);
		for (int i : new int[] { 2, 3, 6, 7 }) assertEquals(Color.WHITE, rgb[i]);
		for (int i : new int[] { 0, 1, 4, 5 }) {
			assertTrue(Color.red(rgb[i]) >= 250 && Color.green(rgb[i]) <= 5 && Color.blue(rgb[i]) <= 5 && Color.alpha(rgb[i]) == 255);
		}
		// A 2×2 frame with Y 0 and neutral chroma decodes to opaque black.
		assertEquals(Color.BLACK, ImageProcessing.decodeYUV420SPtoRGB(new byte[] { 0, 0, 0, 0, (byte) 128, (byte) 128 }, 2, 2)[3]);
		Bitmap bitmap = ImageProcessing.rgbToBitmap(rgb, 4, 2);
		assertTrue(bitmap.isMutable());
		// getPixel(1,1) is index 1*4+1 = 5, and getPixel(3,0) is index 3.
		assertEquals(rgb[5], bitmap.getPixel(1, 1));
		assertEquals(Color.WHITE, bitmap.getPixel(3, 0));
	}
}
