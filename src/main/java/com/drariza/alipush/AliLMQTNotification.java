/*
 * Shows incoming push messages to the user. ShowNotification first lights the screen if it is off,
 * then posts a notification only when SystemUtils.isBackground reports true. sendNotification
 * picks one of three builders by SDK level. Each builder takes a notification id from the clock,
 * wraps appExtra in a one-shot PendingIntent that opens ImXdDialog, and posts through
 * NotificationManager. On Android O and later, a high-importance channel is registered before
 * every post. The class keeps no state, and all its methods are static.
 */
package com.drariza.alipush;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.drariza.cnswy.ImXdDialog;
import com.drariza.cnswy.R;
import com.drariza.utils.SystemUtils;

public class AliLMQTNotification {
    /**
     * Used both as the log tag and as the wake lock tag.
     */
    public static final String TAG = AliLMQTNotification.class.getSimpleName();

    /**
     * The screen is woken on every call, even when no notification follows because the app is not
     * reported as in the background.
     */
    public static void ShowNotification(Context context, String appTitle, String appText, String appExtra) {
        wakeUpAndUnlock(context);
        if (SystemUtils.isBackground(context)) {//在后台
            sendNotification(context, appTitle, appText, appExtra);
        }
    }

    /**
     * 唤醒屏幕
     */
    private static void wakeUpAndUnlock(Context context) {
        // 获取电源管理器对象
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The wake lock is only taken while the screen is off. ACQUIRE_CAUSES_WAKEUP turns the
        // screen on at acquire time, so releasing it straight away still lights the screen; the
        // 10000 ms timeout only caps how long the lock could be held.
        if (!pm.isScreenOn()) {
            // 获取PowerManager.WakeLock对象，后面的参数|表示同时传入两个值，最后的是LogCat里用的Tag
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wl = pm.newWakeLock(
                    PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
            // 点亮屏幕
            wl.acquire(10000);
            // 释放
            wl.release();
        }
    }

    private static void sendNotification(Context context, String appTitle, String appText, String appExtra) {
        // Only the exact empty string is skipped. "".equals(null) is false, so a null appText
        // still goes on to be posted. Below API 16 no branch matches and nothing is shown.
        if (!"".equals(appText)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                sendToAbove_26_O(context, appTitle, appText, appExtra);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                sendToAbove_21_LOLLIPOP(context, appTitle, appText, appExtra);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                sendToAbove_16_JELLY_BEAN(context, appTitle, appText, appExtra);
            }
        }
    }

    private static void sendToAbove_16_JELLY_BEAN(Context context, String appTitle, String appText, String appExtra) {
        Log.e(TAG, "sendToAbove_16_JELLY_BEAN");
        // Casting keeps the low 32 bits of the millisecond clock, so the id can be negative. For
        // example, 1700000000000 ms becomes -807049216. The same value serves as the notify id and
        // the PendingIntent request code, so each post gets its own entry and its own intent. Two
        // calls in the same millisecond share an id, and the second replaces the first.
        int notify = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, ImXdDialog.class);
        // appExtra reaches ImXdDialog under the key "xx".
        intent.putExtra("xx", appExtra);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once. Together with setAutoCancel,
        // tapping opens the dialog a single time.
        PendingIntent pIntent = PendingIntent.getActivity(context, notify, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(appTitle);
        bigTextStyle.setSummaryText("云食点餐收银系统");
        bigTextStyle.bigText(appText);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // NotificationCompat's builder is used on this path, while the LOLLIPOP path uses the
        // platform builder. Both set the same title, big text, subtext, maximum priority and
        // public visibility.
        Notification notification = builder.setSmallIcon(R.drawable.swy2)
                .setContentTitle(appTitle)
                .setContentText(appText)
                .setSubText("云食点餐收银系统")
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setColor(0xffff0000)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setStyle(bigTextStyle)
                .build();
        manager.notify(notify, notification);
    }

    private static void sendToAbove_21_LOLLIPOP(Context context, String appTitle, String appText, String appExtra) {
        Log.e(TAG, "sendToAbove_21_LOLLIPOP");
        int notify = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, ImXdDialog.class);
        intent.putExtra("xx", appExtra);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pIntent = PendingIntent.getActivity(context, notify, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
        bigTextStyle.setBigContentTitle(appTitle);
        bigTextStyle.setSummaryText("云食点餐收银系统");
        bigTextStyle.bigText(appText);
        Notification.Builder builder = new Notification.Builder(context);
        Notification notification = builder
                .setSmallIcon(R.drawable.swy2)
                .setContentTitle(appTitle)
                .setContentText(appText)
                .setSubText("云食点餐收银系统")
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setStyle(bigTextStyle)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
        manager.notify(notify, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void sendToAbove_26_O(Context context, String appTitle, String appText, String appExtra) {
        Log.e(TAG, "sendToAbove_26_O");
        int notify = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, ImXdDialog.class);
        intent.putExtra("xx", appExtra);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pIntent = PendingIntent.getActivity(context, notify, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id here must match the one passed to Notification.Builder below, or the
        // notification has no channel to post to.
        String Id = "xxchannel";
        NotificationChannel notificationChannel = new
                NotificationChannel(Id, "cnswychannel", NotificationManager.IMPORTANCE_HIGH);
        //启用勿扰模式下继续发送通知
        notificationChannel.setBypassDnd(true);
        notificationChannel.enableLights(true);
        // 允许在锁屏上显示通知。
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setLightColor(Color.RED);
        // 显示应用通知角标
        notificationChannel.setShowBadge(true);
        notificationChannel.enableVibration(true);
        notificationChannel.getAudioAttributes();
        // The pattern alternates off and on times in milliseconds, starting with a 200 ms wait. It
        // then buzzes 200, pauses 1000, buzzes 200, pauses 1000 and buzzes 200, about 2.8 s in
        // total.
        notificationChannel.setVibrationPattern(new long[]{200, 200, 1000, 200, 1000, 200});
        notificationChannel.shouldShowLights();
        notificationChannel.setName("cnswychannel");
        notificationChannel.setDescription("云食点餐收银系统");
        notificationChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        // Creating the channel again with an existing id does not reset it. After the first call,
        // Android lets later calls change only values such as the name and description, so the
        // lights, vibration and bypass settings come from the first creation.
        manager.createNotificationChannel(notificationChannel);
        // Unlike the older paths, this builder sets no big-text style or subtext. The notification
        // shows only the title and the single-line text.
        Notification notification = new Notification.Builder(context, Id)
                .setContentTitle(appTitle)
                .setContentText(appText)
                .setSmallIcon(R.drawable.swy2)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setGroupSummary(false)
                .setGroup("group")
                .build();
        // Each post uses the clock-based id, so earlier notifications remain until they are tapped
        // or cleared.
        manager.notify(notify, notification);
    }
}
