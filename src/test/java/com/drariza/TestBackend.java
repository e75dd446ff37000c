package com.drariza;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.drariza.cnswy.LogoActivity;
import com.drariza.cnswy.R;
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

	/**
	 * Logs in through the launcher as a user would (privacy dialog, phone and password, agreement,
	 * 登录) and waits until the shop data is loaded; returns the intent of the main screen it opens.
	 */
	public static Intent login(String phone, String password) {
		start();
		// the launcher would first log in again by itself with the account it remembers
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveLastLogoPhone("");
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof AlertDialog && shown.isShowing() && "隐私政策与用户协议".equals(shadowOf((AlertDialog) shown).getTitle().toString()))
				((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((TextView) logo.findViewById(R.id.tv_logopromit)).getText().length() > 0);
		((EditText) logo.findViewById(R.id.et_user)).setText(phone);
		((EditText) logo.findViewById(R.id.et_mima)).setText(password);
		((CheckBox) logo.findViewById(R.id.cb_agree)).setChecked(true);
		// the screens started so far are not the login's
		while (shadowOf(logo).getNextStartedActivity() != null)
			;
		logo.findViewById(R.id.btn_enter).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(logo).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Logs in and starts the main screen that the login opens. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T loginAndOpen(String phone, String password) {
		Intent main = login(phone, password);
		try {
			Class<T> type = (Class<T>) Class.forName(main.getComponent().getClassName());
			return Robolectric.buildActivity(type, main).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Posts a form to a page of the stand-in as another device of the shop would; returns the decoded reply. */
	public static String post(String page, String body) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
					"http://127.0.0.1:" + start().port() + "/" + page).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return java.net.URLDecoder.decode(new String(c.getInputStream().readAllBytes(),
					java.nio.charset.StandardCharsets.UTF_8), "UTF-8");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}
}
