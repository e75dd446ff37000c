/*
 * Robolectric tests for the gesture lock (手势). setUp saves the landscape and show-once preferences
 * and creates the shop. LockPatternActivity saves a pattern only when it is drawn the same twice
 * with at least four points. GotoLocking, reached from the ordering screen, and UnLockctivity each
 * close only for that saved pattern. tearDown resets the landscape preference and the static flag
 * for later tests.
 */
package com.drariza.manager;

import static com.drariza.manager.StaffingScreens.draw;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.FragmentGridDianCaiActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.cnswy.UnLockctivity;
import com.drariza.utils.PreferenceUtils;
import com.wgs.jiesuo.LockPatternView;
import com.wgs.jiesuo.LockScreenUtils;

/** 手势: the pattern set in the back office locks the ordering screen, and only it unlocks. */
@RunWith(RobolectricTestRunner.class)
public class LockPatternActivityTest {
	private static final String PHONE = "13700001211";

	@Before
	public void setUp() {
		PreferenceUtils prefs = new PreferenceUtils(RuntimeEnvironment.getApplication());
		prefs.saveScreenDirection(true);
		prefs.saveShowMeAgin(false);
		TestBackend.paidShop(PHONE, StaffingScreens.PASSWORD);
	}

	@After
	public void tearDown() {
		new PreferenceUtils(RuntimeEnvironment.getApplication()).saveScreenDirection(false);
		GlobalVar.is_landscape = false;
	}

	private static LockPatternView lockview(android.app.Activity a) {
		return a.findViewById(R.id.lockview);
	}

	@Test
	public void thePatternSetInTheBackOfficeLocksTheOrderingScreen() {
		FragmentGridDianCaiActivity order = TestBackend.loginAndOpen(PHONE, StaffingScreens.PASSWORD);
		order.findViewById(R.id.tv_gotomanage).performClick();
		MainManager hub = StaffingScreens.next(order);
		StaffingScreens.clickTile(hub, "手势");
		LockPatternActivity set = StaffingScreens.next(hub);

		// The first draw only prompts for a repeat. The second, identical draw saves the pattern
		// and finishes the screen.
		draw(lockview(set), 0, 1, 2, 5, 8);
		assertEquals("请再次绘制手势密码", ((TextView) set.findViewById(R.id.tv_pattern)).getText().toString());
		draw(lockview(set), 0, 1, 2, 5, 8);
		assertTrue(set.isFinishing());

		order.findViewById(R.id.tv_showlockui).performClick();
		GotoLocking lock = StaffingScreens.next(order);
		// The saved pattern minus its last point leaves the lock screen open.
		draw(lockview(lock), 0, 1, 2, 5);
		assertFalse(lock.isFinishing());
		draw(lockview(lock), 0, 1, 2, 5, 8);
		assertTrue(lock.isFinishing());
		// The matching pattern finishes the lock with FanShuActivity's unlock code.
		assertEquals(FanShuActivity.RESULTCODE_UNLOCK, shadowOf(lock).getResultCode());
	}

	@Test
	public void aPatternIsSavedOnlyWhenDrawnTheSameTwiceAndUnLockctivityTakesOnlyIt() {
		FragmentGridDianCaiActivity order = TestBackend.loginAndOpen(PHONE, StaffingScreens.PASSWORD);
		order.findViewById(R.id.tv_showlockui).performClick();
		// With no pattern saved, the lock button only shows a toast pointing to the back office.
		assertEquals("请去「后台」手势中设置!", ShadowToast.getTextOfLatestToast());

		LockPatternActivity set = Robolectric.buildActivity(LockPatternActivity.class).setup().get();
		TextView promit = set.findViewById(R.id.tv_pattern);
		draw(lockview(set), 0, 4, 8);
		// Three points are refused, because at least four are required.
		assertEquals("至少连接4个点，请重新绘制", promit.getText().toString());
		draw(lockview(set), 6, 7, 8, 5);
		draw(lockview(set), 6, 7, 8, 4);
		assertEquals("与第一次绘制的不一致，请重新绘制", promit.getText().toString());
		// After a mismatch, nothing has been stored yet.
		assertEquals("", new LockScreenUtils(set).getLockPaternString());
		draw(lockview(set), 6, 7, 8, 4);
		// Two identical draws save 6, 7, 8, 4.
		draw(lockview(set), 6, 7, 8, 4);
		assertTrue(set.isFinishing());

		UnLockctivity unlock = Robolectric.buildActivity(UnLockctivity.class, new Intent().putExtra("title", "解锁")).setup().get();
		// The pattern ending in 5 is rejected, and only the saved one ending in 4 closes the
		// screen.
		draw(lockview(unlock), 6, 7, 8, 5);
		assertFalse(unlock.isFinishing());
		draw(lockview(unlock), 6, 7, 8, 4);
		assertTrue(unlock.isFinishing());
	}
}
