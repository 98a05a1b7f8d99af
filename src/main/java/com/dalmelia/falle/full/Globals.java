package com.dalmelia.falle.full;

/**
 * App-wide flags shared by Main, customWebView and the page bridge.
 */
public class Globals {
	/** Set by the page through the bridge once its functions are defined; cleared on each reload. */
	public static boolean webviewLoaded = false;
	public static boolean showStatOverlay = false;
	/** Enables customWebView's frame limit. */
	public static boolean redrawCheck = true;
	/** The debug menu exists only while this is set. */
	public static boolean debugMode = true;
}
