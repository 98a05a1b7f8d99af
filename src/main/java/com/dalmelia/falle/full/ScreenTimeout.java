/*
 * Keeps the screen on by holding one full wake lock while stayOn(true) is in effect and releasing
 * it on stayOn(false).
 */
package com.dalmelia.falle.full;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class ScreenTimeout {
	private PowerManager pm = null;
	PowerManager.WakeLock wl = null;
	boolean currentStatus = false;
	boolean acquired = false;
	Context context;

	ScreenTimeout(Context context) {
		this.context = context;
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ScreenTimeout");
	}

	/**
	 * Repeated calls with the current status return at once, and the acquired flag keeps acquire
	 * and release paired, so the lock is never held twice or released unheld.
	 */
	public void stayOn(boolean status) {
		if(this.currentStatus == status) return;
		if(pm == null) {
			Log.d("logging", "screen lock: power manager is null");
			return;
		}

		if(wl == null) {
			Log.d("logging", "screen lock: wake lock is null");
			return;
		}

		if (status && !acquired) {
			Log.d("logging", "screen lock: acquire");
			wl.acquire();
			acquired = true;
		} else if(acquired) {
			Log.d("logging", "screen lock: release");
			wl.release();
			acquired = false;
		}

		this.currentStatus = status;
	}
}
