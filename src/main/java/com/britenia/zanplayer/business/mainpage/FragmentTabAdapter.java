/*
 * Pages a fixed list of fragments through a FragmentPagerAdapter and drives a matching row of
 * RelativeLayout tab buttons, where button i belongs to fragment i by list position. Either
 * constructor styles the tabs with index 0 selected and registers the adapter as the click
 * listener of every button. A click maps the view id back to a position, restyles the tabs and
 * asks MainActivity to switch. currentIndex changes only on clicks, so getCurrentFragment follows
 * the last clicked tab and starts at 0.
 */
package com.britenia.zanplayer.business.mainpage;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.evlario.android.R;
import com.britenia.zanplayer.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 选项卡的fragment适配器
 * View.OnClickListener：用户点击事件
 */
public class FragmentTabAdapter extends FragmentPagerAdapter implements View.OnClickListener
{
    private List<Fragment> tabFragments;                              //fragment集合
    /**
     * The empty list is replaced by the caller's list in both constructors. The adapter holds that
     * same list object, so later changes to it are seen here.
     */
    private List<RelativeLayout> tabButtons = new ArrayList<>();      //选项卡的相对布局集合
    private int currentIndex;                                         //当前的页卡（选项卡）索引

    private MainActivity mainActivity;

    private int selectedTextColor= R.color.white;                     //选中选项卡的文字颜色
    private int normalTextColor = R.color.title_nav_normal_color;     //选项卡的正常文字颜色
    /**
     * Unit is scaled pixels, the default of TextView.setTextSize(float). The selected tab uses
     * this plus 2, for example 19 for normal tabs and 21 for the selected one.
     */
    private int tabTextSize =19;                                    //选项卡的文字大小

    /**
     * 切换的fragment构造函数
     * @param activity 主菜单activity
     * @param fragments 创建fragment的集合
     * @param tabIds    选项卡布局
     */
    public FragmentTabAdapter(MainActivity activity,
                              List<Fragment> fragments, List<RelativeLayout> tabIds)
    {
        super(activity.getSupportFragmentManager());
        this.tabFragments = fragments;
        this.tabButtons = tabIds;
        mainActivity = activity;

        updateTabStyles(0);                   //更新选项卡样式

        for (int i = 0; i < tabIds.size(); i++)   //遍历菜单
        {
            tabIds.get(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v)
    {
        // An id not found among tabButtons maps to 0, so such a click selects the first tab.
        int nextIndex = findTabIndex(v.getId());
        currentIndex = nextIndex;

        updateTabStyles(nextIndex);

        mainActivity.selectTab(findTabIndex(v.getId()));        //mainActivity中切换选项卡方法，当前选项卡切换到点击的
    }

    /**
     * 找出选项卡索引
     * @param id 切换选项卡id
     * @return 索引，找不到时为0
     */
    private int findTabIndex(int id)
    {
        // Starting at 0 makes the first tab the fallback. The break keeps the first match if two
        // buttons share an id.
        int index = 0;                       //初始化选项卡索引
        for (int i = 0; i < tabButtons.size(); i++)    //遍历选项卡
        {
            if (tabButtons.get(i).getId() == id)       //和点击到的选项卡的id相等
            {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * 获得当前fragment
     * @return 当前选项卡索引对应的fragment
     */
    public Fragment getCurrentFragment()
    {
        // Throws IndexOutOfBoundsException if the fragment list is shorter than the clicked tab's
        // position.
        return tabFragments.get(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * 更新选项卡样式
     * @param checkIndex 选中的选项卡索引，其余复位文字颜色
     */
    public void updateTabStyles(int checkIndex)
    {

        //自定义动画
        Animation scaleUp = AnimationUtils.loadAnimation(mainActivity, R.anim.scale);
        scaleUp.setFillAfter(true);
        Animation scaleDown = AnimationUtils.loadAnimation(mainActivity, R.anim.scale_small);
        scaleDown.setFillAfter(true);
        for (int i = 0; i < tabButtons.size(); i++)            //遍历复位文字颜色
        {
            // Each tab must hold a child tagged "tv" that is a TextView; otherwise the cast or
            // setTextColor fails.
            TextView tv = (TextView) tabButtons.get(i).findViewWithTag("tv");

            if (i == checkIndex)
            {
                // The color fields hold resource ids, not color values, so they are resolved
                // through the activity's resources on every restyle.
                tv.setTextColor(mainActivity.getResources().getColor(
                        selectedTextColor));
                tv.setTextSize(tabTextSize+2);
            }
            else                                                      //初始化文字颜色
            {
                tv.setTextColor(mainActivity.getResources().getColor(
                        normalTextColor));
                tv.setTextSize(tabTextSize);

            }
        }
    }

    @Override
    public int getCount()
    {
        // A null fragment list yields zero pages, so the pager requests no items.
        if(tabFragments != null) return tabFragments.size();
        return 0;
    }

    @Override
    public Fragment getItem(int position)
    {
        return tabFragments.get(position);
    }

    /**
     * 可自定义选项卡文字颜色和大小的构造函数
     */
    public FragmentTabAdapter(MainActivity activity, List<Fragment> fragments,
                              List<RelativeLayout> tabIds, int selectedTextColor,
                              int normalTextColor, int tabTextSize)
    {
        super(activity.getSupportFragmentManager());
        this.tabFragments = fragments;
        this.tabButtons = tabIds;
        mainActivity = activity;
        this.selectedTextColor = selectedTextColor;
        this.normalTextColor = normalTextColor;
        this.tabTextSize = tabTextSize;

        updateTabStyles(0);  //方法复位文字颜色

        for (int i = 0; i < tabIds.size(); i++)
        {
            tabIds.get(i).setOnClickListener(this);
        }
    }
}
