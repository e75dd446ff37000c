/*
 * Shows the amount to pay and a payment QR image loaded from GlobalVar.programpath, with the image
 * chosen by the "type" extra: 0 loads weixin.png and 1 loads zhifubao.png. Any other type shows no
 * image and leaves the title unchanged. Only the OK button returns RESULTCODE_PAYQRCODE to the
 * caller. The menu items and touching outside finish without setting a result.
 */
package com.drariza.cnswy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;

import java.io.File;

public class PayQrcodeActivity extends SwyActivity {
	/**
	 * The result code reuses the payqrcode layout id value, and the OK button hands it to
	 * setResult.
	 */
	public final static int	RESULTCODE_PAYQRCODE=R.layout.payqrcode;

	private	TextView tv_money=null;
	private	ImageView iv_qrcodeImageView=null;
	private	Button	bt_okayButton=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if( GlobalVar.is_landscape )
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);  //强制横屏
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.payqrcode);
		setFinishOnTouchOutside(true);
		
		Intent intent=getIntent();
		// A missing extra defaults to 0 and shows "0.0元". String.valueOf on 12.5f shows "12.5元".
		float willpayMoney=intent.getFloatExtra("money", 0);
		int qrcodetype=intent.getIntExtra("type", 0);
		
		tv_money=(TextView)findViewById(R.id.tv_willpay);
		tv_money.setText(String.valueOf(willpayMoney)+"元");
		
		iv_qrcodeImageView=(ImageView)findViewById(R.id.iv_qrcode);
		if( qrcodetype==0 ) {
			//微信支付
			String qrcodePath = GlobalVar.programpath+"/weixin.png";
			File file=new File(qrcodePath);
			// When the file is missing, the layout's own image stays and the title is still set.
			// decodeFile returns null for an undecodable file, which clears the image.
			if( file.exists() ){
				Bitmap bm=BitmapFactory.decodeFile(qrcodePath);
				iv_qrcodeImageView.setImageBitmap(bm);
			}
			this.setTitle("微信扫码支付");
		}
		else if( 1==qrcodetype ) {
			//支付宝支付
			String qrcodePath = GlobalVar.programpath+"/zhifubao.png";
			File file=new File(qrcodePath);
			if( file.exists() ){
				Bitmap bm=BitmapFactory.decodeFile(qrcodePath);
				iv_qrcodeImageView.setImageBitmap(bm);
			}
			this.setTitle("支付宝扫码支付");
		}
		
		bt_okayButton=(Button)findViewById(R.id.bt_paymentok);
		bt_okayButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent=new Intent();
				// The intent carries no extras, so the result code is the only information
				// returned.
				setResult(RESULTCODE_PAYQRCODE, intent);
				PayQrcodeActivity.this.finish();
			}
			
		});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Both the Home button and the back menu item finish without setting the payment result.
		if (id == android.R.id.home || id == R.id.mback_item ) {
			// Respond to the action bar's Up/Home button
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.back_menu, menu);
		return true;
	}
	

}
