/*
 * Runs one host process on a temporary folder for the whole class. Each test resets the manager,
 * clears the served files, writes the JSON and PNGs it needs, and then calls refreshAsync or
 * ensure. The host's log grows across tests, so a test records its size before acting and counts
 * only the later lines.
 */
package com.sylerex.coderplex;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** refreshAsync and BrandingImageCache.ensure against stubs/ConfigHost.java on a folder each test fills. */
@RunWith(RobolectricTestRunner.class)
public class ConfigHostTest {

    /**
     * Base URL whose paths map onto the site folder. Every served config points its logo and icon
     * here.
     */
    private static final String HOST = "https://app.portal-site.example/";
    private static File site;
    /**
     * Started once per class, so its log still holds the request lines of earlier tests.
     */
    private static ConfigHostProcess host;

    private final Context app = RuntimeEnvironment.getApplication();
    private RemoteConfigManager manager;

    @BeforeClass
    public static void startHost() throws Exception {
        site = Files.createTempDirectory("site").toFile();
        host = ConfigHostProcess.start(site);
    }

    @AfterClass
    public static void stopHost() throws Exception {
        host.stop();
    }

    @Before
    public void setUp() throws Exception {
        ConfigHostProcess.resetManager();
        // Fetched after the reset so the manager is bound to this test's application.
        manager = RemoteConfigManager.get(app);
        // Deletes both config paths and both images so no earlier test's files answer. The app
        // folder is then recreated because Files.write does not create parent folders.
        for (String path : new String[] {"app/app-config.json", "app-config.json", "app/logo.png", "app/icon.png"}) {
            new File(site, path).delete();
        }
        new File(site, "app").mkdirs();
    }

    /**
     * Builds the JSON by concatenation, so url and name must contain no quote or backslash. Logo
     * and icon always point at app/logo.png and app/icon.png, which a test may or may not have
     * written.
     */
    private static void serve(String path, String url, String name, boolean enabled) throws Exception {
        Files.write(new File(site, path).toPath(), ("{\"enabled\":" + enabled + ",\"website_url\":\"" + url
                + "\",\"app_name\":\"" + name + "\",\"app_logo\":\"" + HOST + "app/logo.png\","
                + "\"app_icon\":\"" + HOST + "app/icon.png\"}").getBytes());
    }

    /**
     * The AtomicReference carries a value set on the refresh thread. awaitRefresh joins that
     * thread and runs what it posted to the UI thread, so a null return means the callback never
     * fired.
     */
    private RemoteConfigManager.AppConfig refresh(boolean force) throws Exception {
        AtomicReference<RemoteConfigManager.AppConfig> result = new AtomicReference<>();
        manager.refreshAsync(force, result::set);
        ConfigHostProcess.awaitRefresh();
        return result.get();
    }

    private static List<String> requestsSince(int count) throws Exception {
        List<String> lines = host.lines();
        return lines.subList(count, lines.size());
    }

    @Test
    public void forcedRefreshSavesTheServedConfigAndBranding() throws Exception {
        serve("app/app-config.json", "https://shop.example.com/a", "Shop", true);
        BrandingImageCacheTest.writePng(new File(site, "app/logo.png"), 120, 40);
        BrandingImageCacheTest.writePng(new File(site, "app/icon.png"), 48, 48);

        assertEquals("https://shop.example.com/a", refresh(true).websiteUrl);
        assertEquals("https://shop.example.com/a", manager.getStartupConfig().websiteUrl);
        assertEquals("Shop", manager.getCachedAppName());
        assertEquals(120, BrandingImageCache.getLogoBitmap(app).getWidth());
        assertEquals(48, BrandingImageCache.getSlotBitmap(app, BrandingImageCache.SLOT_ICON).getWidth());
    }

    @Test
    public void aMissingOrInvalidFirstEndpointMovesOnToTheNext() throws Exception {
        serve("app-config.json", "https://shop.example.com/second", "Second", true);
        int seen = host.lines().size();
        assertEquals("https://shop.example.com/second", refresh(true).websiteUrl);
        assertEquals(Arrays.asList("GET /app/app-config.json -> 404", "GET /app-config.json -> 200"),
                requestsSince(seen).subList(0, 2));

        // An http website URL makes the first document invalid, and the manager then moves on
        // exactly as it does after a 404.
        serve("app/app-config.json", "http://shop.example.com/insecure", "First", true);
        serve("app-config.json", "https://shop.example.com/next", "Next", true);
        assertEquals("https://shop.example.com/next", refresh(true).websiteUrl);
    }

    @Test
    public void aDisabledConfigKeepsTheCachedOne() throws Exception {
        serve("app/app-config.json", "https://shop.example.com/a", "Shop", true);
        refresh(true);
        serve("app/app-config.json", "https://shop.example.com/b", "Off", false);
        // A disabled document is not saved: the earlier URL and name stay in the cache and come
        // back as the result.
        assertEquals("https://shop.example.com/a", refresh(true).websiteUrl);
        assertEquals("Shop", manager.getCachedAppName());
    }

    @Test
    public void aSecondForcedRefreshSendsTheEtagAndGets304() throws Exception {
        serve("app/app-config.json", "https://shop.example.com/a", "Shop", true);
        refresh(true);
        long savedAt = manager.getCachedConfig().savedAt;
        // The short sleep makes any re-save get a different savedAt. An equal savedAt therefore
        // shows the 304 reused the cached config, and the single log line shows no branding
        // request followed.
        Thread.sleep(5);
        int seen = host.lines().size();
        RemoteConfigManager.AppConfig again = refresh(true);
        assertEquals(Arrays.asList("GET /app/app-config.json -> 304"), requestsSince(seen));
        assertEquals("https://shop.example.com/a", again.websiteUrl);
        assertEquals(savedAt, again.savedAt);
    }

    @Test
    public void aNonForcedRefreshWithinTheCooldownAnswersFromTheCache() throws Exception {
        serve("app/app-config.json", "https://shop.example.com/a", "Shop", true);
        refresh(true);
        int seen = host.lines().size();
        AtomicReference<RemoteConfigManager.AppConfig> result = new AtomicReference<>();
        // Within the cooldown the callback fires before refreshAsync returns, so the result is
        // read before waiting. After waiting, zero new log lines confirm no request was made.
        manager.refreshAsync(false, result::set);
        assertEquals("https://shop.example.com/a", result.get().websiteUrl);
        ConfigHostProcess.awaitRefresh();
        assertEquals(0, requestsSince(seen).size());
    }

    @Test
    public void ensureCachesAnImageAndKeepsItWhenTheNextIsNot() throws Exception {
        BrandingImageCacheTest.writePng(new File(site, "app/logo.png"), 120, 40);
        // The icon path serves HTML labelled as image/png.
        Files.write(new File(site, "app/icon.png").toPath(), "<html>not an image</html>".getBytes());
        BrandingImageCache.ensure(app, HOST + "app/logo.png", BrandingImageCache.SLOT_LOGO);
        assertEquals(40, BrandingImageCache.getLogoBitmap(app).getHeight());

        // Saved into the logo slot, the non-image does not replace the cached logo, which keeps
        // its height of 40.
        BrandingImageCache.ensure(app, HOST + "app/icon.png", BrandingImageCache.SLOT_LOGO);
        assertEquals(40, BrandingImageCache.getLogoBitmap(app).getHeight());
    }

    @Test
    public void ensureFetchesTheSameUrlOnceAndANewUrlAgain() throws Exception {
        BrandingImageCacheTest.writePng(new File(site, "app/logo.png"), 120, 40);
        BrandingImageCacheTest.writePng(new File(site, "app/icon.png"), 48, 48);
        int seen = host.lines().size();
        BrandingImageCache.ensure(app, HOST + "app/logo.png", BrandingImageCache.SLOT_LOGO);
        BrandingImageCache.ensure(app, HOST + "app/logo.png", BrandingImageCache.SLOT_LOGO);
        // A repeated URL for the same slot is fetched once, and a different URL is fetched again
        // and replaces the image.
        assertEquals(1, requestsSince(seen).size());
        BrandingImageCache.ensure(app, HOST + "app/icon.png", BrandingImageCache.SLOT_LOGO);
        assertEquals(2, requestsSince(seen).size());
        assertEquals(48, BrandingImageCache.getLogoBitmap(app).getWidth());
    }
}
