/*
 * Makes a shop for each test and logs this device in to the seats screen. It waits until the
 * backend reports the device listening on the push channel, then changes things as another device
 * would. It does this by posting forms to the backend pages, or through the backend's mini-program
 * order hook. Each test polls with TestBackend.waitFor until the pushed change shows: seat states
 * and tiles, the ordering screen's total line and sold-out flag, a started screen, the main-device
 * flag, or a screen finishing. Started screens are picked from the application's queue by
 * nextStarted, as they may be launched from any context.
 */
package com.drariza.cnswy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.drariza.TestBackend;

import standin.Store;

/** What another device or the mini-program changes in the stand-in reaches this device's screens over the push channel. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private static final String PHONE = "13700001501";

	private Store.Shop shop;

	@Before
	public void setUp() {
		shop = OrderShop.make(PHONE);
	}

	/** Logs in, opens the seats screen and waits until this device listens on the push channel. */
	private static SeatsMainActivity open(String phone, String password) {
		SeatsMainActivity main = TestBackend.loginAndOpen(phone, password);
		// Posting only once this device listens lets each test see the push it causes.
		TestBackend.waitFor(() -> TestBackend.start().listening(PHONE));
		OrderShop.forgetStarted(main);
		return main;
	}

	/** Posts a form to the dynamic page as another device of the shop does. */
	private static String post(String page, String form) {
		return TestBackend.post(page, "phone=" + PHONE + "&" + form);
	}

	/** The next screen of that type that the app starts, from any of its contexts. */
	private static Intent nextStarted(Class<?> type) {
		Application app = RuntimeEnvironment.getApplication();
		Intent[] next = new Intent[1];
		// Each poll drains the queue of started intents and discards those of other types; the
		// array cell carries the match out of the lambda, and the assignment test is always true
		// since i is non-null.
		TestBackend.waitFor(() -> {
			Intent i;
			while ((i = shadowOf(app).getNextStartedActivity()) != null)
				if (i.getComponent().getClassName().equals(type.getName()))
					return (next[0] = i) != null;
			return false;
		});
		return next[0];
	}

	@Test
	public void seatsOpenedAndAddedElsewhereShowOnTheSeatsScreen() {
		SeatsMainActivity main = open(PHONE, OrderShop.PASSWORD);
		GridView seats = main.findViewById(R.id.gv_seats);
		int tiles = seats.getCount();

		assertEquals("okay", post("tablet-dynamic-page.aspx", "code=open-seat&seatid=12&peoples=2"));
		// open-seat turns seat 12 to state 1, and close-bill returns it to 0.
		TestBackend.waitFor(() -> GlobalVar.getSeatItemByid(12).getState() == 1);
		assertEquals("success", post("tablet-dynamic-page.aspx", "code=close-bill&seatid=12&seatcodeid=12"));
		TestBackend.waitFor(() -> GlobalVar.getSeatItemByid(12).getState() == 0);

		assertTrue(post("tablet-inn-page.aspx", "code=insert-seat&floorid=1&name=A9&sites=4&servicemoney=0&info=")
				.startsWith("{"));
		// insert-seat answers with a JSON object and adds one tile to the grid; the new seat is
		// then read back by id 22.
		TestBackend.waitFor(() -> seats.getCount() == tiles + 1);
		assertEquals("A9", GlobalVar.getSeatItemByid(22).getName());
	}

	@Test
	public void aBillSentAndFoodsSoldOutElsewhereShowOnTheOrderingScreen() {
		// The store is shared with the backend's threads, so the test locks it while opening table
		// 11 with one food at 18.
		synchronized (TestBackend.start().store()) {
			shop.tables.put("11", new Store.Table("11", 2, "2026-01-01 12:00:00"));
			shop.tables.get("11").bill = "101/1.0/ /1/18.0/ / ";
		}
		SeatsMainActivity main = open(PHONE, OrderShop.PASSWORD);
		TestBackend.waitFor(() -> GlobalVar.getSeatItemByid(11).getState() == 1);
		GridView seats = main.findViewById(R.id.gv_seats);
		// The adapter builds each tile's view afresh so its name can be read, and the A1 tile is
		// clicked to open the ordering screen.
		for (int i = 0; i < seats.getCount(); i++)
			if ("A1".equals(((TextView) seats.getAdapter().getView(i, null, seats).findViewById(R.id.tv_seatname)).getText().toString()))
				OrderShop.clickItem(seats, i);
		TestBackend.waitFor(() -> OrderShop.next(main) != null);
		FragmentGridDianCaiActivity ordering = OrderShop.started(main, FragmentGridDianCaiActivity.class);
		TextView promit = ordering.findViewById(R.id.tv_promitlist);
		TestBackend.waitFor(() -> promit.getText().toString().equals("共计：1 份；18 元"));

		assertEquals("success", post("tablet-dynamic-page.aspx",
				"code=down-bill-x&seatcodeid=11&billstring=102/1.0/ /1/22.0/ / &downtime=&paymoney=0.0&remarks=&staffname="));
		// The pushed bill adds a 22 food to the 18 one: 2 items, 40 in all.
		TestBackend.waitFor(() -> promit.getText().toString().equals("共计：2 份；40 元"));

		assertFalse(GlobalVar.getFoodItemByid(102).isGuqing());
		assertEquals("success", post("tablet-dynamic-page.aspx", "code=put-guqing&guqing=102/1"));
		// put-guqing marks food 102 sold out on this device.
		TestBackend.waitFor(() -> GlobalVar.getFoodItemByid(102).isGuqing());

		// another device takes the payment: the seat closes here and the screen returns to the seats
		assertTrue(post("tablet-payment-page.aspx", "code=payment&seatid=11&seatcodeid=11&seatname=A1&foodlist=鱼/1/18"
				+ "&foodcounts=1&paymoney=18&clientcode=other").startsWith("success"));
		TestBackend.waitFor(ordering::isFinishing);
		// Closing the seat finishes the ordering screen with the close-bill result code.
		assertEquals(FanShuActivity.RESULTCODE_CLOSEBILL, shadowOf(ordering).getResultCode());
	}

	@Test
	public void aMiniProgramOrderOpensItsDetails() {
		open(PHONE, OrderShop.PASSWORD);
		Store.XcxWater order = new Store.XcxWater();
		order.seatcodeid = "11";
		order.billstring = "101/2.0/ /1/18.0/ / ";
		order.waterdt = "2026-12-17 12:00:00";
		TestBackend.start().miniProgramOrder(PHONE, order);

		Intent details = nextStarted(ImXdDialog.class);
		// The order reaches this device as JSON in the xx extra of the details screen.
		assertTrue(details.getStringExtra("xx").contains("\"seatcodeid\":\"11\""));
		ImXdDialog dialog = Robolectric.buildActivity(ImXdDialog.class, details).setup().get();
		assertFalse(dialog.isFinishing());
		assertEquals(1, shop.xcxWaters.size());
	}

	@Test
	public void anotherDeviceBecomingTheMainOneDemotesThisDevice() {
		open(PHONE, OrderShop.PASSWORD);
		assertTrue(GlobalVar._is_maindevice);

		assertEquals("success", post("tablet-server-page.aspx",
				"code=setmaindevice&password=" + OrderShop.PASSWORD + "&devicename=Tab%20Two&alideviceid=android-other"));

		MainDeviceToast toast = Robolectric.buildActivity(MainDeviceToast.class, nextStarted(MainDeviceToast.class)).setup().get();
		// The new main device's name comes from the posted devicename, Tab%20Two once decoded.
		assertEquals("本机被迫退出主机；请重新登录！\n新主机设备：Tab Two",
				((TextView) toast.findViewById(R.id.tv_newmaindevicename)).getText().toString());
		assertFalse(GlobalVar._is_maindevice);
		// its services are cleared: it no longer listens
		TestBackend.waitFor(() -> !TestBackend.start().listening(PHONE));
	}

	@Test
	public void aStaffMemberHearsThatTheTerminalPowersChanged() {
		synchronized (TestBackend.start().store()) {
			TestBackend.start().store().addStaff(PHONE, "13700001502", "staffpw", "小王", 1);
		}
		open("13700001502", "staffpw");

		assertEquals("success", post("tablet-dynamic-page.aspx", "code=put-pos-power&canpaycash=0"));

		// The staff login waits on the shop's channel too and gets the power change as a toast
		// screen.
		assertEquals("终端点菜宝权限已变更，请重新登录！", nextStarted(ToastDialog.class).getStringExtra("content"));
	}

	@Test
	public void anUnregisteredAccountQuitsOnItsDevices() {
		SeatsMainActivity main = open(PHONE, OrderShop.PASSWORD);

		assertEquals("success", post("tablet-register-user.aspx", "code=unregister-user&password=" + OrderShop.PASSWORD));

		// Unregistering the shop's account finishes the seats screen.
		TestBackend.waitFor(main::isFinishing);
	}
}
