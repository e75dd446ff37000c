/*
 * Keeps one process-wide list of live activities. The base activity classes add to it on create
 * and remove from it on destroy. The app can then close every screen at once, or ask whether a
 * screen of a given class is open. Every access to the list holds the class lock.
 */
package com.drariza.alipush;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 记录当前存在的界面
 */
public class ActivityCollector {
	
	private static final List<Activity> activities = new ArrayList<Activity>();
	
	public static synchronized void addActivity(Activity activity) {
		if (!activities.contains(activity)) {
			activities.add(activity);
		}
	}
	
	public static synchronized void removeActivity(Activity activity) {
		activities.remove(activity);
	}
	
	// 关闭所有界面
	public static void finishAll() {
		List<Activity> copy;
		synchronized (ActivityCollector.class) {
			// Copies the list under the lock and calls finish outside it, so a removeActivity
			// reached through onDestroy cannot change the list while it is being iterated.
			copy = new ArrayList<Activity>(activities);
		}
		for (Activity activity : copy) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
	
	// 指定类型的界面是否存在（已创建且未销毁）
	public static synchronized boolean isActivityExist(Class<?> clz) {
		for (Activity activity : activities) {
			if (activity.getClass().equals(clz)) {
				return true;
			}
		}
		return false;
	}
}
