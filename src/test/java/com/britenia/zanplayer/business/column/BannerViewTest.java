/*
 * Fetches banner items from the server started in startServer, then builds a BannerView in a bare
 * Activity and gives it those items. The test waits until the first clickable slide shows a
 * decoded bitmap, clicks it, and checks that the listener received exactly one item carrying a
 * picture URL. collect finds the slides by walking the banner's view tree.
 */
package com.britenia.zanplayer.business.column;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.api.ZanApi;
import com.britenia.zanplayer.api.model.BannerItemModel;
import com.britenia.zanplayer.http.ZanRetrofit;
import com.evlario.android.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The banner gets its slides from plaza/banner; the slider runs on the support stand-ins and each slide loads its picture through Picasso 2.71828. */
@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @Before
    public void picassoContext() {
        // Picasso 2.71828 takes its context from its PicassoProvider; Robolectric creates manifest providers only on first use, a device at start.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @Test
    public void slidesLoadPicturesAndClickGivesTheItem() {
        // blockingFirst makes the request on the test thread and waits for the answer. More than
        // one item makes the slider hold several slides.
        List<BannerItemModel> items = ZanRetrofit.createService(ZanApi.class).getBanner().blockingFirst().getItems();
        assertTrue(items.size() > 1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BannerView banner = new BannerView(activity);
        // A fixed size gives the slider room to lay out its slides.
        activity.setContentView(banner, new ViewGroup.LayoutParams(720, 240));
        List<BannerItemModel> clicked = new ArrayList<>();
        banner.setOnBannerItemClickListener(clicked::add);
        banner.setImages(items);
        // The loading indicator must be gone as soon as items are set, before any picture arrives.
        assertEquals(View.GONE, banner.findViewById(R.id.banner_loading).getVisibility());

        List<ImageView> slides = new ArrayList<>();
        // The slides are collected again on each pass because they may be created after setImages.
        // A BitmapDrawable means a loaded picture has been set.
        assertTrue(StubWait.until(() -> {
            slides.clear();
            collect(banner.findViewById(R.id.banner), slides);
            return !slides.isEmpty() && slides.get(0).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
        }));
        slides.get(0).performClick();
        assertEquals(1, clicked.size());
        assertNotNull(clicked.get(0).getPicUrl());
    }

    /**
     * Depth-first walk that keeps ImageViews with click listeners, in child order. It does not
     * look inside an ImageView, and views without a listener are skipped.
     */
    private static void collect(View v, List<ImageView> out) {
        if (v instanceof ImageView && v.hasOnClickListeners()) {
            out.add((ImageView) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
