/*
 * Starts MainActivity under Robolectric in two cases. With an empty cache and the host serving its
 * site folder, the fallback shows first and the served config replaces it after the refresh. With
 * a freshly seeded cache, the cached URL and name show without any host.
 */
package com.sylerex.coderplex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Clears the singleton so it does not keep an earlier test's application or cache.
        ConfigHostProcess.resetManager();
    }

    @Test
    public void emptyCacheOpensFallbackThenServedConfig() throws Exception {
        ConfigHostProcess host = ConfigHostProcess.start(new File("stubs/site"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
            // Checked before the refresh finishes: the fallback URL under the title Portal, with
            // no logo cached yet.
            assertEquals("Portal | " + RemoteConfigManager.LOCAL_FALLBACK_URL + " | no logo",
                    ConfigHostProcess.describe(activity));
            ConfigHostProcess.awaitRefresh();
            // After the refresh, the served URL, the served name and the downloaded 240x80 logo
            // replace the fallback.
            assertEquals("Portal Site | https://app.portal-site.example/index.php | logo 240x80",
                    ConfigHostProcess.describe(activity));
        } finally {
            host.stop();
        }
    }

    @Test
    public void cachedConfigOpensItsUrlUnderItsName() {
        long now = System.currentTimeMillis();
        // Setting cfg_last_attempt to now puts the start-up refresh inside the cooldown, so no
        // host is needed. No logo has been cached, so the screen shows none.
        RuntimeEnvironment.getApplication().getSharedPreferences("app_remote_config", Context.MODE_PRIVATE).edit()
                .putString("cfg_website_url", "https://shop.example.com/start")
                .putString("cfg_app_name", "Shop")
                .putLong("cfg_saved_at", now)
                .putLong("cfg_last_attempt", now)
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        assertEquals("Shop | https://shop.example.com/start | no logo", ConfigHostProcess.describe(activity));
    }
}
