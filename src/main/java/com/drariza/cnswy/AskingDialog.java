/*
 * Shows a small dialog activity whose message comes from the "content" extra and reports the
 * user's choice back through setResult. When "onlyshow" is true, which is also the default when
 * the extra is absent, it becomes a notice with a single close button and returns no explicit
 * result. Otherwise the okay button returns RESULTCODE_ASKING_DIALOG_TOBACKGROUND and the cancel
 * button returns RESULTCODE_ASKING_DIALOG_EXITPROGRAM, so the caller tells the two apart by result
 * code alone; both send an empty intent.
 */
package com.drariza.cnswy;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;

public class AskingDialog extends SwyActivity 
{
    /**
     * The result codes reuse two different layout resource ids, so a caller must compare against
     * these constants rather than fixed numbers.
     */
    public static final int RESULTCODE_ASKING_DIALOG_EXITPROGRAM  = R.layout.askseat;
    public static final int RESULTCODE_ASKING_DIALOG_TOBACKGROUND = R.layout.askdlg;

	private TextView   tv_asktitle   = null;
	private TextView   tv_askcontents= null;
	private Button     bt_askcancelButton= null;
	private Button     bt_askokayButton = null;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
        setContentView(R.layout.askdlg);  
        
        // Touching outside finishes the activity without setResult, so the caller gets the default
        // cancelled result, just as with the close button in notice mode.
        setFinishOnTouchOutside(true);
        
        Intent intent = getIntent();
        final boolean onlyshow = intent.getBooleanExtra("onlyshow", true);
        String itemcontent= intent.getStringExtra("content");

    	tv_asktitle = (TextView)this.findViewById(R.id.tv_askdlgtitle);
		tv_askcontents = (TextView)this.findViewById(R.id.tv_askdlgcontent);
		tv_askcontents.setText(itemcontent);

		bt_askokayButton = (Button)this.findViewById(R.id.bt_askdlg_okay);
		bt_askcancelButton = (Button)this.findViewById(R.id.bt_askdlg_cancel);
	    
		if (onlyshow)	// 如果只是显示
		{
			tv_asktitle.setText("提示");
			tv_askcontents.setTextColor(Color.MAGENTA);
			bt_askokayButton.setVisibility(View.GONE);
			bt_askcancelButton.setText("关闭");
		}
		
		bt_askokayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                AskingDialog.this.setResult(RESULTCODE_ASKING_DIALOG_TOBACKGROUND, intent);  
                AskingDialog.this.finish();
            }
            
        });
		
		bt_askcancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (onlyshow)	// 如果只是显示
                {
                	AskingDialog.this.finish();
                }
                else
                {
                    Intent intent = new Intent();
                    AskingDialog.this.setResult(RESULTCODE_ASKING_DIALOG_EXITPROGRAM, intent);  
                    AskingDialog.this.finish();
                }
            }
            
        });
    }
}
