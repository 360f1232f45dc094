package app.dorvivel.quran;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Alarms do not survive a reboot: this arms the stored prayer alerts and practice reminder again. */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
        PrayerScheduler.reschedule(context);
        StudyReminderReceiver.reschedule(context);
    }
}
