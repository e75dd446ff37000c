/*
 * Seeds one practice, logs in and checks GlobalVar's practice list and the screen's rows. It then
 * adds a practice through the input dialog and deletes the first by tapping its row and
 * confirming, checking the shop, the rows and GlobalVar each time. A last login shows the list
 * reloads with only the added practice.
 */
package com.drariza.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

import standin.Store;

/** Practices (做法口味): the list that the practice dialog offers, added and deleted; the shop data carries it. */
@RunWith(RobolectricTestRunner.class)
public class ZuoFaTypeActivityTest {
	private static final String PHONE = "13700001050";

	/**
	 * Confirms the latest dialog and idles so its handler runs.
	 */
	private static void positive() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void addsAndDeletesPractices() {
		Store.Shop shop = TestBackend.paidShop(PHONE, MenuTests.PASSWORD);
		synchronized (TestBackend.start().store()) {
			shop.zuofas.clear();
			shop.zuofas.add(new Store.Zuofa(1, "清蒸"));
		}
		MenuTests.login(PHONE);
		assertEquals("清蒸", GlobalVar.zuofaItems.get(0).getName());
		ZuoFaTypeActivity practices = MenuTests.openFromHub("做法口味");
		LinearLayout list = practices.findViewById(R.id.ll_zuofalist);
		assertEquals("[清蒸]", MenuTests.rows(list).toString());

		shadowOf(practices).clickMenuItem(R.id.addtion_item);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The add dialog's view is the name field itself.
		EditText name = (EditText) shadowOf(ask).getView();
		name.setText("红烧");
		positive();
		TestBackend.waitFor(() -> MenuTests.rows(list).size() == 2);
		assertEquals("[清蒸, 红烧]", MenuTests.rows(list).toString());
		// The new practice gets id 2, after the seeded id 1.
		assertEquals(2, shop.zuofas.get(1).id);
		assertEquals("红烧", GlobalVar.zuofaItems.get(1).getName());

		// Tapping a row asks for a delete confirmation.
		list.getChildAt(0).performClick();
		positive();
		TestBackend.waitFor(() -> MenuTests.rows(list).size() == 1);
		assertEquals("[红烧]", MenuTests.rows(list).toString());
		assertEquals(1, shop.zuofas.size());
		assertEquals(2, GlobalVar.zuofaItems.get(0).getId());

		TestBackend.login(PHONE, MenuTests.PASSWORD);
		assertEquals(1, GlobalVar.zuofaItems.size());
		assertEquals("红烧", GlobalVar.zuofaItems.get(0).getName());
	}
}
