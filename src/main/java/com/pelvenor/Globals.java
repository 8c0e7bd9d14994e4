package com.pelvenor;

import com.pelvenor.weather.Weather;

/**
 * Process-wide mutable state shared by activities, services and receivers. Volatile fields are
 * written from other threads. PREF_ fields hold defaults until Utils.setGlobalsFromPreferences
 * runs.
 */
public class Globals {

    public static final boolean CREATE_WATERMARK = false;
    public static final String APP_WEB_SITE_URL = "https://pelvenor-site.example/";
    public static final int MINUTES_WEATHER_REFRESHED = 60;
    public static Weather gWeather = new Weather();
    public static volatile String TEMPERATURE = "";
    public static volatile String WIND = "";
    public static volatile String WINDDIR = "";
    public static volatile long mDetectionOnLastTimeInMillis = 0;
    /**
     * Cleared only when detection starts behind a locked screen. takeLowResPicAndSendByEmail sets
     * it back to true.
     */
    public static volatile boolean gCloseDetectionAtOnPause = true;
    public static final int MOTION_DETECTION_STATUS_UNKNOWN = -1;
    public static final int MOTION_DETECTION_STATUS_REQUEST_STOP = 1;
    public static final int MOTION_DETECTION_STATUS_STOPPED = 2;
    public static final int MOTION_DETECTION_STATUS_STOPPING = 3;
    public static final int MOTION_DETECTION_STATUS_RUNNING = 4;
    public static final int MOTION_DETECTION_STATUS_STARTING_UP = 5;

    /**
     * Holds one of the MOTION_DETECTION_STATUS_ codes. It stays UNKNOWN (-1) until something sets
     * it.
     */
    public static volatile int mMotionDetectionStatus = MOTION_DETECTION_STATUS_UNKNOWN;
    
    public static volatile long mLowBatteryAlarmedLastTime = 0;
    public static volatile boolean mLowBatteryAlarmed = false;
    public static boolean mQuitDialogCalled = false;
    public static volatile long gBatteryLevelGotLastTimeInMillis = 0;
    /**
     * -1 means the battery level has not been read yet. The same applies to the temperature below.
     */
    public static volatile int gBatteryLevel = -1;
    public static volatile int gBatteryTemperatureInCelsius = -1;
    public static volatile String gBatteryStatus = "Not initialized";
    /**
     * Location fields stay 0 until an update arrives. gLocationLastTimeUpdateInMillis 0 means no
     * update yet.
     */
    public static volatile double gLatitude = 0;
    public static volatile double gLongitude = 0;
    public static volatile double gAccuracy = 0;
    public static volatile double gAltitude = 0;
    public static volatile String gProvider = "";
    public static volatile long gLocationLastTimeUpdateInMillis = 0;
    public static volatile int g_Treshold = 0;
    public static volatile String PREF_MEDIA_FOLDER = "";
    public static volatile int PREF_DELAY_AFTER_PICTURE_BURST_IN_SECONDS = 10;
    public static volatile boolean PREF_ENABLE_SHUTTER = true;
    public static volatile boolean PREF_ENABLE_FTP = false;
    public static volatile boolean PREF_ENABLE_LOCATION = false;
    public static volatile boolean PREF_START_APP_ON_PHONE_REBOOT = false;
    public static volatile boolean PREF_SEND_EMAIL_WHEN_APP_STARTS = false;
    public static volatile boolean PREF_ENABLE_READ_EMAIL_COMMANDS = false;
    public static volatile int PREF_EMAIL_READ_INTERVAL_IN_MINUTES = 5;
    public static volatile String PREF_EMAIL_FROM = "";
    public static volatile String PREF_EMAIL_TO = "";
    public static volatile String PREF_EMAIL_SERVER_NAME = "";
    /**
     * The port is kept as a String. The default "465" pairs with PREF_EMAIL_USE_SSL true.
     */
    public static volatile String PREF_EMAIL_SERVER_PORT = "465";
    public static volatile boolean PREF_EMAIL_USE_SSL = true;
    public static volatile boolean PREF_REQUIRE_SIGN_IN = true;
    public static volatile String PREF_EMAIL_USERNAME = "";
    public static volatile String PREF_EMAIL_PASSWORD = "";
    public static volatile boolean PREF_ENABLE_EMAIL = false;
    public static volatile boolean PREF_SEND_HIRES = false;
    public static String PREF_FTP_DIRECTORY = "";
    public static volatile String PREF_FTP_USERNAME = "";
    public static volatile String PREF_FTP_PASSWORD = "";
    public static volatile String PREF_FTP_HOST = "";
    public static String DEFAULT_TRIGGER_SENSITIVITY = "1000";
    public static String PREF_CAMERA_NAME = "";
    /**
     * CommandMethods.setDetectionLevel accepts only 1..9999 for this value.
     */
    public static int PREF_SENSITIVITY = 1500;
    /**
     * CommandMethods.setPictureBurst accepts only 1..99 for this value.
     */
    public static int PREF_PICTURE_BURST = 1 ;
    public static boolean PREF_SEND_EMAIL_LOWRES = true;
    public static boolean PREF_SEND_EMAIL_HIRES = false;
    public static boolean PREF_SEND_EMAIL_VIDEOS = false;
    public static boolean PREF_ALLOW_REMOTE_CONTROL = false;
    public static String PREF_SMS_REMOTE_PHONE_NUMBER = "";
    /**
     * HH:mm strings, stored without validation by CommandMethods.
     */
    public static String PREF_SCHEDULER_START_TIME = "";
    public static String PREF_SCHEDULER_END_TIME = "";
    public static boolean PREF_ENABLE_SCHEDULER = false;
    public static boolean PREF_ENABLE_VIDEO = false;
    public static boolean PREF_ENABLE_HIRES_PICTURE = false;
    public static boolean PREF_ENABLE_LOWRES_PICTURE = false;
    public static int PREF_VIDEO_LENGTH_IN_SECONDS = 60;
    public static String PREF_VIDEO_QUALITY = "Low";
    public static boolean PREF_START_CAMERA_ON_APP_START = false;
    public static boolean PREF_START_PELVENOR_ON_BOOT = false;
    public static boolean PREF_STOP_CAMERA_MOVEMENT_DETECTION_ON_LOW_BATTERY = true;

    public static volatile boolean mClearLogDialogCalled = false;
}
