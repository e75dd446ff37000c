package com.drariza.cnswy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import com.drariza.TestBackend;

import standin.Store;

/** The shop the seats and ordering tests work in: two floors of seats and a small menu, put into the stand-in. */
final class OrderShop {
	static final String PASSWORD = "secret7";

	private OrderShop() {
	}

	/** A paid shop with its seats and foods, every seat free; the next login of this test becomes its main device. */
	static Store.Shop make(String phone) {
		Store.Shop s = TestBackend.paidShop(phone, PASSWORD);
		synchronized (TestBackend.start().store()) {
			if (s.seats.isEmpty()) {
				s.floors.add(new Store.Floor(1, "大厅"));
				s.floors.add(new Store.Floor(2, "包间"));
				s.seats.add(new Store.Seat(11, "A1", 1, 4));
				s.seats.add(new Store.Seat(12, "A2", 1, 4));
				s.seats.add(new Store.Seat(13, "A3", 1, 4));
				s.seats.add(new Store.Seat(21, "V1", 2, 8));
				s.ftypes.add(new Store.Ftype(1, "热菜"));
				s.ftypes.add(new Store.Ftype(2, "饮品"));
				s.ftypes.add(new Store.Ftype(GlobalVar.TAOCHAN_FTYPE_ID, "套餐"));
				Store.Food yu = new Store.Food(101, 1, "鱼香肉丝", 18);
				yu.helpcode = "yxrs";
				s.foods.add(yu);
				s.foods.add(new Store.Food(102, 1, "宫保鸡丁", 22));
				Store.Food tea = new Store.Food(201, 2, "奶茶", 10);
				tea.sizemodels = "中杯/12//大杯/15";
				tea.tastes = "少糖/去冰";
				s.foods.add(tea);
				Store.Food meal = new Store.Food(301, GlobalVar.TAOCHAN_FTYPE_ID, "双人套餐", 68);
				meal.taochanlist = "鱼香肉丝/1/份//奶茶/2/杯";
				s.foods.add(meal);
				s.taochans.state = 1;
			}
			s.tables.clear();
			s.printjobs.clear();
			s.lastpaihao = 0;
			s.mainDevice = null;
			s.beforehandEnabled = false;
		}
		return s;
	}

	/** Forgets the screens started so far (the login's), so that the next one is the screen's own. */
	static void forgetStarted(Activity a) {
		while (shadowOf(a).getNextStartedActivityForResult() != null)
			;
		while (shadowOf(a).getNextStartedActivity() != null)
			;
	}

	/** Starts the activity that the screen started for a result, as the app would. */
	static <T extends Activity> T started(Activity from, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		if (next == null || !next.intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("not started: " + type.getSimpleName());
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	/** Hands the result of the started activity back to the screen that started it. */
	static void finishInto(Activity child, Activity parent) {
		ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		shadowOf(parent).receiveResult(next.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	static void clickItem(AdapterView<?> grid, int position) {
		grid.performItemClick(null, position, position);
	}

	/** Clicks the positive button of the dialog on screen once it shows. */
	static void confirm() {
		TestBackend.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.getButton(DialogInterface.BUTTON_POSITIVE) != null
					&& d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE;
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The activity the screen started for a result last, still unanswered. */
	static Intent next(Activity from) {
		ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
		return next != null ? next.intent : null;
	}
}
