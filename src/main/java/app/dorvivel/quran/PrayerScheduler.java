/*
 * Turns a JSON list of prayer alerts into AlarmManager broadcasts for PrayerAlarmReceiver and
 * records them in private SharedPreferences. schedule checks every entry before touching existing
 * alarms, then cancels the alarms recorded by the previous run, arms the valid ones and stores
 * both the normalised schedule and the request codes it armed. cancelExisting finds old
 * PendingIntents only through those stored codes, so they must be saved whenever alarms are armed.
 * reschedule replays the stored JSON through schedule, whose time check drops alerts that have
 * already passed.
 */
package app.dorvivel.quran;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrayerScheduler {
    private static final String PREFS = "dorvivel_prayer_alerts";
    private static final String KEY_SCHEDULE = "schedule_json";
    private static final String KEY_REQUEST_CODES = "request_codes";
    static final String KEY_PRAYER_ID = "prayer_id";
    static final String KEY_PRAYER_NAME = "prayer_name";
    static final String KEY_MODE = "alert_mode";
    static final String KEY_NOTIFICATION_ID = "notification_id";
    /**
     * Input with more alerts than this is rejected whole, not truncated.
     */
    private static final int MAX_ALERTS = 500;
    /**
     * 400 days: 400 × 86,400,000 = 34,560,000,000 ms; the long suffixes keep the product out of
     * int arithmetic, which would overflow.
     */
    private static final long MAX_FUTURE_MILLIS = 400L * 24L * 60L * 60L * 1000L;

    private PrayerScheduler() {}

    static void schedule(Context context, String scheduleJson) {
        JSONArray alerts = new JSONArray();
        try {
            JSONObject root = new JSONObject(scheduleJson);
            JSONArray source = root.optJSONArray("alerts");
            // A missing alerts array or one over the limit returns before cancelExisting, so the
            // alarms already armed stay in place.
            if (source == null || source.length() > MAX_ALERTS) return;
            long now = System.currentTimeMillis();
            long latest = now + MAX_FUTURE_MILLIS;
            for (int index = 0; index < source.length(); index += 1) {
                JSONObject alert = source.getJSONObject(index);
                String id = alert.optString("id", "");
                String mode = alert.optString("mode", "");
                long alarmTime = alert.optLong("time", -1L);
                String name = prayerName(id);
                // Bad entries are skipped, not fatal: an id that is not one of the five prayers, a
                // mode other than "notification" or "adhan", a missing time (-1), a time already
                // past or one more than 400 days ahead. A time exactly equal to now is skipped
                // because the test is <=.
                if (name == null || (!"notification".equals(mode) && !"adhan".equals(mode)) || alarmTime <= now || alarmTime > latest) {
                    continue;
                }
                // The normalised copy carries the display name so the stored schedule and the
                // alarm intent need no further lookup.
                alerts.put(new JSONObject().put("id", id).put("name", name).put("mode", mode).put("time", alarmTime));
            }
        } catch (Exception ignored) {
            // Malformed input leaves the existing schedule untouched.
            return;
        }

        // Old alarms are cancelled only after the whole input has parsed, and before new ones are
        // armed, so no alarm from the previous run stays unrecorded.
        cancelExisting(context);
        if (alerts.length() == 0) {
            // With nothing valid to arm, both stored keys are cleared so a later reschedule does
            // nothing.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_SCHEDULE).remove(KEY_REQUEST_CODES).apply();
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        HashSet<String> requestCodes = new HashSet<>();
        try {
            for (int index = 0; index < alerts.length(); index += 1) {
                JSONObject alert = alerts.getJSONObject(index);
                long alarmTime = alert.getLong("time");
                String id = alert.getString("id");
                String name = alert.getString("name");
                String mode = alert.getString("mode");
                // The code depends only on id and time, so scheduling the same alert again reuses
                // its PendingIntent; two entries with the same id and time collapse into one
                // alarm.
                int requestCode = positiveHash(id + ":" + alarmTime);
                PendingIntent operation = pendingIntent(context, requestCode, id, name, mode, alarmTime);
                try {
                    // Exact alarms are used only on Android 12 and later when exact-alarm
                    // scheduling is permitted; every other case uses setAndAllowWhileIdle, which
                    // lets the system defer delivery.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, operation);
                    } else {
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, operation);
                    }
                    // Only codes whose alarm was actually set are recorded for later cancellation.
                    requestCodes.add(String.valueOf(requestCode));
                } catch (SecurityException denied) {
                    // A refused alarm's PendingIntent is cancelled, since its code is not recorded
                    // and cancelExisting could not find it later.
                    operation.cancel();
                }
            }
            // The saved schedule lists every valid alert, including any whose alarm was refused,
            // so reschedule tries those again.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_SCHEDULE, new JSONObject().put("alerts", alerts).toString())
                .putStringSet(KEY_REQUEST_CODES, requestCodes)
                .apply();
        } catch (Exception ignored) {
            // The schedule is not saved when an alert cannot be read back.
        }
    }

    static void cancelAll(Context context) {
        cancelExisting(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_SCHEDULE).remove(KEY_REQUEST_CODES).apply();
    }

    static void reschedule(Context context) {
        String schedule = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SCHEDULE, null);
        if (schedule != null) schedule(context, schedule);
    }

    private static void cancelExisting(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // PendingIntent matching ignores extras, so a bare intent for the same receiver with the
        // same request code finds the PendingIntent that pendingIntent created.
        Set<String> requestCodes = prefs.getStringSet(KEY_REQUEST_CODES, new HashSet<>());
        for (String value : requestCodes) {
            try {
                int requestCode = Integer.parseInt(value);
                // FLAG_NO_CREATE returns null rather than creating a new PendingIntent when no
                // match exists, so that case is skipped.
                PendingIntent existing = PendingIntent.getBroadcast(context, requestCode, new Intent(context, PrayerAlarmReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (existing != null) {
                    if (alarmManager != null) alarmManager.cancel(existing);
                    existing.cancel();
                }
            } catch (NumberFormatException ignored) {
                // Corrupt local storage only invalidates one entry.
            }
        }
        // The stored codes are dropped even if some entries failed to parse, since their alarms
        // cannot be reached anyway.
        prefs.edit().remove(KEY_REQUEST_CODES).apply();
    }

    /**
     * Unknown ids map to null, which schedule treats as an invalid entry.
     */
    private static String prayerName(String id) {
        switch (id) {
            case "fajr": return "Fajr";
            case "dhuhr": return "Dhuhr";
            case "asr": return "Asr";
            case "maghrib": return "Maghrib";
            case "isha": return "Isha";
            default: return null;
        }
    }

    /**
     * The request code also becomes the notification id the receiver posts under;
     * FLAG_UPDATE_CURRENT replaces the extras when a PendingIntent with this code already exists.
     */
    private static PendingIntent pendingIntent(Context context, int requestCode, String id, String name, String mode, long alarmTime) {
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            new Intent(context, PrayerAlarmReceiver.class)
                .putExtra(KEY_PRAYER_ID, id)
                .putExtra(KEY_PRAYER_NAME, name)
                .putExtra(KEY_MODE, mode)
                .putExtra("alert_time", alarmTime)
                .putExtra(KEY_NOTIFICATION_ID, requestCode),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static int positiveHash(String value) {
        // Clearing the sign bit keeps request codes non-negative: a hash of -1 becomes 2147483647.
        return value.hashCode() & 0x7fffffff;
    }
}
