package com.drariza.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;

/** Test steps shared by the shop-setup screens: the back-office hub, screens started for a result. */
public final class ShopSetupScreens {
	private ShopSetupScreens() {
	}

	/** Opens MainManager from the main screen's menu, as the user does. */
	public static MainManager openManager(Activity main) {
		shadowOf(main).clickMenuItem(R.id.quitdiancai_item);
		return start(main, MainManager.class);
	}

	/** Clicks the hub's tile with that logo. */
	public static void clickTile(MainManager manager, int logo) {
		GridView grid = manager.findViewById(R.id.gv_mainmanger);
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tile = adapter.getView(i, null, grid);
			if (tile.getId() == logo) {
				grid.performItemClick(tile, i, i);
				return;
			}
		}
		throw new AssertionError("no tile " + logo);
	}

	/**
	 * The intent of the screen of that type started last; the started list is shared by all screens, so what other
	 * screens started before it (such as the main screen's own ＋添加厅楼) is passed over.
	 */
	public static Intent next(Activity from, Class<? extends Activity> type) {
		Intent intent;
		while ((intent = shadowOf(from).getNextStartedActivity()) != null)
			if (intent.getComponent().getClassName().equals(type.getName()))
				return intent;
		throw new AssertionError("no " + type.getSimpleName() + " started");
	}

	/** Builds and shows the screen of that type that from started, with the intent it was started with. */
	public static <T extends Activity> T start(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, next(from, type)).setup().get();
	}

	/** Waits until from has started a screen of that type (after a reply), then builds and shows it. */
	public static <T extends Activity> T awaitStart(Activity from, Class<T> type) {
		Intent[] found = new Intent[1];
		TestBackend.waitFor(() -> {
			Intent intent;
			while ((intent = shadowOf(from).getNextStartedActivity()) != null)
				if (intent.getComponent().getClassName().equals(type.getName()))
					found[0] = intent;
			return found[0] != null;
		});
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	/** Waits until the screen finishes and hands its result to the screen (or fragment's host) that started it. */
	public static void returnResult(Activity child, Activity parent) {
		TestBackend.waitFor(child::isFinishing);
		ShadowActivity shadow = shadowOf(child);
		shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	/** Adds a floor through the main screen's ＋添加厅楼 item and a seat on it through the grid's add tile. */
	public static void addFloorAndSeat(SeatsMainActivity main, String floorName, String seatName) {
		ActionBar bar = main.getActionBar();
		if (shadowOf(main).peekNextStartedActivity() == null) // a shop without floors opens it by itself
			bar.setSelectedNavigationItem(bar.getNavigationItemCount() - 1);
		AUFloorActivity floor = start(main, AUFloorActivity.class);
		((EditText) floor.findViewById(R.id.edit_floorname)).setText(floorName);
		floor.findViewById(R.id.bt_aufloor_okay).performClick();
		returnResult(floor, main);
		GridView grid = main.findViewById(R.id.gv_seats);
		int add = grid.getAdapter().getCount() - 1;
		grid.performItemClick(null, add, add);
		AUSeatActivity seat = start(main, AUSeatActivity.class);
		((EditText) seat.findViewById(R.id.edit_seatname)).setText(seatName);
		((EditText) seat.findViewById(R.id.edit_seatsites)).setText("4");
		shadowOf(seat).clickMenuItem(R.id.done_item);
		returnResult(seat, main);
	}
}
