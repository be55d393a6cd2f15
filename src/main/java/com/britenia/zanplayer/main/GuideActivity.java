/*
 * Shows a full-screen guide of three image pages with one dot per page, and the last page carries
 * a finish button. On creation it can store the intent's data string as the user token. If the app
 * has launched before and the stored guide version is at least GUIDE_VERSION, it opens
 * FlickerActivity and finishes. Otherwise the finish button records both preferences and opens
 * MainActivity. onPageSelected keeps the dot row in step with the pager.
 */
package com.britenia.zanplayer.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.evlario.android.R;
import com.britenia.zanplayer.base.ZanplayerApplication;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导界面
 *
 */
public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    /**
     * Compared with the stored "guide_version" preference, so raising it shows the guide again to
     * users who saw an older one. A stored 2 against 3 shows the guide, and a stored 3 skips it.
     */
    public static final int GUIDE_VERSION = 3;
    public static final String GUIDE_VERSION_KEY = "guide_version";
    // 引导页的资源
    private static final int[] GUIDE_IMAGES = {R.drawable.guide_1,
            R.drawable.guide_2,
            R.drawable.guide_3
    };

    private ViewPager guidePager;
    private ViewPagerAdapter pagerAdapter;
    private LinearLayout dotGroup;

    private List<View> pageList;
    /**
     * One slot fewer than there are images, because the last page is finishPage. Three images give
     * two plain pages plus the finish page.
     */
    private View[] pageViews = new View[GUIDE_IMAGES.length-1];
    /**
     * One dot per image, so the dot index equals the page index.
     */
    private ImageView[] dotViews = new ImageView[GUIDE_IMAGES.length];

    private View finishPage;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The position indexes dotViews directly, so the number of pages must equal
        // GUIDE_IMAGES.length. Page 2 enables dot 2 and disables dots 0 and 1.
        dotViews[position].setEnabled(true);
        for (int index = 0; index < dotViews.length; index++) {
            if (index != position){
                dotViews[index].setEnabled(false);
            }
        }
        return;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Pages are the views themselves, so isViewFromObject is a reference comparison. A view is
     * added on instantiation and removed in destroyItem.
     */
    private class ViewPagerAdapter extends PagerAdapter {
        private List<View> views;

        public ViewPagerAdapter(List<View> views){
            this.views = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object){
            ((ViewPager) container).removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(views.get(position));
            // Returns the page view itself as the key, which isViewFromObject matches by
            // reference.
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full data string of the launching intent is stored as the user token before any
        // layout work.
        if (getIntent().getData() != null) {
            ZanplayerApplication.setUserToken(getIntent().getDataString());
        }
        // requestWindowFeature must run before setContentView, or Android throws when the window
        // feature is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_guide);

        // is_first_launch defaults to true when it was never written, so a fresh install always
        // shows the guide. It is skipped only when the flag is false and the stored version is at
        // least GUIDE_VERSION.
        if(
                !AppUtils.getBooleanPref("is_first_launch",true
                )&&
                GUIDE_VERSION <= AppUtils.getIntPref(GUIDE_VERSION_KEY,0)){
            //判断是否是第一次启动应用
            LogUtil.log("It's not the first time to launch");
            Intent intent = new Intent();
            intent.setClass(GuideActivity.this,FlickerActivity.class);
            startActivity(intent);
            // finish() does not return from onCreate, so the pages below are still built before
            // the activity closes.
            this.finish();
        }

        LayoutInflater inflater = getLayoutInflater();

        pageList = new ArrayList<View>();

        for(int i=0;i<pageViews.length;i++){
            pageViews[i] = inflater.inflate(R.layout.viewpaper_normal,null);
            pageList.add(pageViews[i]);
        }

       finishPage = inflater.inflate(R.layout.viewpaper_with_button,null);
       Button button = (Button) finishPage.findViewById(R.id.buttonFinishGuide);
       button.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Both preferences are written before leaving, so the next launch takes the skip
               // branch above.
               AppUtils.putBooleanPref("is_first_launch",false
               );
               AppUtils.putIntPref(GUIDE_VERSION_KEY,GUIDE_VERSION);
               Intent intent = new Intent();
               intent.setClass(GuideActivity.this, MainActivity.class );
               startActivity(intent);
               GuideActivity.this.finish();
           }
       });
       pageList.add(finishPage);

        //设置ViewPager的取值
        for(int i=0;i<pageList.size();i++){
            // Page i gets image i, so both page layouts must contain imageViewGuidePaper and
            // pageList must not grow past GUIDE_IMAGES.
            ImageView imageView = (ImageView) pageList.get(i).findViewById(R.id.imageViewGuidePaper);
            imageView.setImageResource(GUIDE_IMAGES[i]);
        }

        //设置底部小圆点
        dotGroup = (LinearLayout) findViewById(R.id.dotGroup);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        for (int i = 0; i < GUIDE_IMAGES.length; i++) {

            ImageView imageView = new ImageView(this);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.guide_dot));
            // Every dot after the first gets a 9dp left margin, converted to pixels for this
            // screen.
            if (i != 0)
                lp.leftMargin = AppUtils.dpToPxFromContext(this,9f);
            imageView.setLayoutParams(lp);
            imageView.setEnabled(false);
            dotGroup.addView(imageView);
            dotViews[i] = imageView;
        }
        // The pager starts on page 0, so the first dot is lit before any page-change event
        // arrives.
        dotViews[0].setEnabled(true);

        guidePager = (ViewPager) this.findViewById(R.id.guidePages);

        pagerAdapter = new ViewPagerAdapter(pageList);
        guidePager.setAdapter(pagerAdapter);
        guidePager.setOnPageChangeListener(this);
    }
}
