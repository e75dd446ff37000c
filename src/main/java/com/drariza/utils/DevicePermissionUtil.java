/*
 * Answers whether the app already holds a runtime permission. For Bluetooth and storage it picks
 * the permission that the running Android version uses. Every public check goes through one helper
 * that compares ContextCompat's result with PERMISSION_GRANTED.
 */
package com.drariza.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * 只检查权限是否已经获得，不发起申请
 */
public class DevicePermissionUtil {
	
	// 蓝牙：API 31 起需要 BLUETOOTH_CONNECT，之前是安装时获得的 BLUETOOTH
	public static boolean checkHadBluetoothPermission(Context context) {
		if (Build.VERSION.SDK_INT >= 31) {
			return hadPermission(context, Manifest.permission.BLUETOOTH_CONNECT);
		}
		return hadPermission(context, Manifest.permission.BLUETOOTH);
	}
	
	// 打电话
	public static boolean checkHadCallPermission(Context context) {
		return hadPermission(context, Manifest.permission.CALL_PHONE);
	}
	
	// 相机
	public static boolean checkHadCameraPermission(Context context) {
		return hadPermission(context, Manifest.permission.CAMERA);
	}
	
	// 存储(图片)：API 33 起是 READ_MEDIA_IMAGES；API 30-32 是 READ_EXTERNAL_STORAGE；更早是 WRITE_EXTERNAL_STORAGE
	public static boolean checkHadStoragePermission(Context context) {
		if (Build.VERSION.SDK_INT >= 33) {
			return hadPermission(context, Manifest.permission.READ_MEDIA_IMAGES);
		}
		if (Build.VERSION.SDK_INT >= 30) {
			return hadPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		return hadPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
	
	/**
	 * A null context reads as not granted instead of throwing.
	 */
	private static boolean hadPermission(Context context, String permission) {
		if (context == null) {
			return false;
		}
		// This reflects only the current grant; false does not tell whether the user can still be
		// asked.
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}
}
