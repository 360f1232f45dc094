/*
 * Runs one daily practice reminder. schedule stores a checked HH:mm time and the last practised
 * date, then arms a single alarm for the next occurrence of that time. Each delivery re-arms the
 * alarm for the following day before deciding whether to notify, so the daily chain continues even
 * on days the reminder is skipped. The notification is suppressed when the stored practised date
 * equals today's date. cancel removes the alarm and every stored value, which also turns
 * reschedule into a no-op.
 */
package app.dorvivel.quran;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StudyReminderReceiver extends BroadcastReceiver {
    private static final String PREFS = "dorvivel_study_reminder";
    private static final String KEY_TIME = "time";
    private static final String KEY_PRACTISED = "practised_date";
    /**
     * A single fixed request code means at most one reminder alarm exists; arming again replaces
     * it.
     */
    private static final int REQUEST_CODE = 7301;
    private static final int NOTIFICATION_ID = 7301;
    private static final String CHANNEL = "dorvivel_study_reminder_v1";

    static void schedule(Context context, String time, String practisedDate) {
        // Accepts only 00:00 to 23:59 with two-digit fields, which the fixed substring positions
        // in arm depend on; any other value leaves the stored state and the alarm unchanged.
        if (time == null || !time.matches("^([01]\\d|2[0-3]):[0-5]\\d$")) return;
        // A date not shaped like yyyy-MM-dd is stored as "", which never equals today's formatted
        // date, so the reminder still fires.
        String safePractisedDate = practisedDate != null && practisedDate.matches("^\\d{4}-\\d{2}-\\d{2}$") ? practisedDate : "";
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_TIME, time).putString(KEY_PRACTISED, safePractisedDate).apply();
        arm(context, time);
    }

    static void cancel(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent operation = pendingIntent(context);
        if (manager != null) manager.cancel(operation);
        // Cancelling the PendingIntent itself, not only the alarm, keeps the old one from being
        // reused.
        operation.cancel();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    static void reschedule(Context context) {
        String time = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TIME, null);
        // Only times that passed the check in schedule are ever stored, so arm can parse them
        // directly.
        if (time != null) arm(context, time);
    }

    private static void arm(Context context, String time) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (manager == null) return;
        Calendar target = Calendar.getInstance();
        target.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        target.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);
        // Example: for "07:30" checked at 08:00 the target is earlier today, so it moves to 07:30
        // tomorrow; a target exactly equal to now also moves. Calendar.add carries over month and
        // year ends.
        if (target.getTimeInMillis() <= System.currentTimeMillis()) target.add(Calendar.DATE, 1);
        // setAndAllowWhileIdle is inexact, so the reminder may arrive after the chosen minute.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, target.getTimeInMillis(), pendingIntent(context));
    }

    private static PendingIntent pendingIntent(Context context) {
        return PendingIntent.getBroadcast(context, REQUEST_CODE, new Intent(context, StudyReminderReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String time = prefs.getString(KEY_TIME, null);
        if (time == null) return;
        // Re-arming comes first so tomorrow's alarm is set whether or not a notification follows.
        arm(context, time);
        // Locale.US keeps the digits ASCII so the text can equal the stored yyyy-MM-dd date; the
        // date uses the device's default time zone.
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        if (today.equals(prefs.getString(KEY_PRACTISED, ""))) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED)) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "Practice reminder", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("One daily reminder on days you have not practised");
            manager.createNotificationChannel(channel);
        }
        // This is an activity PendingIntent, a different type from the broadcast one, so sharing
        // REQUEST_CODE does not make them match.
        PendingIntent open = PendingIntent.getActivity(context, REQUEST_CODE, new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.ic_dorvivel_mark).setContentTitle("Time to practise").setContentText("A short session is enough to move your path forward.").setAutoCancel(true).setContentIntent(open);
        // A SecurityException only skips today's notification; the next alarm was already armed
        // above.
        try { manager.notify(NOTIFICATION_ID, builder.build()); } catch (SecurityException ignored) {}
    }
}
