/*
 * Supplies one row per string in the given array, inflating R.layout.flooritem and writing the
 * string into its tv_floorname text. Rows are drawn in blue text when GlobalVar._is_maindevice is
 * false. Item ids are simply the positions.
 */
package com.drariza.function;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

/**
 * 楼栋适配器
 */
public class FloorAdapter extends BaseAdapter {
    private LayoutInflater mInflater=null;
    private String[] floorStrings  =null;

    public FloorAdapter(LayoutInflater inflater, String[] _floorStrings){
        mInflater   =   inflater;
        floorStrings=   _floorStrings;
    }

    public void updateDisplay() {
        // The array is held by reference, so a caller that changes its contents in place calls
        // this to make the list redraw.
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return floorStrings.length;
    }

    @Override
    public Object getItem(int position) {
        return floorStrings[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v  =   convertView;
        // A recycled row is reused when one is passed in; a layout is inflated only for new rows.
        if(convertView==null) {
            v = mInflater.inflate(R.layout.flooritem, null);
        }
        TextView tv_flooritem   =   (TextView)v.findViewById(R.id.tv_floorname);
        tv_flooritem.setText(floorStrings[position]);
        if(!GlobalVar._is_maindevice){
            tv_flooritem.setTextColor(Color.BLUE);
        }
        tv_flooritem.requestLayout();

        return v;
    }
}
