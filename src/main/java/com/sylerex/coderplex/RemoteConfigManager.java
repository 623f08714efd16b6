/*
 * Keeps the app's destination URL, name and branding image URLs in a SharedPreferences cache and
 * refreshes them from an ordered list of HTTPS endpoints on a daemon thread. Startup reads go
 * through getStartupConfig, which revalidates the cached fields or falls back to a fixed config
 * when no usable URL is stored. refreshAsync first asks shouldRefreshConfig whether the throttle
 * allows a network attempt. It then walks the endpoints with download and passes each body to
 * parseAndValidate. On the first enabled, valid result it calls save, storeValidatorHeaders and
 * the branding cache. The stored ETag, Last-Modified and saved-at time feed the next download as a
 * conditional GET, and the last-attempt time feeds the throttle.
 */
package com.sylerex.coderplex;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Remote app-config manager.
 *
 * The website URL comes from a hosted config, not a hardcoded constant.
 * The last-good config is served from cache with zero delay; a background
 * refresh updates the cache.
 *
 * Trust model (TLS-only):
 *   The config is fetched over HTTPS. It is validated and STORED, but never
 *   executed.
 *
 * Hardening:
 *   * Multi-endpoint failover ({@link #CONFIG_ENDPOINTS}) — one bad or
 *     unreachable endpoint does not stop the refresh.
 *   * JSON is parsed and schema-validated on the refresh thread.
 *       - destination URL (website_url): HTTPS only (https://), length-
 *         bounded, control-char rejected, host must contain a dot, not be
 *         localhost, not end in .local, and carry no userinfo.
 *       - branding URLs: must be HTTPS and pass the same host policy.
 *       - app_name is sanitized (control chars stripped, length capped).
 *   * Invalid config is rejected wholesale; last-known-good cache is kept.
 *   * Throttled refresh: no hammering on flaky networks.
 */
public class RemoteConfigManager {

    private static final String TAG = "RemoteConfig";
    public static final String CONFIG_URL = "https://app.portal-site.example/app/app-config.json";

    /** Endpoints are probed in order until one yields a usable result. */
    private static final String[] CONFIG_ENDPOINTS = {
        "https://app.portal-site.example/app/app-config.json",
        "https://www.app.portal-site.example/app-config.json",
        "https://app.portal-site.example/app/app-config.json"
    };

    // Age after which the cached config is refreshed in the background.
    public static final long REFRESH_INTERVAL_MS       = 6L * 60L * 60L * 1000L;  // 6h

    // Minimum interval between foreground config checks.
    public static final long FOREGROUND_CHECK_INTERVAL_MS          = 3L * 60L * 1000L;  // 3m
    /**
     * Cooldown used by shouldRefreshConfig: a non-forced refresh within 60 seconds of the previous
     * attempt is refused, whether that attempt succeeded or failed.
     */
    private static final long MIN_RETRY_INTERVAL_MS                = 60L * 1000L;
    /**
     * Upper bound on the body, checked against Content-Length, against the running byte count
     * while streaming, and against the trimmed character length in parseAndValidate.
     */
    private static final int MAX_BODY_BYTES = 64 * 1024;
    private static final int MAX_APP_NAME_LEN = 40;
    /**
     * A URL longer than 2048 characters after trimming fails isValidHttpsUrl.
     */
    private static final int MAX_URL_LEN = 2048;
    /**
     * A version outside 1 to 1,000,000 makes parseAndValidate reject the whole document.
     */
    private static final int MAX_VERSION = 1_000_000;
    /**
     * Both timeouts apply per endpoint, so one pass over all endpoints can take well beyond ten
     * seconds before the callback fires.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 10_000;

    /**
     * Used when no cached config is usable, as the websiteUrl substituted for null in AppConfig,
     * and as the origin source of last resort in siteOrigin.
     */
    public static final String LOCAL_FALLBACK_URL = "https://app.portal-site.example/home.php";

    /**
     * Immutable snapshot of one config; the constructor replaces null strings with the fallback
     * URL or empty strings, so readers never see null fields.
     */
    public static class AppConfig {
        public final int version;
        public final boolean enabled;
        public final String websiteUrl;
        public final String appName;
        public final String appLogo;
        public final String appIcon;
        public final boolean valid;
        public final long savedAt;

        public AppConfig(int version, boolean enabled, String websiteUrl, String appName,
                         String appLogo, String appIcon, boolean valid, long savedAt) {
            this.version = version;
            this.enabled = enabled;
            this.websiteUrl = websiteUrl != null ? websiteUrl : LOCAL_FALLBACK_URL;
            this.appName = appName != null ? appName : "";
            this.appLogo = appLogo != null ? appLogo : "";
            this.appIcon = appIcon != null ? appIcon : "";
            this.valid = valid;
            this.savedAt = savedAt;
        }

        /**
         * Disabled, invalid, version 0 and savedAt 0, which sets it apart from configs built by
         * getCachedConfig or parseAndValidate, where valid is true and version is at least 1.
         */
        public static AppConfig localFallback() {
            return new AppConfig(0, false, LOCAL_FALLBACK_URL, "", "", "", false, 0L);
        }
    }

    /**
     * Called synchronously on the caller's thread when the throttle skips the refresh, otherwise
     * on the remote-config thread; the config passed may be null when nothing usable is cached.
     */
    public interface Callback {
        void onResult(AppConfig config);
    }

    /**
     * One private preferences file; getCachedConfig reads the individual fields, while cfg_json
     * only holds a serialized copy written by save.
     */
    private static final String PREFS = "app_remote_config";
    private static final String K_VERSION = "cfg_version";
    private static final String K_ENABLED = "cfg_enabled";
    private static final String K_URL = "cfg_website_url";
    private static final String K_NAME = "cfg_app_name";
    private static final String K_LOGO = "cfg_app_logo";
    private static final String K_ICON = "cfg_app_icon";
    private static final String K_JSON = "cfg_json";
    private static final String K_SAVED_AT = "cfg_saved_at";
    /**
     * Time of the last network attempt, written after every refresh run whatever its outcome and
     * read by the throttle.
     */
    private static final String K_LAST_ATTEMPT = "cfg_last_attempt";
    /**
     * The validator pair plus the endpoint it came from; download sends the validators back only
     * to that same endpoint.
     */
    private static final String K_ETAG = "cfg_etag";
    private static final String K_ETAG_URL = "cfg_etag_url";
    private static final String K_LAST_MODIFIED = "cfg_last_modified";

    /**
     * volatile so the double-checked locking in get publishes a fully built instance to other
     * threads.
     */
    private static volatile RemoteConfigManager instance;
    private final Context appContext;

    private RemoteConfigManager(Context context) {
        // Holding the application context keeps the singleton from retaining an Activity passed in
        // by a caller.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Returns null for a null context when no instance exists yet; once created, the context
     * argument is ignored and the first instance is returned.
     */
    public static RemoteConfigManager get(Context context) {
        if (instance == null && context != null) {
            synchronized (RemoteConfigManager.class) {
                if (instance == null) {
                    instance = new RemoteConfigManager(context);
                }
            }
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public AppConfig getStartupConfig() {
        // Never returns null: an empty cache or a stored URL that fails validation yields
        // localFallback, whose valid flag is false.
        AppConfig cached = getCachedConfig();
        if (cached != null) return cached;
        return AppConfig.localFallback();
    }

    /**
     * Rebuilds the config from stored fields with the same URL and name checks as
     * parseAndValidate; a missing or failing website URL returns null, while a bad logo or icon
     * only becomes empty.
     */
    public AppConfig getCachedConfig() {
        try {
            SharedPreferences p = prefs();
            String url = p.getString(K_URL, null);
            if (!isValidHttpsUrl(url)) return null;
            // A missing or non-positive stored version reads as 1, matching the default in
            // parseAndValidate.
            int version = p.getInt(K_VERSION, 1);
            if (version < 1) version = 1;
            String name = sanitizeAppName(p.getString(K_NAME, ""));
            String logo = p.getString(K_LOGO, "");
            if (!isValidHttpsUrl(logo)) logo = "";
            String icon = p.getString(K_ICON, "");
            if (!isValidHttpsUrl(icon)) icon = "";
            return new AppConfig(version, p.getBoolean(K_ENABLED, true),
                url, name, logo, icon, true, p.getLong(K_SAVED_AT, 0L));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Empty when there is no usable cached config, even if a name was stored beside an invalid
     * URL.
     */
    public String getCachedAppName() {
        AppConfig c = getCachedConfig();
        return c == null ? "" : c.appName;
    }

    /**
     * The JSON copy is built separately so a serialization failure still lets the individual
     * fields be written, with cfg_json left empty.
     */
    private void save(AppConfig c) {
        String json = "";
        try {
            JSONObject j = new JSONObject();
            j.put("version", c.version);
            j.put("enabled", c.enabled);
            j.put("website_url", c.websiteUrl);
            j.put("app_name", c.appName);
            j.put("app_logo", c.appLogo);
            j.put("app_icon", c.appIcon);
            json = j.toString();
        } catch (Throwable ignored) {}
        try {
            // saved-at is the write time, not c.savedAt; download and the throttle measure the
            // 6-hour freshness from it.
            prefs().edit()
                .putInt(K_VERSION, c.version)
                .putBoolean(K_ENABLED, c.enabled)
                .putString(K_URL, c.websiteUrl)
                .putString(K_NAME, c.appName)
                .putString(K_LOGO, c.appLogo)
                .putString(K_ICON, c.appIcon)
                .putString(K_JSON, json)
                .putLong(K_SAVED_AT, System.currentTimeMillis())
                .apply();
        } catch (Throwable t) {
            Log.w(TAG, "Could not cache remote config: " + t.getMessage());
        }
    }

    /** Background refresh, throttled. Never blocks the caller. */
    public void refreshAsync(boolean force, Callback callback) {
        // The throttle check reads preferences on the caller's thread; only the network work moves
        // to the background.
        long now = System.currentTimeMillis();
        long lastAttempt = prefs().getLong(K_LAST_ATTEMPT, 0L);
        long savedAt = prefs().getLong(K_SAVED_AT, 0L);
        if (!shouldRefreshConfig(now, lastAttempt, savedAt, force)) {
            // When throttled, the callback runs at once on the caller's thread with the cached
            // config, which may be null.
            if (callback != null) callback.onResult(getCachedConfig());
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                AppConfig result = null;
                try {
                    // Try each endpoint until one returns a valid config, a 304,
                    // or a config disabled by the server.
                    for (int i = 0; i < CONFIG_ENDPOINTS.length; i++) {
                        String endpoint = CONFIG_ENDPOINTS[i];
                        FetchResult fetched = null;
                        try {
                            fetched = download(endpoint);
                        } catch (Throwable ignored) {}
                        // A null result covers HTTP errors, oversized bodies, timeouts and
                        // exceptions alike; each one moves on to the next endpoint.
                        if (fetched == null) {
                            Log.w(TAG, "Config endpoint unreachable ("
                                + (i + 1) + "/" + CONFIG_ENDPOINTS.length
                                + "): " + endpoint);
                            continue;
                        }
                        // A 304 means the cache is current, so the loop stops without saving;
                        // result stays null and the callback receives the cached config.
                        if (fetched.notModified) {
                            Log.d(TAG, "Config unchanged (304) at " + endpoint);
                            break;
                        }
                        if (fetched.body == null) continue;
                        AppConfig parsed = parseAndValidate(fetched.body);
                        if (parsed == null) {
                            Log.w(TAG, "Config invalid at " + endpoint + " - trying next endpoint");
                            continue;
                        }
                        // A config with enabled false stops the loop and is neither saved nor
                        // returned, so the previously cached config keeps being served.
                        if (!parsed.enabled) {
                            Log.d(TAG, "Remote config disabled by server");
                            break;
                        }
                        // The config fields are written before the validators and branding, and
                        // the branding calls catch their own failures, so a branding error cannot
                        // skip the cache update.
                        save(parsed);
                        storeValidatorHeaders(fetched, endpoint);
                        safeEnsureBranding(parsed.appLogo, BrandingImageCache.SLOT_LOGO);
                        safeEnsureBranding(parsed.appIcon, BrandingImageCache.SLOT_ICON);
                        result = parsed;
                        Log.d(TAG, "Remote config updated via " + endpoint + ": " + parsed.websiteUrl);
                        break;
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "Remote config refresh failed: " + t.getMessage());
                } finally {
                    try {
                        // Written in finally so that a failed run, or one ending in an exception,
                        // still starts the 60-second cooldown.
                        prefs().edit().putLong(K_LAST_ATTEMPT, System.currentTimeMillis()).apply();
                    } catch (Throwable ignored) {}
                }
                if (callback != null) {
                    try {
                        // On success the parsed config is passed; after a 304, a disabled config
                        // or a failure the cache is re-read instead.
                        callback.onResult(result != null ? result : getCachedConfig());
                    } catch (Throwable ignored) {}
                }
            }
        }, "remote-config");
        // Daemon so a pending refresh does not keep the JVM from exiting.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Ties the validators to their endpoint so download can tell whether they apply; missing
     * headers are stored as empty strings, which download treats as absent.
     */
    private void storeValidatorHeaders(FetchResult fetched, String endpoint) {
        try {
            SharedPreferences.Editor e = prefs().edit();
            e.putString(K_ETAG, fetched.etag != null ? fetched.etag : "");
            e.putString(K_ETAG_URL, endpoint != null ? endpoint : "");
            e.putString(K_LAST_MODIFIED,
                fetched.lastModified != null ? fetched.lastModified : "");
            e.apply();
        } catch (Throwable t) {}
    }

    /** Ordered copy of the config endpoints. */
    public static String[] configEndpoints() {
        // A clone, so callers cannot change the order refreshAsync walks.
        return CONFIG_ENDPOINTS.clone();
    }

    private void safeEnsureBranding(String url, String type) {
        // Blank URLs, which parseAndValidate produces for missing or rejected branding links, skip
        // the branding cache call.
        if (url == null || url.trim().isEmpty()) return;
        try {
            BrandingImageCache.ensure(appContext, url, type);
        } catch (Throwable t) {
            Log.w(TAG, "Branding cache update failed: " + t.getMessage());
        }
    }

    private static final class FetchResult {
        final String body;        // null when notModified
        final boolean notModified;
        final String etag;        // null when header absent
        final String lastModified;// null when header absent
        FetchResult(String body, boolean notModified, String etag, String lastModified) {
            this.body = body; this.notModified = notModified;
            this.etag = etag; this.lastModified = lastModified;
        }
    }

    private FetchResult download(String urlString) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            URL endpoint = new URL(urlString);
            connection = (HttpURLConnection) endpoint.openConnection();
            // Redirects are followed inside getResponseCode, so the status and headers read below
            // come from the final response.
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cache-Control", "no-cache, no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "AppClient-Android/1.0");

            // Conditional GET: send the stored validators only for the same
            // endpoint and only within the refresh TTL, so a stale cache always
            // re-fetches a full 200 body.
            String prevEtag = prefs().getString(K_ETAG, "");
            String prevLastModified = prefs().getString(K_LAST_MODIFIED, "");
            String prevEtagUrl = prefs().getString(K_ETAG_URL, "");
            boolean validatorsForThisEndpoint = prevEtagUrl != null && prevEtagUrl.equals(urlString);
            long savedAt = prefs().getLong(K_SAVED_AT, 0L);
            // Example: config saved 2 hours ago from this endpoint with a stored ETag sends
            // If-None-Match; at 7 hours, or for another endpoint, nothing is sent. A non-forced
            // refresh only runs after 6 hours, so only forced refreshes send validators.
            boolean validatorsFresh = validatorsForThisEndpoint
                && prevEtag != null && !prevEtag.isEmpty()
                && savedAt > 0L
                && (System.currentTimeMillis() - savedAt) < REFRESH_INTERVAL_MS;
            if (validatorsFresh) {
                connection.setRequestProperty("If-None-Match", prevEtag);
                // If-Modified-Since is only added alongside an ETag; a stored Last-Modified
                // without an ETag sends neither header.
                if (prevLastModified != null && !prevLastModified.isEmpty()) {
                    connection.setRequestProperty("If-Modified-Since", prevLastModified);
                }
            }

            int status = connection.getResponseCode();
            String newEtag = connection.getHeaderField("ETag");
            String newLastModified = connection.getHeaderField("Last-Modified");

            // A 304 carries no body; the new headers go into the FetchResult, but refreshAsync
            // does not store them.
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                Log.d(TAG, "Config unchanged (304)");
                return new FetchResult(null, true, newEtag, newLastModified);
            }
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Config HTTP error: " + status);
                return null;
            }
            // getContentLength returns -1 when the length is unknown or too large for an int,
            // which passes this check; the streaming count below then enforces the limit.
            long contentLength = connection.getContentLength();
            if (contentLength > MAX_BODY_BYTES) {
                Log.w(TAG, "Config too large: " + contentLength);
                return null;
            }
            inputStream = new BufferedInputStream(connection.getInputStream());
            ByteArrayOutputStream bo = new ByteArrayOutputStream(4096);
            byte[] buffer = new byte[4096];
            int bytesRead;
            int total = 0;
            // Reads until end of stream; the running total rejects the body as soon as it passes
            // 64 KiB, before the excess bytes are buffered.
            while ((bytesRead = inputStream.read(buffer)) > 0) {
                total += bytesRead;
                if (total > MAX_BODY_BYTES) {
                    Log.w(TAG, "Config exceeded size limit");
                    return null;
                }
                bo.write(buffer, 0, bytesRead);
            }
            // Decoded as UTF-8 whatever charset the response headers name.
            return new FetchResult(new String(bo.toByteArray(), "UTF-8"), false, newEtag, newLastModified);
        } catch (Throwable t) {
            Log.w(TAG, "Config download error: " + t.getMessage());
            return null;
        } finally {
            // Cleanup runs on every path, including the early returns for 304, HTTP errors and
            // oversized bodies.
            try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) {}
            try { if (connection != null) connection.disconnect(); } catch (Exception ignored) {}
        }
    }

    // ================================================================
    //  Parse + validation (returns null = reject)
    // ================================================================

    public static AppConfig parseAndValidate(String json) {
        // A missing or invalid website_url, an out-of-range version or unparsable JSON rejects the
        // whole document, while bad branding URLs are only blanked.
        if (json == null) return null;
        String trimmed = json.trim();
        if (trimmed.isEmpty() || trimmed.length() > MAX_BODY_BYTES) return null;
        try {
            JSONObject j = new JSONObject(trimmed);
            int version = j.optInt("version", 1);
            if (version < 1 || version > MAX_VERSION) return null;
            boolean enabled = j.optBoolean("enabled", true);
            String url = optString(j, "website_url");
            if (!isValidHttpsUrl(url)) return null;
            String name = sanitizeAppName(optString(j, "app_name"));
            String logo = optString(j, "app_logo");
            if (!isValidHttpsUrl(logo)) logo = "";
            String icon = optString(j, "app_icon");
            if (!isValidHttpsUrl(icon)) icon = "";
            // savedAt here is the parse time; save stores its own timestamp instead.
            return new AppConfig(version, enabled, url, name, logo, icon, true,
                System.currentTimeMillis());
        } catch (Throwable t) {
            Log.w(TAG, "Invalid remote config JSON");
            return null;
        }
    }

    /**
     * A missing key gives an empty string, which then fails isValidHttpsUrl or sanitizes to empty;
     * surrounding whitespace is removed before validation.
     */
    private static String optString(JSONObject j, String key) {
        try {
            String v = j.optString(key, "");
            return v != null ? v.trim() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    public static boolean isValidHttpsUrl(String value) {
        if (value == null) return false;
        String v = value.trim();
        if (v.length() < 12 || v.length() > MAX_URL_LEN) return false;
        if (!v.toLowerCase(Locale.ROOT).startsWith("https://")) return false;
        if (containsControlChars(v)) return false;
        try {
            URI u = new URI(v);
            String scheme = u.getScheme();
            if (scheme == null || !"https".equalsIgnoreCase(scheme)) return false;
            // getHost returns null when the authority cannot be parsed as a host name, for example
            // one containing an underscore, so such URLs fail.
            String host = u.getHost();
            if (host == null) return false;
            host = host.trim().toLowerCase(Locale.ROOT);
            if (host.length() < 3) return false;
            if (host.indexOf('.') < 0) return false;
            if ("localhost".equals(host)) return false;
            if (host.endsWith(".local")) return false;
            if (u.getUserInfo() != null) return false;
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    /**
     * The site origin ("https://host") for a URL, or "" if it isn't an
     * https:// URL whose host contains a dot and is neither localhost nor
     * *.local.
     */
    public static String originOf(String url) {
        if (url == null) return "";
        String v = url.trim();
        if (v.isEmpty() || !v.toLowerCase(Locale.ROOT).startsWith("https://")) return "";
        try {
            URI u = new URI(v);
            String scheme = u.getScheme();
            String host = u.getHost();
            if (scheme == null || host == null) return "";
            if (!"https".equalsIgnoreCase(scheme)) return "";
            host = host.trim().toLowerCase(Locale.ROOT);
            if (host.length() < 3 || host.indexOf('.') < 0
                    || "localhost".equals(host) || host.endsWith(".local")) return "";
            return "https://" + host;
        } catch (Throwable t) {
            return "";
        }
    }

    /** Origin of the cached config's website URL, or of LOCAL_FALLBACK_URL
     *  when no usable cached config exists. */
    public static String siteOrigin(Context context) {
        // An exception or an empty origin falls back to the origin of LOCAL_FALLBACK_URL, as does
        // a null context when no instance exists yet.
        String origin = "";
        try {
            RemoteConfigManager m = get(context);
            if (m != null) {
                AppConfig cfg = m.getCachedConfig();
                if (cfg != null) origin = originOf(cfg.websiteUrl);
            }
        } catch (Throwable ignored) {
            // fall through to the LOCAL_FALLBACK origin
        }
        if (origin == null || origin.isEmpty()) {
            origin = originOf(LOCAL_FALLBACK_URL);
        }
        return origin != null ? origin : "";
    }

    /**
     * Example: two spaces, "My", a tab, "App", a U+0001 character, a space, "X" in double quotes
     * and a space become "My App X"; the tab and quotes turn into spaces, U+0001 is dropped, the
     * ends are trimmed and the double space collapses.
     */
    public static String sanitizeAppName(String value) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\n' || c == '\r' || c == '\t' || c == '"' || c == '\'') {
                sb.append(' ');
                continue;
            }
            if (c < ' ' || c == 127) continue;
            sb.append(c);
        }
        String s = sb.toString().trim().replaceAll("\\s{2,}", " ");
        // Cutting at 40 characters can leave a trailing space, so the result is trimmed again and
        // may end up shorter than 40.
        if (s.length() > MAX_APP_NAME_LEN) s = s.substring(0, MAX_APP_NAME_LEN).trim();
        return s;
    }

    /**
     * Every character below space, and DEL (127), counts as a control character; anything above
     * 127 is allowed.
     */
    private static boolean containsControlChars(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < ' ' || c == 127) return true;
        }
        return false;
    }

    /**
     * Pure throttle decision.
     *
     * Rules:
     * 1. force = true -> allow immediately.
     * 2. Enforce a minimum cooldown between network attempts.
     * 3. Allow refresh when nothing was saved yet, or when REFRESH_INTERVAL_MS
     *    has elapsed since the last saved config.
     */
    public static boolean shouldRefreshConfig(
            long now,
            long lastAttemptAt,
            long lastSuccessAt,
            boolean force
    ) {
        // Example with the config saved 7 hours ago: a last attempt 30 seconds ago refuses, one 2
        // minutes ago allows; with the config saved 5 hours ago both refuse. force skips the
        // cooldown and the age check.
        if (force) return true;

        // Never hammer the network during failure loops.
        if (lastAttemptAt > 0L && (now - lastAttemptAt) < MIN_RETRY_INTERVAL_MS) {
            return false;
        }

        // With nothing saved yet (0) a refresh is allowed once the cooldown has passed, so a
        // device without a cache retries at most once a minute.
        if (lastSuccessAt <= 0L) return true;

        // Strictly greater, so a config exactly 6 hours old is not refreshed yet.
        return (now - lastSuccessAt) > REFRESH_INTERVAL_MS;
    }
}
