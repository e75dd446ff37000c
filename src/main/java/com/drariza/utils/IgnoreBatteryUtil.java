package com.drariza.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * 电池优化白名单（让程序可以长时间在后台接单打印）
 */
public class IgnoreBatteryUtil {
	
	public static boolean isIgnoringBatteryOptimizations(Context context) {
		// Before API 23 there is no battery optimization.
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (powerManager == null) {
			return false;
		}
		return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
	}
	
	/**
	 * Asks the system to exempt this app (needs REQUEST_IGNORE_BATTERY_OPTIMIZATIONS in the
	 * manifest). The answer comes back to the activity under requestCode; when the request screen
	 * does not exist, the battery optimization list is opened instead.
	 */
	public static void requestIgnoreBatteryOptimizations(Context context, int requestCode) {
		if (Build.VERSION.SDK_INT < 23) {
			return;
		}
		Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		if (!startIntent(context, intent, requestCode)) {
			startIntent(context, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS), requestCode);
		}
	}
	
	private static boolean startIntent(Context context, Intent intent, int requestCode) {
		try {
			if (context instanceof Activity) {
				((Activity) context).startActivityForResult(intent, requestCode);
			} else {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
