package com.pelvenor;

public interface Constants {
    /**
     * Log tag used across the app.
     */
    public static final String TAG = "PelveNor";
    public static final int BATTERY_LOW_LEVEL = 50;
    /**
     * Build type code from AppBuildType. 1 is production.
     */
    public static final int APP_BUILD_TYPE = AppBuildType.AppBuildTypeProduction;
}
