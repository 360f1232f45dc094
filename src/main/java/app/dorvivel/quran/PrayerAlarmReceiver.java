/*
 * Turns a fired prayer alarm into a high-priority notification that opens MainActivity when
 * tapped. The alarm intent carries the prayer name, alert mode and notification id set by
 * PrayerScheduler, and the mode picks one of two channels; the adhan channel plays the bundled raw
 * adhan_cc0 sound with alarm audio usage. Nothing is posted when the app's notifications are
 * blocked. On Android 8 and later the channels are created before each post, because sound and
 * vibration come from the channel rather than the builder.
 */
package app.dorvivel.quran;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

public class PrayerAlarmReceiver extends BroadcastReceiver {
    private static final String CHANNEL_NOTIFICATION = "dorvivel_prayer_notification_v1";
    private static final String CHANNEL_ADHAN = "dorvivel_prayer_adhan_v2";

    @Override
    public void onReceive(Context context, Intent intent) {
        String prayerName = intent.getStringExtra(PrayerScheduler.KEY_PRAYER_NAME);
        String mode = intent.getStringExtra(PrayerScheduler.KEY_MODE);
        // 1001 is used only when the extra is absent; PrayerScheduler sets it to the alarm's
        // request code, so each alert posts under its own id and does not replace another alert's
        // notification unless the codes collide.
        int id = intent.getIntExtra(PrayerScheduler.KEY_NOTIFICATION_ID, 1001);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returning this early means a blocked app neither creates channels nor builds anything.
        if (manager == null || !notificationsAllowed(context, manager)) return;
        createChannels(context, manager);
        // Using the notification id as the request code gives each notification its own tap
        // PendingIntent, instead of every alert sharing one whose extras would be overwritten.
        PendingIntent open = PendingIntent.getActivity(
            context,
            id,
            new Intent(context, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Any mode other than exactly "adhan", including null, falls back to the plain
        // notification channel.
        String channelId = "adhan".equals(mode) ? CHANNEL_ADHAN : CHANNEL_NOTIFICATION;
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, channelId) : new Notification.Builder(context);
        builder
            .setSmallIcon(R.drawable.ic_dorvivel_mark)
            .setContentTitle((prayerName == null ? "Prayer" : prayerName) + " prayer time")
            .setContentText("Open Siraat for the current prayer time and Qibla.")
            .setCategory(Notification.CATEGORY_ALARM)
            .setAutoCancel(true)
            .setContentIntent(open)
            .setPriority(Notification.PRIORITY_HIGH);
        // From Android 8 the channel decides sound and vibration and these builder settings are
        // ignored, so they are applied only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if ("adhan".equals(mode)) {
                // The pattern means no delay, vibrate 250 ms, pause 180 ms, then vibrate 250 ms.
                builder.setSound(adhanSoundUri(context), AudioManager.STREAM_ALARM).setVibrate(new long[]{0, 250, 180, 250});
            } else {
                builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            }
        }
        try {
            manager.notify(id, builder.build());
        } catch (SecurityException ignored) {
            // Delivery is skipped if the notification permission was revoked.
        }
    }

    private static boolean notificationsAllowed(Context context, NotificationManager manager) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
        // areNotificationsEnabled exists only from Android 7; below that the user's switch cannot
        // be read and delivery is allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || manager.areNotificationsEnabled();
    }

    /**
     * Returns at once below Android 8, where channels do not exist. Creating a channel whose id
     * already exists keeps the settings the user has changed, so calling this on every delivery
     * does not reset them.
     */
    static void createChannels(Context context, NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_NOTIFICATION, "Prayer notifications", NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription("Notification-only reminders for the five daily prayers");
        Uri adhan = adhanSoundUri(context);
        // USAGE_ALARM plays the adhan on the alarm stream, matching STREAM_ALARM used for the same
        // sound on older versions.
        AudioAttributes adhanAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build();
        NotificationChannel adhanChannel = new NotificationChannel(CHANNEL_ADHAN, "Prayer alerts with adhan", NotificationManager.IMPORTANCE_HIGH);
        adhanChannel.setDescription("Prayer reminders using the bundled CC0 adhan recording");
        adhanChannel.setSound(adhan, adhanAttributes);
        manager.createNotificationChannel(notificationChannel);
        manager.createNotificationChannel(adhanChannel);
    }

    private static Uri adhanSoundUri(Context context) {
        // Builds an android.resource URI of the form package/raw/adhan_cc0, which resolves the
        // sound by resource type and name.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(context.getPackageName()).appendPath("raw").appendPath("adhan_cc0").build();
    }
}
