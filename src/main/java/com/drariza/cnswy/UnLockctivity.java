/*
 * Shows a lock-pattern pad under a title taken from the "title" extra and checks each finished
 * pattern with LockPatternUtils. A check returning 1 sets RESULTCODE_UNLOCK for the caller and
 * closes the screen. Any other value marks the pattern wrong and waits for another try. The start,
 * cleared and cell-added callbacks do nothing.
 */
package com.drariza.cnswy;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.wgs.jiesuo.LockPatternUtils;
import com.wgs.jiesuo.LockPatternView;
import com.wgs.jiesuo.LockPatternView.Cell;
import com.wgs.jiesuo.LockPatternView.OnPatternListener;

import java.util.List;

public class UnLockctivity extends SwyActivity {

	private LockPatternView lockPatternView = null;
	private LockPatternUtils lockPatternUtils;
	private TextView tv_patternTextView = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lockback);
		// Touching outside finishes without setting a result, so the caller gets the default
		// RESULT_CANCELED rather than RESULTCODE_UNLOCK.
		setFinishOnTouchOutside(true);
		tv_patternTextView = (TextView) findViewById(R.id.tv_pattern);
		lockPatternView = (LockPatternView) findViewById(R.id.lockview);
		lockPatternUtils = new LockPatternUtils(this);
		Intent intent = getIntent();
		String title = intent.getStringExtra("title");
		tv_patternTextView.setText(title);

		lockPatternView.setOnPatternListener(new OnPatternListener() {

			@Override
			public void onPatternStart() {
			}

			@Override
			public void onPatternCleared() {

			}

			@Override
			public void onPatternCellAdded(List<Cell> pattern) {

			}

			@Override
			public void onPatternDetected(List<Cell> pattern) {
				// Only a return of 1 counts as a match, and the drawn pattern is cleared before
				// finishing. Any other value shows the pattern in wrong mode and leaves the
				// activity open.
				if (lockPatternUtils.checkPattern(pattern) == 1) {
					lockPatternView.clearPattern();
					Intent mIntent = new Intent();
					setResult(FanShuActivity.RESULTCODE_UNLOCK, mIntent);
					finish();
				} else {
					lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				}
			}
		});
	}

}
