package com.pelvenor;

/**
 * Plain int codes for the build type; Constants.APP_BUILD_TYPE selects one.
 */
public class AppBuildType {
	
	public static final int AppBuildTypeProduction = 1;
	public static final int AppBuildTypeTest = 2;
	public static final int AppBuildTypeDevelopment = 3;
	
}
