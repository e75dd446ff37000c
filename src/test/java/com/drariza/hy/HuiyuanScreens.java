package com.drariza.hy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;
import com.drariza.manager.MainManager;

import standin.Store;

/** Steps the member tests share: the member data of one shop, the way to the member screens, their lists and dialogs. */
abstract class HuiyuanScreens {
	static final String PASSWORD = "pw9";

	Store.Shop shop;

	/** A paid shop with no member data. */
	void freshShop(String phone) {
		shop = TestBackend.paidShop(phone, PASSWORD);
		synchronized (TestBackend.start().store()) {
			shop.hytypes.clear();
			shop.members.clear();
			shop.hywaters.clear();
			shop.huiyuanBuilt = false;
		}
	}

	Store.HyType type(int id, String name, int rebate, int score) {
		Store.HyType t = new Store.HyType(id, name, rebate);
		t.score = score;
		shop.hytypes.add(t);
		return t;
	}

	Store.Member member(int id, String name, String phone, Store.HyType t, float moneys, int scores) {
		Store.Member m = new Store.Member(id, name, "", phone, t.id);
		m.moneys = moneys;
		m.scores = scores;
		m.registerdt = "2026-01-01 10:00:00";
		shop.members.add(m);
		return m;
	}

	void water(Store.Member m, int magic, float data, String waterdt, String info) {
		shop.hywaters.add(new Store.HyWater(shop.hywaters.size() + 1, m.id, magic, data, waterdt, info));
	}

	/** Logs in, opens the back office from the main screen's menu and its 会员 tile; waits for build-huiyuan-system. */
	HuiyuanManage openHub() {
		Activity main = TestBackend.loginAndOpen(shop.phone, PASSWORD);
		shadowOf(main).clickMenuItem(R.id.quitdiancai_item);
		MainManager manager = started(main, MainManager.class);
		GridView grid = manager.findViewById(R.id.gv_mainmanger);
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tile = adapter.getView(i, null, grid);
			if (tile.getId() == R.drawable.persions)
				grid.performItemClick(tile, i, i);
		}
		HuiyuanManage hub = started(manager, HuiyuanManage.class);
		waitIdle();
		return hub;
	}

	/** The member archive, opened from the hub, with its first page shown. */
	HuiyuanActivity openArchive() {
		HuiyuanManage hub = openHub();
		hub.findViewById(R.id.bt_huiyuandangan).performClick();
		HuiyuanActivity archive = started(hub, HuiyuanActivity.class);
		int count = Math.min(shop.members.size(), 100);
		TestBackend.waitFor(() -> rows(archive) == count);
		return archive;
	}

	/** Builds and shows the screen that from started last, with its intent. */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the looper until the latest dialog (the wait spinner while a request runs) is gone. */
	static void waitIdle() {
		TestBackend.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d == null || !d.isShowing();
		});
	}

	static ListView list(FragmentActivity a) {
		ListFragment f = (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.contentfragment);
		return f == null || f.getView() == null ? null : f.getListView();
	}

	/** The member rows shown (without the "load more" row), or -1 while the list is not there. */
	static int rows(FragmentActivity a) {
		ListView list = list(a);
		if (list == null || list.getAdapter() == null)
			return -1;
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (!"loadmore".equals(list.getAdapter().getView(i, null, list).getTag()))
				n++;
		return n;
	}

	/** The text of one column of the member's row, or null if the member is not shown. */
	static String cell(FragmentActivity a, String name, int column) {
		ListView list = list(a);
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView first = row.findViewById(R.id.tv_content1);
			if (first != null && name.equals(first.getText().toString()))
				return ((TextView) row.findViewById(column)).getText().toString();
		}
		return null;
	}

	/** Clicks the member's row. */
	static void clickRow(FragmentActivity a, String name) {
		ListView list = list(a);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView first = row.findViewById(R.id.tv_content1);
			if (first != null && name.equals(first.getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Clicks the "load more" row at the end of the list. */
	static void clickLoadMore(FragmentActivity a) {
		ListView list = list(a);
		int last = list.getAdapter().getCount() - 1;
		View row = list.getAdapter().getView(last, null, list);
		assertEquals("loadmore", row.getTag());
		list.performItemClick(row, last, last);
	}

	/** Clicks the member's row and the entry of its menu (R.array.show_huiyuan_menus). */
	static void memberMenu(HuiyuanActivity a, String name, int entry) {
		clickRow(a, name);
		shadowOf(latest()).clickOnItem(entry);
	}

	static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
