/*
 * Shows a full-screen pattern lock and returns to the caller only after a matching pattern is
 * drawn. onCreate sets the orientation from GlobalVar.is_landscape, builds the lock view and
 * attaches a pattern listener. When a pattern is finished, LockScreenUtils checks it: a match
 * clears the pattern, sets FanShuActivity.RESULTCODE_UNLOCK as the result and finishes, and any
 * other outcome shows the pattern as wrong. onKeyDown consumes the back, home and settings key
 * events instead of passing them on.
 */
package com.drariza.manager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.wgs.jiesuo.LockPatternView;
import com.wgs.jiesuo.LockScreenUtils;

import java.util.List;

public class GotoLocking extends SwyActivity {
    private LockPatternView lockPatternView = null;
    private LockScreenUtils lockScreenUtils = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, as the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(GlobalVar.is_landscape)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.lockscreen);
        // Touching outside the window does not close the activity.
        setFinishOnTouchOutside(false);
        lockPatternView = (LockPatternView) findViewById(R.id.lockview);
        lockScreenUtils = new LockScreenUtils(this);

        TextView tv_lockscreenlogo = (TextView)findViewById(R.id.tv_lockscreenlogo);
        Drawable drLocked = getResources().getDrawable(R.drawable.swy108);
        // setCompoundDrawables draws using the drawable's own bounds, so they are fixed here at 70
        // by 70 pixels.
        drLocked.setBounds(0,0,70, 70);
        tv_lockscreenlogo.setCompoundDrawables(drLocked,null,null,null);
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
                // Only a return of 1 counts as a match; any other value marks the drawn pattern as
                // wrong.
                if(lockScreenUtils.checkPattern(pattern) == 1){
                    lockPatternView.clearPattern();
                    Intent intent=new Intent();
                    setResult(FanShuActivity.RESULTCODE_UNLOCK,intent); //关闭当前Activity并返回resultcode和data
                    finish();
                }else{
                    lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                }
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // These keys return true and never reach the default handler, so back does not close the
        // screen.
        boolean flag = keyCode == KeyEvent.KEYCODE_SETTINGS ||
                keyCode == KeyEvent.KEYCODE_HOME ||
                keyCode == KeyEvent.KEYCODE_BACK;
        if (flag){return true;}
        return super.onKeyDown(keyCode, event);
    }
}
