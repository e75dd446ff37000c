/*
 * Tests the branch-shop management screen of a main shop against the shops that TestBackend holds.
 * open() builds the hub and follows its tile to the ShopsManage it starts, and bind() goes through
 * the bind screen from the add menu item. The first test binds a branch, opens its card from the
 * list and picks a logo through the Gallery provider. It then saves and checks the list row, the
 * stored JPEG bytes, and that a reopened card loads the logo. The second test checks that a wrong
 * password binds nothing, and that a shop which already has a parent gets a refusal dialog.
 */
package com.drariza.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;
import com.drariza.manager.MainManager;
import com.drariza.manager.StaffingScreens;

import standin.Store;

/** 分店管理: a main shop binds branch shops and edits their cards; a branch cannot manage branches. */
@RunWith(RobolectricTestRunner.class)
public class ShopsManageTest {
	private static final String MAIN = "13700001251";
	private static final String BRANCH = "13700001252";

	/** The gallery: one picture, found by the path its DATA column gives. */
	public static class Gallery extends ContentProvider {
		/**
		 * A test sets this before registering the provider; every query answers with one row
		 * holding this path, whatever URI, projection or selection is asked.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Only the DATA column exists, so the card has to find the picked file by that
			// column's path.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports JPEG, which matches the file the first test writes.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static ShopsManage open() {
		MainManager hub = Robolectric.buildActivity(MainManager.class).setup().get();
		StaffingScreens.clickTile(hub, "分店管理");
		// The hub may start the next screen after the click returns, so this waits until a started
		// intent is there before taking it.
		TestBackend.waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
		return StaffingScreens.next(hub);
	}

	private static void bind(ShopsManage shops, String phone, String password) {
		// The add item starts BindShopActivity for a result; the request is kept so the result can
		// be answered to ShopsManage.
		shadowOf(shops).clickMenuItem(R.id.addtion_item);
		ShadowActivity.IntentForResult open = shadowOf(shops).getNextStartedActivityForResult();
		BindShopActivity bind = StaffingScreens.start(BindShopActivity.class, open.intent);
		((EditText) bind.findViewById(R.id.et_bindshopphone)).setText(phone);
		((EditText) bind.findViewById(R.id.et_bindshoppassword)).setText(password);
		// The toast is reset so that the wait below ends only on the toast this bind raises, not
		// on one left by an earlier step.
		ShadowToast.reset();
		bind.findViewById(R.id.bt_bindshop).performClick();
		// Both a successful and a refused bind end in a toast, so waiting for one works either
		// way; the wrong-password test reads that toast's text.
		TestBackend.waitFor(() -> ShadowToast.getLatestToast() != null);
		// A refused bind leaves the screen open, so a result is handed back only when the screen
		// finished, and then only its code, with no data.
		if (bind.isFinishing())
			shadowOf(shops).receiveResult(open.intent, shadowOf(bind).getResultCode(), null);
	}

	@Test
	public void bindsABranchAndSavesItsCardWithALogo() throws Exception {
		TestBackend.paidShop(MAIN, StaffingScreens.PASSWORD);
		Store.Shop branch = TestBackend.paidShop(BRANCH, "b12");
		branch.inn.name = "分店一";
		StaffingScreens.login(MAIN);
		ShopsManage shops = open();
		ListView list = shops.findViewById(R.id.lv_shops);
		// Waits until the screen has set its subtitle before binding, so the bind does not start
		// before that point.
		TestBackend.waitFor(() -> shops.getActionBar().getSubtitle() != null);

		bind(shops, BRANCH, "b12");
		// The list fills after the bind result comes back, so its count is polled; one row means
		// just the bound branch.
		TestBackend.waitFor(() -> list.getCount() == 1);
		// The row begins with the name set on the backend, then the branch phone in parentheses.
		assertTrue(StaffingScreens.row(list, 0).startsWith("分店一 (" + BRANCH + ")"));
		// Binding records the main shop's phone as the branch's parent.
		assertEquals(MAIN, branch.parentShop);

		StaffingScreens.clickRow(list, 0);
		ShadowActivity.IntentForResult open = shadowOf(shops).getNextStartedActivityForResult();
		ShopCardActivity card = StaffingScreens.start(ShopCardActivity.class, open.intent);
		// A card opened from a branch row carries that branch's phone in its title, so it edits
		// the branch, not the logged-in shop.
		assertEquals("店铺名片(" + BRANCH + ")", card.getTitle().toString());

		// A real 40 by 30 red JPEG is written to disk, because the card reads the picked image
		// from the path that Gallery returns.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Gallery.path = picture.getAbsolutePath();
		// Registering under MediaStore.AUTHORITY makes queries on the media images URI reach
		// Gallery.
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		// The image-read permission is granted before the tap, because the test expects the picker
		// to be started right after the tap.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		card.findViewById(R.id.iv_innlogo).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(card).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The picked URI ends in 1, but Gallery ignores it and answers with the path set above.
		shadowOf(card).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));

		((EditText) card.findViewById(R.id.et_innname)).setText("分店一号");
		shadowOf(card).clickMenuItem(R.id.savecard_item);
		TestBackend.waitFor(card::isFinishing);
		shadowOf(shops).receiveResult(open.intent, shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
		// The new name shows in the list only after the card's result reaches ShopsManage, so the
		// row is polled.
		TestBackend.waitFor(() -> StaffingScreens.row(list, 0).startsWith("分店一号"));
		assertTrue(branch.logo.length > 0);
		// 0xFF 0xD8 is the JPEG start-of-image marker, so the backend holds encoded JPEG bytes,
		// not raw pixels.
		assertTrue(branch.logo[0] == (byte) 0xFF && branch.logo[1] == (byte) 0xD8);

		// A new card built from the same intent has to load the stored logo; the wait ends once
		// the logo view has a drawable.
		ShopCardActivity again = StaffingScreens.start(ShopCardActivity.class, open.intent);
		TestBackend.waitFor(() -> ((ImageView) again.findViewById(R.id.iv_innlogo)).getDrawable() != null);
	}

	@Test
	public void aWrongPasswordBindsNothingAndABranchManagesNoBranches() {
		TestBackend.paidShop(MAIN, StaffingScreens.PASSWORD);
		Store.Shop other = TestBackend.paidShop("13700001253", "o12");
		StaffingScreens.login(MAIN);
		ShopsManage shops = open();
		bind(shops, "13700001253", "bad");
		assertEquals("店铺密码错误?", ShadowToast.getTextOfLatestToast());
		// An empty parent means the other shop stayed unbound.
		assertEquals("", other.parentShop);

		// The parent is set straight on the backend, so the branch side is tested without a
		// successful bind.
		other.parentShop = MAIN;
		TestBackend.login("13700001253", "o12");
		MainManager hub = Robolectric.buildActivity(MainManager.class).setup().get();
		StaffingScreens.clickTile(hub, "分店管理");
		// The refusal comes as a dialog after the tile click, not as a started screen, so the
		// dialogs are polled.
		TestBackend.waitFor(() -> subShopMessage() != null);
		assertEquals("本店铺已是账号【" + MAIN + "】的子店铺，不能进行分店管理！", subShopMessage());
	}

	/** The message of the dialog on screen that refuses branch management, if one shows. */
	private static String subShopMessage() {
		// Scans every dialog shown so far and returns the message of a showing AlertDialog that
		// starts with 本店铺; other and closed dialogs are skipped, and null keeps the caller's wait
		// polling.
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && d.isShowing()
					&& String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()).startsWith("本店铺"))
				return shadowOf((android.app.AlertDialog) d).getMessage().toString();
		return null;
	}
}
