/*
 * Exercises the screens reached from ProfileActivity for password, SMS password reset, phone,
 * username, e-mail, avatar and download quality against the stub server. Before each test it signs
 * in as wx_4f2a9c and builds a fresh ProfileActivity. Each screen is reached through open, which
 * clicks a button, checks the recorded intent and builds the target from it, so navigation is
 * covered too. Tests that save data write back the starting values. Several capture the server's
 * request log to show that passwords stay out of request addresses.
 */
package com.britenia.zanplayer.member.profile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.britenia.zanplayer.StubWait;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.login.AccountTestSupport;
import com.britenia.zanplayer.config.Constans;
import com.britenia.zanplayer.utils.AppUtils;
import com.evlario.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The change screens as ProfileActivity opens them; wx_4f2a9c (13800000003, pass9999) ends each test as it began, but for its avatar. */
@RunWith(RobolectricTestRunner.class)
public class ProfileChangesTest {
    /**
     * Rebuilt in signIn before every test; each navigation helper starts from it.
     */
    private ProfileActivity profile;

    @BeforeClass
    public static void startServer() {
        stubserver.StubServer.start();
    }

    @Before
    public void signIn() throws Exception {
        // Signing in first lets the profile screen load with this account's session.
        AccountTestSupport.signIn("wx_4f2a9c", "pass9999");
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    @After
    public void leaveNoSession() throws Exception {
        AccountTestSupport.reset();
        // Also cleared before each camera flow, so no later test sees this test's cached folders.
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the folders of the first test that used it; each test has new ones. */
    private static void forgetFileProviderRoots() throws Exception {
        // sCache is FileProvider's private static map of path roots by authority. Clearing it
        // makes the next URI lookup read the roots from the current test's directories.
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        // Needed because the field is private; get(null) then works because the field is static.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from, int button, Class<T> c) {
        // Robolectric records the start instead of launching. getNextStartedActivity takes that
        // recorded intent, so each call uses up one start.
        from.findViewById(button).performClick();
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails before anything is built if the button opened a different screen.
        assertEquals(c.getName(), next.getComponent().getClassName());
        // Building from the recorded intent hands over any extras the source screen put on it.
        return Robolectric.buildActivity(c, next).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static boolean toast(Activity a, int res) {
        // Polls because toasts that report a server reply appear only after the request completes.
        return StubWait.until(() -> a.getString(res).equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String sms(String phone) {
        // Reads the code the stub server recorded for this number, so tests can type the real
        // code.
        String code = stubserver.StubServer.smsCode(phone);
        assertNotNull("the SMS code the stand-in issued", code);
        return code;
    }

    @Test
    public void changePasswordChecksTheFieldsAndTheOldPassword() {
        ChangePasswordActivity a = open(profile, R.id.btn_password, ChangePasswordActivity.class);
        a.findViewById(R.id.btn_confirm).performClick();
        // With every field empty, the old-password check fires first and needs no reply, so it is
        // asserted at once.
        assertEquals(a.getString(R.string.old_password_not_be_empty), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_old_password, "wrong");
        type(a, R.id.et_password, "pass9999");
        type(a, R.id.et_password2, "other");
        a.findViewById(R.id.btn_confirm).performClick();
        // The mismatch is caught before any request, so again there is no wait.
        assertEquals(a.getString(R.string.password_not_equal), ShadowToast.getTextOfLatestToast());
        type(a, R.id.et_password2, "pass9999");
        a.findViewById(R.id.btn_confirm).performClick();
        // The fields now agree but the old password is wrong, so the failure comes from the server
        // reply.
        assertTrue(toast(a, R.string.change_failed));
        type(a, R.id.et_old_password, "pass9999");
        a.findViewById(R.id.btn_confirm).performClick();
        // The new password equals the old one, so the account ends the test unchanged.
        assertTrue(toast(a, R.string.change_success));
        assertTrue(a.isFinishing());
    }

    /** Runs the click with the stand-in's request log (System.out) caught; returns that log. */
    private static String requestLog(Runnable click) {
        // The original stream is kept so finally can restore it even when an assertion inside
        // click throws.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        // Autoflush pushes each println into the buffer as it happens.
        System.setOut(new java.io.PrintStream(log, true));
        try {
            // The runnable must wait for its own result, because output written after the stream
            // is restored never reaches the log.
            click.run();
        } finally {
            System.setOut(out);
        }
        return log.toString();
    }

    @Test
    public void changePasswordKeepsThePasswordsOutOfTheAddress() {
        ChangePasswordActivity a = open(profile, R.id.btn_password, ChangePasswordActivity.class);
        type(a, R.id.et_old_password, "pass9999");
        type(a, R.id.et_password, "pass9999");
        type(a, R.id.et_password2, "pass9999");
        String log = requestLog(() -> {
            a.findViewById(R.id.btn_confirm).performClick();
            assertTrue(toast(a, R.string.change_success));
        });
        // The first check shows that the request was captured, so the second cannot pass merely
        // because nothing was logged.
        assertTrue(log, log.contains("/user/password?"));
        assertFalse(log, log.contains("pass9999"));
    }

    @Test
    public void changePasswordReplyThatIsNotJsonShowsFailure() {
        ChangePasswordActivity a = open(profile, R.id.btn_password, ChangePasswordActivity.class);
        type(a, R.id.et_old_password, "pass9999");
        type(a, R.id.et_password, "pass9999");
        type(a, R.id.et_password2, "pass9999");
        // While the runnable runs, the reply is not JSON, as the test name says. The wait sits
        // inside so it completes before that ends.
        StubWait.behindLoginPage(() -> {
            a.findViewById(R.id.btn_confirm).performClick();
            assertTrue(toast(a, R.string.change_failed));
        });
    }

    @Test
    public void resetPasswordBySmsCode() {
        ChangePasswordActivity pw = open(profile, R.id.btn_password, ChangePasswordActivity.class);
        ChangePasswordPhoneActivity a = open(pw, R.id.btn_bysms, ChangePasswordPhoneActivity.class);
        TextView phone = a.findViewById(R.id.tv_phone);
        // The masked number appears only after the account loads, so it is polled; the code is
        // then read for 13800000003.
        assertTrue(StubWait.until(() -> "接收验证码手机为：138****0003".equals(phone.getText().toString())));
        a.findViewById(R.id.btn_send_verify_code).performClick();
        assertTrue(StubWait.until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        // Read after the sent toast, so the server has already issued the code.
        String code = sms("13800000003");
        // Picks a code certain to differ from the issued one: 111111 if the real code happens to
        // be 000000, otherwise 000000.
        type(a, R.id.et_code, "000000".equals(code) ? "111111" : "000000");
        type(a, R.id.et_password, "pass9999");
        type(a, R.id.et_password2, "pass9999");
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toast(a, R.string.code_error));
        type(a, R.id.et_code, code);
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toast(a, R.string.change_success));
        assertTrue(a.isFinishing());
        // On success the screen both finishes and starts ProfileActivity.
        assertEquals(ProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void resetPasswordBySmsKeepsThePasswordOutOfTheAddress() {
        ChangePasswordPhoneActivity a = open(open(profile, R.id.btn_password, ChangePasswordActivity.class),
                R.id.btn_bysms, ChangePasswordPhoneActivity.class);
        TextView phone = a.findViewById(R.id.tv_phone);
        // Only the masked number is checked, not the whole label.
        assertTrue(StubWait.until(() -> phone.getText().toString().endsWith("138****0003")));
        a.findViewById(R.id.btn_send_verify_code).performClick();
        assertTrue(StubWait.until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        type(a, R.id.et_code, sms("13800000003"));
        type(a, R.id.et_password, "pass9999");
        type(a, R.id.et_password2, "pass9999");
        String log = requestLog(() -> {
            a.findViewById(R.id.btn_confirm).performClick();
            assertTrue(toast(a, R.string.change_success));
        });
        assertTrue(log, log.contains("/user/passwordphone?"));
        assertFalse(log, log.contains("pass9999"));
    }

    @Test
    public void resetPasswordReplyThatIsNotJsonShowsFailure() {
        ChangePasswordPhoneActivity a = open(open(profile, R.id.btn_password, ChangePasswordActivity.class),
                R.id.btn_bysms, ChangePasswordPhoneActivity.class);
        // The code is not read from the server here; the test only needs a request to be sent.
        type(a, R.id.et_code, "123456");
        type(a, R.id.et_password, "pass9999");
        type(a, R.id.et_password2, "pass9999");
        StubWait.behindLoginPage(() -> {
            a.findViewById(R.id.btn_confirm).performClick();
            assertTrue(toast(a, R.string.change_failed));
        });
    }

    /**
     * back chooses the label expected before the change: false while the account holds
     * 13800000003, true once the first call has moved it to 13900000003.
     */
    private void bindPhone(String number, boolean back) {
        ChangePhoneActivity a = open(profile, R.id.btn_phone, ChangePhoneActivity.class);
        TextView current = a.findViewById(R.id.tv_phone);
        String shown = back ? "当前绑定手机为：139****0003" : "当前绑定手机为：138****0003";
        assertTrue(StubWait.until(() -> shown.equals(current.getText().toString())));
        type(a, R.id.et_phone, number);
        a.findViewById(R.id.btn_send_verify_code).performClick();
        assertTrue(StubWait.until(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast())));
        // Uses the code issued for the new number, because that is where it was sent.
        type(a, R.id.et_verifycode, sms(number));
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toast(a, R.string.change_success));
        assertTrue(a.isFinishing());
    }

    @Test
    public void bindAnotherPhoneThenTheFirstAgain() {
        ChangePhoneActivity a = open(profile, R.id.btn_phone, ChangePhoneActivity.class);
        type(a, R.id.et_phone, "13800000001"); // xiaoming's
        a.findViewById(R.id.btn_send_verify_code).performClick();
        // A number owned by another account is refused when the code is requested, before any
        // binding.
        assertTrue(toast(a, R.string.phone_exist));
        // Binds a second number, then the original again, so the account ends with the phone it
        // started with.
        bindPhone("13900000003", false);
        bindPhone("13800000003", true);
    }

    @Test
    public void changeUsernameRefusesATakenName() {
        android.widget.Button button = profile.findViewById(R.id.btn_username);
        // The label depends on the account reply, so it is polled; contentEquals compares the
        // CharSequence without copying it to a String.
        assertTrue(StubWait.until(() -> "修改账户ID（wx_4f2a9c）".contentEquals(button.getText())));
        assertEquals(android.view.View.VISIBLE, button.getVisibility());
        ChangeUsernameActivity a = open(profile, R.id.btn_username, ChangeUsernameActivity.class);
        EditText name = a.findViewById(R.id.et_username);
        // The hint shows the current name once it has loaded.
        assertTrue(StubWait.until(() -> "wx_4f2a9c".contentEquals(name.getHint())));
        name.setText("xiaoming");
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toast(a, R.string.username_exist));
        name.setText("wx_4f2a9c"); // its own name is free to it: saved unchanged
        a.findViewById(R.id.btn_confirm).performClick();
        assertTrue(toast(a, R.string.change_success));
        assertTrue(a.isFinishing());
    }

    @Test
    public void changeUsernameReplyThatIsNotJsonShowsFailure() {
        ChangeUsernameActivity a = open(profile, R.id.btn_username, ChangeUsernameActivity.class);
        type(a, R.id.et_username, "wx_4f2a9c");
        StubWait.behindLoginPage(() -> {
            a.findViewById(R.id.btn_confirm).performClick();
            assertTrue(toast(a, R.string.change_failed));
        });
    }

    @Test
    public void changePhoneReplyThatIsNotJsonShowsFailure() {
        ChangePhoneActivity a = open(profile, R.id.btn_phone, ChangePhoneActivity.class);
        type(a, R.id.et_phone, "13900000003");
        type(a, R.id.et_verifycode, "123456");
        StubWait.behindLoginPage(() -> {
            a.findViewById(R.id.btn_confirm).performClick();
            assertTrue(toast(a, R.string.change_failed));
        });
    }

    @Test
    public void changeEmailReplyThatIsNotJsonShowsFailure() {
        ChangeEmailActivity a = open(profile, R.id.btn_email, ChangeEmailActivity.class);
        type(a, R.id.et_email, "wx@mail.example");
        type(a, R.id.et_password, "pass9999");
        StubWait.behindLoginPage(() -> {
            a.findViewById(R.id.btn_confirm).performClick();
            assertTrue(toast(a, R.string.change_failed));
        });
    }

    @Test
    public void changeEmailKeepsThePasswordOutOfTheAddress() {
        ChangeEmailActivity a = open(profile, R.id.btn_email, ChangeEmailActivity.class);
        type(a, R.id.et_email, "wx@mail.example"); // its own address: saved unchanged
        type(a, R.id.et_password, "pass9999");
        String log = requestLog(() -> {
            a.findViewById(R.id.btn_confirm).performClick();
            assertTrue(toast(a, R.string.change_success));
        });
        assertTrue(log, log.contains("/user/email?"));
        assertFalse(log, log.contains("pass9999"));
    }

    /** Taps 拍照 on the avatar sheet, camera allowed. */
    private static void openCamera(ProfileActivity p) throws Exception {
        // Cleared so the output URI is built against this test's folders.
        forgetFileProviderRoots();
        // Granting CAMERA first lets the sheet item start the camera directly.
        shadowOf(p.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        p.findViewById(R.id.rl_avatar).performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.action_sheet_items)).getChildAt(1).performClick();
        // The camera intent must carry an output URI, since photoTaken stands in for the app
        // writing to that target.
        assertNotNull(shadowOf(p).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
    }

    /** What the camera app does: writes a photo to the page's output file, then returns RESULT_OK. */
    private static void photoTaken(ProfileActivity p) throws Exception {
        // The name and folder must match the file the page pointed the camera at, because the page
        // reads the photo from there.
        try (OutputStream out = new FileOutputStream(new File(p.getExternalCacheDir(), "output_image.jpg"))) {
            // An 8x8 bitmap compressed to JPEG gives a small but valid image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Null data matches a camera that wrote to the output file and returned no intent, so the
        // page has to find the photo by its file.
        shadowOf(p).callOnActivityResult(Constans.REQUEST_CODE_CAMERA, Activity.RESULT_OK, null);
    }

    @Test
    public void cameraPhotoUploadsAfterThePageIsRecreated() throws Exception {
        // Uses its own controller because recreate is a controller call.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class).setup();
        openCamera(c.get());
        // The result goes to the new instance, so the test passes only if the page keeps what it
        // needs across recreation.
        c.recreate(); // e.g. rotated while the camera app is open
        photoTaken(c.get());
        assertTrue(toast(c.get(), R.string.avatar_upload_success));
    }

    @Test
    public void avatarReplyThatIsNotJsonShowsFailureAndClosesTheLoadingDialog() throws Exception {
        // Saved so finally can restore it; the field is static and would otherwise carry into
        // later tests.
        String avatarUrl = Urls.avatarUrl;
        Urls.avatarUrl = "https://" + Urls.userHost + "/api/none"; // the stand-in answers 404 "not found"
        try {
            openCamera(profile);
            photoTaken(profile);
            assertTrue(toast(profile, R.string.avatar_upload_failed));
            // The latest dialog is the loading dialog shown for the upload, and it must close on
            // failure too.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            Urls.avatarUrl = avatarUrl;
        }
    }

    @Test
    public void highQualitySwitchFlipsThePreference() {
        // Reading the stored value first lets the test pass from either starting state.
        boolean before = AppUtils.isPreferHighQualityDownload();
        profile.findViewById(R.id.rl_prefer_high_quality_download).performClick();
        assertEquals(!before, AppUtils.isPreferHighQualityDownload());
        // The background follows the new value: switch_off when it was on before, switch_on when
        // it was off.
        assertEquals(before ? R.drawable.switch_off : R.drawable.switch_on,
                shadowOf(profile.findViewById(R.id.btn_prefer_high_quality_download).getBackground()).getCreatedFromResId());
        // A click on the switch itself flips it back, which covers the second click target and
        // restores the preference.
        profile.findViewById(R.id.btn_prefer_high_quality_download).performClick();
        assertEquals(before, AppUtils.isPreferHighQualityDownload());
    }
}
