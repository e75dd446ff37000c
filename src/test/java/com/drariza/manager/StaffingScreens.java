/*
 * Shared steps for the staff-screen tests: logging in a paid shop, opening the hub and the screen
 * behind a tile, clicking list rows, reading and confirming the latest dialog, and drawing lock
 * patterns with touch events. Each screen is built by Robolectric from the intent recorded on the
 * starting activity's shadow, so a click that starts a screen must come before next or fromHub
 * reads it. The dialog helpers always take the most recently shown alert dialog, so the dialog
 * meant must be the last one opened.
 */
package com.drariza.manager;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;
import com.wgs.jiesuo.LockPatternView;

import standin.Store;

/** What the tests of the staff, branch, stock, clearing and backup screens share. */
public final class StaffingScreens {
	/**
	 * Password given to every shop that login creates; tests use it to log back in as the owner.
	 */
	public static final String PASSWORD = "pw12";

	/** A paid shop, logged in through the launcher. */
	public static Store.Shop login(String phone) {
		// Creates the paid account and keeps its store record, which tests then read or change
		// directly.
		Store.Shop shop = TestBackend.paidShop(phone, PASSWORD);
		TestBackend.login(phone, PASSWORD);
		return shop;
	}

	/**
	 * setup() drives the activity through create, start and resume, so its views are ready when it
	 * returns.
	 */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The activity that the caller started last, started as the app would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity caller) {
		// Takes one started intent off the caller's shadow, so a second call does not return the
		// same intent again.
		Intent next = shadowOf(caller).getNextStartedActivity();
		assertNotNull(next);
		try {
			// The class comes from the intent's component name, so the cast is unchecked; a wrong
			// T fails only at the caller's assignment.
			return start((Class<T>) Class.forName(next.getComponent().getClassName()), next);
		} catch (ClassNotFoundException e) {
			// Turns a missing class into a test failure instead of a checked exception.
			throw new AssertionError(e);
		}
	}

	/** Clicks the hub tile with this title. */
	public static void clickTile(MainManager hub, String title) {
		// Each tile is taken to be a LinearLayout whose second child is the title TextView; any
		// other tile layout throws ClassCastException.
		GridView grid = hub.findViewById(R.id.gv_mainmanger);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// A fresh view is built with no recycled view and passed to performItemClick, so
			// listeners that read the clicked view get one.
			LinearLayout tile = (LinearLayout) grid.getAdapter().getView(i, null, grid);
			if (((TextView) tile.getChildAt(1)).getText().toString().equals(title)) {
				grid.performItemClick(tile, i, i);
				return;
			}
		}
		// Fails the test when no tile carries that title.
		throw new AssertionError("no tile " + title);
	}

	/** Opens the hub and the screen behind one of its tiles. */
	public static <T extends Activity> T fromHub(String title) {
		// The hub is built with no intent, so it runs on whatever login left in place.
		MainManager hub = Robolectric.buildActivity(MainManager.class).setup().get();
		clickTile(hub, title);
		return next(hub);
	}

	public static void clickRow(ListView list, int position) {
		// The position is passed as the row id as well.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	public static String row(ListView list, int position) {
		// Uses the adapter item's toString; a null item gives "null".
		return String.valueOf(list.getAdapter().getItem(position));
	}

	public static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Fails when the latest dialog has already been dismissed.
		assertTrue(d.isShowing());
		return d;
	}

	public static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, such as the next dialog or a list refresh.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws a pattern through the cells (row*3+column) with one finger. */
	public static void draw(LockPatternView v, int... cells) {
		// A view that was never laid out has width 0, so it is measured and laid out at 300×300
		// first to give the cell math a size.
		if (v.getWidth() == 0) {
			v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
			v.layout(0, 0, 300, 300);
		}
		// With 300×300, size is 100 and left and top are 0, so cell 4 is hit at (150,150) and cell
		// 5 at (250,150).
		float size = Math.min(v.getWidth(), v.getHeight()) / 3f;
		float left = (v.getWidth() - size * 3) / 2f, top = (v.getHeight() - size * 3) / 2f;
		// Every event shares one timestamp; only the order of DOWN, MOVE and UP carries the
		// gesture.
		long t = SystemClock.uptimeMillis();
		float x = 0, y = 0;
		for (int i = 0; i < cells.length; i++) {
			x = left + size * (cells[i] % 3) + size / 2;
			y = top + size * (cells[i] / 3) + size / 2;
			// The first cell starts the touch and each later cell moves through.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// Lifts at the last point; with no cells, x and y stay 0 and no DOWN is ever sent before
		// this UP.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}
}
