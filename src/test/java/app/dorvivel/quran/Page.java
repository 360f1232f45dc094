package app.dorvivel.quran;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as a user would and hands back what its page talks to. */
final class Page {
    private Page() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The DorvivelAndroid object of a freshly started MainActivity. */
    static MainActivity.PageInterface open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        return (MainActivity.PageInterface) shadowOf(webView(activity)).getJavascriptInterface(MainActivity.JS_INTERFACE);
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /** The trigger times of the armed alarms, in firing order. */
    static List<Long> armedTimes() {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) times.add(alarm.getTriggerAtMs());
        return times;
    }

    /** Fires one armed alarm, runs its receiver and returns every notification posted so far. */
    static List<Notification> fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        return notifications();
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
