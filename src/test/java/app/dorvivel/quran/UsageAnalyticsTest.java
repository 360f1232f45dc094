package app.dorvivel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageAnalyticsTest {
    @After
    public void forgetFirebase() {
        FirebaseApp.clearInstancesForTest();
    }

    private static boolean consentStored() {
        return Page.context().getSharedPreferences("assiraat_analytics", Context.MODE_PRIVATE).getBoolean("allowed", false);
    }

    @Test
    public void consentInitialisesFirebaseAndIsRestoredOnStart() {
        MainActivity.PageInterface page = Page.open();
        assertTrue(FirebaseApp.getApps(Page.context()).isEmpty());

        page.setAnalyticsConsent(true);
        assertTrue(consentStored());
        assertEquals(BuildConfig.FIREBASE_APP_ID, FirebaseApp.getInstance().getOptions().getApplicationId());
        assertEquals(BuildConfig.FIREBASE_PROJECT_ID, FirebaseApp.getInstance().getOptions().getProjectId());

        // The app starts again: the stored consent brings Firebase back up.
        FirebaseApp.clearInstancesForTest();
        page = Page.open();
        assertEquals(1, FirebaseApp.getApps(Page.context()).size());

        page.setAnalyticsConsent(false);
        assertFalse(consentStored());
        FirebaseApp.clearInstancesForTest();
        Page.open();
        assertTrue(FirebaseApp.getApps(Page.context()).isEmpty());
    }

    @Test
    public void eventsWithoutConsentStartNothing() {
        MainActivity.PageInterface page = Page.open();
        page.logEvent("page_view");
        page.logEvent("lesson_start");
        assertTrue(FirebaseApp.getApps(Page.context()).isEmpty());
        assertFalse(consentStored());
    }
}
