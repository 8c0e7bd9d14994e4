/*
 * Runs camera motion detection. Each preview frame is handed to a DetectionThread, which converts
 * it to RGB and asks the detector how many pixels changed. When the change passes the sensitivity,
 * or a burst is still running, and the cooldown has passed, the frame is saved as a JPEG by
 * SavePhotoTask, which may then email or FTP it. Static volatile fields are shared between the UI
 * thread, the frame threads and the 500 ms display refresh. onResume opens the camera and the
 * preview, and cleanup at stop either releases the camera or leaves it for onDestroy. A scheduler
 * end time or a REQUEST_STOP status makes a frame thread finish the activity and open
 * IdleActivity.
 */
package com.pelvenor.detection;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvenor.ErrorHandler;
import com.pelvenor.Globals;
import com.pelvenor.R;
import com.pelvenor.ScreenReceiver;
import com.pelvenor.Singleton;
import com.pelvenor.Utils;
import com.pelvenor.ftp.UploadFileAsyncTask;
import com.pelvenor.log.EventLogSeverity;
import com.pelvenor.tasks.Task;
import com.pelvenor.ui.IdleActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class MotionDetectionActivity extends Activity {
	private Camera camera;
	
	/**
	 * Pictures left in the current burst: 0 after onResume, set to PREF_PICTURE_BURST when a new
	 * burst starts, and counted down while above 1; a value above 1 makes a frame take a picture
	 * even without motion.
	 */
	private volatile static int mPicsToTake=0;
	/**
	 * True while the picture being taken continues an earlier burst rather than starting a new
	 * one.
	 */
	private volatile static boolean mBurstInProgress=false;
	/**
	 * Set true by the frame thread's stop sequence and reset in onDestroy.
	 */
	private volatile static boolean mForceCleanAtOnPause=false;
	private boolean mCleanUpCalled=false;
	private volatile int time_left_after_taking_pictures=0;
	/**
	 * Latest detector result, written by frame threads and shown by PeriodicDisplayUpdate.
	 */
	private volatile static int pixelDiff=0;
	/**
	 * Epoch milliseconds before which no picture may be taken; set to now plus
	 * PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS*1000 on resume and after each picture, so a 5 s
	 * delay gives now+5000.
	 */
	private volatile static long mTimeAfterPicsCanBeTakenAgain=0;
	/**
	 * Static handle so the static DetectionThread can finish the running activity.
	 */
	private static Activity activity=null;
	/**
	 * Set by a frame thread when a picture is saved and cleared by the display refresh once the
	 * cooldown ends, so the label shows only during that cooldown.
	 */
	private volatile static boolean mImageTaken=false;
	/**
	 * Shared by all frame threads so only one frame is analysed at a time.
	 */
	private volatile static AtomicBoolean processing = new AtomicBoolean(false);
	/**
	 * Time of the last picture; a new one needs more than 1000 ms after it.
	 */
	private static long mReferenceTime=0;
	/**
	 * Created in onResume whenever the preview is built, then shared by every frame thread.
	 */
	private static IMotionDetection detector = null;
	/**
	 * Bound to the UI thread in onResume and nulled in cleanup; it drives the display refresh
	 * loop.
	 */
	private static Handler mHandler=null;
    private PeriodicDisplayUpdate mPeriodicUpdate;

	private SurfaceView preview = null;
	private SurfaceHolder previewHolder = null;
	private TextView mDetectionPercent=null;
	private TextView txtImageTaken=null;
	BroadcastReceiver mReceiver = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			activity=MotionDetectionActivity.this;
			mCleanUpCalled=false;
			// The status stays STARTING_UP until the first processed frame sets it to RUNNING.
			Globals.mMotionDetectionStatus=Globals.MOTION_DETECTION_STATUS_STARTING_UP;
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			mReceiver = new ScreenReceiver();
			// Registered here and unregistered in onDestroy, so it covers the whole life of the
			// activity.
			registerReceiver(mReceiver, filter);
			// Android requires the window feature to be requested before setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.camera);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
			mDetectionPercent=(TextView)findViewById(R.id.txtDetectionPercent);
			txtImageTaken=(TextView)findViewById(R.id.txtImageTaken);
			
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			Log.d("PelveNor","MotionDetectionActivity.onDestroy()");
			// Pairs with the registration in onCreate.
			unregisterReceiver(mReceiver);
			mForceCleanAtOnPause=false;
			Utils.addEvent("MotionDetectionActivity.onDestroy(), shutting preview and camera off ScreenReceiver.wasScreenOn="+ScreenReceiver.wasScreenOn, null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
			Log.d("PelveNor","this is when onDestroy() ");
			Globals.mMotionDetectionStatus=Globals.MOTION_DETECTION_STATUS_STOPPED;
			// a camera kept open at stop is released here
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
				// Clearing the busy flag lets other camera users open it again.
				Singleton.mCameraBusy = false;
			}
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("PelveNor","MotionDetectionActivity.onRestart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			Log.v("PelveNor","MotionDetectionActivity.onstop TOIMIIIKOOO?");
			Log.v("PelveNor","mCleanUpCalled="+mCleanUpCalled);
			// Cleanup runs at every stop, so leaving the screen stops the display refresh and may
			// release the camera.
			cleanup();
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}	
	}
		
	@Override
	public void onResume() {
		super.onResume();
		try {
			// Per-session state is reset so a new session starts with no burst pending and no
			// "taken" label.
			mImageTaken=false;
			mPicsToTake=0;
			Log.d("PelveNor","MotionDetectionActivity.onResume()");
			mCleanUpCalled=false;
			Globals.mMotionDetectionStatus=Globals.MOTION_DETECTION_STATUS_STARTING_UP;
			// A camera kept open across stop is reused; otherwise a new instance is opened.
			if (camera ==null) camera=Utils.getCameraInstance();
			// Starts a background countdown of PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS+1
			// one-second steps.
			new SetDetectionOnAsyncTask().execute(null,null,null);

			// The preview is null at first start and after cleanup has released the camera, so the
			// surface callback and a new detector are set up only then.
			if (preview==null) 
			{
				Log.d("PelveNor","onResume() starting up preview");
				preview=(SurfaceView) findViewById(R.id.preview);
				previewHolder = preview.getHolder();
				previewHolder.addCallback(surfaceCallback);
				previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				detector = new RgbMotionDetection();
			}	
			else {
				Log.d("PelveNor","onResume()preview is not null");
			}
			// Starting the cooldown here means no picture is taken during the first delay period
			// after resuming.
			mTimeAfterPicsCanBeTakenAgain=System.currentTimeMillis()+(Globals.PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS*1000);
						
			mHandler = new Handler();
	        mPeriodicUpdate = new PeriodicDisplayUpdate();
	       	// Calling run() directly draws the first update now; run then reposts itself every 500
	       	// ms.
	       	mPeriodicUpdate.run();
	        
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
	}
			
	private void cleanup() {
		try {
			Log.d("PelveNor","MotionDetectionActivity.cleanup()");
			mCleanUpCalled=false;
			
			KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
			if( myKM.inKeyguardRestrictedInputMode()) {
			    Log.v("PelveNor","cleanup screen is locked");
			} else {
			    Log.v("PelveNor","cleanup screen is NOT locked");
			}
			Log.d("PelveNor","ScreenReceiver.wasScreenOn="+ScreenReceiver.wasScreenOn);
			
			// Removing the pending runnable ends the 500 ms refresh loop before the handler is
			// dropped.
			if (mHandler!=null)  mHandler.removeCallbacks(mPeriodicUpdate);
			mPeriodicUpdate=null;
			mHandler = null;
			
			// The global flag decides whether the camera is released at stop or kept open until
			// onDestroy; the stop sequence sets it true.
			if (Globals.gCloseDetectionAtOnPause) 
			{
				Log.d("PelveNor","Closing cam detecton ..");
				if (camera ==null) camera=Utils.getCameraInstance();
				// The frame callback is cleared first so no frame reaches a released camera.
				camera.setPreviewCallback(null);
				camera.release(); 
				camera=null;
				// With preview null, the next onResume rebuilds the surface callback and the
				// detector for the new camera.
				preview=null;
				previewHolder.removeCallback(surfaceCallback);
				previewHolder=null;
				Singleton.mCameraBusy=false;
			}
			else {Log.d("PelveNor","Keeping cam detecton on..");}
			
			// The status is STOPPED after every cleanup, even when the camera stays open.
			Globals.mMotionDetectionStatus=Globals.MOTION_DETECTION_STATUS_STOPPED;
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			Log.d("PelveNor","MotionDetectionActivity.onPause()");
		} catch (Exception e) {
			ErrorHandler.getInstance().handle(e);
		}
	}
	
  	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
  		
  		@Override
        public void onPreviewFrame(byte[] data, Camera cam) {
  			try {
  			    if (data == null) return;
	            // The preview size is read for each frame because the decoder needs the frame's
	            // width and height.
	            Camera.Size size = cam.getParameters().getPreviewSize();
	            if (size == null) return;
	    		DetectionThread thread = new DetectionThread(data, size.width, size.height,MotionDetectionActivity.this);
		        thread.start();
	        } catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
			}
        }
    };
  
    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
        public void surfaceCreated(SurfaceHolder holder) {
			try {
				Log.d("PelveNor","surfaceCreated");
				// Throwable is caught below, so a failed preview setup is only logged and no
				// frames arrive.
				camera.setPreviewDisplay(previewHolder);
				camera.setPreviewCallback(previewCallback);
			}
	        catch (Throwable t) {
	               Log.e("PelveNor","Exception in setPreviewDisplay()", t);
	        }
        }
         
         // Prefers 640x480, otherwise the largest preview size that fits into the surface
         private Camera.Size getBestSize(int pWidth, int pHeight, Camera.Parameters parameters) {
                    Camera.Size bestSize = null;
                    try {
	                    // First pass: 640x480 is returned whenever it is supported, whatever the
	                    // surface size.
	                    for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
	                          Log.e("PelveNor","size.width x size.heigth="+size.width+" x ="+size.height);
	                          if (size.width == 640 && size.height == 480) {
	                                 Log.i("PelveNor","Best preview size found");
	                                 return size;
	                          }
	 
	                    }
	                    // Second pass keeps the largest area that fits the surface; for an 800x600
	                    // surface with 320x240, 720x480 and 1024x768, 1024x768 is skipped and
	                    // 720x480 (345600) beats 320x240 (76800); null if none fits.
	                    for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
	                          if (size.width <= pWidth && size.height <= pHeight) {
	                                 if (bestSize == null) {
	                                        bestSize = size;
	                                 } else {
	                                        int bestArea = bestSize.width * bestSize.height;
	                                        int newArea = size.width * size.height;
	 
	                                        if (newArea > bestArea)
	                                              bestSize = size;
	                                 }
	                          }
	                    }
                    }
                    catch (Exception e) {
						ErrorHandler.getInstance().handle(e);
					}

                    return bestSize;
            }
 
		@Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			try {
				Log.d("PelveNor","surfaceChanged");
		        Camera.Parameters parameters = camera.getParameters();
		        Camera.Size size = getBestSize(width, height, parameters);
		        // With no size found, the parameters are applied unchanged and the camera's
		        // current preview size stays.
		        if (size != null) {
		                parameters.setPreviewSize(size.width, size.height);
		                Log.d("PelveNor","Using width=" + size.width + " height=" + size.height);
		                Toast.makeText(getApplicationContext(), "Picture resolution "+size.width+" height "+size.height, Toast.LENGTH_LONG).show();
		        }
		        camera.setParameters(parameters);
		        Log.d("PelveNor","parameters="+parameters.toString());
		        // Starting the preview begins delivery of frames to previewCallback.
		        camera.startPreview();
			}
			catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
			}
        }
 
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        	try {
        		String methodName="surfaceDestroyed() ";
        		Log.d("PelveNor" ,methodName+"Started...");
        	}
			catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
			} 
        }
    };
    
	/**
	 * Refreshes the status line every 500 ms on the UI thread with the time, the detection value
	 * against the sensitivity, and any cooldown left.
	 */
	private class PeriodicDisplayUpdate implements Runnable 
    { 
    		@Override
    		public void run()  { 
    			try {
    				// Four-digit zero padding, so a pixelDiff of 37 shows as 0037.
    				DecimalFormat df = new DecimalFormat("0000");
    				df.setMinimumFractionDigits(0);
    				df.setMinimumIntegerDigits(4);
    				
    				SimpleDateFormat sdfDateTime = new SimpleDateFormat("HH:mm:ss");
    				String newtime = sdfDateTime.format(new Date(System.currentTimeMillis()));
    				StringBuffer text = new StringBuffer();
    				text.append(newtime+"   Detection: "+df.format(pixelDiff)+"/"+df.format(Globals.PREF_SENSITIVITY));
    				// Cooldown still remaining; 2400 ms is shown as TIME LEFT=2 after %.0f
    				// rounding of 2.4.
    				long waitTime=mTimeAfterPicsCanBeTakenAgain-System.currentTimeMillis();
    				if (waitTime > 0){
    					mDetectionPercent.setBackgroundColor(Color.RED);
    					String info=" TIME LEFT="+String.format( "%.0f", (float) waitTime/1000);
    					text.append(info);
    					Log.d("PelveNor",info);
    				}
    				else {
    					mDetectionPercent.setBackgroundColor(Color.WHITE);
    					// Once the cooldown is over the "new picture" flag is cleared, which hides
    					// the label below.
    					mImageTaken=false;
    				}
    				if (mImageTaken) {
    					txtImageTaken.setText("A new picture was taken");
    					txtImageTaken.setBackgroundColor(Color.WHITE);
    				}
    				else {
    					txtImageTaken.setText("");
    				}
    				mDetectionPercent.setText(text.toString());
    				// Each run schedules the next one, so the loop lasts until cleanup removes the
    				// callback.
    				mHandler.postDelayed(mPeriodicUpdate,500);
    			}
				catch (Exception e) {
					ErrorHandler.getInstance().handle(e);
				}
    		} 
    }; 
    
	/**
	 * Static, so it carries its own context and reaches the activity through the static field.
	 */
	private static final class DetectionThread extends Thread {
		
		private byte[] data;
		private int width;
		private int height;
		private Context mContext=null;

		public DetectionThread(byte[] data, int width, int height,Context pContext) {
			this.data = data;
			this.width = width;
			this.height = height;
			mContext=pContext;
		}

		@Override
		public void run() {
			// only one preview frame is analysed at a time
			if (processing.compareAndSet(false, true)) {
				long now=System.currentTimeMillis();
				// Records when detection last ran, as a heartbeat for other code.
				Globals.mDetectionOnLastTimeInMillis=now;
				try {
						int[] img = ImageProcessing.decodeYUV420SPtoRGB(data,width, height);
						int[] org=null;
						// org is a separate copy of the decoded pixels for the saved picture,
						// whatever detect does with img.
						if (img!=null) org=img.clone();
						Bitmap previous=null;
						Bitmap original=null;
						if (img != null) {
							pixelDiff = detector.detect(img, width, height);

							// Total pixel count, e.g. 307200 for 640x480, logged as the ceiling of
							// the difference.
							int maxDiff=width * height;
							Log.i("PelveNor","mPicsToTake="+mPicsToTake);
							// A picture is due on motion above the sensitivity, or while a burst
							// still has more than one picture left.
							if (pixelDiff > Globals.PREF_SENSITIVITY || mPicsToTake>1){
								if (now > mTimeAfterPicsCanBeTakenAgain) {
									// Two time gates: the cooldown must be over, and more than one
									// second must have passed since the last picture.
									if (now > mReferenceTime+1000) 
									{
										mTimeAfterPicsCanBeTakenAgain=now+(Globals.PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS*1000);
										// With PREF_PICTURE_BURST=3, motion with mPicsToTake=0
										// takes a picture and sets 3; later frames take pictures
										// without motion while counting 3 to 2 and 2 to 1; at 1,
										// only new motion starts the next burst of three.
										if (mPicsToTake>1) {
											mPicsToTake--;
											mBurstInProgress=true;
										}else {
											mBurstInProgress=false;
										}	
										if (!mBurstInProgress) mPicsToTake=Globals.PREF_PICTURE_BURST;
										mReferenceTime=now;
										mImageTaken=true;
										// Only the original bitmap is built; previous and bmp stay
										// null and SavePhotoTask skips null entries.
										if (org!=null) original = ImageProcessing.rgbToBitmap(org,width, height);
										Bitmap bmp=null;
										Log.i("PelveNor","Saving.. previous="+previous+" original="+original+" bitmap="+bmp);
										// Gives this worker thread a Looper before the AsyncTasks
										// below are created on it; each frame has a new thread, so
										// it is prepared only once.
										Looper.prepare();
										new SetDetectionOnAsyncTask().execute(null,null,null);
										if (Globals.PREF_ENABLE_SHUTTER) Singleton.get().playShutter();
										// Saves on a background task with the difference and pixel
										// count used for the log text.
										new SavePhotoTask(mContext,pixelDiff,maxDiff).execute(previous, original, bmp);
										if (Globals.PREF_ENABLE_HIRES_PICTURE) {
											Task t=new Task();
											// With high-resolution pictures enabled, a task is
											// queued in the shared task list for other code to
											// handle.
											Singleton.mTasks.add(t);
										}
									}
									else Log.i("PelveNor","Not taking picture because not enough time has passed since the creation of the Surface");
								}
							}
						}
						// The HH:mm string matches the end time for every frame in that whole
						// minute.
						if (Globals.PREF_ENABLE_SCHEDULER) {
							SimpleDateFormat	df = new SimpleDateFormat("HH:mm");
							String currentTimeString = df.format(new Date());
							if (currentTimeString.equalsIgnoreCase(Globals.PREF_SCHEDULER_END_TIME)) {
								Utils.addEvent("Requested camera stop due the reason of Sheduler enabled at "+Globals.PREF_SCHEDULER_END_TIME, mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
								Globals.mMotionDetectionStatus=Globals.MOTION_DETECTION_STATUS_REQUEST_STOP;
							}
						}
						if (Globals.mMotionDetectionStatus==Globals.MOTION_DETECTION_STATUS_REQUEST_STOP) {
							// Moving the status off REQUEST_STOP before finishing means later frames do not
							// repeat the stop sequence.
							Globals.mMotionDetectionStatus=Globals.MOTION_DETECTION_STATUS_STOPPING; 
						
							Log.i("PelveNor","Received motion detection stop command..Starting up a new activity");
							mForceCleanAtOnPause=true;
							// Forcing the global close flag makes the cleanup at stop release the
							// camera.
							Globals.gCloseDetectionAtOnPause=true;
							Utils.addEvent("Received motion detection stop command..", mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
							activity.finish();
							// IdleActivity replaces this screen once the detection activity is
							// finished.
							Intent myIntent = new Intent(mContext, IdleActivity.class);
							// started from a background thread, so a new task is needed
							myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(myIntent);
						}
						else Globals.mMotionDetectionStatus=Globals.MOTION_DETECTION_STATUS_RUNNING; 
					
				}
				catch (Exception e) {
					ErrorHandler.getInstance().handle(e);
				}
				finally {
					// The finally block frees the flag even when decoding or saving throws, so
					// later frames are not blocked.
					processing.set(false);
				}
				processing.set(false);
			} 
		}
			
	};

	/**
	 * Decodes one frame and logs the count from MotionDetection.detectReturnDifferentPixels
	 * against a null previous frame, saving nothing; it uses the same processing flag as
	 * DetectionThread.
	 */
	private class DetectionThreadDeprecated extends Thread {
		
		private byte[] data;
		private int width;
		private int height;

		public DetectionThreadDeprecated(byte[] data, int width, int height) {
			this.data = data;
			this.width = width;
			this.height = height;
		}

		@Override
		public void run() {
			try {
				Log.d("PelveNor","run...");
				if (processing.compareAndSet(false, true)) {
					Looper.prepare();
					int[] pre = null;
					int[] img = ImageProcessing.decodeYUV420SPtoRGB(data,width, height);
					int differentPixels=MotionDetection.detectReturnDifferentPixels(img, width, height, pre);
					int[] copy=img.clone();
					Log.d("PelveNor",differentPixels+"----------------------------------");
					processing.set(false);
				}
			}
			catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
			}
		}
	};
	
	/**
	 * Writes each non-null bitmap as a watermarked JPEG in the media folder, logs the event, and
	 * optionally emails or uploads it.
	 */
	private static final class SavePhotoTask extends AsyncTask<Bitmap, Integer, Integer> {
		Context mContext=null;
		int mDifferentPixels=0;
		int mMaxPixs=0;

        public SavePhotoTask(Context pContext,int differentPixels, int maxPixs) {
			mContext=pContext;
			mDifferentPixels=differentPixels;
			mMaxPixs=maxPixs;
        }
        
        @Override
        protected Integer doInBackground(Bitmap... data) {
        	try {
				Bitmap bmp=null;
				// The bitmaps come in the order previous, original, bmp; null entries are skipped.
				for (int i=0;i<data.length;i++) { // loop through all the bitmap objects
						bmp=data[i];
						// The file name is the current epoch milliseconds.
						String filename=String.valueOf(System.currentTimeMillis());
						
				    	if (bmp!=null)
				    	{
				    		Bitmap bmp2=Utils.createTextsAndWatermark(bmp,false);
				    		
				    		save(filename, bmp2);
				    		bmp=null;
						}
				}
        	}
			catch (Exception e) {
				ErrorHandler.getInstance().handle(e);
			}
	    	// The result is 1 whether or not saving succeeded; errors go to ErrorHandler.
	    	return 1;
        }
 
        /**
         * Draws the text in white with the given alpha (0 to 255) and size at location onto a new
         * bitmap of the same size and config; src is only read.
         */
        public static Bitmap mark(Bitmap src, String watermark, Point location, int alpha, int size, boolean underline) {
		    int w = src.getWidth();
		    int h = src.getHeight();
		    Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
		    		
		    Canvas canvas = new Canvas(result);
		    canvas.drawBitmap(src, 0, 0, null);
		    		
		    Paint paint = new Paint();
		    paint.setColor(Color.WHITE);
		    paint.setAlpha(alpha);
		    paint.setTextSize(size);
		    paint.setAntiAlias(true);
		    paint.setUnderlineText(underline);
		    		
		    canvas.drawText(watermark, location.x, location.y, paint);
		    
		    return result;
		}
 
        private void save(String filename,Bitmap bitmap){
          try {
        	  
          File photo=new File(Utils.getPelveNorMediaFolder(),filename+".jpg");
          // An existing file with the same name is deleted first, so it gets replaced.
          if (photo.exists()) photo.delete();
 
          try {
        	FileOutputStream fos = new FileOutputStream(photo.getPath());
 
        	// JPEG quality 70 out of 100.
        	bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
        	fos.close();
        	// The bracketed counts read difference/sensitivity/pixel total, e.g. (37/30/307200).
        	String info="New detection triggered ("+mDifferentPixels +"/"+Globals.PREF_SENSITIVITY+"/"+ mMaxPixs +") picture "+bitmap.getWidth()+"x"+bitmap.getHeight()+" "+photo.getAbsolutePath()+" taken";
        	Utils.addEvent(info, null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
        	// Email is sent only when email and low-resolution mail are both enabled.
        	if (Globals.PREF_ENABLE_EMAIL && Globals.PREF_SEND_EMAIL_LOWRES) Utils.sendAsyncMail(mContext,info,"",photo.getAbsolutePath());
        	if (Globals.PREF_ENABLE_FTP) {
        		Utils.addEvent("Efp enabled, trying to send file "+photo.getAbsolutePath(), null, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
        		// The FTP upload runs on its own async task with the saved file's path.
        		new UploadFileAsyncTask(mContext,true).execute(photo.getAbsolutePath(),"","");
        	}
          } catch (IOException e) {
            Log.e("PictureDemo", "Exception in photoCallback", e);
	      	ErrorHandler.getInstance().handle(e);
          }
 
          } catch (Exception e) {
  			ErrorHandler.getInstance().handle(e);
  		  }
        }
	}	

    /**
     * Sleeps PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS+1 seconds in one-second steps, publishing
     * the count from the delay down to 0; with a 5 s delay that is six sleeps publishing 5 to 0.
     * The progress and post-execute callbacks only call super.
     */
    private static final  class SetDetectionOnAsyncTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... arg0) {
        	try {
				// counts down one step per second; a failed step is retried
				for (int i = Globals.PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS; i >= 0; ) {
					try {
						Thread.sleep(1000);
						publishProgress(i);
						i--;
					}
					catch (Exception e) {
						Log.i("makemachine", e.getMessage());
					}
				}
        		
        	} catch (Exception e) {
  				ErrorHandler.getInstance().handle(e);
  			} 
            return "COMPLETE!";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
           super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}
