/*
 * Tests the pay-type settings screen, reached from the seats screen through the manager hub's
 * pay-type tile. A save is checked in two places: the serialized string on the Store shop and the
 * GlobalVar.pospayItems array. The member-must-pay checkbox saves on each toggle, with no save
 * button. The screen fills its form and saves asynchronously, so the checks poll with
 * TestBackend.waitFor.
 */
package com.drariza.manager;

import static com.drariza.manager.ShopSetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

import standin.Store;

/** 支付管理: the shop's own ten pay types and whether members must pay by card. */
@RunWith(RobolectricTestRunner.class)
public class PosPayTypeActivityTest {

	/**
	 * Calls paidShop again for a phone the test has already set up; the tests keep the Shop from
	 * their own first call and assert on it.
	 */
	private static PosPayTypeActivity open(String phone) {
		TestBackend.paidShop(phone, "pw11");
		MainManager manager = openManager(TestBackend.loginAndOpen(phone, "pw11"));
		// The tile is found by its drawable id rather than its title.
		clickTile(manager, R.drawable.paytype2);
		return start(manager, PosPayTypeActivity.class);
	}

	@Test
	public void savesPayTypesAndTheMemberRule() {
		Store.Shop s = TestBackend.paidShop("13700001111", "pw11");
		PosPayTypeActivity pay = open("13700001111");
		// The checkbox appears only once the screen has loaded its form.
		TestBackend.waitFor(() -> pay.findViewById(R.id.cb_payhuiyuanmust) != null);

		((EditText) pay.findViewById(R.id.edit_alasname1)).setText("美团");
		((CheckBox) pay.findViewById(R.id.cb_payopen1)).setChecked(true);
		((EditText) pay.findViewById(R.id.edit_alasname3)).setText("挂账");
		pay.findViewById(R.id.bt_savecashpayset).performClick();
		TestBackend.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
		// Ten slots, each written as alias/state and joined by "//". Slot 1 gives "美团/1" because
		// it was opened, slot 3 gives "挂账/0" because it was named but not opened, and each empty
		// alias is stored as a single space: " /0".
		assertEquals("美团/1// /0//挂账/0// /0// /0// /0// /0// /0// /0// /0", s.paytypes);
		assertEquals("美团", GlobalVar.pospayItems[0].getAlias());
		assertEquals(1, GlobalVar.pospayItems[0].getState());
		assertEquals("挂账", GlobalVar.pospayItems[2].getAlias());

		((CheckBox) pay.findViewById(R.id.cb_payhuiyuanmust)).setChecked(true);
		// Toggling the checkbox alone saves it, both to the shop and to the global flag;
		// unchecking clears both.
		TestBackend.waitFor(() -> GlobalVar.huiyuan_pay_must);
		assertTrue(s.hypaymust);
		((CheckBox) pay.findViewById(R.id.cb_payhuiyuanmust)).setChecked(false);
		TestBackend.waitFor(() -> !s.hypaymust);
		TestBackend.waitFor(() -> !GlobalVar.huiyuan_pay_must);
	}

	@Test
	public void anOpenPayTypeNeedsAName() {
		Store.Shop s = TestBackend.paidShop("13700001112", "pw11");
		String before = s.paytypes;
		PosPayTypeActivity pay = open("13700001112");
		TestBackend.waitFor(() -> pay.findViewById(R.id.cb_payopen2) != null);

		((CheckBox) pay.findViewById(R.id.cb_payopen2)).setChecked(true);
		pay.findViewById(R.id.bt_savecashpayset).performClick();

		// An opened slot with no alias stops the save with a toast, and the stored string stays as
		// it was.
		assertEquals("扩展付款方式2 的别名不能为空！", ShadowToast.getTextOfLatestToast());
		assertEquals(before, s.paytypes);
	}
}
