package com.drariza;

import java.time.LocalDate;

import org.robolectric.RuntimeEnvironment;

import com.drariza.utils.PreferenceUtils;

import standin.Backend;
import standin.Store;

/** Starts the stand-in backend once per JVM and points the app's server_ip setting at it. */
public final class TestBackend {
	private static Backend backend;

	public static synchronized Backend start() {
		if (backend == null)
			backend = Backend.start(0);
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveServerIpaddress("127.0.0.1:" + backend.port());
		return backend;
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
