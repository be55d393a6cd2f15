package com.britenia.zanplayer.business.about;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.evlario.android.R;
import com.britenia.zanplayer.api.Urls;
import com.britenia.zanplayer.business.search.H5WebActivity;
import com.britenia.zanplayer.business.update.AppUpdateMgr;
import com.britenia.zanplayer.main.BaseActivity;
import com.britenia.zanplayer.utils.application.AppInfoUtils;

import java.util.Calendar;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Each storage callback below names the same two permissions as the dispatcher's PERMISSIONS
 * array.
 */
@RuntimePermissions
public class AboutActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Bound by id in onCreate without null checks, so the layout must contain every one of these
     * ids.
     */
    private TextView serviceView;
    private TextView copyrightView;
    private TextView copyrightNoticeView;
    private TextView privacyView;
    private TextView versionView;
    private View updateRow;
    private View updateIndicator;
    private View releaseButton;
    private View prayButton;
    private View contactButton;


    /**
     * Runs on each creation of the screen; the answer arrives through the lambda, and
     * setUpdateIndicatorVisible ignores it once the activity is finishing.
     */
    private void checkForUpdate() {
        new AppUpdateMgr(this)
                .checkForAboutUpdate(hasUpdate -> setUpdateIndicatorVisible(hasUpdate));
    }

    /**
     * GONE rather than INVISIBLE, so a hidden indicator takes no layout space.
     */
    private void setUpdateIndicatorVisible(boolean visible) {
        if (!isFinishing()) {
            updateIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Proceeding asks the system for the permissions again through the request object the
     * dispatcher supplied.
     */
    private static void onRationaleAllowed(PermissionRequest request, DialogInterface dialog, int button) {
        request.proceed();
    }

    private static void onRationaleDenied(PermissionRequest request, DialogInterface dialog, int button) {
        request.cancel();
    }

    /**
     * Not cancelable, so the user must choose. Allow calls request.proceed(), which re-requests the
     * permissions. Deny calls cancel(), which shows the denied toast. Dismissing without a choice
     * would leave the request unresolved.
     */
    private void showRationaleDialog(String message, final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.button_allow,
                        (dialog, which) -> onRationaleAllowed(request, dialog, which))
                .setNegativeButton(R.string.button_deny,
                        (dialog, which) -> onRationaleDenied(request, dialog, which))
                .setCancelable(false)
                .setMessage(message)
                .show();
    }

    /**
     * Selected by the dispatcher after a denial when the rationale check is still true.
     */
    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onStoragePermissionDenied() {
        Toast.makeText(this, R.string.permission_external_storage_denied_tip, Toast.LENGTH_LONG).show();
    }

    /**
     * Selected after a denial when the rationale check is false; the empty body means no message
     * appears.
     */
    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onStoragePermissionNeverAskAgain() {
    }

    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void showStorageRationale(PermissionRequest request) {
        showRationaleDialog(getString(R.string.permission_external_storage_rationale), request);
    }

    /**
     * Called both when the permissions are already held and after a granted request; its body is
     * empty, so success has no visible effect.
     */
    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void onStoragePermissionGranted() {
    }


    @Override
    public void onClick(View v) {
        // An id not matched by any branch falls through and nothing happens.
        int i = v.getId();
        if (i == R.id.btn_contactus) {
            // Every entry opens an H5 page with a fixed title and the same last argument, Urls.shareLogoUrl.
            H5WebActivity.start(mContext, Urls.contactUrl, "联系我们", Urls.shareLogoUrl);
        } else if (i == R.id.row_update) {
            // check
            new AppUpdateMgr(this).checkForManualUpdate();
        } else if (i == R.id.btn_release) {
            //去发布资源
            H5WebActivity.start(mContext, Urls.releaseUrl, "歌曲上架", Urls.shareLogoUrl);
        } else if (i == R.id.btn_pray) {
            H5WebActivity.start(mContext, Urls.prayUrl, "代祷支持", Urls.shareLogoUrl);
        } else if (i == R.id.tv_service) {
            //服务协议
            H5WebActivity.start(mContext, Urls.serviceUrl, "服务协议", Urls.shareLogoUrl);
        } else if (i == R.id.tv_privacy) {
            //隐私政策
            H5WebActivity.start(mContext, Urls.privacyUrl, "隐私政策", Urls.shareLogoUrl);
        } else if (i == R.id.tv_copyright_notice) {
            //权利声明
            H5WebActivity.start(mContext, Urls.copyrightUrl, "权利声明", Urls.shareLogoUrl);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's own onCreate already sees
        // the inflated views.
        setContentView(R.layout.activity_about);
        super.onCreate(savedInstanceState);

        setTitleText("关于爱赞美");


        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);

        versionView = (TextView) findViewById(R.id.tv_appversion);
        copyrightView = (TextView) findViewById(R.id.tv_copyright);

        updateRow = findViewById(R.id.row_update);
        updateIndicator = findViewById(R.id.update_available_indicator);
        releaseButton = findViewById(R.id.btn_release);
        prayButton = findViewById(R.id.btn_pray);
        contactButton = findViewById(R.id.btn_contactus);
        serviceView = (TextView) findViewById(R.id.tv_service);
        privacyView = (TextView) findViewById(R.id.tv_privacy);
        copyrightNoticeView = (TextView) findViewById(R.id.tv_copyright_notice);


        contactButton.setOnClickListener(this);
        updateRow.setOnClickListener(this);
        releaseButton.setOnClickListener(this);
        prayButton.setOnClickListener(this);
        serviceView.setOnClickListener(this);
        privacyView.setOnClickListener(this);
        copyrightNoticeView.setOnClickListener(this);


        versionView.setText(AppInfoUtils.getVersionName(this));
        copyrightView.setText("Copyright©" + currentYear);

        // Started last, after updateIndicator is bound, so the callback always finds the view.
        checkForUpdate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The dispatcher acts only on request code 0; results with other codes reach no callback.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated method
        AboutActivityPermissionsDispatcher.onPermissionsResult(this, requestCode, grantResults);
    }
}
