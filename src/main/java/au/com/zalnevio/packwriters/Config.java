package au.com.zalnevio.packwriters;

import android.os.Build;

/**
 * Build-wide settings: CURRENT_API_VERSION is the Android API level the app runs on.
 */
public class Config {
	public static final int CURRENT_API_VERSION = Build.VERSION.SDK_INT;
}
