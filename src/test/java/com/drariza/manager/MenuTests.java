package com.drariza.manager;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;

import standin.Store;

/** What the back-office tests share: a logged-in shop, the hub's tiles, and results handed back to the caller. */
final class MenuTests {
	static final String PASSWORD = "pw10";

	/** A paid shop, logged in through the launcher. */
	static Store.Shop login(String phone) {
		Store.Shop shop = TestBackend.paidShop(phone, PASSWORD);
		TestBackend.login(phone, PASSWORD);
		return shop;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static <T extends Activity> T start(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** The titles of the hub's tiles, in order. */
	static List<String> tiles(MainManager hub) {
		GridView grid = hub.findViewById(R.id.gv_mainmanger);
		ListAdapter adapter = grid.getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
			titles.add(text((LinearLayout) adapter.getView(i, null, grid)));
		return titles;
	}

	/** Clicks the hub's tile with this title. */
	static void clickTile(MainManager hub, String title) {
		GridView grid = hub.findViewById(R.id.gv_mainmanger);
		int position = tiles(hub).indexOf(title);
		View tile = grid.getAdapter().getView(position, null, grid);
		grid.performItemClick(tile, position, position);
	}

	/** Opens the screen behind a hub tile, the way the hub starts it. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T openFromHub(String title) {
		MainManager hub = start(MainManager.class);
		clickTile(hub, title);
		Intent next = shadowOf(hub).getNextStartedActivity();
		assertNotNull(title, next);
		try {
			return start((Class<T>) Class.forName(next.getComponent().getClassName()), next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The activity that a caller started for a result, started as the app would. */
	static <T extends Activity> T startedFor(Activity caller, Class<T> type) {
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertNotNull(next);
		return start(type, next.intent);
	}

	/** Hands the result of a finished screen back to the one that started it. */
	static void giveBack(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	static String text(LinearLayout row) {
		for (int i = 0; i < row.getChildCount(); i++)
			if (row.getChildAt(i) instanceof TextView)
				return ((TextView) row.getChildAt(i)).getText().toString();
		return null;
	}

	/** The texts of the rows that a screen lists in a LinearLayout (separator lines skipped). */
	static List<String> rows(LinearLayout list) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView tv = list.getChildAt(i).findViewById(R.id.tv_data1);
			if (tv != null)
				texts.add(tv.getText().toString());
		}
		return texts;
	}
}
