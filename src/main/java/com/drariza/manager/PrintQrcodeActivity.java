/*
 * Shows a QR code for one seat. The code encodes a URL carrying the current phone, the seat's id
 * and code id, and the request type, with the seat and floor names drawn above it and a scan hint
 * below. onCreate resolves the seat from the "seatid" extra, composes the image through
 * getTextAndBitmapBoth, and keeps it in qrCodeBitmap together with seatName, which both buttons
 * read later. Print hands the bitmap to GlobalVar.jabberserver and is hidden unless the device is
 * the main device. Save writes a JPEG named after seatName once storage permission is held.
 */
package com.drariza.manager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.WriterException;
import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.FloorItem;
import com.drariza.structs.SeatItem;
import com.drariza.utils.DevicePermissionUtil;
import com.zxing.encoding.EncodingHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 
 * 功能: 打印二维码
 * 
 * 
 */
public class PrintQrcodeActivity extends SwyActivity {
	private static final int REQUEST_CODE = 1024;
	/**
	 * Composed image shared by the display, print and save paths; it stays null if encoding
	 * throws, and the activity then finishes.
	 */
	private Bitmap qrCodeBitmap = null;
	/**
	 * File name stem used when saving, e.g. seat "A1" on floor "1F" gives "A1-1F"; it is only set
	 * after encoding succeeds.
	 */
	private String seatName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.qr);
		setFinishOnTouchOutside(true);
		Intent tmpintent = getIntent();
		// Missing extras default to -1; if the seat lookup fails, the activity ends before
		// anything is drawn.
		int tmpseatid = tmpintent.getIntExtra("seatid", -1);
		int type = tmpintent.getIntExtra("type", -1);
		SeatItem seatItem = GlobalVar.getSeatItemByid(tmpseatid);
		if (seatItem == null) {
			finish();
			return;
		}
		String floorname = "";
		// The floor is only looked up for positive seat ids; otherwise floorname stays empty,
		// which leaves the subtitle blank and keeps "-" out of seatName.
		if(tmpseatid > 0){
			FloorItem floorItem = GlobalVar.getFloorItemByid(seatItem.getFloorid());
			floorname = floorItem.getName();
		}
		String strurl = "https://www.tableorder.example?phone=" + GlobalVar.current_phone +
				"&seatid=" + seatItem.getId() +"&codeid=" + seatItem.getCodeid() +
				"&type=" + type;
		/*****二维码生成的逻辑****************/
		int qrCodeDimension = getResources().getDimensionPixelSize(R.dimen.qrcode_w);
		try {
			qrCodeBitmap = EncodingHandler.createQRCode(strurl, qrCodeDimension);
			qrCodeBitmap = getTextAndBitmapBoth(qrCodeBitmap, seatItem.getName(), floorname);
			seatName = seatItem.getName() ;
			if(!"".equals(floorname)){
				seatName = seatName + "-" + floorname;
			}
		} catch (WriterException e) {
			e.printStackTrace();
		}
		// A null bitmap here means createQRCode threw, so the field was never assigned.
		if (qrCodeBitmap != null) {
			ImageView imageView = (ImageView) findViewById(R.id.iv_qrimg);
			imageView.setImageBitmap(qrCodeBitmap);
		} else {
			finish();
		}
		Button printBt = (Button) findViewById(R.id.bt_printqrcode);
		printBt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Printing does nothing while jabberserver is null.
				if (qrCodeBitmap != null && GlobalVar.jabberserver != null) {
					GlobalVar.jabberserver.gotoBillPrintTask(GlobalVar.applicationContext, qrCodeBitmap);
				}
			}
		});
		if(!GlobalVar._is_maindevice){
			printBt.setVisibility(View.GONE);
		}
		
		Button svBt = (Button) findViewById(R.id.bt_saveqrcode);
		svBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without storage permission only an explanatory dialog appears; the save is not
				// retried from here.
				if (DevicePermissionUtil.checkHadStoragePermission(PrintQrcodeActivity.this)) {
	    			gotoSaveBitmap();
	        	}else {
	    			showToastDialog("媒体权限使用说明：\n用于存储二维码图片");
	        	}
			}
		});
	}
	
	/**
	 * 
	 * @param bitmap 二维码图片
	 * @param addtext 顶部标题
	 * @param floorname 顶部副标题
	 * @return 带标题和提示文字的二维码图片
	 */
	private Bitmap getTextAndBitmapBoth(Bitmap bitmap, String addtext , String floorname) {
		
		// Canvas height is the QR height plus 180*2/3 = 120 px. With a 400 px QR the result is
		// 400x520: title baseline at y=50, subtitle at y=80, QR from y=90 to 490, and hint
		// baseline at 520-10 = 510.
		int textsize = 180;
		int nwidth = bitmap.getWidth();
		int nheight = bitmap.getHeight() + textsize * 2/3;
		Bitmap result = Bitmap.createBitmap(nwidth, nheight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		
		Paint mPaint = new Paint();
		mPaint.setColor(0xff424242);
		mPaint.setTextSize(37);//设置字体大小
		mPaint.setColor(Color.RED);
		mPaint.setAntiAlias(true);//取消锯齿
		// Fills opaque white first, so the transparent ARGB_8888 canvas gets a white background,
		// which also survives JPEG saving where alpha is dropped.
		canvas.drawARGB(255, 255, 255, 255);
		
		float tsize = mPaint.measureText(addtext);
		// Centers each text line by its measured width; text wider than the bitmap gets a negative
		// x and is clipped on both sides.
		float xpos = (float) (nwidth - tsize) / 2;
		canvas.drawText(addtext, xpos, 50, mPaint);//设置基线坐标(x,y)
		
		mPaint.setTextSize(24);//设置字体大小
		mPaint.setColor(Color.BLUE);
		tsize = mPaint.measureText(floorname);
		xpos = (float) (nwidth - tsize) / 2;
		canvas.drawText(floorname, xpos, 80, mPaint);//设置基线坐标(x,y)
		
		// The source and destination rects are the same size, so the QR is copied unscaled,
		// shifted 90 px down below the two text lines.
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 90, bitmap.getWidth(), 90 + bitmap.getHeight()), mPaint);
		
		mPaint.setTextSize(22);
		mPaint.setColor(Color.BLACK);
		tsize = mPaint.measureText("微信扫一扫，开始点菜");
		xpos = (float) (nwidth - tsize) / 2;
		canvas.drawText("微信扫一扫，开始点菜", xpos, nheight - 10, mPaint);
		
		return result;
	}
	
	/**
	 * Writes bmp as a quality-100 JPEG named imgPath + ".jpg" into a "cnswy" folder under the
	 * external storage path, then broadcasts a media-scan intent so gallery apps list it. mkdir
	 * creates only that last folder level. It returns true only when compress reports success; an
	 * IOException is printed and gives false.
	 */
	private boolean saveImageToGallery(Context context, Bitmap bmp, String imgPath) {
		// 首先保存图片
		String strGallery = GlobalVar.getExternalStorageUri() + File.separator + "cnswy";
		File appDir = new File(strGallery);
		if (!appDir.exists()) {
			appDir.mkdir();
		}
		String fileName = imgPath + ".jpg";
		File file = new File(appDir, fileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			boolean res = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
			Uri uri = Uri.fromFile(file);
			// 通知图库更新
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
			context.sendBroadcast(intent);
			if (res) {
				return true;
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void gotoSaveBitmap(){
    	if(qrCodeBitmap == null){
    		return;
    	}
    	// Only success is reported to the user; a false result shows nothing.
    	boolean rtvalue = saveImageToGallery(this, qrCodeBitmap, seatName);
    	if(rtvalue){
    		AlertDialog okayAlertDialog = new AlertDialog.Builder(this).setMessage("图片已经保存到设备目录中的cnswy文件夹中了!").setPositiveButton(R.string.okay, null).create();
			okayAlertDialog.setCanceledOnTouchOutside(true);
			okayAlertDialog.show();
    	}
    }
	
}
