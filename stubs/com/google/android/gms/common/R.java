package com.google.android.gms.common;

/**
 * Stand-in for the R class that a Gradle build generates for play-services-basement, which no AAR
 * ships. It holds only the fields that the Firebase SDK reads while FirebaseAnalytics.getInstance
 * runs; this build packs none of that library's resources, so the ids name none.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int common_google_play_services_unknown_issue = 0;
    }

    public static final class integer {
        private integer() {}
        public static int google_play_services_version = 0;
    }
}
