/*
 * Shows a horizontally scrolling row of radio-button tabs above a ViewPager and keeps the two in
 * step. Checking a tab moves the pager, and selecting a page checks its tab and scrolls the strip
 * so the tab sits near the screen centre. build needs the radio group, inflater and adapter that
 * onCreateView creates, so it must be called after that. The inner adapter serves the given
 * fragment list and rebuilds every page when the list is replaced.
 */
package com.drariza.function;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.drariza.cnswy.R;

import java.util.ArrayList;
import java.util.List;

public class SlideTabFragment extends Fragment implements ViewPager.OnPageChangeListener {
    // 水平滚动条. 用户控制显示水平滚动
    private HorizontalScrollView hvChannel;
    // 水平单选组. 用来显示水平Tab图标
    private RadioGroup rgChannel = null;
    // 图片切换对象. 能够传递页数以及发生事件，之后能够用来设置当前tab
    private ViewPager viewPager;
    // Fragment列表适配器
    private PageFragmentAdapter adapter = null;
    // 视图加载
    private LayoutInflater factory = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        factory     =   inflater;
        View ll = inflater.inflate(R.layout.tab_slider, null);
        rgChannel = (RadioGroup) ll
                .findViewById(R.id.rgChannel);
        viewPager = (ViewPager) ll.findViewById(R.id.vpNewsList);
        hvChannel = (HorizontalScrollView) ll
                .findViewById(R.id.hvChannel);

        // initTab gives each tab an id equal to its index, so the checked id is used directly as
        // the page index.
        rgChannel
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // 页面对应的切换，当切换到某一个tab时候，则viewpager需要响应
                        viewPager.setCurrentItem(checkedId);
                    }
                });
        // Pages are managed through the activity's fragment manager, which setFragments also uses
        // to remove old pages.
        adapter =   new PageFragmentAdapter(getActivity().getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        return ll;
    }

    /*
     * 配置对象
     * 1) List<Fragment> 需要显示的视图对象
     * 2) List<String>   需要显示的导航
     */
    public void build(List<Fragment> frags, List<String> vals){
        //初始化tab
        initTab(vals);
        //初始化Fragment列表
        adapter.setFragments(frags);
    }

    /**
     * 初始化Tab
     *
     */
    @SuppressLint({"ResourceAsColor"})
    private void initTab(List<String> vals) {
        // 移除所有view
        rgChannel.removeAllViews();

        for (int i = 0; i < vals.size(); i++) {
            RadioButton rb2 = (RadioButton) factory.inflate(
                          R.layout.tab_rb, null);
            // The id equals the index; both the check listener and check(0) below rely on this.
            rb2.setId(i);
            rb2.setTextColor(this.getResources().getColor(R.color.white));
            rb2.setText(vals.get(i));
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            rgChannel.addView(rb2, params);
        }
        if (vals.size() > 0) {
            // Clearing first means check(0) is not treated as a repeat of the current selection,
            // so the listener fires for the new tab 0.
            rgChannel.clearCheck();
            rgChannel.check(0);
            viewPager.setCurrentItem(0);
        }
    }

    /**
     * 设置当前栏目
     *
     * @param position
     */
    private void setTab(int position) {
        // The position is both the page index and the child index, because tabs are added in list
        // order.
        RadioButton rb = (RadioButton) rgChannel.getChildAt(position);
        rb.setChecked(true);
        // 计算这个元素距离左边多远
        int left2 = rb.getLeft();
        int width2 = rb.getMeasuredWidth();
        // 获取中间位置
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager()
                .getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        // This scroll offset puts the tab's centre at the middle of the screen, e.g. left 500,
        // width 120 and screen 1080 give 500 + 60 − 540 = 20. Negative results leave the strip at
        // its left edge.
        int len = left2 + width2 / 2 - screenWidth / 2;
        hvChannel.smoothScrollTo(len, 0);
    }

    //页面选中时同步切换tab
    @Override
    public void onPageSelected(int position) {
        // setChecked triggers the group's listener, which calls setCurrentItem for the page
        // already shown.
        setTab(position);
    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }


    public class PageFragmentAdapter extends FragmentPagerAdapter {

        // 子视图列表
        private List<Fragment> fragList = new ArrayList<Fragment>();
        private FragmentManager fm;

        public PageFragmentAdapter(FragmentManager fm) {
            super(fm);
            this.fm         =   fm;
        }

        // 获取子视图个数
        @Override
        public int getCount() {
            return fragList.size();
        }

        //获取子视图
        @Override
        public Fragment getItem(int position) {
            // getCount equals the list size, so the position the pager asks for is always below
            // the size and the modulo leaves it unchanged.
            int reqindex = position % fragList.size();
            return fragList.get(reqindex);
        }

        //设置子视图
        public void setFragments(List<Fragment> fragrefs) {
            // The old page fragments are removed, and the removal is run at once, before the new
            // list is served, so the pager does not find and reattach stale fragments when it
            // builds pages for the new list.
            if (fragList.size() > 0) {
                FragmentTransaction ft = fm.beginTransaction();
                for (Fragment f : fragList) {
                    ft.remove(f);
                }
                ft.commit();
                fm.executePendingTransactions();
            }

            // The caller's list is stored by reference, not copied.
            this.fragList = fragrefs;
            notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged drop all existing
            // pages and build them again from the new list.
            return POSITION_NONE;
        }
    }
}
