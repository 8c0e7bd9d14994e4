package com.pelvenor;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelvenor.ftp.UploadFileAsyncTask;
import com.pelvenor.log.EventLogSeverity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes one picture on command (extra "Command"), saves it in the media folder and, as the command
 * says, mails it or uploads it by FTP.
 */
public class TakePictureActivity extends Activity implements SurfaceHolder.Callback {
	private Camera mCamera;
	private int mCommand;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Singleton.mCameraBusy = true;
			mCommand = getIntent().getIntExtra("Command", Command.TAKE_LOWRES_PICTURE);
			setContentView(R.layout.take_picture);
			mCamera = Utils.getCameraInstance();
			if (mCamera == null) {
				Utils.addEvent("Camera not available, cannot take picture", this, EventLogSeverity.EVENT_LOG_SEVERITY_ERROR);
				done();
				return;
			}
			((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
			done();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			Camera.Parameters parameters = mCamera.getParameters();
			if (mCommand == Command.TAKE_HIGHRES_PICTURE_AND_SEND_BY_EMAIL
					|| mCommand == Command.TAKE_HIGHRES_PICTURE_AND_SEND_BY_FTP) {
				Camera.Size largest = null;
				for (Camera.Size size : parameters.getSupportedPictureSizes()) {
					if (largest == null || size.width * size.height > largest.width * largest.height) largest = size;
				}
				parameters.setPictureSize(largest.width, largest.height);
			} else {
				parameters.setPictureSize(640, 480);
			}
			mCamera.setParameters(parameters);
			mCamera.startPreview();
			mCamera.takePicture(shutterCallback, null, jpegCallback);
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
			done();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			if (Globals.PREF_ENABLE_SHUTTER) Singleton.get().playShutter();
		}
	};

	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				File photo = new File(Utils.getPelveNorMediaFolder(), System.currentTimeMillis() + ".jpg");
				FileOutputStream fos = new FileOutputStream(photo);
				fos.write(data);
				fos.close();
				String info = "Picture " + photo.getAbsolutePath() + " taken by command " + mCommand;
				Utils.addEvent(info, null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
				if (mCommand == Command.TAKE_LOWRES_PICTURE_AND_SEND_BY_EMAIL
						|| mCommand == Command.TAKE_HIGHRES_PICTURE_AND_SEND_BY_EMAIL) {
					Utils.sendAsyncMail(getApplicationContext(), info, "", photo.getAbsolutePath());
				} else if (mCommand == Command.TAKE_LOWRES_PICTURE_AND_SEND_BY_FTP
						|| mCommand == Command.TAKE_HIGHRES_PICTURE_AND_SEND_BY_FTP) {
					new UploadFileAsyncTask(getApplicationContext(), true).execute(photo.getAbsolutePath(), "", "");
				}
			} catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
			}
			done();
		}
	};

	private void done() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}
		Singleton.mCameraBusy = false;
		finish();
	}
}
