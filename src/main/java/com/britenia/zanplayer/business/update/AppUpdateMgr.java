/*
 * Checks a remote parameter endpoint for a newer app version and then acts according to which of
 * three entry points asked: a launch prompt limited to once per 24 hours, a yes/no answer to a
 * listener, or a manual check that prompts or shows a toast. When the user confirms, a download
 * starts through the shared UpdateApkDownloader, and its callbacks drive both a quiet progress
 * notification and an in-app dialog, ending with an install intent. One Dialog field is reused for
 * every dialog state. Each showUpdateDialog call dismisses the current dialog and rebinds all view
 * fields, so click listeners are attached only after it returns. Download callbacks reach the
 * views through a main-looper Handler.
 */
package com.britenia.zanplayer.business.update;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.evlario.android.R;
import com.britenia.zanplayer.Storage;
import com.britenia.zanplayer.api.ZanPlayerApi;
import com.britenia.zanplayer.business.player.PlayerModel;
import com.britenia.zanplayer.http.ZanRetrofit;
import com.britenia.zanplayer.model.onlineparam.Host;
import com.britenia.zanplayer.model.onlineparam.OnlineParameter;
import com.britenia.zanplayer.utils.application.AppInfoUtils;
import com.britenia.zanplayer.business.login.model.LoginHelper;
import com.britenia.zanplayer.util.SPUtil;
import com.britenia.zanplayer.utils.AppUtils;
import com.britenia.zanplayer.utils.CommonToast;
import com.britenia.zanplayer.utils.log.LogUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

/**
 * 检测升级
 */

public class AppUpdateMgr {

    /**
     * The channel is registered with this ID and the download notification is built with it, so
     * both must match.
     */
    private static final String CHANNEL_ID = "app_update_channel";
    private static final String CHANNEL_NAME = "应用更新";
    /**
     * Every progress, failure and completion update uses this one ID, so each notify replaces the
     * same notification instead of stacking new ones.
     */
    public static final int NOTIFICATION_ID_DWONLOAD_UPDATE_APK = 2;

    /**
     * Dialogs appear only when this is a live Activity; with any other Context, canShowDialog
     * fails and only toasts and notifications are shown.
     */
    private Context mContext;
    private Handler mHandler;
    /**
     * The dialog and view fields below always point at the most recently built dialog, because
     * showUpdateDialog overwrites them on every call.
     */
    private Dialog mUpdateDialog;
    private TextView mDialogBadge;
    private TextView mDialogTitle;
    private TextView mDialogSubtitle;
    private TextView mDialogDescription;
    private View mDialogProgressContainer;
    private ProgressBar mDownloadProgress;
    private TextView mDownloadStatus;
    private TextView mDialogSecondary;
    private TextView mDialogPrimary;
    /**
     * Set before the dialog check in showInstallButton, so installDownloadedApk can still find the
     * file.
     */
    private File mDownloadedApk;

    /**
     * Holds the last successful check response and stays null until one arrives. The prompts read
     * the version, description, APK URL and checksum from it.
     */
    private OnlineParameter onlineParameter;

    private String currentVersionName;

    /**
     * Assigned only in the MANUAL branch and in showLaunchUpdatePrompt. Until then every
     * notification call is skipped by its null check.
     */
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mNotificationBuilder;
    /**
     * Time of the last notification post, used to limit progress notifications to about one every
     * 500 ms.
     */
    private long mLastUpdateNotiTime;
    private UpdateApkDownloader mUpdateApkDownloader;

    /**
     * LAUNCH compares against suggestversion and stays silent on failure. ABOUT_STATUS reports
     * through a listener. MANUAL gives feedback by toast on both success and failure.
     */
    private enum CheckMode {
        LAUNCH,
        ABOUT_STATUS,
        MANUAL
    }

    /**
     * In ABOUT_STATUS mode this gets false for an offline device, a null response or a request
     * error, as well as when no newer version exists.
     */
    public interface UpdateAvailabilityListener {
        void onResult(boolean hasUpdate);
    }


    /**
     * The notification channel is registered at construction, and the installed version name is
     * read once and reused by every check.
     */
    public AppUpdateMgr(Context context) {
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mUpdateApkDownloader = UpdateApkDownloader.getInstance();
        currentVersionName = AppInfoUtils.getVersionName(mContext);
        createNotificationChannel();
    }

    /**
     * A dialog needs a live Activity window, so an Application context or a finishing or destroyed
     * Activity returns false and makes every dialog method return early.
     */
    private boolean canShowDialog() {
        if (!(mContext instanceof Activity)) {
            return false;
        }
        Activity activity = (Activity) mContext;
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * 检测升级
     */
    public void checkForLaunchUpdate() {
        checkForUpdate(CheckMode.LAUNCH, null);
    }

    /**
     * 供“关于”按钮使用的升级状态与检查入口。
     */
    public void checkForAboutUpdate(UpdateAvailabilityListener listener) {
        checkForUpdate(CheckMode.ABOUT_STATUS, listener);
    }

    /**
     * 用户手动检测升级
     */
    public void checkForManualUpdate() {
        checkForUpdate(CheckMode.MANUAL, null);
    }

    /**
     * When the device is offline, no request is made and error handling runs at once. Otherwise
     * the request runs on the io scheduler and results are observed on the main thread, so the
     * handlers can show toasts and dialogs.
     */
    private void checkForUpdate(CheckMode mode, UpdateAvailabilityListener listener) {
        if (!LoginHelper.isNetworkAvailable(mContext)) {
            handleCheckError(mode, listener);
            return;
        }
        ZanRetrofit.createService(ZanPlayerApi.class)
                .checkUpdate()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        onlineParameter -> {
                            // A null response is handled exactly like a network failure.
                            if (onlineParameter == null) {
                                handleCheckError(mode, listener);
                                return;
                            }
                            // Stored before dispatch, because handleCheckSuccess and the later
                            // dialog clicks read the field rather than the lambda argument.
                            AppUpdateMgr.this.onlineParameter = onlineParameter;
                            publishRemoteConfig(onlineParameter);
                            handleCheckSuccess(mode, listener);
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            handleCheckError(mode, listener);
                        }
                );
    }

    /**
     * Runs for every successful check, whatever the mode, so the stored and broadcast host is
     * refreshed even when no update exists.
     */
    private void publishRemoteConfig(OnlineParameter onlineParameter) {
        Host host = onlineParameter.host;
        if (host != null) {
            SPUtil.putObject("host", host);
            EventBus.getDefault().post(onlineParameter.host);
        }
    }

    /**
     * LAUNCH needs showUpdateOnLaunch to be exactly TRUE, so null counts as off, and compares
     * suggestversion. The other modes compare manualversion. Example: manualversion "2.1" against
     * current "2.0.5" gives 1, so MANUAL shows the prompt.
     */
    private void handleCheckSuccess(CheckMode mode, UpdateAvailabilityListener listener) {
        switch (mode) {
            case LAUNCH:
                if (Boolean.TRUE.equals(onlineParameter.showUpdateOnLaunch)
                        && compareVersion(onlineParameter.suggestversion, currentVersionName) > 0) {
                    showLaunchUpdatePrompt();
                }
                break;
            case ABOUT_STATUS:
                if (listener != null) {
                    listener.onResult(compareVersion(onlineParameter.manualversion, currentVersionName) > 0);
                }
                break;
            case MANUAL:
                if (compareVersion(onlineParameter.manualversion, currentVersionName) > 0) {
                    // The manager is fetched here so the download notification can be posted if
                    // the user confirms.
                    mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    showUpdatePrompt();
                } else {
                    CommonToast.show(mContext, "您已安装最新版爱赞美APP（" + currentVersionName + "）");
                }
                break;
            default:
                break;
        }
    }

    /**
     * LAUNCH failures produce no feedback at all, and ABOUT_STATUS without a listener is ignored.
     */
    private void handleCheckError(CheckMode mode, UpdateAvailabilityListener listener) {
        if (mode == CheckMode.ABOUT_STATUS && listener != null) {
            listener.onResult(false);
        } else if (mode == CheckMode.MANUAL) {
            CommonToast.show(mContext, "检测更新失败，请检查网络连接");
        }
    }

    /**
     * Channels exist only from API 26. Low importance with no vibration or sound keeps the
     * frequent progress updates silent.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription("应用更新下载进度");
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Starts at 0 of 100 and is ongoing, so it cannot be swiped away during the download.
     * Resetting the timestamp delays the first progress update by 500 ms.
     */
    private void createDownloadNotification() {
        mNotificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载更新")
                .setContentText("准备下载...")
                .setProgress(100, 0, false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(false);

        if (mNotificationManager != null) {
            mNotificationManager.notify(NOTIFICATION_ID_DWONLOAD_UPDATE_APK, mNotificationBuilder.build());
        }
        mLastUpdateNotiTime = System.currentTimeMillis();
    }

    /**
     * Notification calls run directly on the callback thread. Dialog view changes are posted
     * through mHandler so they run on the main looper.
     */
    private class ApkDownloadHandler implements UpdateApkDownloader.UpdateAPKDownloadListener {
        @Override
        public void onDownloadFailed(Throwable e, int errCode) {
            if (mNotificationManager != null) {
                mNotificationManager.cancel(NOTIFICATION_ID_DWONLOAD_UPDATE_APK);
            }
            mHandler.post(() -> {
                if (mUpdateDialog != null && mUpdateDialog.isShowing() && mDownloadStatus != null) {
                    mDownloadStatus.setText("下载失败，请检查网络后重试");
                }
                // Error codes -3, -2 and -1 each get a toast. Any other code updates only the
                // dialog status line.
                switch (errCode) {
                    case -3:
                        CommonToast.show(mContext, "SD卡存储空间不足", 1000);
                        break;
                    case -2:
                        CommonToast.show(mContext, "已经在下载最新版APP", 1000);
                        break;
                    case -1:
                        CommonToast.show(mContext, "下载更新安装包失败，请检查网络连接", 1000);
                        break;
                    default:
                        break;
                }
            });
        }

        @Override
        public void onDownloadProgress(double progress) {
            long now = System.currentTimeMillis();
            // Throttle: with the last post at time 0, callbacks at 200 ms and 400 ms are skipped
            // and one at 600 ms posts. The notification percent truncates, so 0.996 shows 99.
            if (now - mLastUpdateNotiTime > 500) {
                int percent = (int) (progress * 100);
                if (mNotificationBuilder != null && mNotificationManager != null) {
                    mNotificationBuilder.setContentText("已下载 " + percent + "%")
                            .setProgress(100, percent, false);
                    mNotificationManager.notify(
                            NOTIFICATION_ID_DWONLOAD_UPDATE_APK,
                            mNotificationBuilder.build()
                    );
                }
                mLastUpdateNotiTime = System.currentTimeMillis();
            }

            // The dialog value is rounded and clamped, so 0.996 shows 100 and 1.004 stays 100.
            int percent = Math.max(0, Math.min(100, (int) Math.round(progress * 100)));
            mHandler.post(() -> updateDownloadProgress(percent));
        }

        @Override
        public void onDownloadSuccess(File file) {
            // A missing file ends the callback silently, leaving the notification in its progress
            // state.
            if (file == null || !file.exists()) {
                return;
            }
            LogUtil.log("download apk success!");

            if (mNotificationBuilder != null && mNotificationManager != null) {
                // Passing progress (0, 0) removes the bar. Making it not ongoing and auto-cancel
                // lets a tap start the install and clear the notification.
                mNotificationBuilder.setContentTitle("下载完成")
                        .setContentText("点击安装更新")
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setAutoCancel(true)
                        .setContentIntent(createInstallPendingIntent(file));
                mNotificationManager.notify(
                        NOTIFICATION_ID_DWONLOAD_UPDATE_APK,
                        mNotificationBuilder.build()
                );
            }

            // 更新UI提示用户安装
            mHandler.post(() -> showInstallButton(file));
        }
    }

    /**
     * Progress that arrives after the dialog was sent to the background or replaced is dropped,
     * while the notification keeps tracking it.
     */
    private void updateDownloadProgress(int percent) {
        if (mUpdateDialog == null || !mUpdateDialog.isShowing() || mDownloadProgress == null || mDownloadStatus == null) {
            return;
        }
        mDownloadProgress.setProgress(percent);
        mDownloadStatus.setText("正在下载：" + percent + "%");
    }

    /**
     * The file is kept even when no dialog can be shown, so a later install attempt can still find
     * it.
     */
    private void showInstallButton(File file) {
        mDownloadedApk = file;
        if (!canShowDialog()) {
            return;
        }
        showUpdateDialog(
                "✓",
                "新版本已准备好",
                "安装包已下载完成",
                "下载完成，可以安装新版本。",
                false,
                "稍后",
                "安装"
        );
        // Listeners are bound only after showUpdateDialog returns, because that call replaces the
        // button views.
        mDialogSecondary.setOnClickListener(v -> mUpdateDialog.dismiss());
        mDialogPrimary.setOnClickListener(v -> {
            mUpdateDialog.dismiss();
            installDownloadedApk();
        });
    }

    /**
     * Existence is checked again because the file may have been removed between the download and
     * the tap.
     */
    private void installDownloadedApk() {
        if (mDownloadedApk == null || !mDownloadedApk.exists()) {
            CommonToast.show(mContext, "安装包不存在，请重新下载");
            return;
        }

        // The player queue is cleared before control passes to the system installer.
        PlayerModel pm = PlayerModel.getInstance(mContext);
        if (pm != null) {
            pm.clearQueue();
        }

        Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
        Uri masSrc = Storage.getUriForFile(mDownloadedApk, mContext);
        // From API 24 the action becomes INSTALL_PACKAGE. Below that it stays ACTION_VIEW with the
        // APK MIME type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installApkIntent.setAction("android.intent.action.INSTALL_PACKAGE");
        }
        // The grant flags let the installer read the URI from Storage.getUriForFile. NEW_TASK allows
        // starting the activity from a non-Activity Context.
        installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installApkIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        installApkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installApkIntent.setDataAndType(masSrc, "application/vnd.android.package-archive");
        mContext.startActivity(installApkIntent);
    }

    /**
     * Builds the same intent as installDownloadedApk, wrapped for a notification tap. Request code
     * 0 with FLAG_UPDATE_CURRENT means a later call updates the same PendingIntent, and
     * FLAG_IMMUTABLE is added from API 23.
     */
    private PendingIntent createInstallPendingIntent(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setAction("android.intent.action.INSTALL_PACKAGE");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Storage.getUriForFile(file, mContext), "application/vnd.android.package-archive");
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(mContext, 0, intent, flags);
    }

    /**
     * 启动时提示升级，24小时内最多提示一次
     */
    private void showLaunchUpdatePrompt() {
        // Times are stored as int seconds. Example: last is 1000 and now is 51000, a difference of
        // 50000, which is below 86400, so the prompt is skipped.
        int lastTime = AppUtils.getIntPref("lastTimeSuggestUpdate", 0);
        int currentTime = (int) (System.currentTimeMillis() / 1000);
        if (currentTime - lastTime < 3600 * 24) {
            return; // 24小时内已经提示过了
        }
        // The timestamp is saved before the dialog check, so an attempt counts toward the 24-hour
        // limit even if no dialog can be shown.
        AppUtils.putIntPref("lastTimeSuggestUpdate", currentTime);
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        showUpdatePrompt();
    }

    private void showUpdatePrompt() {
        if (!canShowDialog()) {
            return;
        }
        // LAUNCH reaches this through suggestversion, but the dialog shows manualversion and the
        // download uses it, falling back to a generic subtitle when it is empty.
        String version = onlineParameter == null ? "" : onlineParameter.manualversion;
        String subtitle = version == null || version.length() == 0 ? "发现可用更新" : "新版本 V" + version;
        showUpdateDialog(
                "\uD83D\uDD14",
                "发现新版本",
                subtitle,
                onlineParameter == null ? "" : onlineParameter.description,
                false,
                "以后再说",
                "马上升级"
        );
        mDialogSecondary.setOnClickListener(v -> mUpdateDialog.dismiss());
        mDialogPrimary.setOnClickListener(v -> {
            // With no manualversion, the button does nothing and the dialog stays open.
            if (onlineParameter == null || onlineParameter.manualversion == null || onlineParameter.manualversion.length() == 0) {
                return;
            }
            mUpdateDialog.dismiss();
            // The download dialog is built before the download starts, so the first callbacks find
            // its progress views.
            showDownloadDialog();
            mUpdateApkDownloader.asyncDownloadApk(
                    mContext,
                    onlineParameter.apkurl,
                    onlineParameter.manualversion,
                    onlineParameter.apkMd5,
                    new ApkDownloadHandler()
            );
            // Built after the download is requested. While the builder is still null, progress
            // callbacks skip the notification and update only the dialog.
            createDownloadNotification();
        });
    }

    /**
     * The disabled, dimmed primary button serves only as a status label. The secondary button
     * closes the dialog while the download continues.
     */
    private void showDownloadDialog() {
        if (!canShowDialog()) {
            return;
        }
        showUpdateDialog(
                "↓",
                "正在下载新版本",
                "下载完成后即可安装",
                "请保持网络连接。你也可以将下载放到后台继续。",
                true,
                "后台下载",
                "下载中"
        );
        mDownloadProgress.setProgress(0);
        mDownloadStatus.setText("正在准备下载…");
        mDialogPrimary.setEnabled(false);
        mDialogPrimary.setAlpha(0.78f);
        mDialogSecondary.setOnClickListener(v -> mUpdateDialog.dismiss());
    }

    /**
     * Shared by the prompt, download and install states. It returns without building anything when
     * canShowDialog fails, leaving the previous view fields in place.
     */
    private void showUpdateDialog(
            String badge,
            String title,
            String subtitle,
            String description,
            boolean showProgress,
            String secondaryText,
            String primaryText
    ) {
        if (!canShowDialog()) {
            return;
        }
        if (mUpdateDialog != null && mUpdateDialog.isShowing()) {
            mUpdateDialog.dismiss();
        }

        // A new Dialog and view tree is created on every call instead of reusing the old one.
        mUpdateDialog = new Dialog(mContext, R.style.UpdateDialogTheme);
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.dialog_update, null, false);
        mUpdateDialog.setContentView(view);
        mUpdateDialog.setCanceledOnTouchOutside(false);

        mDialogBadge = view.findViewById(R.id.update_dialog_badge);
        mDialogTitle = view.findViewById(R.id.update_dialog_title);
        mDialogSubtitle = view.findViewById(R.id.update_dialog_subtitle);
        mDialogDescription = view.findViewById(R.id.update_dialog_description);
        mDialogProgressContainer = view.findViewById(R.id.update_dialog_progress_container);
        mDownloadProgress = view.findViewById(R.id.update_dialog_progress);
        mDownloadStatus = view.findViewById(R.id.update_dialog_progress_text);
        mDialogSecondary = view.findViewById(R.id.update_dialog_secondary);
        mDialogPrimary = view.findViewById(R.id.update_dialog_primary);

        mDialogBadge.setText(badge);
        mDialogTitle.setText(title);
        mDialogSubtitle.setText(subtitle);
        mDialogDescription.setText(description);
        mDialogProgressContainer.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        mDialogSecondary.setText(secondaryText);
        mDialogPrimary.setText(primaryText);
        mDialogPrimary.setEnabled(true);
        mDialogPrimary.setAlpha(1f);

        // Window attributes are set after show, once getWindow returns the window being displayed.
        mUpdateDialog.show();
        Window window = mUpdateDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.58f;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
            // The width is the smaller of 90% of the screen and 360 dp. Example: 1080 px at
            // density 3 gives 972 and 1080, so 972.
            int maxWidth = (int) (metrics.widthPixels * 0.9f);
            int preferredWidth = (int) (360 * metrics.density + 0.5f);
            window.setLayout(Math.min(maxWidth, preferredWidth), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * 版本比较规则：主版本.子版本.修订号
     * 比较方式：逐个比较主版本、子版本、修订号的大小，较大的修订版本较大
     * 比较优先级：如果公共部分都相同，但一个版本号长一些且多出的部分含非零数字（例如 1.3.2 和 1.3），则较长的版本较大
     * 例子：
     * 1.0.0 < 1.0.1（修正版本号更大）
     * 1.0.1 < 1.1.0（次版本号更大）
     * 1.1.0 < 2.0.0（主版本号更大）
     * 1.3 < 1.3.1（修正版本号较长，比较大）
     */
    public static int compareVersion(String version1, String version2) {
        // A null first version returns 0, meaning not newer, so a missing server version never
        // triggers a prompt.
        if (version1 == null) {
            return 0;
        }
        if (version1.equals(version2)) {
            return 0;
        }

        // Splits on literal dots. Each segment is parsed with Integer.parseInt, so a non-numeric
        // segment throws NumberFormatException.
        String[] str1 = version1.split("\\.");
        String[] str2 = version2.split("\\.");
        int min = Math.min(str1.length, str2.length);
        int i = 0;
        int dif = 0;
        // Stops at the first differing segment, and i keeps that position for the suffix checks
        // below.
        for (; i < min; i++) {
            dif = Integer.parseInt(str1[i]) - Integer.parseInt(str2[i]);  //将各段数字转换为整数，进行数值比较
            if (dif != 0) {
                break;
            }
        }

        // When the shared segments match, only non-zero extra segments count. "1.3.0" against
        // "1.3" gives 0, while "1.3.1" against "1.3" gives 1.
        if (dif == 0) {
            //两个版本的公共部分全部相同, 可能有个有后缀
            for (int j = i; j < str1.length; j++) {
                if (Integer.parseInt(str1[j]) > 0) {
                    return 1;
                }
            }
            for (int j = i; j < str2.length; j++) {
                if (Integer.parseInt(str2[j]) > 0) {
                    return -1;
                }
            }
            return 0;
        } else if (dif > 0) {
            return 1;
        } else {
            return -1;
        }
    }

}
