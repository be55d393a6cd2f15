/*
 * Shows banner images in an auto-cycling slider whose height is fixed to a third of its width.
 * Each BannerItemModel becomes one slide that carries the model in its Bundle under bundleKey. A
 * slide tap reads the model back and passes it to the registered listener. A loading view sits in
 * the same layout and is hidden once data is set.
 */
package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.evlario.android.R;
import com.britenia.zanplayer.api.model.BannerItemModel;

import java.util.List;

public class BannerView extends FrameLayout implements BaseSliderView.OnSliderClickListener {

    private SliderLayout sliderLayout;
    private View loadingView;
    /**
     * Shared key that setImages writes and onSliderClick reads; both sides must use the same
     * string.
     */
    private final String bundleKey = "bannerItem";
    private OnBannerItemClickListener itemClickListener;

    public BannerView(@NonNull Context context) {
        this(context, null);
    }

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated without a parent and then added with match-parent params, so the layout fills
        // this FrameLayout.
        View rootView = LayoutInflater.from(context).inflate(R.layout.view_module_banner, null);
        sliderLayout = (SliderLayout) rootView.findViewById(R.id.banner);
        loadingView = rootView.findViewById(R.id.banner_loading);

        sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
        sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);

        // Passes 4000 milliseconds as the slider's cycle duration.
        sliderLayout.setDuration(4000);
        addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        Bundle bundle = slider.getBundle();
        // Slides built by setImages always carry the model; the null check covers a bundle without
        // that entry.
        BannerItemModel bannerItemModel = (BannerItemModel) bundle.getSerializable(bundleKey);
        if (bannerItemModel != null && itemClickListener != null) {
            itemClickListener.onBannerItemClick(bannerItemModel);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measureWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Integer math keeps a 750:250 ratio; a width of 1080 gives 1080 * 250 / 750 = 360 pixels,
        // which is passed on as an exact height.
        int height = measureWidth * 250 / 750;
        int measureHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, measureHeight);
    }

    /**
     * 设置banner数据
     */
    public void setImages(List<BannerItemModel> bannerItemModels) {
        // Null or empty input keeps the current slides, but the loading view is still hidden
        // below.
        if (bannerItemModels != null && !bannerItemModels.isEmpty()) {
            // Old slides are dropped first, so repeated calls replace the banners rather than
            // append to them.
            sliderLayout.removeAllSliders();
            for (BannerItemModel bannerItemModel : bannerItemModels) {
                BaseSliderView baseSliderView = new PicassoSliderView(getContext());
                baseSliderView.image(bannerItemModel.getPicUrl());
                Bundle bundle = new Bundle();
                bundle.putSerializable(bundleKey, bannerItemModel);
                baseSliderView.bundle(bundle);
                baseSliderView.setOnSliderClickListener(this);
                sliderLayout.addSlider(baseSliderView);
            }
        }
        setLoading(false);
    }

    public void setLoading(boolean isShow) {
        if (loadingView != null) {
            loadingView.setVisibility(isShow ? VISIBLE : GONE);
        }
    }

    public void setOnBannerItemClickListener(OnBannerItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnBannerItemClickListener {
        void onBannerItemClick(BannerItemModel bannerItemModel);

    }
}
