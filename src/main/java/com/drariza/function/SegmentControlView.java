/*
 * A horizontal row of buttons built from an array of names, acting as a single choice. Clicking
 * one marks it selected and coloured, clears the others, then reports its index to the listener.
 * Button size comes from the width and height set beforehand.
 */
package com.drariza.function;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 分段选择按钮（一行按钮，只能选中一个）
 */
public class SegmentControlView extends LinearLayout {
    /**
     * Both sizes default to WRAP_CONTENT and are read only when initData builds the buttons, so
     * they must be set before that call.
     */
    private int viewWidthPx = LayoutParams.WRAP_CONTENT;
    private int viewHeightPx = LayoutParams.WRAP_CONTENT;
    private List<Button> buttons = new ArrayList<Button>();
    private SegmentControlViewOnClickListener listener = null;

    public interface SegmentControlViewOnClickListener {
        void onBtnClickReturn(int index);
    }

    public SegmentControlView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public SegmentControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setViewWidthPx(int px) {
        viewWidthPx = px;
    }

    public void setViewHeightPx(int px) {
        viewHeightPx = px;
    }

    public void initData(String[] names) {
        // Rebuilding drops the old buttons and the old selection; no button is selected until
        // btnClick runs.
        removeAllViews();
        buttons.clear();
        for (int i = 0; i < names.length; i++) {
            // Copied into a final local so that each listener keeps its own index.
            final int index = i;
            Button btn = new Button(getContext());
            btn.setText(names[i]);
            btn.setPadding(0, 0, 0, 0);
            btn.setMinHeight(0);
            btn.setMinimumHeight(0);
            btn.setTextSize(14);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btnClick(index);
                }
            });
            addView(btn, new LayoutParams(viewWidthPx, viewHeightPx));
            buttons.add(btn);
        }
    }

    /**
     * Can also be called from code to preselect a button; an index outside the range clears every
     * selection but is still passed to the listener.
     */
    public void btnClick(int index) {
        for (int i = 0; i < buttons.size(); i++) {
            Button btn = buttons.get(i);
            btn.setSelected(i == index);
            btn.setTextColor(i == index ? Color.rgb(70, 130, 180) : Color.DKGRAY);
        }
        if (listener != null) {
            listener.onBtnClickReturn(index);
        }
    }

    public void setSegmentControlViewViewOnClickListener(SegmentControlViewOnClickListener l) {
        listener = l;
    }
}
