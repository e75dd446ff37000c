/*
 * Shows a modal entry dialog and reports the trimmed text to a registered listener. Begin inflates
 * the view, sets the input type and optional tips, then shows the dialog. 200 ms later it brings
 * up the soft keyboard and focuses the field. Both buttons hide the keyboard first; only the
 * positive one calls the listener.
 */
package com.drariza.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

public class InputDataDialog {

	/**
	 * Null until setInputOkListener is called; with no listener, confirmed input is discarded.
	 */
	private OnInputOkListener inputOkListener = null;
	public interface OnInputOkListener { // define callback
	    public void onInputData( String inputdata );
	}
	public void setInputOkListener( OnInputOkListener listener ){//定义一个setListener,为接口赋值
		this.inputOkListener = listener;
	}

	/**
	 * Created together with the object, so it posts to the Looper of the constructing thread.
	 * Construct it on the UI thread so the delayed keyboard call runs there.
	 */
	private Handler mHandler = new Handler();

	protected void hideInputKeyboard(EditText et_data) {

		InputMethodManager imm = (InputMethodManager) GlobalVar.applicationContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(et_data.getWindowToken(), 0);

	}

	/**
	 * toggleSoftInput toggles rather than shows, so calling it while the keyboard is already up
	 * would hide it.
	 */
	protected void toggleInputKeyboard(EditText et_data) {

		InputMethodManager imm = (InputMethodManager) GlobalVar.applicationContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

		et_data.requestFocus();
	}

	/**
	 * datatype:0:number,1:decimal number,others:text
	 */
	public void Begin(Context con, String title, int datatype, String inputtext, String tips){
        LayoutInflater factory = LayoutInflater.from(con);
        final View dlgview = factory.inflate(R.layout.inputdata, null);
		
        final EditText et_data = (EditText)dlgview.findViewById(R.id.et_data);

		// For example, datatype 1 allows digits and a decimal point, datatype 0 allows digits
		// only, and any other value gives plain text.
		if (datatype == 0) {
			et_data.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else if (1 == datatype) {
			et_data.setInputType(InputType.TYPE_CLASS_NUMBER
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		} else
			et_data.setInputType(InputType.TYPE_CLASS_TEXT);

		et_data.setText(inputtext);
		// tips must be non-null; an empty string leaves the tips view as the layout defines it.
		if(tips.length()>0){
			TextView tv_tips = (TextView)dlgview.findViewById(R.id.tv_tips);
			tv_tips.setVisibility(View.VISIBLE);
			tv_tips.setText(tips);
		}
		
        AlertDialog.Builder builder = new AlertDialog.Builder(con, R.style.customDialog);  
        builder.setTitle(title).setView(dlgview)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int which) { 
                    	//hidden the soft-input window:
                		hideInputKeyboard(et_data);
                    	if(inputOkListener!=null)
                    		inputOkListener.onInputData(et_data.getText().toString().trim());
                    }
                })
                .setNegativeButton("取消",
                		new DialogInterface.OnClickListener() { 
                    public void onClick(DialogInterface dialog, int which) { 
                    	//hidden the soft-input window:
                		hideInputKeyboard(et_data);
                    } 
                })
                .setCancelable(false).show();
                
        //display soft-input keyboard...
        mHandler.postDelayed(new Runnable() {
			public void run() {
				toggleInputKeyboard(et_data);
			}
		}, 200);                
	}

}
