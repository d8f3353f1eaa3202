/*
 * Handles the daily alarm broadcast and shows a reminder notification only when "last_date" in the
 * shared "AttendanceConfig" preferences is not today. Tapping the notification opens MainActivity.
 */
package com.cf.slm.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        // Returns early when the user has already checked in today. The date format must match the
        // one MainActivity stores.
        if (today.equals(context.getSharedPreferences("AttendanceConfig", Context.MODE_PRIVATE).getString("last_date", ""))) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String cid = "slm_notify";
        // Notification channels exist only from API 26. Creating one with an existing ID does
        // nothing, so calling this on every alarm is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(cid, "提醒", NotificationManager.IMPORTANCE_HIGH));
        }
        Intent i = new Intent(context, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_IMMUTABLE);
        // Using the fixed ID 101 means an unread reminder is replaced rather than stacked, and
        // auto-cancel removes it once tapped.
        nm.notify(101, new NotificationCompat.Builder(context, cid)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("死了吗打卡提醒")
                .setContentText("今天还没打卡哦，快来点一下吧！")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true).setContentIntent(pi).build());
    }
}
