/*
 * Creates a silent, high-importance notification channel with blue light and private lock-screen
 * visibility and returns its id; createPraiseChannel passes a fixed id and name, or returns an
 * empty id below Android 8.0.
 */
package com.britenia.zanplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class Notifications {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static String createChannel(String channelId, String channelName, NotificationManager manager){
        NotificationChannel notificationChannel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_HIGH);
        // 配置通知渠道的属性
        notificationChannel.setLightColor(Color.BLUE);

        //设置是否应在锁定屏幕上显示此频道的通知
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Null sound and disabled vibration make the channel silent; Android keeps these settings
        // for an id that already exists, so changing them needs a new id.
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);
        manager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    public static String createPraiseChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "zan_praise_god";
            String name="赞！";
            // 返回通知渠道的ID
            return createChannel(id, name, manager);
        } else {
            return "";
        }
    }

}
