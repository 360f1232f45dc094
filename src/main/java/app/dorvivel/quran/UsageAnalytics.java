/*
 * Wraps Firebase Analytics behind a stored consent flag: Firebase is started only after consent is
 * granted, and the constructor restores an earlier grant from private preferences. setConsent
 * saves the choice, updates Analytics consent and collection, and clears collected data on
 * revocation. log sends only three allowed events, and only while consent is stored and Firebase
 * has been started.
 */
package app.dorvivel.quran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;

final class UsageAnalytics {
    private static final String PREFS = "assiraat_analytics";
    private static final String KEY_ALLOWED = "allowed";
    private final Context context;
    private final SharedPreferences preferences;
    private FirebaseAnalytics analytics;

    UsageAnalytics(Context context) {
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A grant saved in an earlier session starts Firebase again here.
        if (available() && preferences.getBoolean(KEY_ALLOWED, false)) setConsent(true);
    }

    boolean available() {
        return true;
    }

    synchronized void setConsent(boolean allowed) {
        // The choice is saved first, so a denial is recorded even when Firebase was never started.
        preferences.edit().putBoolean(KEY_ALLOWED, allowed).apply();
        if (!available()) return;
        if (analytics == null && allowed) {
            var options = new FirebaseOptions.Builder()
                .setApplicationId(BuildConfig.FIREBASE_APP_ID)
                .setApiKey(BuildConfig.FIREBASE_API_KEY)
                .setProjectId(BuildConfig.FIREBASE_PROJECT_ID)
                .build();
            // Initialising only when no FirebaseApp exists avoids initializeApp failing on a
            // second default app.
            if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context, options);
            analytics = FirebaseAnalytics.getInstance(context);
        }
        // Denying before any grant leaves analytics null, so there is nothing further to update.
        if (analytics == null) return;
        var consent = new EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus>(FirebaseAnalytics.ConsentType.class);
        consent.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, allowed ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED);
        // The three advertising consent types are always denied; only analytics storage follows
        // the user's choice.
        consent.put(FirebaseAnalytics.ConsentType.AD_STORAGE, FirebaseAnalytics.ConsentStatus.DENIED);
        consent.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, FirebaseAnalytics.ConsentStatus.DENIED);
        consent.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, FirebaseAnalytics.ConsentStatus.DENIED);
        analytics.setConsent(consent);
        analytics.setAnalyticsCollectionEnabled(allowed);
        // Revocation also clears the data Analytics has collected on the device.
        if (!allowed) analytics.resetAnalyticsData();
    }

    synchronized void log(String event) {
        if (analytics == null || !preferences.getBoolean(KEY_ALLOWED, false)) return;
        // Any event name outside these three is dropped.
        if (!"page_view".equals(event) && !"lesson_start".equals(event) && !"lesson_complete".equals(event)) return;
        var params = new Bundle();
        params.putString("app_surface", "android_app");
        // page_view is sent as Firebase's screen_view with a fixed screen name and class, while
        // the other two events keep their own names.
        if ("page_view".equals(event)) {
            params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "app");
            params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Quranilingo");
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        } else {
            analytics.logEvent(event, params);
        }
    }

}
