package com.dalmelia.falle.full;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ProcessCleaner
{
	/**
	 * Logs every running process and kills those with importance 400 or above, which is
	 * IMPORTANCE_BACKGROUND and anything less important.
	 */
	public static void clearUnusedProcesses(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

		for(ActivityManager.RunningAppProcessInfo ti : list) {
			Log.d("logging", ti.processName +"/"+ ti.pid +"/"+ ti.lru +"/"+ ti.importance);
			// kill processes with importance 400 or above
			if(ti.importance >= 400) {
				android.os.Process.killProcess(ti.pid);
				Log.d("logging", " --> killed");
			}
		}
	}
}
