// Stand-in for the zxing "CaptureActivity" demo package (copied camera scanner source, not on Maven Central):
// the camera scanner is a device here, so the code is typed into a field and returned as the scan result.
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drariza.cnswy.R;

public class CaptureActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_standin);

		String title = getIntent().getStringExtra("title");
		if (title != null)
			setTitle(title);

		final EditText et_code = (EditText) findViewById(R.id.et_capture_code);
		Button bt_okay = (Button) findViewById(R.id.bt_capture_okay);
		bt_okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = et_code.getText().toString().trim();
				if (code.length() == 0)
					return;
				// Same result shape as the scanner: RESULT_OK with the decoded text under "result".
				Bundle bundle = new Bundle();
				bundle.putString("result", code);
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
