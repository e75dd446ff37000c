package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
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

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.drariza.TestBackend;
import com.drariza.hy.HuiyuanSelectActivity;

import standin.Store;

/** Test steps shared by the checkout tests: a shop with a menu, and walking from one screen to the next. */
final class PayFlow {
	static final String PW = "secret8";

	private PayFlow() {
	}

	/** A paid shop with one floor, seat A1 (service fee 5), a dish that takes discounts and a drink that does not. */
	static Store.Shop shop(String phone) {
		Store.Shop s = TestBackend.paidShop(phone, PW);
		if (s.foods.isEmpty()) {
			s.floors.add(new Store.Floor(1, "大厅"));
			Store.Seat a1 = new Store.Seat(1, "A1", 1, 4);
			a1.servicemoney = 5;
			s.seats.add(a1);
			s.ftypes.add(new Store.Ftype(1, "热菜"));
			s.foods.add(new Store.Food(1, 1, "鱼香肉丝", 18f));
			Store.Food drink = new Store.Food(2, 1, "可乐", 8f);
			drink.rebate = 0;
			drink.paypacketfee = 0;
			s.foods.add(drink);
			s.paytypes = "刷卡/1//" + "/0//".repeat(8) + "/0";
		}
		return s;
	}

	/** Logs in (portrait: the seats screen) and opens the ordering screen for the seat at that place of the seats grid. */
	static FragmentGridDianCaiActivity orderAt(String phone, int place) {
		SeatsMainActivity seats = TestBackend.loginAndOpen(phone, PW);
		GridView grid = seats.findViewById(R.id.gv_seats);
		grid.performItemClick(null, place, place);
		FragmentGridDianCaiActivity fgd = next(seats, FragmentGridDianCaiActivity.class);
		GridView foods = fgd.findViewById(R.id.gv_pager);
		TestBackend.waitFor(() -> foods.getAdapter() != null && foods.getAdapter().getCount() >= 2);
		return fgd;
	}

	/** Taps the food at that place of the ordering grid. */
	static void tapFood(FragmentGridDianCaiActivity fgd, int place) {
		GridView foods = fgd.findViewById(R.id.gv_pager);
		ListAdapter a = foods.getAdapter();
		foods.performItemClick(a.getView(place, null, foods), place, a.getItemId(place));
	}

	/** Fast food with 鱼香肉丝 twice (36, takes discounts) and 可乐 once (8, takes none): the checkout screen, 44 due. */
	static PaymentActivity checkout(FragmentGridDianCaiActivity fgd) {
		tapFood(fgd, 0);
		tapFood(fgd, 0);
		tapFood(fgd, 1);
		fgd.findViewById(R.id.btn_payment).performClick();
		PaymentActivity pay = next(fgd, PaymentActivity.class);
		assertEquals("44", ((TextView) pay.findViewById(R.id.tv_willpaymoney)).getText().toString());
		return pay;
	}

	/** Pays the open checkout screen's amount in cash; returns the submission screen once the backend has answered. */
	static PaymentCompleteDlg payCash(FragmentGridDianCaiActivity fgd, PaymentActivity pay) {
		pay.findViewById(R.id.bt_payment).performClick();
		ok();
		back(fgd, pay);
		return submitted(fgd);
	}

	/** The submission screen the ordering screen opened, once the backend has answered. */
	static PaymentCompleteDlg submitted(FragmentGridDianCaiActivity fgd) {
		PaymentCompleteDlg done = next(fgd, PaymentCompleteDlg.class);
		TestBackend.waitFor(() -> ((TextView) done.findViewById(R.id.tv_printupdate)).getText().toString().startsWith("结账"));
		return done;
	}

	/** Chooses the member from the checkout screen's member list. */
	static void pickMember(PaymentActivity pay, int memberId) {
		pay.findViewById(R.id.bt_choosehuiyuan).performClick();
		HuiyuanSelectActivity select = next(pay, HuiyuanSelectActivity.class);
		TestBackend.waitFor(() -> {
			ListView l = select.findViewById(android.R.id.list);
			return l != null && l.getAdapter() != null && l.getAdapter().getCount() > 0;
		});
		ListView list = select.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (String.valueOf(memberId).equals(String.valueOf(((View) list.getAdapter().getItem(i)).getTag())))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		back(pay, select);
	}

	/** Starts the screen that the caller asks for next, once it has asked, as the system would. */
	static <T extends Activity> T next(Activity caller, Class<T> type) {
		TestBackend.waitFor(() -> shadowOf(caller).peekNextStartedActivity() != null);
		Intent intent = shadowOf(caller).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished child's result back to its caller. */
	static void back(Activity caller, Activity child) {
		assertEquals(true, child.isFinishing());
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Types into the open InputDataDialog and confirms it. */
	static void input(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.et_data)).setText(text);
		ok(d);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Confirms the dialog shown last, and lets its click run. */
	static void ok() {
		ok(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
