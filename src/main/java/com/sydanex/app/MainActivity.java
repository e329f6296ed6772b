/*
 * Adds a native layer to the Capacitor activity around the WebView that `bridge` provides. A
 * full-screen overlay is built in code at first launch and fades out once page script calls
 * `hide()` through the injected interface, or after the fixed delay. A verified https link
 * arriving at launch is kept for script to read, while one arriving later is loaded straight into
 * the WebView. On the first resume, a cookie opt-in and biometric availability decide whether the
 * WebView is hidden behind a prompt that repeats until it succeeds. The `appLockChecked` and
 * `unlockPending` flags tie the lock check and any deferred prompt to the activity lifecycle.
 */
package com.sydanex.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor activity that adds:
 *
 *  • a native splash overlay, held at least SPLASH_MIN_MS, dismissed by the
 *    `DreamSplash` JS bridge or after SPLASH_MAX_MS,
 *  • https app links for APP_LINK_HOST (captured → pendingLaunchUrl),
 *  • WebAuthn support in the WebView,
 *  • optional fingerprint app lock gated on the `dt_applock=1` cookie.
 */
public class MainActivity extends BridgeActivity {
    /**
     * The match is exact, so any other host, including a subdomain, makes extractAppLink return
     * null.
     */
    private static final String APP_LINK_HOST = "portal.example";
    /**
     * SPLASH_MIN_MS is counted from startedAt, so time spent loading the page already counts
     * toward it.
     */
    private static final long SPLASH_MIN_MS = 1500L;
    /**
     * SPLASH_MAX_MS is counted from when the overlay is added, not from startedAt.
     */
    private static final long SPLASH_MAX_MS = 8000L;

    /**
     * Set only in onCreate and read by script through launchUrl(); links arriving later through
     * onNewIntent are loaded directly and leave it unchanged.
     */
    private String pendingLaunchUrl;

    private View splashOverlay;
    private long startedAt;
    /**
     * Set before the lock check runs, whatever its result, so each activity instance checks at
     * most once.
     */
    private boolean appLockChecked = false;
    /**
     * Set when a prompt had to be skipped because state was saved; onResume consumes it.
     */
    private boolean unlockPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // uptimeMillis does not advance in deep sleep, which keeps the elapsed-time math in
        // releaseSplash monotonic.
        startedAt = SystemClock.uptimeMillis();
        pendingLaunchUrl = extractAppLink(getIntent());
        // A recreated activity gets no overlay, so splashOverlay stays null and a later hide()
        // call does nothing.
        if (savedInstanceState == null) {
            showSplashOverlay();
        }
        WebView webView = (bridge != null) ? bridge.getWebView() : null;
        if (webView != null) {
            // Interface methods are called on a WebView background thread, not the UI thread.
            webView.addJavascriptInterface(new SplashBridge(), "DreamSplash");
        }
        // Native WebAuthn support in the WebView.
        try {
            // Any exception here is swallowed, so devices without this support simply run without
            // it.
            if (webView != null && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                WebSettingsCompat.setWebAuthenticationSupport(
                        webView.getSettings(),
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
                );
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls see this link rather than the
        // launch intent.
        setIntent(intent);
        String url = extractAppLink(intent);
        if (url != null && bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().loadUrl(url);
        }
    }

    private String extractAppLink(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) {
            return null;
        }
        Uri data = intent.getData();
        if (!"https".equals(data.getScheme()) || !APP_LINK_HOST.equals(data.getHost())) {
            return null;
        }
        return data.toString();
    }

    /** The JS-callable bridge exposed as `window.DreamSplash`. */
    public class SplashBridge {
        @JavascriptInterface
        public void hide() {
            // Hops to the UI thread because views may only be touched there.
            MainActivity.this.runOnUiThread(() -> releaseSplash());
        }

        @JavascriptInterface
        public String launchUrl() {
            // Returns an empty string rather than null when no link was captured.
            return pendingLaunchUrl != null ? pendingLaunchUrl : "";
        }
    }

    private void showSplashOverlay() {
        ViewGroup root = findViewById(android.R.id.content);
        // Without a content root no overlay is built, and releaseSplash later returns early.
        if (root == null) return;

        float density = getResources().getDisplayMetrics().density;

        LinearLayout overlay = new LinearLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setGravity(Gravity.CENTER);
        overlay.setBackgroundColor(Color.WHITE);
        // Clickable so taps are consumed here instead of reaching the WebView underneath.
        overlay.setClickable(true);

        ImageView icon = new ImageView(this);
        icon.setImageResource(R.mipmap.ic_launcher);
        // 116 dp converted to pixels; at density 2.0 this gives 232 px.
        int iconSize = Math.round(116f * density);
        overlay.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));

        TextView title = new TextView(this);
        title.setText("Dream Ticketing");
        title.setTextColor(Color.parseColor("#000080"));
        title.setTextSize(20f);
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = Math.round(18f * density);
        overlay.addView(title, titleParams);

        TextView subtitle = new TextView(this);
        subtitle.setText("Ticketing Software");
        subtitle.setTextColor(Color.parseColor("#8b93b8"));
        subtitle.setTextSize(13f);
        subtitle.setGravity(Gravity.CENTER);
        overlay.addView(subtitle);

        ProgressBar spinner = new ProgressBar(this);
        spinner.getIndeterminateDrawable().setColorFilter(Color.parseColor("#000080"), PorterDuff.Mode.SRC_IN);
        int spinSize = Math.round(42f * density);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(spinSize, spinSize);
        spinnerParams.topMargin = Math.round(26f * density);
        overlay.addView(spinner, spinnerParams);

        splashOverlay = overlay;
        // Added last to the content root, so it draws above the WebView.
        root.addView(overlay, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Failsafe: never strand the user under the overlay.
        overlay.postDelayed(this::removeSplashOverlay, SPLASH_MAX_MS);
    }

    private void releaseSplash() {
        if (splashOverlay == null) return;
        // Example: hide() at 400 ms gives remaining 1100 ms; at 2000 ms, max(0, -500) gives 0.
        long elapsed = SystemClock.uptimeMillis() - startedAt;
        long remaining = Math.max(0L, SPLASH_MIN_MS - elapsed);
        splashOverlay.postDelayed(this::removeSplashOverlay, remaining);
    }

    private void removeSplashOverlay() {
        // Clearing the field first means only the first of the failsafe and release callbacks
        // animates; any later call finds null and returns.
        View overlay = splashOverlay;
        splashOverlay = null;
        if (overlay == null) return;
        // Fades over 260 ms and detaches only when the animation ends; the parent check guards
        // against a view already removed.
        overlay.animate().alpha(0f).setDuration(260L).withEndAction(() -> {
            ViewGroup parent = (ViewGroup) overlay.getParent();
            if (parent != null) {
                parent.removeView(overlay);
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once per activity instance, so returning from background does not lock again;
        // an unlock prompt that fell while in the background is shown now.
        if (!appLockChecked) {
            appLockChecked = true;
            applyAppLock();
        } else if (unlockPending) {
            unlockPending = false;
            // Uses the WebView without a null check, relying on applyAppLock having found one
            // before it could set the flag.
            promptForUnlock(bridge.getWebView());
        }
    }

    /** Fingerprint unlock. Only gated when the user has opted in (cookie set on web). */
    private void applyAppLock() {
        if (bridge == null || bridge.getWebView() == null) return;
        // If the cookie is absent the app stays unlocked and the WebView visible.
        if (!appLockEnabled()) return;
        BiometricManager bm = BiometricManager.from(this);
        // Requires a weak biometric or the device credential; with neither available there is no
        // lock.
        if (bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL) != BiometricManager.BIOMETRIC_SUCCESS) {
            return;
        }
        View webView = bridge.getWebView();
        // INVISIBLE keeps the layout but hides the page until authentication succeeds.
        webView.setVisibility(View.INVISIBLE);
        promptForUnlock(webView);
    }

    private boolean appLockEnabled() {
        try {
            CookieManager cm = CookieManager.getInstance();
            // Reads cookies for a fixed origin; a substring match on the joined cookie string
            // decides the opt-in.
            String cookies = cm.getCookie("https://portal.example");
            return cookies != null && cookies.contains("dt_applock=1");
        } catch (Exception e) {
            return false;
        }
    }

    private void promptForUnlock(View webView) {
        // Stops the retry loop once the activity is going away.
        if (isFinishing() || isDestroyed()) return;
        // While stopped BiometricPrompt drops authenticate(), so onResume prompts instead.
        if (getSupportFragmentManager().isStateSaved()) {
            unlockPending = true;
            return;
        }
        // A new prompt and callback are built on every attempt, including each retry.
        BiometricPrompt prompt = new BiometricPrompt(this, ContextCompat.getMainExecutor(this),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        webView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        // User cancelled / failed → keep locked and try again shortly.
                        if (!isFinishing() && !isDestroyed()) {
                            // Each retry re-enters this method, so a retry that arrives while
                            // stopped becomes unlockPending.
                            webView.postDelayed(() -> promptForUnlock(webView), 700L);
                        }
                    }
                });
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock Dream Ticketing")
                .setSubtitle("Confirm your fingerprint to continue")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK
                | BiometricManager.Authenticators.DEVICE_CREDENTIAL)
                .build();
        // The title and subtitle set above are the only text shown in the system dialog.
        prompt.authenticate(info);
    }
}
