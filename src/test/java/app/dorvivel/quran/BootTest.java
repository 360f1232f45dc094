package app.dorvivel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    @Test
    public void rebootRearmsStoredAlertsNotYetPassedAndTheReminder() {
        long now = System.currentTimeMillis();
        long hour = 60L * 60L * 1000L;
        // What the app stored before the reboot, which left no alarm armed; one alert has passed since.
        Context context = Page.context();
        context.getSharedPreferences("dorvivel_study_reminder", Context.MODE_PRIVATE).edit().putString("time", "06:15").apply();
        context.getSharedPreferences("dorvivel_prayer_alerts", Context.MODE_PRIVATE).edit()
            .putString("schedule_json", "{\"alerts\":[{\"id\":\"fajr\",\"mode\":\"adhan\",\"time\":" + (now - hour)
                + "},{\"id\":\"isha\",\"mode\":\"notification\",\"time\":" + (now + hour) + "}]}")
            .apply();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();

        List<Long> armed = Page.armedTimes();
        assertEquals(2, armed.size());
        assertTrue(armed.contains(now + hour));
    }
}
