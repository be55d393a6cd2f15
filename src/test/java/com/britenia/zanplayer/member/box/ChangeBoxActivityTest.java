/*
 * Tests ChangeBoxActivity against the stub server while signed in as xiaoming, using box 6. The
 * first test checks that an empty name is refused, and that a valid save reaches the server and
 * closes the page without changing the box's private state. The second points the static Urls at a
 * path that answers with HTML, then checks that the save's loading dialog still closes and that a
 * delete reports failure. The static Urls fields are restored in a finally block so later tests
 * are unaffected.
 */
package com.britenia.zanplayer.member.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.evlario.android.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Editing one of xiaoming's boxes (box 6, private) and saving it to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ChangeBoxActivityTest {

    /**
     * Started once for the class before any test runs.
     */
    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @org.junit.After
    public void leaveNoSession() throws Exception {
        com.britenia.zanplayer.business.login.AccountTestSupport.reset(); // later tests start signed out
    }

    @Test
    public void savesNameAndIntroAndKeepsThePrivateState() throws Exception {
        com.britenia.zanplayer.business.login.AccountTestSupport.signIn("xiaoming", "pass1234");
        // The extras claim the box is named "old" and public, and the assertions below show which
        // of these values the page keeps.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeBoxActivity.class)
                .putExtra("boxId", 6).putExtra("boxName", "old").putExtra("isPublic", 1);
        ChangeBoxActivity a = Robolectric.buildActivity(ChangeBoxActivity.class, intent).setup().get();
        EditText title = a.findViewById(R.id.et_title);
        // The title stops showing the extra once the page has loaded box 6's details from the
        // server and filled them in. Editing before then could be overwritten.
        assertTrue(StubWait.until(() -> !"old".equals(title.getText().toString())));

        // An empty name must be rejected locally with a toast before any request is sent.
        title.setText("");
        a.findViewById(R.id.btn_change).performClick();
        assertEquals(a.getString(R.string.boxname_not_empty), ShadowToast.getTextOfLatestToast());

        title.setText("晚祷歌单");
        ((EditText) a.findViewById(R.id.et_desc)).setText("睡前听");
        a.findViewById(R.id.btn_change).performClick();
        assertTrue(StubWait.until(() -> a.getString(R.string.change_box_success).equals(ShadowToast.getTextOfLatestToast())));
        // Success both shows its toast and finishes the activity.
        assertTrue(a.isFinishing());

        String bduss = LoginHelper.getInstance(a).getBdussOrDefault();
        // Reads box 6 back from the server: the new name and intro must be saved, and boxStatus
        // must still be false although the intent passed isPublic 1.
        try (InputStream in = new URL("https://backend.example/box/userboxinfo?boxid=6&bduss=" + bduss).openStream()) {
            String box = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(box, box.contains("晚祷歌单") && box.contains("睡前听") && box.contains("\"boxStatus\":false"));
        }
    }

    @Test
    public void repliesThatAreNotJsonCountAsFailures() throws Exception {
        com.britenia.zanplayer.business.login.AccountTestSupport.signIn("xiaoming", "pass1234");
        android.content.SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("zan_sp", 0);
        assertTrue(StubWait.until(() -> sp.contains("host"))); // the online parameters have set the hosts, not to be set again
        // Urls holds static fields shared by the whole process, so the originals are saved here
        // and restored in the finally block; otherwise every later test would hit the HTML path.
        String baseUrl = Urls.baseUrl, boxUrl = Urls.boxUrl;
        Urls.baseUrl = baseUrl + "/help"; // a Wi-Fi login page answers every request with its own HTML
        // boxUrl is rebuilt on top of the changed baseUrl, so box requests get the same non-JSON
        // answer.
        Urls.boxUrl = Urls.baseUrl + "/api/box";
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangeBoxActivity.class)
                    .putExtra("boxId", 6).putExtra("boxName", "私人歌单");
            ChangeBoxActivity a = Robolectric.buildActivity(ChangeBoxActivity.class, intent).setup().get();
            a.findViewById(R.id.btn_change).performClick();
            // The latest dialog right after the click is the save's loading dialog, and it must
            // close even though the reply cannot be parsed.
            Dialog loading = ShadowDialog.getLatestDialog();
            assertTrue(StubWait.until(() -> !loading.isShowing()));
            a.findViewById(R.id.btn_delete).performClick();
            // Delete asks for confirmation first, and the confirm button sends the request whose
            // unreadable reply must end in the delete-failed toast.
            ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
            assertTrue(StubWait.until(() -> a.getString(R.string.delete_failed).equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            Urls.baseUrl = baseUrl;
            Urls.boxUrl = boxUrl;
        }
    }
}
