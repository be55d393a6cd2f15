/*
 * Opens sheet and video search hits from a started MainActivity and checks the address each web
 * activity loads into its WebView. openHit searches a keyword on a tab, waits for the hit, clicks
 * its clickable ancestor, then builds whichever web activity the click's intent names, passing
 * that intent so its extras reach the page. Two tests build VideoWebActivity straight from an
 * EXTRA_URL intent to check a blank page finishing and how its WebViewClient treats links to other
 * hosts.
 */
package com.britenia.zanplayer.business.search;

import static com.britenia.zanplayer.business.filterpage.FilterPagesTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.britenia.zanplayer.MainScreen;
import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.main.MainActivity;
import com.evlario.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sheet and video hits open their web page, which loads the page's address. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Before
    public void server() throws Exception {
        stubserver.StubServer.start();
        AccountTestSupport.reset();
    }

    /** Searches the keyword on a tab, clicks the hit showing that text, and starts the page it asks for. */
    private static Activity openHit(MainActivity main, String keyword, int tab, String hit) {
        // Unlike the empty text SearchPageTest passes to reach history, the keyword is handed over
        // here, and the tab click below then shows its results.
        main.onItemUpdated(1, keyword);
        View page = MainScreen.page(main).getView();
        page.findViewById(tab).performClick();
        View results = page.findViewById(R.id.refresh_listview);
        // The hit text is the failure message, so a failed wait names the missing row.
        assertTrue(hit, StubWait.until(() -> find(results, hit) != null));
        View v = find(results, hit);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        // The click is expected to start an activity; if it started none, next is null and the
        // following line throws.
        Intent next = shadowOf(main).getNextStartedActivity();
        // Any class name not ending in SheetWebActivity is built as VideoWebActivity.
        Class<? extends Activity> type = next.getComponent().getClassName().endsWith("SheetWebActivity")
                ? SheetWebActivity.class : VideoWebActivity.class;
        // setup() runs the activity's lifecycle up to resumed, so loaded() can be read as soon as
        // this returns.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static String loaded(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.advancedwebview)).getLastLoadedUrl();
    }

    @Test
    public void sheetAndVideoPagesLoadTheirAddress() throws Exception {
        MainActivity main = MainScreen.start();
        Activity sheet = openHit(main, "平安夜", R.id.sheet_search_result, "平安夜");
        assertTrue(sheet instanceof SheetWebActivity);
        assertEquals("https://portal.example/tab/3/full.html", loaded(sheet));

        Activity video = openHit(main, "晨光", R.id.video_search_result, "晨光 MV");
        assertTrue(video instanceof VideoWebActivity);
        assertEquals("https://portal.example/video/1.html", loaded(video));
        assertEquals("晨光 MV", ((TextView) video.findViewById(R.id.textview_title)).getText().toString());
    }

    @Test
    public void courseVideoOpensTheCoursePlayer() throws Exception {
        MainActivity main = MainScreen.start();
        Activity video = openHit(main, "吉他", R.id.video_search_result, "吉他伴奏教学：新的一天");
        // The course player address has a different form from the plain video address checked
        // above.
        assertEquals("https://portal.example/course/player/7.html?v=6", loaded(video));
    }

    @Test
    public void videoPageSurvivesABlankPageFinishing() throws Exception {
        Intent intent = new Intent().putExtra(VideoWebActivity.EXTRA_URL, "https://portal.example/video/1.html");
        VideoWebActivity video = Robolectric.buildActivity(VideoWebActivity.class, intent).setup().get();
        // No assertion follows; the test passes as long as this call throws nothing.
        video.onPageFinished("about:blank");
    }

    @Test
    public void videoPageOpensLinksToOtherHostsInTheBrowser() throws Exception {
        Intent intent = new Intent().putExtra(VideoWebActivity.EXTRA_URL, "https://portal.example/video/1.html");
        VideoWebActivity video = Robolectric.buildActivity(VideoWebActivity.class, intent).setup().get();
        WebView web = video.findViewById(R.id.advancedwebview);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A same-host link returns false so the WebView loads it itself; another host returns true
        // and starts an ACTION_VIEW intent for the browser.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://portal.example/video/2.html"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page.html"));
        Intent browser = shadowOf(video).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/page.html", browser.getDataString());
    }
}
