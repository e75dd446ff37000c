package com.drariza;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.drariza.utils.PreferenceUtils;

import standin.Backend;
import standin.Store;

/** Starts the stand-in backend once per JVM and points the app's server_ip setting at it. */
public final class TestBackend {
	private static Backend backend;

	private static int port;

	public static synchronized Backend start() {
		if (backend == null) {
			backend = Backend.start(port);
			port = backend.port();
		}
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveServerIpaddress("127.0.0.1:" + backend.port());
		return backend;
	}

	/** Stops the backend; the next start() brings it back on the same port. */
	public static synchronized void stop() {
		start();
		backend.stop();
		backend = null;
	}

	/** Runs the main looper, with its delayed tasks, until the condition holds; the replies come from real threads. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A shop account with paid time: test code alone marks it paid. */
	public static Store.Shop paidShop(String phone, String password) {
		Store store = start().store();
		Store.Shop shop = store.shop(phone);
		if (shop == null)
			shop = store.register(phone, password, "0");
		shop.paidUntil = LocalDate.now().plusDays(30);
		return shop;
	}
}
