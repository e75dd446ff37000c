/*
 * Shows support contact details from GlobalVar and turns some of them into actions. Tapping the
 * phone number dials it, but only on devices that PlatformUtil reports as phones, and a permission
 * check comes first. The website and video entries open their URLs in a viewer. The unregister
 * button opens UnRegisterActivity unless GlobalVar.isTest() reports a test account.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.PlatformUtil;

/**
 * Title: HelpActivity<br>
 * Description: 帮助与客服<br>
 */
public class HelpActivity extends SwyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.help_activity);
		setTitle("帮助与客服");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		TextView tv_helptel = (TextView) findViewById(R.id.tv_helptel);
		tv_helptel.setText("客服电话：" + GlobalVar.tel);
		tv_helptel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On devices that are not phones, the tap does nothing.
				if (PlatformUtil.isPhoneDevice(getApplicationContext())) {
					startCallPhone();
				}
			}
		});
		((TextView) findViewById(R.id.tv_helpqq)).setText("客服QQ：" + GlobalVar.qqhao);
		((TextView) findViewById(R.id.tv_helpweixin)).setText("客服微信：" + GlobalVar.weixinhao);

		TextView tv_helpmainpage = (TextView) findViewById(R.id.tv_helpmainpage);
		tv_helpmainpage.setText("官方网站：" + GlobalVar.mainpage_url);
		tv_helpmainpage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(GlobalVar.mainpage_url);
			}
		});
		TextView tv_helpvideo = (TextView) findViewById(R.id.tv_helpvideo);
		tv_helpvideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openUrl(GlobalVar.see_video_url);
			}
		});

		Button bt_unregister = (Button) findViewById(R.id.bt_gotounregister);
		bt_unregister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Test accounts get a toast instead of reaching the unregister screen.
				if (GlobalVar.isTest()) {
					Toast.makeText(HelpActivity.this, "体验号不能操作", Toast.LENGTH_SHORT).show();
				} else {
					Intent i = new Intent(HelpActivity.this, UnRegisterActivity.class);
					startActivity(i);
				}
			}
		});
	}

	/**
	 * An empty URL is ignored, so an unset address makes the entry do nothing rather than fire an
	 * intent with an empty URI.
	 */
	private void openUrl(String url) {
		if (url.length() > 0) {
			Intent it = new Intent();
			// This is the same string as Intent.ACTION_VIEW; the system picks an app that can open
			// the URI.
			it.setAction("android.intent.action.VIEW");
			it.setData(Uri.parse(url));
			startActivity(it);
		}
	}

	private void startCallPhone() {
		//如果具备打电话的权限，直接打开，否则提示权限说明
		if (DevicePermissionUtil.checkHadCallPermission(this)) {
			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + GlobalVar.tel)));
		} else {
			// Without the permission, a note explaining what the phone permission is used for is
			// shown instead of dialing.
			showToastDialog("电话权限使用说明：\n" + "用于售后服务通话");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();

		return super.onOptionsItemSelected(item);
	}
}
