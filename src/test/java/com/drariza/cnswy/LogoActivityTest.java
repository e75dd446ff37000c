package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.drariza.TestBackend;
import com.drariza.manager.RenewActivity;

/** The launcher: privacy dialog, connection to the backend, login up to the expiry check. */
@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	@After
	public void tearDown() {
		TestBackend.start();
	}

	private LogoActivity startAndAgree() {
		LogoActivity activity = Robolectric.buildActivity(LogoActivity.class).setup().get();
		AlertDialog privacy = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(privacy.isShowing());
		privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return activity;
	}

	private static String promit(LogoActivity activity) {
		TextView promit = activity.findViewById(R.id.tv_logopromit);
		return promit.getVisibility() == View.VISIBLE ? promit.getText().toString() : "";
	}

	@Test
	public void connectsAfterThePrivacyDialogAndShowsTheLoginFields() {
		TestBackend.start();
		LogoActivity activity = startAndAgree();

		TestBackend.waitFor(() -> promit(activity).length() > 0);

		assertEquals("服务器连接正常！", promit(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.et_user).getVisibility());
	}

	@Test
	public void showsTheConnectionErrorWhenTheBackendIsDown() {
		TestBackend.stop();
		LogoActivity activity = startAndAgree();

		TestBackend.waitFor(() -> promit(activity).length() > 0);

		assertNotEquals("服务器连接正常！", promit(activity));
		assertTrue(activity.findViewById(R.id.btn_enter).isEnabled());
	}

	@Test
	public void loginWithoutPaidTimeEndsAtTheRenewal() {
		TestBackend.start().store().register("13500000002", "secret2", "0");
		LogoActivity activity = startAndAgree();
		TestBackend.waitFor(() -> promit(activity).length() > 0);

		((EditText) activity.findViewById(R.id.et_user)).setText("13500000002");
		((EditText) activity.findViewById(R.id.et_mima)).setText("secret2");
		((CheckBox) activity.findViewById(R.id.cb_agree)).setChecked(true);
		activity.findViewById(R.id.btn_enter).performClick();
		TestBackend.waitFor(() -> promit(activity).startsWith("账号"));

		assertEquals("账号到期，请续费！", promit(activity));
		assertEquals(RenewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
