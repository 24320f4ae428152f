package com.privelor.wallpapers;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WallpaperReminderTest {
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @After public void restoreZone() { TimeZone.setDefault(null); }

    /** Sets a default zone in which now reads the given minute of the day. */
    private static void localNow(int minute) {
        long offset = Math.floorMod(minute * 60_000L - System.currentTimeMillis() + DAY / 2, DAY) - DAY / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "local"));
    }

    private void optIn(boolean on) {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        app.getSharedPreferences("surfaces-experience", 0).edit().putBoolean("dailyReminder", on).commit();
        WallpaperReminder.schedule(app);
    }

    /** Time from now to the booked alarm, which must fall at 10:00 local time. */
    private long untilAlarm() {
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(600, next.get(Calendar.HOUR_OF_DAY) * 60 + next.get(Calendar.MINUTE));
        return next.getTimeInMillis() - System.currentTimeMillis();
    }

    /** Fires the booked alarm as the system does, or sends the given broadcast. */
    private void deliver(Intent broadcast) throws Exception {
        if (broadcast == null) alarms.getNextScheduledAlarm().operation.send();
        else app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void switchAsksForPermissionThenBooksNextTenAndOffCancels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivityTest.control(activity, 0).performClick();
        assertEquals(POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(alarms.peekNextScheduledAlarm());
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(1, null, null);
        assertTrue(untilAlarm() <= DAY);
        MainActivityTest.control(activity, 0).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void alarmPostsNotificationThatOpensMainActivityAndBooksTheNextDay() throws Exception {
        localNow(600);
        optIn(true);
        deliver(null);
        Notification note = shadowOf(notifications).getNotification(301);
        assertEquals("Explore wallpapers", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_notification, note.getSmallIcon().getResId());
        assertEquals("android.resource://com.privelor.wallpapers/raw/surfaces_notification",
            notifications.getNotificationChannel(note.getChannelId()).getSound().toString());
        assertTrue(untilAlarm() > DAY - 60_000);
        note.contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void bookingFallsTodayBeforeTenAndTomorrowAfter() {
        localNow(570);
        optIn(true);
        assertTrue(untilAlarm() <= 30 * 60_000);
        localNow(615);
        WallpaperReminder.schedule(app);
        assertTrue(untilAlarm() > DAY - 16 * 60_000);
    }

    @Test public void revokedOptInOrPermissionEndsTheChain() throws Exception {
        optIn(true);
        deliver(null);
        app.getSharedPreferences("surfaces-experience", 0).edit().putBoolean("dailyReminder", false).commit();
        deliver(null);
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(shadowOf(notifications).getNotification(301));
        optIn(true);
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS);
        deliver(null);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test public void anotherActionOnlyReArms() throws Exception {
        optIn(true);
        alarms.getNextScheduledAlarm();
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(untilAlarm() <= DAY);
    }
}
