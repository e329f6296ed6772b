package com.sydanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Capacitor reads the installed WebView's version at every start.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sydanex.app");
    }

    private static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    private static MainActivity.SplashBridge splash(MainActivity activity) {
        return (MainActivity.SplashBridge) shadowOf(webView(activity)).getJavascriptInterface("DreamSplash");
    }

    @Test
    public void launcherOpensThePortalEachTime() {
        for (int start = 0; start < 2; start++) {
            ActivityController<MainActivity> app = launch(launcher());
            assertEquals("https://portal.example", shadowOf(webView(app.get())).getLastLoadedUrl());
            assertNotNull(splash(app.get()));
            app.pause().stop().destroy();
        }
    }
}
