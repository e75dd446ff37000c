/*
 * Edits the cooking-practice note of one selected entry, found through the "chooseid" extra. Three
 * preset buttons append fixed phrases separated by ";". OK cleans the text, stores it on the entry
 * and returns result code 3, while cancel just closes. Back, Home and key code 176 are swallowed,
 * and touching outside does not close the dialog, so only the two buttons end it.
 */
package com.drariza.cnswy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.drariza.structs.ChooseItem;

import java.util.regex.Pattern;

public class PracticeDialog extends Activity {

	private EditText et_practice = null;
	private BmpButton okayButton = null;
	private BmpButton cancelButton = null;
	private ChooseItem chooseItem = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.practice_dialog);
		// Touching outside the dialog does not close it, so the user must choose OK or cancel.
		setFinishOnTouchOutside(false);
		int chooseid = getIntent().getIntExtra("chooseid", -1);
		// The practice typed here is written onto the ChooseItem returned by this lookup; an id
		// with no entry leaves nothing to edit.
		chooseItem = GlobalVar.getChooseItemByid(chooseid);
		String foodnameString = chooseItem.getFoodItem().getName();
		String practiceString = chooseItem.getPratice();
		
		setTitle(foodnameString);
		//输入框,EditText，
		et_practice = (EditText) findViewById(R.id.et_pratice);
		et_practice.setText(practiceString);
		// Puts the cursor after the existing text, ready for appending.
		et_practice.setSelection(et_practice.getText().length());
		
		okayButton = (BmpButton) findViewById(R.id.bt_countspractice_okay);
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tick_32);
		okayButton.setBitmap(bitmap); //设置按钮位图
		okayButton.setCenter(true);
		okayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{ 
				String newpracticestring = et_practice.getText().toString().trim();
				// Empty text keeps the old practice rather than clearing it.
				if (newpracticestring.length()>0) {
				    //把定界符转换成分号，以免解析出错
				    Pattern p = Pattern.compile("\t|\r|\n|//|/");  
				    newpracticestring = p.matcher(newpracticestring).replaceAll(";");
				    chooseItem.setPratice(newpracticestring);
				}
                Intent intent = new Intent();
    			// Result code 3 tells the caller the practice was confirmed; cancel finishes
    			// without setting a result.
    			setResult(3, intent);
    			finish();
			}
		});
	
		
		cancelButton = (BmpButton) findViewById(R.id.bt_countspractice_cancel);
		Bitmap bitmapexit = BitmapFactory.decodeResource(getResources(), R.drawable.back);
		cancelButton.setBitmap(bitmapexit); //设置按钮位图
		cancelButton.setCenter(true);
		//取消按钮事件处理
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{ 
				finish();
			}
		});
		
		Button bt_shaofanglajiao = (Button) findViewById(R.id.bt_shaofanglajiao);
		bt_shaofanglajiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{ 
				String hadString = et_practice.getText().toString().trim(); 
				// Text already in the box gets the phrase after a ";" separator; an empty box gets
				// the phrase alone.
				if (hadString.length()>0) {
					//已经有内容，只要添加；即可
					et_practice.setText(hadString + ";少放辣椒");
				} else {
					et_practice.setText("少放辣椒");
				}
				et_practice.setSelection(et_practice.getText().length());
			}
		});
	
		Button bt_shaofangyan = (Button) findViewById(R.id.bt_shaofangyan);
		bt_shaofangyan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{ 
				String hadString = et_practice.getText().toString().trim(); 
				if (hadString.length()>0) {
					//已经有内容，只要添加；即可
					et_practice.setText(hadString + ";少放盐");
				} else {
					et_practice.setText("少放盐");
				}
				et_practice.setSelection(et_practice.getText().length());
			}
		});
	
		Button bt_shaofangyou = (Button) findViewById(R.id.bt_shaofangyou);
		bt_shaofangyou.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0)
			{ 
				
				String hadString = et_practice.getText().toString().trim(); 
				if (hadString.length()>0) {
					//已经有内容，只要添加；即可
					et_practice.setText(hadString + ";少放油");
				} else {
					et_practice.setText("少放油");
				}
				et_practice.setSelection(et_practice.getText().length());
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((KeyEvent.KEYCODE_BACK == keyCode) | (KeyEvent.KEYCODE_HOME == keyCode)
				| (176 == keyCode)) {
		    // Returning true swallows these keys, so the dialog cannot be left without pressing a
		    // button.
		    return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


}
