/*
 * Drives the registration and forgotten-password screens against the backend. sendCode asks for an
 * SMS code and types the one the backend recorded for that phone, passwords fills both fields, and
 * answer presses submit and waits for the final dialog text. Registration checks the new account's
 * password and its zero left days. It also checks local refusals of a wrong code or unequal
 * passwords, and the backend's refusal of a known phone. The forgotten-password screen uses the
 * same field ids and covers a reset, a password kept as typed with + and &, and an unknown phone.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;

import standin.Store;

/** Registration and the forgotten password: the SMS code through the backend, then the account. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	private static final String NEW_PHONE = "13700006011";
	private static final String KNOWN_PHONE = "13700006012";

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Sends the SMS code to the phone and types the code that the backend was asked to send. */
	private static void sendCode(Activity a, String phone) {
		Store store = TestBackend.start().store();
		// Removing the old code first means the code read below is the one this request produced.
		store.lastCode.remove(phone);
		type(a, R.id.edit_phone, phone);
		a.findViewById(R.id.bt_sendyanzhengma).performClick();
		// The send button disables itself once the request is answered, which is what the wait
		// detects.
		TestBackend.waitFor(() -> !a.findViewById(R.id.bt_sendyanzhengma).isEnabled());
		assertEquals("发送成功!60秒后可重发!", ShadowToast.getTextOfLatestToast());
		// The backend writes lastCode from its own thread, so it is read under the store's lock.
		synchronized (store) {
			type(a, R.id.edit_yanzhengma, store.lastCode.get(phone));
		}
	}

	private static void passwords(Activity a, String p1, String p2) {
		type(a, R.id.edit_password1, p1);
		type(a, R.id.edit_password2, p2);
	}

	private static String answer(Activity a) {
		a.findViewById(R.id.bt_registernewuser).performClick();
		// Texts starting with 正在 are progress notes; the wait goes on until the final answer
		// replaces them.
		TestBackend.waitFor(() -> !dialogText().isEmpty() && !dialogText().startsWith("正在"));
		return dialogText();
	}

	/** The title of the okdlg on top, or the message of the dialog on top. */
	private static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d == null || !d.isShowing())
			return "";
		// An okdlg has its own title view; a plain alert dialog has none, so its message is used
		// instead.
		TextView title = d.findViewById(R.id.tv_okaydlgtitle);
		CharSequence text = title != null ? title.getText() : shadowOf(d).getMessage();
		return text == null ? "" : text.toString();
	}

	@Test
	public void registersANewAccountWithTheSmsCode() {
		Store store = TestBackend.start().store();
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		sendCode(a, NEW_PHONE);
		passwords(a, "newpass1", "newpass1");
		((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(true);

		assertEquals("注册成功", answer(a));
		assertEquals("newpass1", store.shop(NEW_PHONE).password);
		// A new account starts with no days left.
		assertEquals(0, store.shop(NEW_PHONE).leftdays());
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.bt_okaydlgok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void aPasswordWithAPlusAndAnAmpersandIsStoredAsTyped() {
		Store store = TestBackend.start().store();
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		sendCode(a, "13700006013");
		passwords(a, "ab+cd&12", "ab+cd&12");
		((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(true);

		assertEquals("注册成功", answer(a));
		// + and & carry meaning in a form body, so an exact match shows the password was encoded
		// in the request.
		assertEquals("ab+cd&12", store.shop("13700006013").password);
	}

	@Test
	public void registrationRefusesAWrongCodeAnUnequalPasswordAndAKnownPhone() {
		Store store = TestBackend.start().store();
		// The store outlives each test, so the known account is registered only when absent.
		if (store.shop(KNOWN_PHONE) == null)
			store.register(KNOWN_PHONE, "known12", "0");
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		sendCode(a, KNOWN_PHONE);
		((CheckBox) a.findViewById(R.id.cb_agree)).setChecked(true);
		String code = ((EditText) a.findViewById(R.id.edit_yanzhengma)).getText().toString();

		// Any code other than the real one: 1001 if the real one is 1000, else 1000.
		type(a, R.id.edit_yanzhengma, code.equals("1000") ? "1001" : "1000");
		passwords(a, "other12", "other12");
		a.findViewById(R.id.bt_registernewuser).performClick();
		// The wrong code and then the unequal passwords are each refused at once with a toast.
		assertEquals("验证码错误!", ShadowToast.getTextOfLatestToast());
		type(a, R.id.edit_yanzhengma, code);
		passwords(a, "other12", "other13");
		a.findViewById(R.id.bt_registernewuser).performClick();
		assertEquals("两次输入的密码不一致!", ShadowToast.getTextOfLatestToast());
		passwords(a, "other12", "other12");

		assertEquals("注册失败? - 此用户已经存在", answer(a));
		// The refusal leaves the known account's password unchanged.
		assertEquals("known12", store.shop(KNOWN_PHONE).password);
	}

	@Test
	public void theForgottenPasswordIsSetAnewWithTheSmsCode() {
		Store store = TestBackend.start().store();
		if (store.shop(KNOWN_PHONE) == null)
			store.register(KNOWN_PHONE, "known12", "0");
		FoundPassActivity a = Robolectric.buildActivity(FoundPassActivity.class).setup().get();
		sendCode(a, KNOWN_PHONE);
		passwords(a, "found123", "found123");

		assertEquals("处理成功!\n请用新密码登录", answer(a));
		assertEquals("found123", store.shop(KNOWN_PHONE).password);
		// Restoring known12 keeps the other tests on this phone working, since they rely on it.
		store.shop(KNOWN_PHONE).password = "known12";
	}

	@Test
	public void aForgottenPasswordWithAPlusAndAnAmpersandIsStoredAsTyped() {
		Store store = TestBackend.start().store();
		if (store.shop("13700006007") == null)
			store.register("13700006007", "before7", "0");
		FoundPassActivity a = Robolectric.buildActivity(FoundPassActivity.class).setup().get();
		sendCode(a, "13700006007");
		passwords(a, "ab+cd&12", "ab+cd&12");

		assertEquals("处理成功!\n请用新密码登录", answer(a));
		assertEquals("ab+cd&12", store.shop("13700006007").password);
	}

	@Test
	public void theForgottenPasswordOfAnUnknownPhoneIsRefused() {
		FoundPassActivity a = Robolectric.buildActivity(FoundPassActivity.class).setup().get();
		sendCode(a, "13700006019");
		passwords(a, "found123", "found123");

		assertEquals("请求失败? - 此用户不存在", answer(a));
	}
}
