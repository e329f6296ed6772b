/*
 * Robolectric tests drive MainActivity through launches, link intents, recreation and lifecycle
 * changes. They check the portal URL loaded into Capacitor's WebView, the splash overlay, the
 * SplashBridge JavaScript interface, WebAuthn setup and the biometric app lock. Helpers build
 * intents, launch through ActivityController and reach the WebView through the bridge. Timed
 * behaviour is checked by advancing the main looper's clock with idle. setUp must register a
 * WebView package before any launch.
 */
package com.sydanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * An https link on the portal host; the tests change its scheme or host to show which links
     * count as portal links.
     */
    private static final String LINK = "https://portal.example/events/7";

    @Before
    public void setUp() {
        // Capacitor reads the installed WebView's version at every start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start, postCreate and resume, so the returned activity is resumed
        // with its bridge already built.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static Intent launcher() {
        // This is the main launcher intent a home-screen tap sends, so it carries no data URI.
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sydanex.app");
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static MainActivity.SplashBridge splash(MainActivity activity) {
        // The bridge is looked up by the name it was registered under on the WebView; the cast
        // fails if something else was registered under that name.
        return (MainActivity.SplashBridge) shadowOf(webView(activity)).getJavascriptInterface("DreamSplash");
    }

    private static ViewGroup content(MainActivity activity) {
        return activity.findViewById(android.R.id.content);
    }

    /**
     * Advances the main looper's clock by millis and runs every task that comes due, so delayed
     * timers fire at exact, repeatable points.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void launcherOpensThePortalEachTime() {
        // Two full create-to-destroy cycles show that a second launch still loads the portal and
        // registers the splash bridge.
        for (int start = 0; start < 2; start++) {
            ActivityController<MainActivity> app = launch(launcher());
            assertEquals("https://portal.example", shadowOf(webView(app.get())).getLastLoadedUrl());
            assertNotNull(splash(app.get()));
            app.pause().stop().destroy();
        }
    }

    @Test
    public void splashCoversTheWebViewOnFirstCreationOnly() {
        ActivityController<MainActivity> app = launch(launcher());
        ViewGroup content = content(app.get());
        // Child 0 is the Capacitor layout holding the webview; child 1 is the splash LinearLayout,
        // whose first child is the icon.
        assertEquals(2, content.getChildCount());
        assertNotNull(content.getChildAt(0).findViewById(com.getcapacitor.android.R.id.webview));
        ImageView icon = (ImageView) ((LinearLayout) content.getChildAt(1)).getChildAt(0);
        assertNotNull(icon.getDrawable());
        // After a recreate only the WebView layout remains, so the splash is added on first
        // creation only.
        app.recreate();
        assertEquals(1, content(app.get()).getChildCount());
    }

    @Test
    public void hideWaitsForTheMinimumAndActsOnce() {
        MainActivity activity = launch(launcher()).get();
        splash(activity).hide();
        // hide runs right after launch, yet the splash is still there at 1400 ms and gone by 1800
        // ms, so removal waits for a minimum time after launch.
        idle(1400);
        assertEquals(2, content(activity).getChildCount());
        idle(400);
        assertEquals(1, content(activity).getChildCount());
        // A second hide, with time run past the failsafe, changes nothing and does not fail.
        splash(activity).hide();
        idle(8000);
        assertEquals(1, content(activity).getChildCount());
    }

    @Test
    public void failsafeRemovesTheSplashWithoutHide() {
        MainActivity activity = launch(launcher()).get();
        // With no hide at all, the splash stays until 7900 ms and is gone by 8300 ms.
        idle(7900);
        assertEquals(2, content(activity).getChildCount());
        idle(400);
        assertEquals(1, content(activity).getChildCount());
    }

    @Test
    public void launchUrlGivesOnlyAPortalLink() {
        // Only an https link on the portal host comes back. Another host, http, or a launcher
        // intent with no data all give an empty string.
        assertEquals(LINK, splash(launch(view(LINK)).get()).launchUrl());
        assertEquals("", splash(launch(view("https://other.example/events/7")).get()).launchUrl());
        assertEquals("", splash(launch(view("http://portal.example/events/7")).get()).launchUrl());
        assertEquals("", splash(launch(launcher()).get()).launchUrl());
    }

    @Test
    public void portalLinkWhileRunningIsLoaded() {
        ActivityController<MainActivity> app = launch(launcher());
        Intent link = view(LINK);
        app.newIntent(link);
        // onNewIntent replaces the activity's intent with the new one before loading it.
        assertSame(link, app.get().getIntent());
        assertEquals(LINK, shadowOf(webView(app.get())).getLastLoadedUrl());
        app.newIntent(view("https://other.example/events/7"));
        // A link to another host leaves the last loaded URL unchanged.
        assertEquals(LINK, shadowOf(webView(app.get())).getLastLoadedUrl());
    }

    /** Robolectric's WebView supports no WebAuthn: these stand for a WebView that does. */
    @Implements(WebViewFeature.class)
    public static class ShadowWebViewFeature {
        @Implementation
        public static boolean isFeatureSupported(String feature) {
            // Reports only WebAuthn as supported, so the activity's feature check passes.
            return WebViewFeature.WEB_AUTHENTICATION.equals(feature);
        }
    }

    @Implements(WebSettingsCompat.class)
    public static class ShadowWebSettingsCompat {
        /**
         * Static so the test can read the arguments of the last call after the launch has
         * returned.
         */
        static WebSettings settings;
        static int support;

        @Implementation
        public static void setWebAuthenticationSupport(WebSettings webSettings, int value) {
            settings = webSettings;
            support = value;
        }
    }

    @Test
    @Config(shadows = {ShadowWebViewFeature.class, ShadowWebSettingsCompat.class}, instrumentedPackages = "androidx.webkit")
    public void webAuthnIsTurnedOnWhereSupported() {
        MainActivity activity = launch(launcher()).get();
        // The activity must pass this WebView's own settings and ask for app-level support.
        assertSame(webView(activity).getSettings(), ShadowWebSettingsCompat.settings);
        assertEquals(WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP, ShadowWebSettingsCompat.support);
    }

    @Test
    @Config(shadows = ShadowWebViewFeature.class, instrumentedPackages = "androidx.webkit")
    public void webAuthnFailureLeavesTheAppRunning() {
        assertNotNull(splash(launch(launcher()).get()));
    }

    private static void setAppLockCookie() {
        // Capacitor drops session cookies while the bridge loads: this one has an expiry.
        CookieManager.getInstance().setCookie("https://portal.example", "dt_applock=1; Expires=Fri, 01 Jan 2100 00:00:00 GMT");
    }

    @Test
    public void appLockHidesThePortalUntilUnlocked() {
        setAppLockCookie();
        ActivityController<MainActivity> app = launch(launcher());
        WebView webView = webView(app.get());
        idle(0);
        // While locked, the WebView is hidden as soon as posted tasks run.
        assertEquals(View.INVISIBLE, webView.getVisibility());
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        // After the user cancels, there is no prompt at 600 ms and a new one by 800 ms: a retry is
        // posted between the two, and the WebView stays hidden meanwhile.
        idle(600);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        idle(200);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        // Leaving the app cancels the prompt; its retry falls while stopped, so the return prompts.
        app.pause();
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Cancelled");
        idle(0);
        app.stop();
        // The 800 ms run while stopped passes the retry time; the prompt must still appear once
        // the activity resumes.
        idle(800);
        app.restart().start().resume();
        idle(0);
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle(0);
        // Success reveals the WebView, and a later stop and restart does not lock it again.
        assertEquals(View.VISIBLE, webView.getVisibility());
        app.pause().stop().restart().start().resume();
        idle(0);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void appOpensUnlockedWithoutTheCookieOrAnEnrolment() {
        // Without the cookie the WebView is visible.
        assertEquals(View.VISIBLE, webView(launch(launcher()).get()).getVisibility());
        setAppLockCookie();
        ShadowBiometricManager biometrics = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(false);
        // With the cookie but no usable biometric, it stays visible: the lock needs both.
        assertEquals(View.VISIBLE, webView(launch(launcher()).get()).getVisibility());
    }
}
