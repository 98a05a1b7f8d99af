package com.dalmelia.falle.full;

import android.webkit.JavascriptInterface;

/**
 * The bridge that Main registers as "android" for the page. The page's calls arrive on a
 * background thread.
 */
public class JavaScriptInterface {
	private Main main;
	private SoundManager sound;
	private ScreenTimeout screen;
	private customWebView webview;

	JavaScriptInterface(Main main, SoundManager sound, ScreenTimeout screen, customWebView webview) {
		this.main = main;
		this.sound = sound;
		this.screen = screen;
		this.webview = webview;
	}

	@JavascriptInterface
	public String getParamString() {
		return main.currentGetString;
	}

	/** Called by the page once its functions are defined; until then Main calls none of them. */
	@JavascriptInterface
	public void setLoaded() {
		Globals.webviewLoaded = true;
	}

	@JavascriptInterface
	public void addSound(String file) {
		sound.add(file);
	}

	@JavascriptInterface
	public void playSound(String file) {
		sound.play(file);
	}

	@JavascriptInterface
	public void stopSound(String file) {
		sound.stop(file);
	}

	@JavascriptInterface
	public void pauseSound(String file) {
		sound.pause(file);
	}

	@JavascriptInterface
	public void setSoundLoop(String file, boolean state) {
		sound.setLoop(file, state);
	}

	@JavascriptInterface
	public void stopAllSounds() {
		sound.stopAll();
	}

	@JavascriptInterface
	public void pauseAllSounds() {
		sound.pauseAll();
	}

	@JavascriptInterface
	public void resumeAllSounds() {
		sound.resumeAll();
	}

	@JavascriptInterface
	public void stayOn(boolean state) {
		screen.stayOn(state);
	}

	/** redraw(true) invalidates the view, so it runs on the UI thread. */
	@JavascriptInterface
	public void redraw(final boolean state) {
		main.runOnUiThread(new Runnable() {
			public void run() {
				webview.redraw(state);
			}
		});
	}
}
