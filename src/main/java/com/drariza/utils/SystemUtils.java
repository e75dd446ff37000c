/*
 * Reads the ActivityManager's list of running processes to tell whether this app's process is in
 * the foreground, or whether a process with a given name is running at all.
 */
package com.drariza.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class SystemUtils {

	// 判断当前应用在前台还是后台运行
	public static boolean isBackground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		// Stays false when no process matches the package name, so a missing entry counts as
		// foreground.
		boolean bInBackground = false;
		for (RunningAppProcessInfo appProcess : appProcesses) {
			// Only the first process named exactly like the package is checked. Any importance
			// other than IMPORTANCE_FOREGROUND counts as background, including visible (200).
			if (appProcess.processName.equals(context.getPackageName())) {

				Log.i(context.getPackageName(), "此appimportace =" + appProcess.importance + ",context.getClass().getName()=" + context.getClass().getName());

				/*
				IMPORTANCE_FOREGROUND = 100 :进程可视
				IMPORTANCE_VISIBLE = 200 :进程可视
				IMPORTANCE_SERVICE = 300 :进程不可视
				IMPORTANCE_BACKGROUND = 400 :进程不可视
				IMPORTANCE_EMPTY = 500 :进程不可视
				 */
				if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					Log.i(context.getPackageName(), "处于后台" + appProcess.processName);
					bInBackground = true;
				} else {
					Log.i(context.getPackageName(), "处于前台" + appProcess.processName);
					bInBackground = false;
				}
				break;
			}
		}
		return bInBackground;
	}

	public static boolean isAPPALive(Context context, String packageName) {
		boolean isAPPRunning = false;
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcessList) {
			// Matches process names, so a package is found only through a process whose name
			// equals the package name.
			if (packageName.equals(appProcess.processName)) {
				isAPPRunning = true;
				break;
			}
		}
		return isAPPRunning;
	}
}
