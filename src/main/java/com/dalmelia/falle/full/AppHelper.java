package com.dalmelia.falle.full;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

/**
 * Device parameters for the page.
 */
public class AppHelper {
	/** The device's ANDROID_ID, or null where it is not set. */
	public static String getUID(Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER +" "+ Build.MODEL;
	}

	/**
	 * The query string that the page reads, e.g.
	 * "uid=...&language=en&version=15&device=Google%20Pixel&benchmark=false".
	 */
	public static String getDeviceParamString(Context context, boolean runBenchmark) {
		return "uid="+ encode(getUID(context))
				+"&language="+ encode(getLanguage())
				+"&version="+ encode(getAndroidVersion())
				+"&device="+ encode(getDeviceName())
				+"&benchmark="+ runBenchmark;
	}

	private static String encode(String value) {
		return value == null ? "" : Uri.encode(value);
	}
}
