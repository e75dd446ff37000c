package com.drariza.alipush;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;

import com.drariza.im.BackFogetUtil;

/** The app's Application as Robolectric runs it in tests: the push channel of one test ends with it. */
public class TestAliCloudPushApplication extends AliCloudPushApplication implements TestLifecycleApplication {

	@Override
	public void beforeTest(Method method) {
	}

	@Override
	public void prepareTest(Object test) {
	}

	@Override
	public void afterTest(Method method) {
		BackFogetUtil.stopJWebSocketService();
	}
}
