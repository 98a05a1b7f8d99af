/*
 * Tracks page-load state and, once setScaling is called, draws the page into an offscreen bitmap
 * at the requested size. That bitmap is then stretched onto the screen, and touches are mapped
 * back into page coordinates. loadUrl, loadData and loadDataWithBaseURL clear pageLoaded under a
 * shared lock, and the WebViewClient sets it when a page finishes. The invalidate overrides and
 * redraw(false) can hold off repaints, and drawCheck limits offscreen renders to maxFPS when
 * Globals.redrawCheck is set. Volume keys adjust the music stream directly.
 */
package com.dalmelia.falle.full;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*
 * WebView that can render the page into an offscreen bitmap of a lower resolution
 * and scale it onto the screen.
 */
public class customWebView extends WebView {
	/**
	 * Static, so all instances share one monitor for pageLoaded.
	 */
	private static Object lock = new Object();

	private Bitmap bitmap = null;
	/**
	 * Non-null only between setScaling and resetScaling; onDraw uses it to choose between direct
	 * and scaled drawing.
	 */
	private Canvas offscreen = null;
	private Rect rectFrom = null;
	private Rect rectTo = null;
	private Rect rectScreen = null;
	/**
	 * Page pixels per screen pixel, e.g. 320 / 480 ≈ 0.667 when 320x480 is shown on 480x800; 1.0
	 * leaves touches unchanged.
	 */
	private float xScaleFactor = 1.0f;
	private float yScaleFactor = 1.0f;
	/**
	 * Letterbox offset of the scaled page on screen, subtracted from touch coordinates.
	 */
	private int xTranslate = 0;
	private int yTranslate = 0;
	private boolean noScale = false;
	private boolean antiAliasing = false;
	private boolean redraw = true;
	private Paint antiAliasingPaint = new Paint();
	private long lastDraw = 0;
	/**
	 * Gives 1000 / 30 = 33 ms between offscreen renders after integer division.
	 */
	private long maxFPS = 30;
	private boolean pageLoaded = false;
	private AudioManager audio;

	public customWebView(Context context) {
		super(context);
		antiAliasingPaint.setAntiAlias(true);
		this.audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		this.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url)
			{
				Log.d("logging", "page loaded: "+ url);
				synchronized (lock) {
					// Set on every finished load, and cleared again by each load override before
					// the next one starts.
					pageLoaded = true;
				}
			    super.onPageFinished(view, url);
			}
		});
	}

	public boolean isLoaded() {
		synchronized (lock) {
			return pageLoaded;
		}
	}

	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String history) {
		synchronized (lock) {
			pageLoaded = false;
		}
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, history);
	}

    @Override
	public void loadUrl(String url) {
		synchronized (lock) {
			pageLoaded = false;
		}
		super.loadUrl(url);
	}

    @Override
	public void loadData(String data, String mimeType, String encoding) {
		synchronized (lock) {
			pageLoaded = false;
		}
		super.loadData(data, mimeType, encoding);
	}

	/**
	 * onDraw goes back to normal drawing because offscreen is null. noScale keeps the value from
	 * the last setScaling, so the partial-invalidate overrides still act as before.
	 */
	public void resetScaling() {
		bitmap = null;
		offscreen = null;
		rectFrom = null;
		rectTo = null;
		rectScreen = null;
		xScaleFactor = 1.0f;
		yScaleFactor = 1.0f;
		xTranslate = 0;
		yTranslate = 0;
		antiAliasing = false;
	}

	/**
	 * page is the page size and screen the screen size; only right and bottom are read, so both
	 * rectangles are taken to start at 0,0. The page is scaled by the smaller factor and centred on
	 * the other axis. Example, 320x480 onto 480x800: xScale = 1.5, yScale ≈ 1.667, so rectTo is
	 * 480x720 and yTranslate = (800 - 720) / 2 = 40. The final rectTo is (0,40,480,760).
	 */
	public void setScaling(Rect page, Rect screen, boolean antiAliasing) {
		this.rectFrom = page;
		this.rectTo = screen;
		this.rectScreen = screen;
		this.antiAliasing = antiAliasing;

		float xScale = (float)screen.right / page.right;
		float yScale = (float)screen.bottom / page.bottom;

		if(xScale > yScale)
			this.rectTo = new Rect(0, 0, Math.round(rectFrom.right * yScale), Math.round(rectFrom.bottom * yScale));
		else
			this.rectTo = new Rect(0, 0, Math.round(rectFrom.right * xScale), Math.round(rectFrom.bottom * xScale));

		// Sized to the page, not the screen, at 4 bytes per pixel: 320x480 takes 614,400 bytes.
		bitmap = Bitmap.createBitmap(page.right, page.bottom, Bitmap.Config.ARGB_8888);
		offscreen = new Canvas(bitmap);

		// Taken from rectTo before it is shifted: 320 / 480 and 480 / 720 both give about 0.667 in
		// the example above.
		xScaleFactor = (float)this.rectFrom.right / this.rectTo.right;
		yScaleFactor = (float)this.rectFrom.bottom / this.rectTo.bottom;

		Log.d("logging", "rect From: x="+ rectFrom.right +" y="+ rectFrom.bottom);
		Log.d("logging", "rect To: x="+ rectTo.right +" y="+ rectTo.bottom);
		Log.d("logging", "rect Screen: x="+ rectScreen.right +" y="+ rectScreen.bottom);
		Log.d("logging", "Scale1: x="+ xScale +" y="+ yScale);
		Log.d("logging", "Scale2: x="+ xScaleFactor +" y="+ yScaleFactor);

		if(xScale > yScale) {
			xTranslate = Math.round(((float)rectScreen.right - this.rectTo.right) / 2);
			yTranslate = 0;
		} else {
			xTranslate = 0;
			yTranslate = Math.round(((float)rectScreen.bottom - this.rectTo.bottom) / 2);
		}

		this.rectTo = new Rect(xTranslate, yTranslate, this.rectTo.right + xTranslate, this.rectTo.bottom + yTranslate);

		// Equal sizes copy the bitmap 1:1 in onDraw and let partial invalidations through.
		if(page.right == screen.right && page.bottom == screen.bottom) {
			this.noScale = true;
			Log.d("logging", "no scaling");
		} else
			this.noScale = false;

		Log.d("logging", "rect To new: x="+ this.rectTo.right +" y="+ this.rectTo.bottom);
	}

	private boolean drawCheck() {
		if(!Globals.redrawCheck) return true;
		// Example: lastDraw 1000 gives next 1033; at now 1020 this returns false and onDraw reuses
		// the previous bitmap.
		long next = this.lastDraw + (1000 / this.maxFPS);
		long now = SystemClock.uptimeMillis();
		if(now <= next) {
			Log.d("logging", "prevent redraw");
			return false;
		}
		return true;
	}

	/**
	 * redraw(false) makes the invalidate overrides skip their calls, so the shown frame holds
	 * until redraw(true).
	 */
	public void redraw(boolean state) {
		if(state) {
			this.redraw = true;
			invalidate(); // resume drawing right away
		}
		else this.redraw = false;
	}

	/**
	 * When scaling, a dirty rectangle in page coordinates does not match screen pixels, so the
	 * whole view is invalidated; the noScale path ignores the redraw flag.
	 */
	@Override
	public void invalidate(int l, int t, int r, int b) {
		if(this.noScale)
			super.invalidate(l, t, r, b);
		else if(this.redraw)
			super.invalidate();
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		if(this.noScale)
			super.invalidateDrawable(drawable);
		else if(this.redraw)
			super.invalidate();
	}

	@Override
	public void invalidate() {
		if(this.redraw)
			super.invalidate();
	}

	/**
	 * super.draw(offscreen) calls back into onDraw with the offscreen canvas, which the middle
	 * branch renders normally. The last branch renders into the bitmap when drawCheck allows and
	 * then copies the bitmap from rectFrom to rectTo.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if(this.offscreen == null)
			super.onDraw(canvas);
		else if(canvas == this.offscreen) {
			super.onDraw(this.offscreen);
        } else {
        	if(this.drawCheck()) {
        		this.lastDraw = SystemClock.uptimeMillis();
				super.draw(this.offscreen);
			}

        	if(this.noScale)
        		canvas.drawBitmap(this.bitmap, 0, 0, null);
        	else if(this.antiAliasing)
        		canvas.drawBitmap(this.bitmap, this.rectFrom, this.rectTo, this.antiAliasingPaint);
        	else
        		canvas.drawBitmap(this.bitmap, this.rectFrom, this.rectTo, null);
        }
	}

	/**
	 * Example with the 480x800 letterbox: a tap at (240,400) becomes (240 - 0) * 0.667 = 160 and
	 * (400 - 40) * 0.667 = 240, the centre of the 320x480 page.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Rescale X & Y of touch
		event.setLocation(
			(event.getX() - this.xTranslate) * this.xScaleFactor,
			(event.getY() - this.yTranslate) * this.yScaleFactor
		);

		return super.onTouchEvent(event);
	}

	/**
	 * Volume keys are consumed and always change the music stream with the system volume UI shown;
	 * other keys go to the WebView.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}

		return true;
    }
}
