package app.dorvivel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class StudyReminderTest {
    private static final long HOUR = 60L * 60L * 1000L;
    private MainActivity.PageInterface page;
    private ShadowAlarmManager alarms;

    @Before
    public void openPage() {
        shadowOf((Application) Page.context()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page = Page.open();
        alarms = Page.alarms();
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    private static SharedPreferences stored() {
        return Page.context().getSharedPreferences("dorvivel_study_reminder", Context.MODE_PRIVATE);
    }

    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        assertEquals(1, alarms.getScheduledAlarms().size());
        return alarms.getScheduledAlarms().get(0);
    }

    /** Delivers the armed reminder and returns what was posted. */
    private List<Notification> deliver() {
        return Page.fire(onlyAlarm());
    }

    @Test
    public void reminderArmsTheNextOccurrenceAndTurnsOff() {
        long now = System.currentTimeMillis();
        String time = format("HH:mm", now + 90 * 60 * 1000L);
        page.scheduleStudyReminder(time, "");
        long trigger = onlyAlarm().getTriggerAtMs();
        assertEquals(time, format("HH:mm", trigger));
        assertTrue(trigger > now && trigger <= now + 24 * HOUR);

        page.cancelStudyReminder();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        StudyReminderReceiver.reschedule(Page.context());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void deliveryRearmsTomorrowAndReminds() {
        // The current minute has begun, so its next occurrence is tomorrow, as at delivery.
        page.scheduleStudyReminder(format("HH:mm", System.currentTimeMillis()), "");
        List<Notification> posted = deliver();
        assertEquals(1, posted.size());
        assertEquals("Time to practise", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(onlyAlarm().getTriggerAtMs() > System.currentTimeMillis() + 22 * HOUR);
    }

    @Test
    public void aPractisedDayGetsNoReminderButTheChainGoesOn() {
        long now = System.currentTimeMillis();
        page.scheduleStudyReminder(format("HH:mm", now), format("yyyy-MM-dd", now));
        assertTrue(deliver().isEmpty());
        assertTrue(onlyAlarm().getTriggerAtMs() > now + 22 * HOUR);
    }

    @Test
    public void invalidTimesChangeNothingAndMalformedDatesAreStoredAsNone() {
        page.scheduleStudyReminder("07:30", "2026-1-5");
        assertEquals("", stored().getString("practised_date", null));
        long trigger = onlyAlarm().getTriggerAtMs();
        for (String invalid : new String[]{"24:00", "23:60", "7:30", "07:30 ", null}) {
            page.scheduleStudyReminder(invalid, "");
            assertEquals("07:30", stored().getString("time", null));
            assertEquals(trigger, onlyAlarm().getTriggerAtMs());
        }
    }
}
