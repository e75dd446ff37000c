package com.drariza.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.drariza.TestBackend;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.FoodItem;

import standin.Store;

/** Foods (出品): add with photo, sizes and tastes; edit; view; delete; move up and down; the crop screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoodsActivityTest {
	private static final String PHONE = "13700001010";

	/** The gallery: answers the DATA column of a picked picture with the file a test wrote. */
	public static class Gallery extends ContentProvider {
		/**
		 * A test sets this before registering the provider. It is static because Robolectric, not
		 * the test, creates the provider instance.
		 */
		static String path;
		@Override public boolean onCreate() { return true; }
		/**
		 * Every argument is ignored. The cursor has one row whose DATA column is the file path,
		 * whatever URI was queried.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A shop with one category and the foods given, logged in; the foods screen opened from the hub. */
	private static FoodsActivity open(Store.Food... foods) {
		Store.Shop shop = TestBackend.paidShop(PHONE, MenuTests.PASSWORD);
		synchronized (TestBackend.start().store()) {
			shop.ftypes.clear();
			shop.foods.clear();
			// Tables are cleared so an open bill from an earlier test can't block deletes.
			shop.tables.clear();
			shop.ftypes.add(new Store.Ftype(1, "热菜"));
			shop.foods.addAll(Arrays.asList(foods));
		}
		MenuTests.login(PHONE);
		return MenuTests.openFromHub("出品");
	}

	private static Store.Food food(int id, String name, float price) {
		Store.Food f = new Store.Food(id, 1, name, price);
		// recommend is set equal to id, so seeded foods list in id order.
		f.recommend = id;
		return f;
	}

	private static Store.Shop shop() {
		return TestBackend.start().store().shop(PHONE);
	}

	private static LinearLayout foodList(FoodsActivity foods) {
		return foods.findViewById(R.id.foods_list_layout);
	}

	private static List<String> foodRows(FoodsActivity foods) {
		List<String> rows = new ArrayList<>();
		// Food entries sit at even child indexes. The odd children are skipped, the same spacing
		// choose uses with row * 2.
		for (int i = 0; i < foodList(foods).getChildCount(); i += 2)
			rows.add(((TextView) foodList(foods).getChildAt(i).findViewById(R.id.tv_foodinfo)).getText().toString());
		return rows;
	}

	/** Taps a food row and picks 查看 (0), 修改 (1) or 删除 (2). */
	private static void choose(FoodsActivity foods, int row, int which) {
		foodList(foods).getChildAt(row * 2).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
		// Running the main looper lets the work posted by the menu choice happen before the caller
		// looks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static File picture(int color, int width, int height) throws Exception {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// The file goes into the app's cache directory, and its given width and height let later
		// tests check decoded or cropped sizes.
		File f = File.createTempFile("picked", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	/** Fills the rows of a size or taste dialog (one added per entry), confirms and hands its result back. */
	private static void fillDialog(AUFoodActivity add, Activity dlg, int addButton, int list, String[]... rows) {
		LinearLayout lines = dlg.findViewById(list);
		for (int i = 0; i < rows.length; i++) {
			// Each add click appends a line at index i, and its EditText children are filled in
			// order, name first, then price for sizes.
			dlg.findViewById(addButton).performClick();
			for (int j = 0; j < rows[i].length; j++)
				((EditText) ((LinearLayout) lines.getChildAt(i)).getChildAt(j)).setText(rows[i][j]);
		}
		// The size and taste dialogs share the okay button id used by the category screen.
		dlg.findViewById(R.id.bt_auftype_okay).performClick();
		MenuTests.giveBack(add, dlg);
	}

	@Test
	public void addsAFoodWithPhotoSizesAndTastes() throws Exception {
		FoodsActivity foods = open();
		shadowOf(foods).clickMenuItem(R.id.addtion_item);
		AUFoodActivity add = MenuTests.startedFor(foods, AUFoodActivity.class);

		Gallery.path = picture(Color.RED, 64, 48).getAbsolutePath();
		// Registering under the "media" authority makes the MediaStore URI resolve to Gallery. The
		// granted permission lets the photo tap go on to the pick intent.
		Robolectric.setupContentProvider(Gallery.class, "media");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
		add.findViewById(R.id.iv_foodphoto).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The "7" in the URI is arbitrary, since Gallery returns the same path for any query.
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));

		add.findViewById(R.id.bt_guigefoodsset).performClick();
		fillDialog(add, MenuTests.startedFor(add, EditGuigeDlg.class), R.id.bt_addguige, R.id.ll_guigelist,
				new String[] { "大份", "30" }, new String[] { "小份", "20" });
		// The button shows each size as name:price, one per line.
		assertEquals("大份:30.0\n小份:20.0", ((Button) add.findViewById(R.id.bt_guigefoodsset)).getText().toString());
		add.findViewById(R.id.bt_tastesfoodsset).performClick();
		fillDialog(add, MenuTests.startedFor(add, EditTastesDlg.class), R.id.bt_addtaste, R.id.ll_tasteslist,
				new String[] { "微辣" }, new String[] { "" }, new String[] { "不辣" });

		((EditText) add.findViewById(R.id.edit_foodname)).setText("宫保鸡丁");
		((EditText) add.findViewById(R.id.edit_foodprice)).setText("25");
		shadowOf(add).clickMenuItem(R.id.done_item);
		TestBackend.waitFor(add::isFinishing);
		MenuTests.giveBack(foods, add);

		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		Store.Food saved = shop().foods.get(0);
		// Unit 份 and rebate 100 are defaults. The help code gbjd is the pinyin initials of 宫保鸡丁.
		assertEquals("宫保鸡丁/25.0/份/gbjd/100", saved.name + "/" + saved.price + "/" + saved.unit + "/" + saved.helpcode + "/" + saved.rebate);
		// Sizes are saved as name/price pairs joined by "//".
		assertEquals("大份/30.0//小份/20.0", saved.sizemodels);
		assertEquals("微辣/不辣", saved.tastes);
		assertEquals("[宫保鸡丁 (￥25.0, 可折扣)]", foodRows(foods).toString());
		byte[] photo = shop().photos.get(saved.id);
		// The stored photo decodes at the picked width of 64.
		assertEquals(64, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth());
		// The photo URL from GlobalVar serves the same bytes the backend stored.
		try (InputStream in = new URL(GlobalVar.getFoodPhotoPath(saved.id)).openStream()) {
			assertArrayEquals(photo, in.readAllBytes());
		}
	}

	@Test
	public void theCropScreenReturnsTheMiddleOfThePictureToTheFoodScreen() throws Exception {
		FoodsActivity foods = open();
		shadowOf(foods).clickMenuItem(R.id.addtion_item);
		AUFoodActivity add = MenuTests.startedFor(foods, AUFoodActivity.class);
		// A 200×200 picture goes straight to the crop screen, without going through the gallery.
		ClipImageActivity.startActivity(add, picture(Color.GREEN, 200, 200).getAbsolutePath(), 3);
		ClipImageActivity clip = MenuTests.startedFor(add, ClipImageActivity.class);
		clip.findViewById(R.id.bt_auftype_okay).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(clip).getResultCode());
		Bitmap cropped = BitmapFactory.decodeFile(shadowOf(clip).getResultIntent().getStringExtra("crop_image"));
		// The crop keeps the full width of 200 and a height of 140, which is 70% of the width.
		assertEquals(200, cropped.getWidth());
		assertEquals(140, cropped.getHeight());
		MenuTests.giveBack(add, clip);
		// Once the result is handed back, the food screen shows the cropped 140-pixel-high bitmap.
		assertEquals(140, ((BitmapDrawable) ((ImageView) add.findViewById(R.id.iv_foodphoto)).getDrawable()).getBitmap().getHeight());
	}

	@Test
	public void editsAFood() {
		FoodsActivity foods = open(food(1, "鱼香肉丝", 18f));
		choose(foods, 0, 1);
		AUFoodActivity edit = MenuTests.startedFor(foods, AUFoodActivity.class);
		assertEquals("鱼香肉丝", ((EditText) edit.findViewById(R.id.edit_foodname)).getText().toString());
		((EditText) edit.findViewById(R.id.edit_foodprice)).setText("21.5");
		shadowOf(edit).clickMenuItem(R.id.done_item);
		TestBackend.waitFor(edit::isFinishing);
		MenuTests.giveBack(foods, edit);

		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(21.5f, shop().foods.get(0).price, 0);
		assertEquals("[鱼香肉丝 (￥21.5, 可折扣)]", foodRows(foods).toString());
	}

	@Test
	public void editingASoldOutFoodKeepsItSoldOut() {
		FoodsActivity foods = open(food(1, "鱼香肉丝", 18f));
		// The sold-out flag is set only in the GlobalVar cache. The edit must carry it over when
		// it refreshes the item.
		GlobalVar.getFoodItemByid(1).setGuqing(true);
		choose(foods, 0, 1);
		AUFoodActivity edit = MenuTests.startedFor(foods, AUFoodActivity.class);
		((EditText) edit.findViewById(R.id.edit_foodprice)).setText("21.5");
		shadowOf(edit).clickMenuItem(R.id.done_item);
		TestBackend.waitFor(edit::isFinishing);

		assertEquals(21.5f, GlobalVar.getFoodItemByid(1).getPrice(), 0);
		assertTrue(GlobalVar.getFoodItemByid(1).isGuqing());
	}

	@Test
	public void aPriceThatIsNoNumberIsRefusedWhenEditingAFood() {
		FoodsActivity foods = open(food(1, "鱼香肉丝", 18f));
		choose(foods, 0, 1);
		AUFoodActivity edit = MenuTests.startedFor(foods, AUFoodActivity.class);
		((EditText) edit.findViewById(R.id.edit_foodprice)).setText(".");
		shadowOf(edit).clickMenuItem(R.id.done_item);

		assertEquals("单价无效", ShadowToast.getTextOfLatestToast());
		// The refusal leaves the screen open and the stored price at 18.
		assertFalse(edit.isFinishing());
		assertEquals(18f, shop().foods.get(0).price, 0);
	}

	@Test
	public void showsAFoodWithItsPhoto() throws Exception {
		Store.Food f = food(1, "水煮鱼", 48f);
		// Sizes in the stored form show in the view dialog as "大：58.0" and "小：38.0" on separate
		// lines.
		f.sizemodels = "大/58//小/38";
		FoodsActivity foods = open(f);
		// The photo is stored after the screen opened, so the dialog must fetch it when shown.
		shop().putPhoto(1, java.nio.file.Files.readAllBytes(picture(Color.BLUE, 32, 32).toPath()));
		choose(foods, 0, 0);

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.textview)).getText().toString();
		assertTrue(text, text.contains("单价：￥48.0") && text.contains("大：58.0\n小：38.0"));
		ImageView photo = dialog.findViewById(R.id.imageview);
		// The image loads asynchronously, so the test waits until a drawable is set.
		TestBackend.waitFor(() -> photo.getDrawable() != null);
	}

	@Test
	public void deletesAFoodUnlessAnOpenBillHoldsIt() {
		FoodsActivity foods = open(food(1, "米饭", 2f), food(2, "馒头", 1f));
		shop().tables.put("5", new Store.Table("5", 2, "2026-01-01 12:00:00"));
		// The open bill on table 5 refers to food 2. Only 馒头's delete is refused, and 米饭 can still
		// be deleted.
		shop().tables.get("5").bill = "2/1.0/ /1/1.0/ / ";

		choose(foods, 1, 2);
		confirm();
		TestBackend.waitFor(() -> "此出品有未结账的账单，无法删除！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, shop().foods.size());

		choose(foods, 0, 2);
		confirm();
		TestBackend.waitFor(() -> foodRows(foods).size() == 1);
		assertEquals("馒头", shop().foods.get(0).name);
		// A successful delete also removes the food from the GlobalVar cache.
		assertEquals(null, GlobalVar.getFoodItemByid(1));
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void movesAFoodDownAndUp() {
		// Trace with recommends 凉菜 1, 热汤 2, 甜点 3. Moving 凉菜 down swaps it with 热汤, giving 凉菜 2 and
		// 热汤 1. Moving 甜点 up from child 4 swaps it with 凉菜, giving 甜点 2 and 凉菜 3.
		FoodsActivity foods = open(food(1, "凉菜", 10f), food(2, "热汤", 12f), food(3, "甜点", 8f));
		((LinearLayout) foodList(foods).getChildAt(0)).getChildAt(3).performClick();	// 下移
		TestBackend.waitFor(() -> foodRows(foods).get(0).startsWith("热汤"));
		// shop().foods stays in id order, so get(0) is 凉菜 and get(1) is 热汤.
		assertEquals(2, shop().foods.get(0).recommend);
		assertEquals(1, shop().foods.get(1).recommend);

		((LinearLayout) foodList(foods).getChildAt(4)).getChildAt(2).performClick();	// 上移
		TestBackend.waitFor(() -> foodRows(foods).get(1).startsWith("甜点"));
		assertEquals(3, shop().foods.get(0).recommend);
		assertEquals(2, shop().foods.get(2).recommend);
	}

	@Test
	public void movingAFoodKeepsItsSoldOutAndScanOrderSettings() {
		Store.Food f = food(1, "凉菜", 10f);
		f.saleinxcx = 0;
		FoodsActivity foods = open(f, food(2, "热汤", 12f));
		// Sold-out lives only in the cache, and saleinxcx was seeded as 0. Moving must keep both
		// on the refreshed item.
		GlobalVar.getFoodItemByid(1).setGuqing(true);
		((LinearLayout) foodList(foods).getChildAt(0)).getChildAt(3).performClick();	// 下移
		TestBackend.waitFor(() -> foodRows(foods).get(0).startsWith("热汤"));
		assertTrue(GlobalVar.getFoodItemByid(1).isGuqing());
		assertEquals(0, GlobalVar.getFoodItemByid(1).getSaleinxcx());
	}

	@Test
	public void foodsAreOrderedByRecommendThenId() {
		List<FoodItem> set = new ArrayList<>(new TreeSet<>(Arrays.asList(item(5, 2), item(3, 2), item(9, 1))));
		// FoodItem orders by recommend, then id. (9,1) comes first, and the tie at recommend 2
		// falls to id 3 before 5.
		assertEquals("[9, 3, 5]", Arrays.toString(set.stream().mapToInt(FoodItem::getId).toArray()));
	}

	private static FoodItem item(int id, int recommend) {
		FoodItem f = new FoodItem();
		f.setId(id);
		f.setRecommend(recommend);
		return f;
	}
}
