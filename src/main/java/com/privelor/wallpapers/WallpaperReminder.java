/*
 * Posts a daily wallpaper reminder at 10:00 local time through a chain of one-shot alarms. The
 * reminder runs only when the "dailyReminder" preference is on and the app may post notifications.
 * schedule arms the next alarm, and onReceive shows the notification and then calls schedule
 * again. The code 301 serves as the alarm request code, the notification id and the tap intent's
 * request code. That is why cancel can remove both the pending alarm and any reminder on screen.
 */
package com.privelor.wallpapers;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

public class WallpaperReminder extends BroadcastReceiver {
    static final String CHANNEL = "wallpaper_reminders";

    /**
     * From Android 13 the runtime POST_NOTIFICATIONS permission must be granted; on every version,
     * notifications must also be enabled for the app in system settings.
     */
    static boolean allowed(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false;
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
    }

    static boolean enabled(Context context) {
        return context.getSharedPreferences("surfaces-experience", Context.MODE_PRIVATE).getBoolean("dailyReminder", false) && allowed(context);
    }

    /**
     * Every call builds an equal PendingIntent (same target, action and request code). With
     * FLAG_UPDATE_CURRENT it is reused, so a new alarm replaces the old one and cancel matches it.
     */
    private static PendingIntent alarmIntent(Context context) {
        Intent intent = new Intent(context, WallpaperReminder.class).setAction("com.privelor.wallpapers.DAILY_REMINDER");
        return PendingIntent.getBroadcast(context, 301, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static void cancel(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(context));
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(301);
    }

    static void schedule(Context context) {
        // Turning the preference off or losing permission clears any scheduled alarm and any
        // reminder on screen.
        if (!enabled(context)) { cancel(context); return; }

        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 10);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: at 09:30 the alarm is today at 10:00; at exactly 10:00 or at 14:00 it moves to
        // tomorrow at 10:00.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_MONTH, 1);

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // A single alarm that may fire during Doze; because it does not repeat, onReceive must
        // reschedule.
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), alarmIntent(context));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Checked again on delivery because the preference or the permission may have changed
        // since scheduling.
        if (!enabled(context)) { cancel(context); return; }
        // A broadcast with any other action posts nothing and only re-arms the next alarm.
        if (!"com.privelor.wallpapers.DAILY_REMINDER".equals(intent.getAction())) { schedule(context); return; }

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating an existing channel again is harmless, but Android ignores sound changes once
        // the channel exists.
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Wallpaper reminders", NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Your optional daily wallpaper reminder");
        channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/surfaces_notification"),
            new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        notifications.createNotificationChannel(channel);

        // CLEAR_TOP with SINGLE_TOP reuses an open MainActivity instead of stacking a new one, and
        // the extra marks that the reminder opened it.
        Intent open = new Intent(context, MainActivity.class).putExtra("from_wallpaper_reminder", true)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent click = PendingIntent.getActivity(context, 301, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification note = new Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Explore wallpapers").setContentText("Browse your Surfaces collection.")
            .setContentIntent(click)
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .build();
        // Id 301 replaces any earlier reminder instead of adding another.
        notifications.notify(301, note);
        // Continues the chain by arming the alarm for the next 10:00.
        schedule(context);
    }
}
