/*
 * Walks the running app processes that ActivityManager reports and logs each one's name, pid, lru
 * and importance. Each process whose importance value is IMPORTANCE_BACKGROUND or higher is passed
 * to Process.killProcess.
 */
package com.dalmelia.falle.full;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ProcessCleaner
{
	public static void clearUnusedProcesses(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

		for(ActivityManager.RunningAppProcessInfo process : processes) {
			Log.d("logging", process.processName +"/"+ process.pid +"/"+ process.lru +"/"+ process.importance);
			// Larger importance numbers mean less important processes, so >= selects background
			// processes and those ranked lower.
			if(process.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
				android.os.Process.killProcess(process.pid);
				Log.d("logging", " --> killed");
			}
		}
	}
}
