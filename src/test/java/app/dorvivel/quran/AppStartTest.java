package app.dorvivel.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appRunsWithItsOwnPackageAndLabel() {
        assertEquals("app.dorvivel.quran", Page.context().getPackageName());
        assertEquals("Siraat", Page.context().getApplicationInfo().loadLabel(Page.context().getPackageManager()).toString());
    }

    @Test
    public void mainActivityShowsThePageWithItsInterface() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.style.AppTheme, activity.getThemeResId());
        WebView webView = Page.webView(activity);
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        assertTrue(shadow.getJavascriptInterface("DorvivelAndroid") instanceof MainActivity.PageInterface);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        try (InputStream page = activity.getAssets().open("index.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("DorvivelAndroid"));
        }
    }
}
