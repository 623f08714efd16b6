/*
 * Opens a page before any network work by showing the manager's startup config, then starts a
 * non-forced background refresh. When that refresh yields a config whose URL differs from the one
 * loaded, the config is shown again on the UI thread. shownUrl is the state both paths share.
 */
package com.sylerex.coderplex;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Launcher: opens the cached (or fallback) website at once, then lets a throttled background
 * refresh switch to a newly served config.
 */
public class MainActivity extends Activity {

    private WebView webView;
    /**
     * The URL last handed to loadUrl, which the refresh result is compared against.
     */
    private String shownUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        RemoteConfigManager manager = RemoteConfigManager.get(this);
        // Shown first so the page opens without waiting for the network.
        show(manager.getStartupConfig());
        manager.refreshAsync(false, new RemoteConfigManager.Callback() {
            @Override
            public void onResult(final RemoteConfigManager.AppConfig config) {
                if (config == null) return;
                // The callback may run on the refresh thread, and the WebView, title and action
                // bar must be touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the URL is unchanged, show is skipped, so a new name or logo alone
                        // is not applied until a later start.
                        if (!config.websiteUrl.equals(shownUrl)) show(config);
                    }
                });
            }
        });
    }

    private void show(RemoteConfigManager.AppConfig config) {
        shownUrl = config.websiteUrl;
        webView.loadUrl(shownUrl);
        // An empty name leaves the activity's current title in place.
        if (!config.appName.isEmpty()) setTitle(config.appName);
        Bitmap logo = BrandingImageCache.getLogoBitmap(this);
        ActionBar bar = getActionBar();
        // The action bar is left untouched when no cached logo decodes or the window has no action
        // bar.
        if (logo != null && bar != null) {
            bar.setLogo(new BitmapDrawable(getResources(), logo));
            bar.setDisplayUseLogoEnabled(true);
            bar.setDisplayShowHomeEnabled(true);
        }
    }
}
