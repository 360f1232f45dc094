package app.dorvivel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerAlertsTest {
    private static final long HOUR = 60L * 60L * 1000L;
    private MainActivity.PageInterface page;
    private ShadowAlarmManager alarms;
    private long now;

    @Before
    public void openPage() {
        page = Page.open();
        alarms = Page.alarms();
        now = System.currentTimeMillis();
    }

    private static String alert(String id, String mode, long time) {
        return "{\"id\":\"" + id + "\",\"mode\":\"" + mode + "\",\"time\":" + time + "}";
    }

    private static String schedule(String... alerts) {
        return "{\"alerts\":[" + String.join(",", alerts) + "]}";
    }

    private static SharedPreferences stored() {
        return Page.context().getSharedPreferences("dorvivel_prayer_alerts", Context.MODE_PRIVATE);
    }

    @Test
    public void turningOnArmsOneAlarmPerAlertExactWhenAllowed() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        page.schedulePrayerAlerts(schedule(alert("fajr", "adhan", now + HOUR), alert("isha", "notification", now + 2 * HOUR)));
        assertEquals(List.of(now + HOUR, now + 2 * HOUR), Page.armedTimes());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
        }
        assertTrue(stored().getString("schedule_json", "").contains("\"isha\""));

        // Without the exact-alarm permission the same schedule replaces these with inexact ones.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        page.schedulePrayerAlerts(schedule(alert("fajr", "adhan", now + HOUR), alert("isha", "notification", now + 2 * HOUR)));
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertTrue(alarm.isAllowWhileIdle());
            assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarm.getWindowLengthMs());
        }
    }

    @Test
    public void turningOffCancelsEveryAlarmAndForgetsTheSchedule() {
        page.schedulePrayerAlerts(schedule(alert("dhuhr", "notification", now + HOUR), alert("asr", "adhan", now + 3 * HOUR)));
        page.cancelPrayerAlerts();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(stored().getString("schedule_json", null));
    }

    @Test
    public void firingPostsTheAlertOnItsModesChannelOnlyWithPermission() {
        Application app = (Application) Page.context();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.schedulePrayerAlerts(schedule(alert("fajr", "adhan", now + HOUR), alert("maghrib", "notification", now + 2 * HOUR)));
        List<ShadowAlarmManager.ScheduledAlarm> armed = alarms.getScheduledAlarms();

        Notification adhan = Page.fire(armed.get(0)).get(0);
        assertEquals("Fajr prayer time", adhan.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("dorvivel_prayer_adhan_v2", adhan.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(adhan.contentIntent).getSavedIntent().getComponent().getClassName());

        List<Notification> posted = Page.fire(armed.get(1));
        assertEquals(2, posted.size());
        Notification plain = posted.get(0).extras.getString(Notification.EXTRA_TITLE).startsWith("Maghrib") ? posted.get(0) : posted.get(1);
        assertEquals("Maghrib prayer time", plain.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("dorvivel_prayer_notification_v1", plain.getChannelId());

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.schedulePrayerAlerts(schedule(alert("isha", "adhan", now + HOUR)));
        assertEquals(2, Page.fire(alarms.getScheduledAlarms().get(0)).size());
    }

    @Test
    public void onlyKnownPrayersAndModesWithin400DaysAreArmed() {
        long day = 24 * HOUR;
        page.schedulePrayerAlerts(schedule(
            alert("asr", "adhan", now + HOUR),
            alert("zuhr", "adhan", now + HOUR),
            alert("Fajr", "adhan", now + HOUR),
            alert("isha", "loud", now + HOUR),
            alert("maghrib", "notification", now - HOUR),
            alert("dhuhr", "notification", now + 401 * day),
            "{\"id\":\"fajr\",\"mode\":\"adhan\"}"));
        assertEquals(List.of(now + HOUR), Page.armedTimes());
    }

    @Test
    public void unreadableSchedulesLeaveTheArmedAlarmsAndFilteredOnesClearThem() {
        page.schedulePrayerAlerts(schedule(alert("fajr", "adhan", now + HOUR)));
        String[] tooMany = new String[501];
        for (int index = 0; index < tooMany.length; index += 1) tooMany[index] = alert("asr", "adhan", now + 2 * HOUR + index);
        for (String unreadable : new String[]{"{not json", "{\"schedule\":[]}", schedule(tooMany), null}) {
            page.schedulePrayerAlerts(unreadable);
            assertEquals(List.of(now + HOUR), Page.armedTimes());
        }

        page.schedulePrayerAlerts(schedule(alert("fajr", "adhan", now - HOUR)));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(stored().getString("schedule_json", null));
    }
}
