/*
 * Builds the screens the drawer leads to directly with Robolectric rather than through the main
 * screen: AboutActivity with its update check and install prompt, FeedbackActivity, TimerActivity
 * and ShareAppActivity. AppUpdateMgr.compareVersion is also tested on its own. StubServer is
 * started once for the class, and MainScreen.dropPlayer runs before every test. The installed
 * version name is written through the shadow package manager, which decides whether the update
 * check finds something newer.
 */
package com.britenia.zanplayer.main;

import com.britenia.zanplayer.MainScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.about.AboutActivity;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.business.update.AppUpdateMgr;
import com.evlario.android.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The screens the drawer opens (about with the update check, timer, share) and the feedback page, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DrawerScreensTest {

    @org.junit.Before
    public void dropPlayer() throws Exception {
        MainScreen.dropPlayer();
    }

    /**
     * Started once for the whole class, before any test runs, rather than once per test.
     */
    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    /**
     * Overwrites versionName in the package info that Robolectric's shadow package manager keeps
     * for this app, so code reading its own version sees the chosen name.
     */
    private static void installedVersion(String name) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = name;
    }

    private static String text(Dialog d, int id) {
        // Casts the dialog's view to TextView, so it throws if the id names any other kind of
        // view.
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutFindsANewerVersionAndPrompts() {
        installedVersion("1.1.0"); // the stand-in offers 1.1.2
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("关于爱赞美", ((TextView) about.findViewById(R.id.textview_title)).getText().toString());
        assertEquals("1.1.0", ((TextView) about.findViewById(R.id.tv_appversion)).getText().toString());
        assertEquals("Copyright©" + Calendar.getInstance().get(Calendar.YEAR), ((TextView) about.findViewById(R.id.tv_copyright)).getText().toString());
        View indicator = about.findViewById(R.id.update_available_indicator);
        // The indicator turns visible only after the automatic check on opening finds the newer
        // version, hence the wait.
        assertTrue(StubWait.until(() -> indicator.getVisibility() == View.VISIBLE));

        about.findViewById(R.id.row_update).performClick();
        // The manual check shows its prompt asynchronously; both a non-null latest dialog and
        // isShowing are required.
        assertTrue(StubWait.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", text(prompt, R.id.update_dialog_title));
        assertEquals("新版本 V1.1.2", text(prompt, R.id.update_dialog_subtitle));
        assertEquals("修复若干问题，提升播放稳定性。", text(prompt, R.id.update_dialog_description));
        prompt.findViewById(R.id.update_dialog_primary).performClick(); // 马上升级: the package comes from the stand-in, md5 checked
        // After the download and its md5 check, the same dialog layout is reused with a ready
        // title, and its primary button now installs.
        assertTrue(StubWait.until(() -> "新版本已准备好".equals(text(ShadowDialog.getLatestDialog(), R.id.update_dialog_title))));
        ShadowDialog.getLatestDialog().findViewById(R.id.update_dialog_primary).performClick(); // 安装
        // The install intent is read from the application's shadow, not the activity's, together
        // with the privacy page intent that follows.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("android.intent.action.INSTALL_PACKAGE", install.getAction());
        // The intent's data URI must end in the offered version's file name, so a package for the
        // wrong version is caught.
        assertTrue(install.getData().toString().endsWith("1.1.2.apk"));

        about.findViewById(R.id.tv_privacy).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(H5WebActivity.class.getName(), web.getComponent().getClassName());
        // The privacy URL is accepted either inside the intent URI, where toUri encodes "/" as
        // %2F, or anywhere in the extras' string form.
        assertTrue(web.toUri(0).contains(Urls.privacyUrl.replace("/", "%2F")) || web.getExtras().toString().contains(Urls.privacyUrl));
    }

    @Test
    public void upToDateManualCheckOnlySaysSo() {
        installedVersion("1.1.2");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.row_update).performClick();
        // With the installed version equal to the offered one, a manual check only toasts the
        // current version, leaving the indicator GONE and no dialog showing.
        assertTrue(StubWait.until(() -> "您已安装最新版爱赞美APP（1.1.2）".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(View.GONE, about.findViewById(R.id.update_available_indicator).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void versionsCompareBySegments() {
        // Segments are compared as numbers, so 10 beats 9 even though "1.10" sorts below "1.9" as
        // text.
        assertEquals(1, AppUpdateMgr.compareVersion("1.10", "1.9"));
        assertEquals(1, AppUpdateMgr.compareVersion("1.3.1", "1.3"));
        // A missing trailing segment counts as 0, so "1.3.0" equals "1.3", while "1.3.1" is
        // greater.
        assertEquals(0, AppUpdateMgr.compareVersion("1.3.0", "1.3"));
        assertEquals(-1, AppUpdateMgr.compareVersion("1.1.0", "1.1.2"));
        // A null version compares as equal here instead of failing.
        assertEquals(0, AppUpdateMgr.compareVersion(null, "1.1.2"));
    }

    @Test
    public void feedbackChecksEmailThenContentThenSends() {
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("我要反馈", ((TextView) page.findViewById(R.id.textview_title)).getText().toString());
        ((EditText) page.findViewById(R.id.et_content)).setText("播放很流畅");
        // The email is checked before the content: with content but no email, the email toast
        // appears.
        page.findViewById(R.id.btn_send).performClick();
        assertEquals("请留下联系邮箱", ShadowToast.getTextOfLatestToast());
        ((EditText) page.findViewById(R.id.et_content)).setText("");
        ((EditText) page.findViewById(R.id.et_email)).setText("tshell@mail.example");
        // With an email but empty content, the content toast appears; only when both are filled
        // does the send go out and the page finish.
        page.findViewById(R.id.btn_send).performClick();
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());

        ((EditText) page.findViewById(R.id.et_content)).setText("播放很流畅");
        page.findViewById(R.id.btn_send).performClick();
        assertTrue(StubWait.until(() -> "反馈提交成功，感谢您的宝贵意见".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(page.isFinishing());
    }

    @Test
    public void feedbackReplyThatIsNotJsonShowsFailure() {
        FeedbackActivity page = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) page.findViewById(R.id.et_email)).setText("tshell@mail.example");
        ((EditText) page.findViewById(R.id.et_content)).setText("播放很流畅");
        // The same filled form is sent inside StubWait.behindLoginPage, where the test expects the
        // reply not to be JSON and the page to show the failure toast.
        StubWait.behindLoginPage(() -> {
            page.findViewById(R.id.btn_send).performClick();
            assertTrue(StubWait.until(() -> "反馈提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast())));
        });
    }

    @Test
    public void timerItemStartsTheSleepTimer() {
        TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
        PlayerModel model = PlayerModel.getInstance(timer);
        // No sleep timer is selected on a fresh page.
        assertTrue(timer.findViewById(R.id.item_none).isSelected());
        timer.findViewById(R.id.item_30min).performClick();
        // Choosing the 30-minute item sets the shared PlayerModel's timer type to 3 and moves the
        // selection from the none item.
        assertEquals(3, model.getTimerType());
        assertTrue(timer.findViewById(R.id.item_30min).isSelected());
        assertFalse(timer.findViewById(R.id.item_none).isSelected());

        View stopAfter = timer.findViewById(R.id.btn_stop_setting);
        stopAfter.performClick();
        // The stop-after setting is a toggle that shows its state through isSelected.
        assertTrue(stopAfter.isSelected());
        // a new page shows the timer chosen and the saved setting
        TimerActivity again = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // A second TimerActivity shows the same choices, so both the timer and the toggle outlive
        // the page that set them.
        assertTrue(again.findViewById(R.id.item_30min).isSelected());
        assertTrue(again.findViewById(R.id.btn_stop_setting).isSelected());
    }

    @Test
    public void shareAppOpensTheShareSheet() {
        ShareAppActivity share = Robolectric.buildActivity(ShareAppActivity.class).setup().get();
        StubWait.until(() -> true);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT. Its text must start with the
        // fixed recommendation sentence and end with the https link on Urls.zanmsHost with path
        // /c.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("推荐您安装经典赞美诗音乐APP 爱赞美！"));
        assertTrue(text.endsWith("https://" + Urls.zanmsHost + "/c"));
    }
}
