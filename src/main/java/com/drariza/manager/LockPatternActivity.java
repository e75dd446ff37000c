/*
 * Lets the user set an unlock gesture by drawing it twice. The first drawing, if it links at least
 * MIN_CELLS points, is kept in firstPattern. A second drawing equal to it is saved through both
 * LockScreenUtils and LockPatternUtils, and the screen closes. A different second drawing discards
 * firstPattern, so the next drawing starts the process again. A separate button clears any saved
 * gesture through the same two helpers.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.wgs.jiesuo.LockPatternUtils;
import com.wgs.jiesuo.LockPatternView;
import com.wgs.jiesuo.LockScreenUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: LockPatternActivity<br>
 * Description: 手势密码设置：绘制两次相同的手势后保存，锁屏(GotoLocking)和解锁(UnLockctivity)都用它<br>
 */
public class LockPatternActivity extends SwyActivity {
	/**
	 * Only the first drawing is checked against this minimum; the second must equal the first, so
	 * it can never be shorter.
	 */
	private static final int MIN_CELLS = 4; // 至少连接的点数

	private LockPatternView lockPatternView = null;
	private TextView tv_patternTextView = null;
	/**
	 * null means the screen is waiting for a first drawing; non-null means the next drawing is the
	 * confirmation.
	 */
	private List<LockPatternView.Cell> firstPattern = null; // 第一次绘制的手势

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.lock_pattern_activity);
		setTitle("手势密码设置");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);

		tv_patternTextView = (TextView) findViewById(R.id.tv_pattern);
		lockPatternView = (LockPatternView) findViewById(R.id.lockview);

		Button bt_clearlock = (Button) findViewById(R.id.bt_clearlock);
		// The clear button is usable only when LockScreenUtils already returns a non-empty pattern
		// string, so it cannot be pressed before any gesture exists.
		bt_clearlock.setEnabled(new LockScreenUtils(this).getLockPaternString().length() > 0);
		bt_clearlock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both stores are cleared here, just as both are written on save, so they stay in
				// step.
				new LockScreenUtils(LockPatternActivity.this).clearLock();
				new LockPatternUtils(LockPatternActivity.this).clearLock();
				Toast.makeText(LockPatternActivity.this, "手势密码已清除", Toast.LENGTH_SHORT).show();
				finish();
			}
		});

		lockPatternView.setOnPatternListener(new LockPatternView.OnPatternListener() {
			@Override
			public void onPatternStart() {
			}

			@Override
			public void onPatternCleared() {
			}

			@Override
			public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			}

			@Override
			public void onPatternDetected(List<LockPatternView.Cell> pattern) {
				if (firstPattern == null) {
					if (pattern.size() < MIN_CELLS) {
						lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						tv_patternTextView.setText("至少连接" + MIN_CELLS + "个点，请重新绘制");
						return;
					}
					// The first drawing is copied, so later changes to the list the view passes in
					// cannot alter it.
					firstPattern = new ArrayList<LockPatternView.Cell>(pattern);
					lockPatternView.clearPattern();
					tv_patternTextView.setText("请再次绘制手势密码");
				} else if (firstPattern.equals(pattern)) {
					new LockScreenUtils(LockPatternActivity.this).saveLockPattern(pattern);
					new LockPatternUtils(LockPatternActivity.this).saveLockPattern(pattern);
					Toast.makeText(LockPatternActivity.this, "手势密码设置成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					// Resetting to null makes the next drawing a fresh first attempt, and the
					// MIN_CELLS check applies to it again.
					firstPattern = null;
					lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
					tv_patternTextView.setText("与第一次绘制的不一致，请重新绘制");
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes the screen without saving anything.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
