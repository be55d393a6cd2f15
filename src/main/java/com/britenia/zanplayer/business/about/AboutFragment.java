package com.britenia.zanplayer.business.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlario.android.R;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.base.BaseFragment;
import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.utils.application.AppInfoUtils;

import java.util.Calendar;

/**
 * The about page as a page of MainActivity: the same content as AboutActivity, back closes it.
 */
public class AboutFragment extends BaseFragment {
    /**
     * ROWS, TITLES and the urls array below are matched by index, so a row added to one needs an
     * entry at the same place in the other two.
     */
    private static final int[] ROWS = {R.id.btn_contactus, R.id.btn_release, R.id.btn_pray, R.id.tv_service,
            R.id.tv_privacy, R.id.tv_copyright_notice};
    private static final String[] TITLES = {"联系我们", "歌曲上架", "代祷支持", "服务协议", "隐私政策", "权利声明"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_about, container, false);
        ((TextView) view.findViewById(R.id.textview_title)).setText("关于爱赞美");
        // Without a page callback attached, the back button does nothing.
        view.findViewById(R.id.btn_back).setOnClickListener(v -> {
            if (pageCallback != null) {
                pageCallback.goBack();
            }
        });
        ((TextView) view.findViewById(R.id.tv_appversion)).setText(AppInfoUtils.getVersionName(getActivity()));
        ((TextView) view.findViewById(R.id.tv_copyright)).setText("Copyright©" + Calendar.getInstance().get(Calendar.YEAR));
        String[] urls = {Urls.contactUrl, Urls.releaseUrl, Urls.prayUrl, Urls.serviceUrl, Urls.privacyUrl, Urls.copyrightUrl};
        for (int i = 0; i < ROWS.length; i++) {
            final int index = i;
            view.findViewById(ROWS[i]).setOnClickListener(
                    v -> H5WebActivity.start(getActivity(), urls[index], TITLES[index], Urls.shareLogoUrl));
        }
        return view;
    }
}
