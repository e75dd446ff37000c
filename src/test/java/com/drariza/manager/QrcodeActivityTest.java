package com.drariza.manager;

import static com.drariza.manager.ShopSetupScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.drariza.TestBackend;
import com.drariza.cnswy.R;
import com.drariza.cnswy.SeatsMainActivity;
import com.drariza.utils.ToastDialog;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import standin.PrintingNetPrinter;
import standin.Store;

/** 台位二维码: a seat's QR code for the mini-program, saved as a picture and printed on the bill printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrcodeActivityTest {

	/** The QR part of the picture (below the seat and floor names) read back as text. */
	private static String readQr(Bitmap picture, int size) throws Exception {
		// The QR square starts 90 pixels down, under the names, and is qrcode_w pixels wide. If
		// the header's height changes, the crop misses the code and decode throws.
		Bitmap qr = Bitmap.createBitmap(picture, 0, 90, size, size);
		int[] pixels = new int[size * size];
		qr.getPixels(pixels, 0, size, 0, 0, size, size);
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(size, size, pixels)))).getText();
	}

	/**
	 * Opens the QR screen for the first seat, row 0 of the list.
	 */
	private static PrintQrcodeActivity openSeatQr(SeatsMainActivity main) {
		MainManager manager = openManager(main);
		clickTile(manager, R.drawable.qrcode2);
		ScanIntroduceActivity scan = start(manager, ScanIntroduceActivity.class);
		scan.findViewById(R.id.btn_gotoscantype1).performClick();
		QrcodeActivity qr = start(scan, QrcodeActivity.class);
		LinearLayout rows = qr.findViewById(R.id.foods_list_layout);
		rows.getChildAt(0).performClick();
		return start(qr, PrintQrcodeActivity.class);
	}

	@Test
	public void makesSavesAndPrintsASeatsQrCode() throws Exception {
		PrintingNetPrinter printer = PrintingNetPrinter.start(0);
		Store.Shop s = TestBackend.paidShop("13700001141", "pw11");
		s.kprinters.add(new Store.KPrinter(7, "前台", "127.0.0.1", printer.port()));
		s.billhuas.printertype = 1;
		s.billhuas.printerid = 7;
		SeatsMainActivity main = TestBackend.loginAndOpen("13700001141", "pw11");
		addFloorAndSeat(main, "大厅", "A1");
		Store.Seat seat = s.seats.get(0);
		// The permission is granted here only; the second test leaves it out to reach the
		// explanation path.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);

		PrintQrcodeActivity print = openSeatQr(main);
		Bitmap picture = ((BitmapDrawable) ((ImageView) print.findViewById(R.id.iv_qrimg)).getDrawable()).getBitmap();
		int size = print.getResources().getDimensionPixelSize(R.dimen.qrcode_w);
		// The decoded text carries the shop phone, the seat id, the seat code and type=-1.
		assertEquals("https://www.tableorder.example?phone=13700001141&seatid=" + seat.id + "&codeid=" + seat.code + "&type=-1",
				readQr(picture, size));

		print.findViewById(R.id.bt_saveqrcode).performClick();
		// The file is named seat name, then floor name: A1-大厅.jpg.
		File saved = new File(Environment.getExternalStorageDirectory(), "cnswy/A1-大厅.jpg");
		assertTrue(saved.length() > 0);
		assertEquals("图片已经保存到设备目录中的cnswy文件夹中了!",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		print.findViewById(R.id.bt_printqrcode).performClick();
		// Only checks that the printer was connected to, not what it received.
		TestBackend.waitFor(() -> !printer.connections().isEmpty());
		printer.stop();
	}

	@Test
	public void withoutTheMediaPermissionItOnlyExplains() {
		TestBackend.paidShop("13700001142", "pw11");
		SeatsMainActivity main = TestBackend.loginAndOpen("13700001142", "pw11");
		addFloorAndSeat(main, "二楼", "B1");

		PrintQrcodeActivity print = openSeatQr(main);
		print.findViewById(R.id.bt_saveqrcode).performClick();

		// Without the permission, an explaining ToastDialog appears and no file is written.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ToastDialog);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "cnswy/B1-二楼.jpg").exists());
	}
}
