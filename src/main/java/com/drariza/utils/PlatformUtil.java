/*
 * Reads facts about the app and device: the version name, whether the device has telephony, and a
 * readable device name built from the build manufacturer and model. Missing values give "" or
 * false.
 */
package com.drariza.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class PlatformUtil {
	
	// 获取应用版本名 (versionName)，取不到时返回空串
	public static String getVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
	
	// 是否是能打电话的设备
	public static boolean isPhoneDevice(Context context) {
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony == null) {
			return false;
		}
		// Devices without a phone radio report PHONE_TYPE_NONE.
		return telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	// 获取设备名称，如 "Xiaomi MI 8"
	public static String getAndroidDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model == null) {
			model = "";
		}
		// The startsWith test is case-sensitive; manufacturer "maker" with model "maker X1" gives
		// "Maker X1" rather than the name twice.
		if (manufacturer == null || model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}
	
	private static String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			// Only the first character changes; "maker" becomes "Maker".
			return Character.toUpperCase(first) + s.substring(1);
		}
	}
}
