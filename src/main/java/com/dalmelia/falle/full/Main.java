/*
 * Hosts a full-screen WebView that loads frame.html from the app's assets and links it to native
 * sound, wake-lock, accelerometer and ad objects. onCreate builds these helpers and configures the
 * WebView. It registers a JavaScript interface under the name "android" and then calls
 * loadResolution. loadResolution picks a render size, saves it in Settings and switches the view
 * to offscreen scaling when that size differs from the screen. Lifecycle callbacks and the back
 * key are passed to page-side handlers as javascript: URLs, but only while Globals.webviewLoaded
 * is true; loadResolution clears that flag before each reload. In debug mode an options menu
 * switches resolutions and toggles stats, method tracing and ads.
 */
package com.dalmelia.falle.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class Main extends Activity {

	public customWebView webview = null;
	private JavaScriptInterface jsInterface = null;

	private SoundManager sound;
	private ScreenTimeout screen;
	public Accelerometer acc;
	public AdManager ad;
	/**
	 * Query string of device parameters for the current page load, rebuilt by every loadResolution
	 * call and extended with width and height when the page renders below screen size.
	 */
	public String currentGetString = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created first because loadResolution, called at the end of onCreate, starts with
		// sound.stopAll().
		sound = new SoundManager(this);
		// Window features must be requested before setContentView, which follows a few lines
		// below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Settings must be ready before loadResolution reads and writes "lastResolution".
		Settings.init(this);
		webview = new customWebView(this);
		setContentView(webview);
		webview.setBackgroundColor(Color.BLACK);
		Log.d("logging", "UID: " + AppHelper.getUID(this));
		Log.d("logging", "Language: " + AppHelper.getLanguage());
		Log.d("logging", "Android Version: " + AppHelper.getAndroidVersion());
		Log.d("logging", "Device Name: " + AppHelper.getDeviceName());

		// Initialize AdManager
		ad = new AdManager(this);

		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setSupportZoom(false);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);
		webview.setSoundEffectsEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setHorizontalScrollbarOverlay(false);
        webview.setVerticalScrollBarEnabled(false);
        webview.setVerticalScrollbarOverlay(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webview.requestFocusFromTouch();
        webview.setFocusableInTouchMode(true);

		final Main main = this; // for callback access
		webview.setWebChromeClient(new WebChromeClient() {
			 public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				 Log.d("js", message + " -- From line " + lineNumber + " of "+ sourceID);

				 // Forwarded only while the page is marked loaded; the try/catch in the script
				 // keeps a missing _log_add from raising an error in the page.
				 if(Globals.webviewLoaded) {
					 // escape the entry so it stays inside the JavaScript string literal
					 String logEntry = (message + "," + lineNumber + "," + sourceID)
							 .replace("\\", "\\\\").replace("\"", "\\\"")
							 .replace("\n", "\\n").replace("\r", "\\r");
					 webview.loadUrl("javascript:try{_log_add(\""+ logEntry + "\",1);}catch(e){}");
				 }
			 }

			 // Returning true tells the WebView the app handles the confirm; setCancelable(false)
			 // makes sure one of the two buttons always resolves the JsResult.
			 public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				 AlertDialog.Builder builder = new AlertDialog.Builder(main);
				 builder.setMessage(message)
					   .setCancelable(false)
					   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   result.confirm();
						   }
					   })
					   .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int id) {
							   result.cancel();
						   }
					   });
					   builder.create().show();
					   return true;
			 }
		});

		screen = new ScreenTimeout(this);
		// Gives the page access to sound, wake lock and the view through the "android" object.
		jsInterface = new JavaScriptInterface(this, sound, screen, webview);
		webview.addJavascriptInterface(jsInterface, "android");

		// Needs sound, ad and Settings set up already; on first launch there is no saved size, so
		// the page renders at screen size with the benchmark requested.
		loadResolution(null);
		acc = new Accelerometer(webview, this);
		acc.start();
	}

	/**
	 * res null reuses the saved "WxH" or falls back to screen size; "fullscreen" and "benchmark"
	 * use screen size; anything else is parsed as "WxH", e.g. "320x480" has the x at index 3,
	 * giving 320 and 480. A string without "x" makes substring throw.
	 */
	public void loadResolution(String res) {
		sound.stopAll();

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		int width = 0;
		int height = 0;
		boolean runBenchmark = false;

		if(res == null) {
			String lastResolution = Settings.get("lastResolution");
			if(lastResolution == null) {
				width = screenWidth;
				height = screenHeight;
				runBenchmark = true;
			} else {
				width = Integer.parseInt(lastResolution.substring(0, lastResolution.indexOf("x")));
				height = Integer.parseInt(lastResolution.substring(lastResolution.indexOf("x")+1));
			}
		}
		else if(res == "fullscreen" || res == "benchmark") {
			width = screenWidth;
			height = screenHeight;
			if(res == "benchmark")
				runBenchmark = true;
		} else {
			width = Integer.parseInt(res.substring(0, res.indexOf("x")));
			height = Integer.parseInt(res.substring(res.indexOf("x")+1));
		}

		// Cleared so lifecycle and menu code stop calling into the page while it reloads.
		Globals.webviewLoaded = false;
		final String assetsPath = "file:///android_asset/";
		// At screen size the view draws directly; otherwise the page renders into a width x height
		// bitmap that is scaled to the screen without anti-aliasing.
		if(width == screenWidth && height == screenHeight) {
			this.currentGetString = AppHelper.getDeviceParamString(this, runBenchmark);
				webview.loadUrl(assetsPath + "frame.html");
				webview.resetScaling();
		} else {
			this.currentGetString = AppHelper.getDeviceParamString(this, runBenchmark) +"&"+ "width="+ width +"&height="+ height;
				webview.loadUrl(assetsPath + "frame.html");
				webview.setScaling(new Rect(0,0, width, height), new Rect(0,0, screenWidth, screenHeight), false);
		}

		// A full-screen choice saves the screen size, e.g. "480x800", so the next null call takes
		// the parsing branch.
		Settings.set("lastResolution", width +"x"+ height);
		ad.hide();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if(Globals.debugMode) {
			super.onCreateOptionsMenu(menu);
			// Item ids 0 to 9 match the cases in onMenuItemSelected.
			menu.add(0, 0, 0, "Fullscreen");
			menu.add(0, 1, 0, "320x480");
			menu.add(0, 2, 0, "192x320");
			menu.add(0, 3, 0, "run benchmark");
			menu.add(0, 4, 0, "show/hide stats");
			menu.add(0, 5, 0, "start debugging");
			menu.add(0, 6, 0, "stop debugging");
			menu.add(0, 7, 0, "show Ad");
			menu.add(0, 8, 0, "hide Ad");
			menu.add(0, 9, 0, "simulate Ad click");
		}
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if(Globals.debugMode) {
			switch (item.getItemId()) {
	        case 0: loadResolution("fullscreen"); break;
	        case 1: loadResolution("320x480"); break;
	        case 2: loadResolution("192x320"); break;
	        case 3: loadResolution("benchmark"); break;
	        case 4:
	        	// Ignored until the page is loaded, so the flag never flips without the page being
	        	// told.
	        	if(!Globals.webviewLoaded) return true;
	        	Globals.showStatOverlay = !Globals.showStatOverlay;
	        	if(Globals.showStatOverlay)
	        		webview.loadUrl("javascript:try{falle.showStatOverlay(true);}catch(e){}");
				else
					webview.loadUrl("javascript:try{falle.showStatOverlay(false);}catch(e){}");
	        	break;
	        // The trace is only written out once item 6 stops tracing.
	        case 5: Debug.startMethodTracing("debug"); break;
	        case 6: Debug.stopMethodTracing(); break;
	        case 7: ad.show(); break;
	        case 8: ad.hide(); break;
	        case 9: break;

	        default:
	            return super.onMenuItemSelected(featureId, item);
	    	}
		return true;
		}
		else return true;
	}

	/**
	 * super is not called, so back does not close the activity; the page decides what back does.
	 */
	@Override
	public void onBackPressed() {
		if(Globals.webviewLoaded)
			webview.loadUrl("javascript:events.onCommand(\"back\");");
	}

	/**
	 * After a stop Android calls onRestart and then onResume, so on this path both start the
	 * accelerometer and send onActivateWindow.
	 */
	@Override
	public void onRestart() {
        super.onRestart();
        sound.stopAll();
        acc.start();
        if(Globals.webviewLoaded)
			webview.loadUrl("javascript:events.onActivateWindow();");
    }

	@Override
	public void onResume(){
		super.onResume();
		acc.start();
		if(Globals.webviewLoaded)
			webview.loadUrl("javascript:events.onActivateWindow();");
	}

	@Override
	public void onPause(){
		super.onPause();
		acc.stop();
        // Drops the wake lock so the screen can time out while the app is in the background.
        screen.stayOn(false);
        if(Globals.webviewLoaded)
			webview.loadUrl("javascript:events.onDeavtivateWindow();");
	}

	@Override
	public void onStop(){
		acc.stop();
        // Repeats the pause steps; stayOn(false) returns at once if the lock is already off.
        screen.stayOn(false);
        if(Globals.webviewLoaded)
			webview.loadUrl("javascript:events.onDeavtivateWindow();");
		super.onStop();
	}

    @Override
    public void onDestroy(){
    	acc.stop();
    	screen.stayOn(false);
    	sound.stopAll();
    	// After this every SoundManager call skips the freed players.
    	sound.releaseAll();
    	if(Globals.webviewLoaded)
			webview.loadUrl("javascript:events.onClose();");
    	super.onDestroy();
    }
}
