/*
 * Collects a count through an on-screen keypad and returns it, together with the openseatid
 * received from the caller, using RESULTCODE_INPUTPEOPLES. Digit keys append up to two characters,
 * the ten key replaces the text with "10", and clear empties it. Okay treats empty text as 0;
 * cancel finishes without setting a result.
 */
package com.drariza.cnswy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drariza.alipush.SwyActivity;

public class PeoplesActivity extends SwyActivity 
{
	private EditText et_peoples=null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// Echoed back unchanged in the result intent; 0 when the extra is absent.
		int openseatid=intent.getIntExtra("openseatid", 0);
		
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.inputpeoples);
		// Touching outside does not close the dialog; only the two buttons finish it.
		setFinishOnTouchOutside(false);
		
		LinearLayout ll_mainkftypedlg=(LinearLayout)findViewById(R.id.ll_mainkftypedlg);
		int defdlgwidth=(int)getResources().getDimension(R.dimen.popupdialog_width);
		// The dialog is narrowed only when its default width exceeds 75% of the screen; e.g.
		// screen 800 gives 600, so a 700 default shrinks to 600.
		int desirwidth=Math.round(GlobalVar.screen_width*0.75f);
		if( defdlgwidth>desirwidth )
		{
			ViewGroup.LayoutParams linerlp=ll_mainkftypedlg.getLayoutParams();
			linerlp.width=desirwidth;
			ll_mainkftypedlg.setLayoutParams(linerlp);
		}
		
		et_peoples=(EditText)findViewById(R.id.et_peoples);
		Button bt_key1=(Button)findViewById(R.id.bt_key1);
		bt_key1.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_key2=(Button)findViewById(R.id.bt_key2);
		bt_key2.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_key3=(Button)findViewById(R.id.bt_key3);
		bt_key3.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_key4=(Button)findViewById(R.id.bt_key4);
		bt_key4.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_key5=(Button)findViewById(R.id.bt_key5);
		bt_key5.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_key6=(Button)findViewById(R.id.bt_key6);
		bt_key6.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_key7=(Button)findViewById(R.id.bt_key7);
		bt_key7.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_key8=(Button)findViewById(R.id.bt_key8);
		bt_key8.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_key9=(Button)findViewById(R.id.bt_key9);
		bt_key9.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_key0=(Button)findViewById(R.id.bt_key0);
		bt_key0.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_keyten=(Button)findViewById(R.id.bt_keyten);
		bt_keyten.setOnClickListener(new OnMeKeyboardClickListener());
		Button bt_keyclear=(Button)findViewById(R.id.bt_keyclear);
		bt_keyclear.setOnClickListener(new OnMeKeyBackspaceClickListener());
		
		//bt_auftype_okay,bt_auftype_cancel
		Button btokay=(Button)findViewById(R.id.bt_auftype_okay);
		btokay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				String strpeoples=et_peoples.getText().toString();
				int peoples=0;
				// Empty text counts as 0. With keypad-only input the value is at most 99, inside
				// the accepted 0 to 9999 range.
				if( strpeoples.length()>0 )
				{
					peoples=Integer.parseInt(strpeoples);
				}
				// Out-of-range values leave the dialog open with no feedback.
				if( peoples>=0 && peoples<10000 )
				{
					Intent intent = new Intent();
					intent.putExtra("openseatid", openseatid);
					intent.putExtra("peoples", peoples);
					setResult(FanShuActivity.RESULTCODE_INPUTPEOPLES,intent);
					finish();
				}
			}
		});
		
		Button btcancel=(Button)findViewById(R.id.bt_auftype_cancel);
		btcancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
	}
	
	private class OnMeKeyboardClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Maps the pressed key's id to its text; an unmatched id leaves the string empty and
			// the click does nothing.
			int buttonid=v.getId();
			String buttonstring="";
			switch( buttonid )
			{
				case R.id.bt_key0:
					buttonstring="0";
					break;
				case R.id.bt_key1:
					buttonstring="1";
					break;
				case R.id.bt_key2:
					buttonstring="2";
					break;
				case R.id.bt_key3:
					buttonstring="3";
					break;
				case R.id.bt_key4:
					buttonstring="4";
					break;
				case R.id.bt_key5:
					buttonstring="5";
					break;
				case R.id.bt_key6:
					buttonstring="6";
					break;
				case R.id.bt_key7:
					buttonstring="7";
					break;
				case R.id.bt_key8:
					buttonstring="8";
					break;
				case R.id.bt_key9:
					buttonstring="9";
					break;
				case R.id.bt_keyten:
					buttonstring="10";
					break;
				default:
					break;
			}
			
			if( buttonstring.length()>0 )
			{
				String oldstring=et_peoples.getText().toString();
				// Caps the field at two characters: "1" then "5" gives "15", and later keys,
				// including the ten key, are ignored until clear.
				if( oldstring.length()>=2 )
				{
					return;
				}
				if( buttonstring.equals("10") )
				{
					// The ten key replaces rather than appends; e.g. "3" becomes "10".
					et_peoples.setText("10");
				}
				else
				{
					et_peoples.setText(oldstring+buttonstring);
				}
			}
		}
	}
	
	private class OnMeKeyBackspaceClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Clears the whole field, not one character.
			et_peoples.setText("");
		}
	}
}
