package com.drariza.cnswy;

import static com.drariza.manager.ShopSetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.drariza.TestBackend;
import com.drariza.manager.AUFloorActivity;

import standin.Store;

/** The main seat screen's own tiles: ＋添加厅楼 in the floor list and the add tile in the seat grid. */
@RunWith(RobolectricTestRunner.class)
public class SeatsMainTilesTest {

	private static String tile(GridView grid, int position) {
		return ((TextView) grid.getAdapter().getView(position, null, grid).findViewById(R.id.tv_seatname)).getText().toString();
	}

	@Test
	public void addsAFloorAndASeatFromTheMainScreen() {
		Store.Shop s = TestBackend.paidShop("13700001131", "pw11");
		SeatsMainActivity main = TestBackend.loginAndOpen("13700001131", "pw11");
		// a shop without floors has only ＋添加厅楼 in its list, and it opens at once
		assertEquals(1, main.getActionBar().getNavigationItemCount());
		assertEquals(AUFloorActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());

		addFloorAndSeat(main, "大厅", "A1");

		assertEquals(1, s.floors.size());
		assertEquals("大厅", s.floors.get(0).name);
		assertEquals(1, s.seats.size());
		assertEquals(s.floors.get(0).id, s.seats.get(0).floorid);
		assertEquals(4, s.seats.get(0).sites);
		assertEquals(2, main.getActionBar().getNavigationItemCount());
		GridView grid = main.findViewById(R.id.gv_seats);
		assertEquals(4, grid.getAdapter().getCount());
		assertEquals("A1", tile(grid, 2));
		assertEquals("", tile(grid, 3));
	}
}
