/*
 * Robolectric tests that run the Activity on a 480x800 screen and drive it through its lifecycle,
 * options menu, "android" bridge, web chrome client and the shadows of the sensor, audio, media
 * and power services. Messages to the page go out as javascript: URLs, so the web view's last
 * loaded URL shows what reached the page, and many tests check that nothing but the page itself is
 * loaded before the bridge's setLoaded call. The Globals flags are static and so outlive each
 * test, which is why they are set again before every test. The last tests check the page asset,
 * ProcessCleaner and ThreadPriority directly.
 */
package com.dalmelia.falle.full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

/** A 480x800 screen, as in customWebView's scaling example. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MainTest {
	/**
	 * The URL the Activity loads first; while the page is not marked loaded, it stays the last
	 * loaded URL.
	 */
	private static final String PAGE = "file:///android_asset/frame.html";

	/**
	 * Sets the static flags back before each test, because an earlier test may have changed them;
	 * redrawCheck is not set here, so its test puts it back itself.
	 */
	@Before
	public void resetFlags() {
		Globals.webviewLoaded = false;
		Globals.showStatOverlay = false;
		Globals.debugMode = true;
	}

	/**
	 * The shadow records every loadUrl, the bridge objects and the clients that Main set.
	 */
	private static ShadowWebView web(Main main) {
		return shadowOf(main.webview);
	}

	private static String lastUrl(Main main) {
		return web(main).getLastLoadedUrl();
	}

	private static JavaScriptInterface bridge(Main main) {
		return (JavaScriptInterface) web(main).getJavascriptInterface("android");
	}

	/**
	 * Takes the second child of the content frame as the banner, the view that AdManager adds with
	 * addContentView.
	 */
	private static View banner(Main main) {
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(1);
	}

	/**
	 * Simulates choosing the options item with this id, as the debug menu's handler sees it.
	 */
	private static void menu(Main main, int id) {
		shadowOf(main).clickMenuItem(id);
	}

	@Test
	public void startLoadsThePageFullScreenWithTheDeviceParameters() {
		// With no saved resolution, the first start loads the page at the screen's own size, with
		// benchmark=true.
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(PAGE, lastUrl(main));
		assertEquals(AppHelper.getDeviceParamString(main, true), bridge(main).getParamString());
		// Expects an empty uid, which encode returns when ANDROID_ID is null.
		assertTrue(main.currentGetString.matches("uid=&language=\\w+&version=[^&]+&device=[^&]+&benchmark=true"));
		// The screen size is saved, so the next start uses it as its resolution.
		assertEquals("480x800", Settings.get("lastResolution"));
		assertEquals(View.GONE, banner(main).getVisibility());
	}

	@Test
	public void savedResolutionIsScaledOntoTheScreen() {
		Settings.init(RuntimeEnvironment.getApplication());
		Settings.set("lastResolution", "320x480");
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		assertEquals(PAGE, lastUrl(main));
		assertTrue(main.currentGetString.endsWith("&benchmark=false&width=320&height=480"));
		// 320x480 is drawn at 480x720, 40 pixels below the top: the screen's centre is the page's.
		MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 240, 400, 0);
		// The touch is changed in place: x 240 / 1.5 = 160 and y (400 - 40) / 1.5 = 240.
		main.webview.onTouchEvent(touch);
		assertEquals(160f, touch.getX(), 0.01f);
		assertEquals(240f, touch.getY(), 0.01f);

		final Paint[] used = new Paint[1];
		// The overridden drawBitmap draws nothing; it only keeps the Paint, so the test can check
		// that the scaled frame is drawn anti-aliased.
		Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
				used[0] = paint;
			}
		};
		main.webview.setScaling(new Rect(0, 0, 320, 480), new Rect(0, 0, 480, 800), true);
		main.webview.onDraw(screen);
		assertTrue(used[0] != null && used[0].isAntiAlias());
	}

	@Test
	public void debugMenuChangesTheResolution() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// Item 2 saves 192x320 and item 1 saves 320x480, and each adds that size to the
		// parameters; item 0 goes back to the screen size and adds no width or height; item 3
		// loads the page again with benchmark=true.
		menu(main, 2);
		assertTrue(main.currentGetString.endsWith("&benchmark=false&width=192&height=320"));
		assertEquals("192x320", Settings.get("lastResolution"));
		menu(main, 1);
		assertEquals("320x480", Settings.get("lastResolution"));
		menu(main, 0);
		assertTrue(main.currentGetString.endsWith("&benchmark=false"));
		assertEquals("480x800", Settings.get("lastResolution"));
		menu(main, 3);
		assertTrue(main.currentGetString.endsWith("&benchmark=true"));
		assertEquals(PAGE, lastUrl(main));
	}

	@Test
	public void debugMenuStatsTracingAndAd() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// Before setLoaded, item 4 neither changes the flag nor loads anything; once loaded, each
		// choice flips the flag and passes the new value to the page.
		menu(main, 4);
		assertEquals(PAGE, lastUrl(main));
		assertFalse(Globals.showStatOverlay);
		bridge(main).setLoaded();
		menu(main, 4);
		assertEquals("javascript:try{falle.showStatOverlay(true);}catch(e){}", lastUrl(main));
		menu(main, 4);
		assertEquals("javascript:try{falle.showStatOverlay(false);}catch(e){}", lastUrl(main));

		File trace = new File(main.getExternalFilesDir(null), "debug.trace");
		// Item 5 alone leaves no trace file, and item 6 then makes one in the app's external files
		// folder.
		menu(main, 5);
		assertFalse(trace.exists());
		menu(main, 6);
		assertTrue(trace.exists());

		// Item 7 shows the banner, item 9 leaves it showing, and item 8 hides it.
		menu(main, 7);
		assertEquals(View.VISIBLE, banner(main).getVisibility());
		menu(main, 9);
		assertEquals(View.VISIBLE, banner(main).getVisibility());
		menu(main, 8);
		assertEquals(View.GONE, banner(main).getVisibility());
	}

	@Test
	public void withoutDebugModeThereIsNoMenu() {
		// Cleared before the Activity is built, so the menu is made with debug mode off.
		Globals.debugMode = false;
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		Menu options = new RoboMenu(main);
		main.onCreateOptionsMenu(options);
		assertEquals(0, options.size());
		// Choosing an item now changes nothing: the saved resolution is still the screen's.
		menu(main, 1);
		assertEquals("480x800", Settings.get("lastResolution"));
	}

	@Test
	public void backKeyGoesToThePageOnceLoaded() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// Before the page is loaded, back neither finishes the Activity nor reaches the page;
		// afterwards it is passed to the page as a command.
		main.onBackPressed();
		assertEquals(PAGE, lastUrl(main));
		bridge(main).setLoaded();
		main.onBackPressed();
		assertEquals("javascript:events.onCommand(\"back\");", lastUrl(main));
		assertFalse(main.isFinishing());
	}

	@Test
	public void lifecycleReachesThePageAndReleasesTheWakeLockHeldForIt() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		bridge(main).setLoaded();
		// stayOn(true) takes a wake lock, and pausing must release it.
		bridge(main).stayOn(true);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		controller.pause();
		// The event name is spelled as the page defines it; pageDefinesWhatNativeCodeCalls checks
		// the same spelling.
		assertEquals("javascript:events.onDeavtivateWindow();", lastUrl(main));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		controller.resume();
		assertEquals("javascript:events.onActivateWindow();", lastUrl(main));
		controller.pause().stop();
		assertEquals("javascript:events.onDeavtivateWindow();", lastUrl(main));
		// A restart after a stop tells the page again that the window is active.
		controller.restart();
		assertEquals("javascript:events.onActivateWindow();", lastUrl(main));
		controller.pause().stop().destroy();
		assertEquals("javascript:events.onClose();", lastUrl(main));
	}

	@Test
	public void consoleMessagesAreLoggedToThePageOnceLoaded() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		WebChromeClient chrome = web(main).getWebChromeClient();
		// The text holds quotes and a newline, to show that both are escaped inside the JavaScript
		// string.
		ConsoleMessage message = new ConsoleMessage("say \"hi\"\n", "frame.html", 7, ConsoleMessage.MessageLevel.LOG);

		chrome.onConsoleMessage(message);
		assertEquals(PAGE, lastUrl(main));
		bridge(main).setLoaded();
		chrome.onConsoleMessage(message);
		// Text, line number and source are joined with commas, and a LOG message is passed on as
		// level 1.
		assertEquals("javascript:try{_log_add(\"say \\\"hi\\\"\\n,7,frame.html\",1);}catch(e){}", lastUrl(main));
	}

	@Test
	public void confirmIsANativeDialogThatCannotBeCancelled() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		WebChromeClient chrome = web(main).getWebChromeClient();
		// Runs once for Yes and once for No, each with a new JsResult.
		for(int button : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			final boolean[] confirmed = new boolean[1];
			JsResult result = new JsResult(new JsResult.ResultReceiver() {
				public void onJsResultComplete(JsResult r) {
					confirmed[0] = r.getResult();
				}
			});
			assertTrue(chrome.onJsConfirm(main.webview, PAGE, "Quit?", result));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog cannot be cancelled, so only a button closes it and the page always gets
			// an answer.
			assertFalse(shadowOf(dialog).isCancelable());
			boolean yes = button == AlertDialog.BUTTON_POSITIVE;
			assertEquals(yes ? "Yes" : "No", dialog.getButton(button).getText().toString());
			dialog.getButton(button).performClick();
			// Runs the work the click posted to the main thread, so that the dialog is closed and
			// the result is set.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
			assertEquals(yes, confirmed[0]);
			// No cancels the JsResult; Yes confirms it.
			assertEquals(!yes, shadowOf(result).wasCancelled());
		}
	}

	@Test
	public void scaledFrameIsLimitedTo30PerSecond() {
		// A saved 320x480 makes the page be drawn scaled onto the 480x800 screen, which is the
		// case that the frame limit covers.
		Settings.init(RuntimeEnvironment.getApplication());
		Settings.set("lastResolution", "320x480");
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		Canvas screen = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));

		main.webview.onDraw(screen);
		assertEquals(0, throttled());
		// A second draw at the same clock time is skipped and logs "prevent redraw" under the tag
		// "logging".
		main.webview.onDraw(screen);
		assertEquals(1, throttled());
		// 34 ms is more than one frame at 30 per second (1000 / 30 is about 33.3 ms), so the next
		// draw goes ahead.
		ShadowSystemClock.advanceBy(Duration.ofMillis(34));
		main.webview.onDraw(screen);
		assertEquals(1, throttled());
		// With the check off, a draw at once after the last one is not skipped.
		Globals.redrawCheck = false;
		main.webview.onDraw(screen);
		// Set back before the assert, so that a failure here leaves the flag set for later tests.
		Globals.redrawCheck = true;
		assertEquals(1, throttled());
	}

	private static long throttled() {
		return ShadowLog.getLogsForTag("logging").stream().filter(log -> log.msg.equals("prevent redraw")).count();
	}

	@Test
	public void volumeKeysChangeTheMusicVolume() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

		// The key is consumed and moves the music stream up by one step, from 5 to 6; two downs
		// then give 4.
		assertTrue(main.webview.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		main.webview.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		main.webview.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void pageLoadTrackingAndRedraw() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// onPageFinished marks the view loaded, and any new loadUrl clears that mark.
		assertFalse(main.webview.isLoaded());
		web(main).getWebViewClient().onPageFinished(main.webview, PAGE);
		assertTrue(main.webview.isLoaded());
		main.webview.loadUrl(PAGE);
		assertFalse(main.webview.isLoaded());

		bridge(main).redraw(false);
		// Clears the mark left by earlier work, so only the next invalidate counts; with redraw
		// off it must leave no mark.
		shadowOf(main.webview).clearWasInvalidated();
		main.webview.invalidate();
		assertFalse(shadowOf(main.webview).wasInvalidated());
		bridge(main).redraw(true);
		assertTrue(shadowOf(main.webview).wasInvalidated());
	}

	@Test
	public void soundsThroughTheBridge() throws Exception {
		// The ShadowMediaPlayer knows an asset only by the data source that the transform builds
		// from its offset, so a one-second clip with no prepare delay is listed under that name.
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("beep.ogg");
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final MediaPlayer[] created = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		JavaScriptInterface bridge = bridge(controller.get());

		// A file with no asset creates no MediaPlayer.
		bridge.addSound("missing");
		assertNull(created[0]);
		bridge.addSound("beep");
		MediaPlayer player = created[0];
		bridge.playSound("beep");
		assertTrue(player.isPlaying());
		bridge.pauseSound("beep");
		assertFalse(player.isPlaying());
		// Playing a paused sound does not start it again; only resumeAllSounds does.
		bridge.playSound("beep");
		assertFalse(player.isPlaying());
		bridge.resumeAllSounds();
		assertTrue(player.isPlaying());
		bridge.stopSound("beep");
		assertFalse(player.isPlaying());
		// Stopping sets the position back to the start.
		assertEquals(0, player.getCurrentPosition());
		bridge.setSoundLoop("beep", true);
		assertTrue(player.isLooping());
		bridge.setSoundLoop("beep", false);
		assertFalse(player.isLooping());
		bridge.setSoundLoop("beep", true);
		bridge.playSound("beep");
		bridge.pauseAllSounds();
		assertFalse(player.isPlaying());
		bridge.resumeAllSounds();
		// Destroying the Activity stops sounds that are still playing.
		controller.pause().stop().destroy();
		assertFalse(player.isPlaying());
	}

	@Test
	public void accelerometerReadingsReachTheLoadedPage() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// The sensor must be added before the Activity is built, since Accelerometer looks up the
		// default sensor in its constructor.
		shadowSensors.addSensor(sensor);
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		android.hardware.SensorEvent reading = SensorEventBuilder.newBuilder()
				.setSensor(sensor).setValues(new float[] { 1.5f, -9.8f, 0.25f }).build();

		shadowSensors.sendSensorEventToListeners(reading);
		assertEquals(PAGE, lastUrl(main));
		bridge(main).setLoaded();
		shadowSensors.sendSensorEventToListeners(reading);
		// Each value is written as Java prints a float, so 1.5, -9.8 and 0.25 come out as they
		// were given.
		assertEquals("javascript:try{events.onAccelerometer(1.5,-9.8,0.25);}catch(e){}", lastUrl(main));

		controller.pause();
		// Pausing removes the listener.
		assertFalse(shadowSensors.hasListener(main.acc));
		controller.stop().restart().resume();
		// After restart and resume, exactly one listener is registered.
		assertEquals(Arrays.asList(main.acc), shadowSensors.getListeners());
	}

	@Test
	public void pageDefinesWhatNativeCodeCalls() throws Exception {
		InputStream in = RuntimeEnvironment.getApplication().getAssets().open("frame.html");
		String page = new String(in.readAllBytes(), "UTF-8");
		// Each name that the native side calls or that the page calls back must appear in the page
		// asset.
		for(String name : new String[] { "onCommand", "onActivateWindow", "onDeavtivateWindow", "onClose",
				"onAccelerometer", "function _log_add(", "var falle", "showStatOverlay", "android.getParamString()", "android.setLoaded()" })
			assertTrue(name, page.contains(name));
	}

	@Test
	public void processCleanerKillsBackgroundProcessesOnly() {
		Context context = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo("background", 401, null);
		// 400 is ActivityManager's background importance and 200 its visible importance; only the
		// background process, pid 401, may be killed.
		background.importance = 400;
		ActivityManager.RunningAppProcessInfo visible = new ActivityManager.RunningAppProcessInfo("visible", 402, null);
		visible.importance = 200;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(background, visible));

		ProcessCleaner.clearUnusedProcesses(context);
		assertTrue(ShadowProcess.wasKilled(401));
		assertFalse(ShadowProcess.wasKilled(402));
	}

	@Test
	public void threadPriorityFindsTheNamedThreadAtThatPriority() throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		// The latch keeps the named thread alive while it is searched for; the finally block
		// releases it even if an assert fails.
		Thread worker = new Thread(new ThreadGroup("workers"), () -> {
			try { done.await(); } catch(InterruptedException e) { }
		}, "worker");
		worker.setPriority(3);
		worker.start();
		try {
			// The call succeeds only for a live thread with that name at that priority: the wrong
			// priority or an unknown name returns false.
			assertTrue(ThreadPriority.setPriorityFor("worker", 3));
			assertFalse(ThreadPriority.setPriorityFor("worker", 4));
			assertFalse(ThreadPriority.setPriorityFor("nobody", 3));
		} finally {
			done.countDown();
		}
	}
}
