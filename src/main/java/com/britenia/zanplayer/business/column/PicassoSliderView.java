package com.britenia.zanplayer.business.column;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.evlario.android.R;
import com.squareup.picasso.Picasso;

/**
 * A banner slide that loads its image with the app's Picasso (2.71828, Picasso.get()): the
 * slider library's own slides call Picasso 2.5.2 (Picasso.with), which is not on the class path.
 */
public class PicassoSliderView extends BaseSliderView {

    public PicassoSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setOnClickListener(v -> {
            if (mOnSliderClickListener != null) {
                mOnSliderClickListener.onSliderClick(this);
            }
        });
        Picasso.get().load(getUrl()).placeholder(R.drawable.pic_bkd_default).into(imageView);
        return imageView;
    }
}
