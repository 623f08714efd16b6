package com.sylerex.coderplex;

import static com.sylerex.coderplex.RemoteConfigManager.isValidHttpsUrl;
import static com.sylerex.coderplex.RemoteConfigManager.originOf;
import static com.sylerex.coderplex.RemoteConfigManager.parseAndValidate;
import static com.sylerex.coderplex.RemoteConfigManager.sanitizeAppName;
import static com.sylerex.coderplex.RemoteConfigManager.shouldRefreshConfig;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigRulesTest {

    private static final long MINUTE = 60_000L;
    private static final long HOUR = 60 * MINUTE;

    @Before
    public void setUp() throws Exception {
        ConfigHostProcess.resetManager();
    }

    @Test
    public void parseAndValidateRejectsTheWholeDocumentOrBlanksBranding() {
        RemoteConfigManager.AppConfig c = parseAndValidate("{\"website_url\":\" https://shop.example.com/a \","
                + "\"app_name\":\"  Shop\\tOne \",\"app_logo\":\"http://shop.example.com/l.png\","
                + "\"app_icon\":\"https://cdn.example.com/i.png\"}");
        assertEquals(1, c.version);
        assertTrue(c.enabled && c.valid);
        assertEquals("https://shop.example.com/a", c.websiteUrl);
        assertEquals("Shop One", c.appName);
        assertEquals("", c.appLogo);
        assertEquals("https://cdn.example.com/i.png", c.appIcon);
        assertFalse(parseAndValidate("{\"version\":1000000,\"enabled\":false,"
                + "\"website_url\":\"https://shop.example.com\"}").enabled);

        assertNull(parseAndValidate("{\"website_url\":\"http://shop.example.com\"}"));
        assertNull(parseAndValidate("{\"version\":0,\"website_url\":\"https://shop.example.com\"}"));
        assertNull(parseAndValidate("{\"version\":1000001,\"website_url\":\"https://shop.example.com\"}"));
        assertNull(parseAndValidate("{\"website_url\":"));
        assertNull(parseAndValidate("  "));
    }

    @Test
    public void isValidHttpsUrlAppliesTheHostPolicy() {
        assertTrue(isValidHttpsUrl("HTTPS://shop.example.com/path?q=1"));
        assertFalse(isValidHttpsUrl("http://shop.example.com/"));
        assertFalse(isValidHttpsUrl("https://localhost/x"));
        assertFalse(isValidHttpsUrl("https://printer.local/x"));
        assertFalse(isValidHttpsUrl("https://intranet/x"));
        assertFalse(isValidHttpsUrl("https://user:pw@shop.example.com/"));
        assertFalse(isValidHttpsUrl("https://my_shop.example.com/"));
        assertFalse(isValidHttpsUrl("https://shop.example.com/a\u0007b"));
        String base = "https://shop.example.com/";
        assertTrue(isValidHttpsUrl(base + "a".repeat(2048 - base.length())));
        assertFalse(isValidHttpsUrl(base + "a".repeat(2049 - base.length())));
    }

    @Test
    public void sanitizeAppNameStripsControlsAndCutsAtForty() {
        assertEquals("My App X", sanitizeAppName("  My\tApp\u0001 \"X\" "));
        assertEquals("a".repeat(39), sanitizeAppName("a".repeat(39) + " bcd"));
        assertEquals("", sanitizeAppName(null));
    }

    @Test
    public void siteOriginComesFromTheCachedConfigOrTheFallback() {
        assertEquals("https://shop.example.com", originOf(" https://Shop.Example.com:8443/a?b "));
        assertEquals("", originOf("http://shop.example.com/"));
        assertEquals("", originOf("https://box.local/"));

        Context app = RuntimeEnvironment.getApplication();
        assertEquals("https://app.portal-site.example", RemoteConfigManager.siteOrigin(null));
        assertEquals("https://app.portal-site.example", RemoteConfigManager.siteOrigin(app));
        app.getSharedPreferences("app_remote_config", Context.MODE_PRIVATE).edit()
                .putString("cfg_website_url", "https://shop.example.com/start").commit();
        assertEquals("https://shop.example.com", RemoteConfigManager.siteOrigin(app));
    }

    @Test
    public void shouldRefreshConfigHonoursForceCooldownAndAge() {
        long now = 100 * HOUR;
        assertTrue(shouldRefreshConfig(now, now - 1000, now - HOUR, true));
        assertFalse(shouldRefreshConfig(now, now - MINUTE / 2, now - 7 * HOUR, false));
        assertTrue(shouldRefreshConfig(now, now - 2 * MINUTE, now - 7 * HOUR, false));
        assertFalse(shouldRefreshConfig(now, now - 2 * MINUTE, now - 5 * HOUR, false));
        assertFalse(shouldRefreshConfig(now, now - 2 * MINUTE, now - 6 * HOUR, false));
        assertTrue(shouldRefreshConfig(now, now - MINUTE, 0L, false));
        assertTrue(shouldRefreshConfig(now, 0L, 0L, false));
    }
}
