/*
 * Exercises the member archive through helpers inherited from HuiyuanScreens. Each test creates
 * members and waters directly in a fresh shop, opens the archive, acts through a member's context
 * menu and dialogs, and checks rows, cells and the shop's data. The menu index selects the action:
 * 1 recharge, 2 add or subtract points, 4 redeem points, 5 clear records, 6 edit, 7 delete. The
 * 4th content column shows points and balance as "points/balance". The list pages 100 members at a
 * time, and the paging tests check that deleting or moving a shown member skips no one on the next
 * page.
 */
package com.drariza.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;

import standin.Store;

/** The member archive: its list from the member XML, adding, editing, deleting, balances and points. */
@RunWith(RobolectricTestRunner.class)
public class HuiyuanActivityTest extends HuiyuanScreens {
	/**
	 * The two member types every test has. In the type filter, child 2 is 银卡, and index 1 of the
	 * form's type spinner selects 银卡 as well.
	 */
	private Store.HyType gold, silver;

	@Before
	public void setUp() {
		freshShop("13700009002");
		gold = type(1, "金卡", 90, 10);
		silver = type(2, "银卡", 95, 20);
	}

	private static String total(HuiyuanActivity a) {
		return ((TextView) a.findViewById(R.id.tv_total)).getText().toString();
	}

	/**
	 * There are 121 members in all, and loading more brings the list to 121 rows. Filtering on
	 * silver leaves only 李四. Returning to child 0 and searching part of his phone narrows the list
	 * and the total to 1.
	 */
	@Test
	public void archiveFiltersByTypeSearchesAndPages() {
		for (int i = 1; i <= 120; i++)
			member(i, "金" + i, "1390000" + String.format("%04d", i), gold, 0, 0);
		member(121, "李四", "13911112222", silver, 0, 0);
		HuiyuanActivity archive = openArchive();
		assertEquals("会员数量：121", total(archive));
		RadioGroup types = archive.findViewById(R.id.rg_projects);
		assertEquals("银卡", ((RadioButton) types.getChildAt(2)).getText().toString());

		clickLoadMore(archive);
		TestBackend.waitFor(() -> rows(archive) == 121);

		types.check(2);
		TestBackend.waitFor(() -> rows(archive) == 1);
		assertEquals("银卡", cell(archive, "李四", R.id.tv_content2));

		types.check(0);
		((SearchView) archive.findViewById(R.id.search_view)).setQuery("1111222", false);
		TestBackend.waitFor(() -> rows(archive) == 1 && cell(archive, "李四", R.id.tv_content2) != null);
		assertEquals("会员数量：1", total(archive));
	}

	/**
	 * Of 120 members, the first page shows 100. Deleting 金1 leaves 99 rows, and loading more must
	 * add the other 20 to reach 119. 金101 is counted in those 20, so the next page is not shifted
	 * by the delete.
	 */
	@Test
	public void deletingAShownMemberSkipsNoneOfTheNextPage() {
		for (int i = 1; i <= 120; i++)
			member(i, "金" + i, "1390000" + String.format("%04d", i), gold, 0, 0);
		HuiyuanActivity archive = openArchive();

		memberMenu(archive, "金1", 7);
		ok(latest());
		// Waits for the delete to reach the list before asking for the next page.
		TestBackend.waitFor(() -> rows(archive) == 99);
		clickLoadMore(archive);
		// Waits until the adapter and the row count agree, so both describe the finished load.
		TestBackend.waitFor(() -> list(archive).getAdapter().getCount() == rows(archive));
		assertEquals(119, rows(archive));
		assertEquals("金卡", cell(archive, "金101", R.id.tv_content2));
	}

	/**
	 * With the gold filter, 100 of 121 rows show. Moving 金1 to silver drops it to 99, and the next
	 * page must still bring all 120 remaining gold members, including 金101.
	 */
	@Test
	public void movingAShownMemberToAnotherTypeSkipsNoneOfTheNextPage() {
		for (int i = 1; i <= 121; i++)
			member(i, "金" + i, "1390000" + String.format("%04d", i), gold, 0, 0);
		HuiyuanActivity archive = openArchive();
		((RadioGroup) archive.findViewById(R.id.rg_projects)).check(1);
		shadowOf(Looper.getMainLooper()).idle();
		TestBackend.waitFor(() -> rows(archive) == 100);

		memberMenu(archive, "金1", 6);
		((Spinner) latest().findViewById(R.id.sp_huiyuantype)).setSelection(1);
		ok(latest());
		TestBackend.waitFor(() -> rows(archive) == 99);
		clickLoadMore(archive);
		TestBackend.waitFor(() -> list(archive).getAdapter().getCount() == rows(archive));
		assertEquals(120, rows(archive));
		assertEquals("金卡", cell(archive, "金101", R.id.tv_content2));
	}

	/**
	 * The delete is confirmed and the filter switched at once. The screen must end showing only
	 * 李四, and the store must have lost 张三.
	 */
	@Test
	public void switchingTheTypeWhileADeleteRunsKeepsTheScreen() {
		member(1, "张三", "13800000001", gold, 0, 0);
		member(2, "李四", "13800000002", silver, 0, 0);
		HuiyuanActivity archive = openArchive();

		memberMenu(archive, "张三", 7);
		latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((RadioGroup) archive.findViewById(R.id.rg_projects)).check(2);
		TestBackend.waitFor(() -> rows(archive) == 1 && cell(archive, "李四", R.id.tv_content2) != null);
		assertEquals(1, shop.members.size());
	}

	/**
	 * Adds a member through the form. Spinner index 1 gives silver and sex 1, the birthday
	 * button's text is stored as the birthday, and the registration time has 19 characters, as in
	 * "yyyy-MM-dd HH:mm:ss".
	 */
	@Test
	public void memberIsAdded() {
		HuiyuanActivity archive = openArchive();
		shadowOf(archive).clickMenuItem(R.id.addtion_item);
		AlertDialog form = latest();
		((Spinner) form.findViewById(R.id.sp_huiyuantype)).setSelection(1);
		((Spinner) form.findViewById(R.id.sp_huiyuansex)).setSelection(1);
		((Button) form.findViewById(R.id.btn_choosebirthday)).setText("1990-5-6");
		type(form, R.id.et_huiyuanname, "王五");
		type(form, R.id.et_huiyuancardnumber, "A001");
		type(form, R.id.et_huiyuanphone, "13822223333");
		ok(form);
		TestBackend.waitFor(() -> cell(archive, "王五", R.id.tv_content2) != null);

		assertEquals("银卡", cell(archive, "王五", R.id.tv_content2));
		assertEquals(1, shop.members.size());
		Store.Member m = shop.members.get(0);
		assertEquals("A001", m.cardnumber);
		assertEquals("13822223333", m.phone);
		assertEquals(silver.id, m.hytypeid);
		assertEquals(1, m.sex);
		assertEquals("1990-5-6", m.birthday);
		assertEquals(19, m.registerdt.length());
	}

	/**
	 * Plus signs typed into the card number and phone must reach the store unchanged.
	 */
	@Test
	public void cardNumberAndPhoneKeepTheirPlusSigns() {
		HuiyuanActivity archive = openArchive();
		shadowOf(archive).clickMenuItem(R.id.addtion_item);
		AlertDialog form = latest();
		type(form, R.id.et_huiyuanname, "王五");
		type(form, R.id.et_huiyuancardnumber, "VIP+8");
		type(form, R.id.et_huiyuanphone, "+8613822223333");
		ok(form);
		TestBackend.waitFor(() -> cell(archive, "王五", R.id.tv_content2) != null);

		Store.Member m = shop.members.get(0);
		assertEquals("VIP+8", m.cardnumber);
		assertEquals("+8613822223333", m.phone);
	}

	/**
	 * Edits a member's name and type through menu 6 and deletes it through menu 7.
	 */
	@Test
	public void memberIsEditedAndDeleted() {
		member(1, "张三", "13800000001", gold, 5, 0);
		HuiyuanActivity archive = openArchive();

		memberMenu(archive, "张三", 6);
		AlertDialog form = latest();
		type(form, R.id.et_huiyuanname, "张三丰");
		((Spinner) form.findViewById(R.id.sp_huiyuantype)).setSelection(1);
		ok(form);
		TestBackend.waitFor(() -> "银卡".equals(cell(archive, "张三丰", R.id.tv_content2)));
		assertEquals("张三丰", shop.members.get(0).name);
		assertEquals(silver.id, shop.members.get(0).hytypeid);

		memberMenu(archive, "张三丰", 7);
		ok(latest());
		TestBackend.waitFor(() -> rows(archive) == 0);
		assertTrue(shop.members.isEmpty());
	}

	/**
	 * A recharge of 100 with a bonus of 20 takes a balance of 10 to 130. It stores two waters, the
	 * first with magic 0 and 100, the second with 20.
	 */
	@Test
	public void rechargeAddsTheBonusAndKeepsWaters() {
		Store.Member m = member(1, "张三", "13800000001", gold, 10, 0);
		HuiyuanActivity archive = openArchive();

		memberMenu(archive, "张三", 1);
		AlertDialog form = latest();
		type(form, R.id.et_chongzhimoneys, "100");
		type(form, R.id.et_chongzhizhengsong, "20");
		ok(form);
		TestBackend.waitFor(() -> "0/130".equals(cell(archive, "张三", R.id.tv_content4)));
		assertEquals(130f, m.moneys, 0.001f);
		assertEquals(2, shop.hywaters.size());
		assertEquals(0, shop.hywaters.get(0).magic);
		assertEquals(100f, shop.hywaters.get(0).data, 0.001f);
		assertEquals(20f, shop.hywaters.get(1).data, 0.001f);
	}

	/**
	 * A lone minus sign is rejected, so there is nothing to wait for: balance and waters stay as
	 * they were.
	 */
	@Test
	public void aRechargeOfOnlyASignChangesNothing() {
		Store.Member m = member(1, "张三", "13800000001", gold, 10, 0);
		HuiyuanActivity archive = openArchive();

		memberMenu(archive, "张三", 1);
		type(latest(), R.id.et_chongzhimoneys, "-");
		ok(latest());
		assertEquals("0/10", cell(archive, "张三", R.id.tv_content4));
		assertEquals(10f, m.moneys, 0.001f);
		assertTrue(shop.hywaters.isEmpty());
	}

	/**
	 * 99999999999 is larger than an int can hold, so neither adding points nor redeeming them may
	 * change the 30 points or write a water.
	 */
	@Test
	public void pointsTooLongForANumberChangeNothing() {
		Store.Member m = member(1, "张三", "13800000001", gold, 0, 30);
		HuiyuanActivity archive = openArchive();

		memberMenu(archive, "张三", 2);
		type(latest(), R.id.et_jifenscores, "99999999999");
		ok(latest());
		memberMenu(archive, "张三", 4);
		type(latest(), R.id.et_duihuanscores, "99999999999");
		ok(latest());
		assertEquals("30/0", cell(archive, "张三", R.id.tv_content4));
		assertEquals(30, m.scores);
		assertTrue(shop.hywaters.isEmpty());
	}

	/**
	 * Adding 50, subtracting 20 and redeeming 10 gives 0 + 50 - 20 - 10 = 20 points, recorded as
	 * waters with magic 1, 2 and 5. The redeem water keeps its description.
	 */
	@Test
	public void pointsAreAddedSubtractedAndRedeemed() {
		Store.Member m = member(1, "张三", "13800000001", gold, 0, 0);
		HuiyuanActivity archive = openArchive();

		memberMenu(archive, "张三", 2);
		AlertDialog form = latest();
		type(form, R.id.et_jifenscores, "50");
		((RadioButton) form.findViewById(R.id.rb_jiascores)).setChecked(true);
		ok(form);
		TestBackend.waitFor(() -> "50/0".equals(cell(archive, "张三", R.id.tv_content4)));

		memberMenu(archive, "张三", 2);
		form = latest();
		type(form, R.id.et_jifenscores, "20");
		((RadioButton) form.findViewById(R.id.rb_jianscores)).setChecked(true);
		ok(form);
		TestBackend.waitFor(() -> "30/0".equals(cell(archive, "张三", R.id.tv_content4)));

		memberMenu(archive, "张三", 4);
		form = latest();
		type(form, R.id.et_duihuanscores, "10");
		type(form, R.id.et_duihuaninfo, "毛巾一条");
		ok(form);
		TestBackend.waitFor(() -> "20/0".equals(cell(archive, "张三", R.id.tv_content4)));
		assertEquals(20, m.scores);
		assertEquals(3, shop.hywaters.size());
		assertEquals(1, shop.hywaters.get(0).magic);
		assertEquals(2, shop.hywaters.get(1).magic);
		assertEquals(5, shop.hywaters.get(2).magic);
		assertEquals("毛巾一条", shop.hywaters.get(2).info);
	}

	/**
	 * Clearing takes two confirmations. With a wrong admin password, a toast appears and the
	 * balance stays at 80. With the right one, points, balance and waters all go.
	 */
	@Test
	public void recordsAreClearedOnlyWithTheAdminPassword() {
		Store.Member m = member(1, "张三", "13800000001", gold, 80, 40);
		water(m, 0, 80, "2026-01-02 10:00:00", "充值");
		HuiyuanActivity archive = openArchive();

		memberMenu(archive, "张三", 5);
		type(latest(), R.id.et_loginpass, "wrong");
		ok(latest());
		ok(latest());
		TestBackend.waitFor(() -> "管理员密码错误!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(80f, m.moneys, 0.001f);

		memberMenu(archive, "张三", 5);
		type(latest(), R.id.et_loginpass, PASSWORD);
		ok(latest());
		ok(latest());
		TestBackend.waitFor(() -> "0/0".equals(cell(archive, "张三", R.id.tv_content4)));
		assertEquals(0, m.scores);
		assertTrue(shop.hywaters.isEmpty());
	}

	/**
	 * Taking 50 from a balance of 30 leaves 0, and the water records -30, the amount actually
	 * taken. Redeeming 6 of 5 points is refused with a toast.
	 */
	@Test
	public void balanceAndPointsNeverGoNegative() {
		Store.Member m = member(1, "张三", "13800000001", gold, 30, 5);
		HuiyuanActivity archive = openArchive();

		// taking more than the balance leaves 0, as the recharge voucher counts it
		memberMenu(archive, "张三", 1);
		type(latest(), R.id.et_chongzhimoneys, "-50");
		ok(latest());
		TestBackend.waitFor(() -> "5/0".equals(cell(archive, "张三", R.id.tv_content4)));
		assertEquals(-30f, shop.hywaters.get(0).data, 0.001f);

		memberMenu(archive, "张三", 4);
		type(latest(), R.id.et_duihuanscores, "6");
		ok(latest());
		TestBackend.waitFor(() -> "会员积分不足!".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(5, m.scores);
	}
}
