package com.pelvenor;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelvenor.log.EventLogSeverity;
import com.pelvenor.services.BatteryReceiverService;
import com.pelvenor.services.LocationService;
import com.pelvenor.services.SmsReceiverService;
import com.pelvenor.sounds.Sounds;
import com.pelvenor.tasks.Task;

import java.util.ArrayList;

/**
 * Holds the application context, sounds and cross-thread busy flags. init() must run before get()
 * is used.
 */
public class Singleton {
    /** Instance of the singleton.  */
    private static Singleton instance;
    public static final String mAppGooglePlayPage = "https://play.google.com/store/apps/details?id=com.pelvenor";
    public static final String mAppHomePage = "http://www.pelvenor-home.example/pelvenor/";
    /**
     * Plain ArrayList with no synchronisation of its own.
     */
    public static ArrayList<Task> mTasks = new ArrayList<Task>();
    
    /** Context of the singleton. */
    private static Context mContext;

    /** Lock object for the synchronisation. */
    static final Object sLock = new Object();
    public static volatile String mSmsFromPhoneNumber = "";
    public static volatile String mAppVersion = "";

    public static volatile long mSingletonInitialized = 0;
    public static volatile boolean mSmsReceiverServiceIsRunning = false;
    public static volatile boolean mBatteryLevelReceiverServiceIsRunning = false;
    public static volatile boolean mLocationServiceIsRunning = false;
    public static volatile boolean mCameraBusy = false;
	public static volatile boolean mSmsReceiverBusy = false;
    public static volatile boolean mEmailBusy = false;
    public static volatile long mStartedEmailAtInMillis = 0;
    /**
     * Start time 0 means no reader is running. EmailAlarmReceiver treats a reader older than 15
     * minutes as stuck.
     */
    public static volatile boolean mEmailCommandReaderBusy = false;
    public static volatile long mStartedEmailCommandReaderAtInMillis = 0;
    public static volatile boolean mSendingEmailData = false;
    public static volatile boolean mSendingFtpData = false;
    private static Sounds mSounds = null;
    
    /**
     * The constructor of the singleton takes a context. The constructor is never
     * called directly, but via the static init() method (see below).
     *
     * A main function of the initialisation is to create a local reference to
     * the application context; this is then used by the actual functions of the
     * singleton.
     */
	private Singleton(Context c) {
    	mContext = c; // set the context of the singleton to be the given context
    	// Records when the current instance was created. Calling init() again overwrites this
    	// time.
    	mSingletonInitialized = System.currentTimeMillis();
    	
		mAppVersion = Utils.getAppVersion(c);
        // Sounds use the application context from PelveNorApp, not the context passed in.
        mSounds = new Sounds(PelveNorApp.getMyAppContext());
    }
    
    /**
     * Gets the singleton.
     *
     * @return As done by getInstance() methods, this function ensures that only
     *     one instance is returned.
     */
    public static Singleton get() {
        // Throws instead of creating lazily, since construction needs a Context.
        synchronized(sLock) {
            if (instance == null) {
                throw new RuntimeException("This singleton must be initialised before anything else");
            }
            return instance;
        }
    }
    
    public void playButtolo() {
    	mSounds.buttolo();
    }   
    
    public void playDeerContact() {
    	mSounds.deerContact();
    }
    
    public void playRoeDeerCall() {
    	mSounds.roeDeerCall();
    }
    
    public void playShutter() {
    	Log.d(Constants.TAG, "Singleton.playShutter() called");
    	mSounds.shutter();
    }    
    
    public static void Test() {
    	Log.d(Constants.TAG, "Singleton.Test() called");
    }
    
    /**
     * Each call replaces the instance and rebuilds Sounds and the version string.
     */
    public static void init(Context c) {
        Log.d(Constants.TAG, "Initializing new singleton");
        // Set the global static instance of the singleton to be a new object constructed
        // using the parameterized constructor.
        instance = new Singleton(c);
    }
    
    public void cleanUp() {
    	// Alarms are cancelled first so none fire while services stop. PelveNorApp.Shutdown() runs
    	// last, after the final event is logged.
    	Utils.cancelAllAlarms(PelveNorApp.getMyAppContext());
    	
    	if (mSounds != null) {
    		mSounds.onDestroy();
    		mSounds = null;
    	}
        
        Utils.addEvent("..stopping services", mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
    	mContext.stopService(new Intent(mContext, BatteryReceiverService.class));
    	mContext.stopService(new Intent(mContext, SmsReceiverService.class));
    	mContext.stopService(new Intent(mContext, LocationService.class));
    	
        Utils.addEvent("App was shut down", mContext, EventLogSeverity.EVENT_LOG_SEVERITY_INFORMATION);
        PelveNorApp.Shutdown();
        
    }

}
