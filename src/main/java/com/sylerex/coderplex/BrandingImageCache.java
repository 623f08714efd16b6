/*
 * Keeps one downloaded image per named slot in a branding folder under the app cache dir, and
 * hands it back as a Bitmap or as a base64 data URL. ensure validates the URL and skips work when
 * SharedPreferences show the same URL was saved within seven days and the file still exists.
 * Otherwise it downloads to a .tmp file, test-decodes it, swaps it in, and only then records the
 * URL and time. decode serves both the readers and that validity check. The getters and
 * logoDataUrl only read the cache, so they return null or "" until ensure has stored something.
 */
package com.sylerex.coderplex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads remote branding images (logo / icon slots) over HTTPS and caches
 * them under the app's cache dir so they can be rendered without a network
 * round-trip.
 *
 * Only runs for URLs that pass RemoteConfigManager.isValidHttpsUrl; downloaded
 * content is only decoded as an image, never executed.
 */
public class BrandingImageCache {

    private static final String TAG = "RemoteBranding";
    private static final String PREFS = "app_remote_branding";
    private static final String DIR_NAME = "branding";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    /**
     * Enforced twice in downloadTo: once against the declared Content-Length and once against the
     * running byte count.
     */
    private static final int MAX_DOWNLOAD_BYTES = 5 * 1024 * 1024; // 5 MB hard cap
    /**
     * logoDataUrl refuses larger files; base64 adds about a third, so 307,200 bytes become roughly
     * 410,000 characters.
     */
    private static final int MAX_DATA_URL_BYTES = 300 * 1024;      // 300 KB embed cap (logo)
    private static final int MAX_DECODE_DIMEN = 1024;              // safe decode ceiling
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, compared against now minus the saved timestamp in
     * isFresh.
     */
    private static final long MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000L; // 7 days

    public static final String SLOT_ICON = "app_icon";
    public static final String SLOT_LOGO = "app_logo";

    private BrandingImageCache() {}

    /**
     * Goes through the application context so the same preference file is reached whichever
     * Context the caller passes.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Cache file for a slot (even if not yet downloaded). */
    public static File cacheFile(Context ctx, String slot) {
        // Creates the folder when it is missing, so callers can write to the returned file
        // directly. Slot "app_logo" maps to branding/app_logo.img.
        File dir = new File(ctx.getApplicationContext().getCacheDir(), DIR_NAME);
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, slot + ".img");
    }

    private static boolean isFresh(Context ctx, String slot, String url) {
        try {
            SharedPreferences p = prefs(ctx);
            String savedUrl = p.getString(slot + "_url", "");
            long at = p.getLong(slot + "_at", 0L);
            // The default time of 0 means nothing was ever saved, so that slot is never fresh. A
            // different URL for the slot forces a new download even within the seven days.
            return savedUrl != null && savedUrl.equals(url)
                    && at > 0 && (System.currentTimeMillis() - at) <= MAX_AGE_MS
                    && cacheFile(ctx, slot).exists();
        } catch (Throwable ignored) { return false; }
    }

    /** Download + cache a slot image if URL is new or stale. Never throws. */
    public static void ensure(Context ctx, String url, String slot) {
        try {
            if (ctx == null || url == null || slot == null) return;
            if (!RemoteConfigManager.isValidHttpsUrl(url)) return;
            if (isFresh(ctx, slot, url)) return;
            File dest = cacheFile(ctx, slot);
            // Writing to a sibling .tmp file means a failed or bad download never touches the
            // image already in place.
            File tmp = new File(dest.getAbsolutePath() + ".tmp");
            boolean ok = downloadTo(url, tmp);
            // Only files that BitmapFactory can decode replace the cached image; anything else is
            // deleted and the old image stays.
            if (ok && isImage(tmp)) {
                // If the old file cannot be removed, the new one is dropped and prefs are left
                // unchanged, so a later call tries again.
                if (dest.exists() && !dest.delete()) {
                    Log.w(TAG, "Could not replace cached branding image");
                    tmp.delete();
                    return;
                }
                // When rename fails, the bytes are copied instead. copy swallows its own errors.
                if (!tmp.renameTo(dest)) {
                    copy(tmp, dest);
                    tmp.delete();
                }
                // Recorded only after the file is in place. Because isFresh also needs the file to
                // exist, an interruption between steps just leads to another download.
                prefs(ctx).edit()
                        .putString(slot + "_url", url)
                        .putLong(slot + "_at", System.currentTimeMillis())
                        .apply();
                Log.d(TAG, "Branding image cached for slot " + slot);
            } else {
                if (tmp.exists()) tmp.delete();
                Log.w(TAG, "Branding image unavailable, keeping previous/local image");
            }
        } catch (Throwable t) {
            Log.w(TAG, "Branding download failed: " + t.getMessage());
        }
    }

    private static boolean downloadTo(String urlStr, File out) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream fos = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("User-Agent", "SampleClient-Android/1.0");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return false;
            // getContentLength returns -1 when the length is unknown, which passes this check. In
            // that case the loop below enforces the cap.
            int len = conn.getContentLength();
            if (len > MAX_DOWNLOAD_BYTES) return false;
            in = new BufferedInputStream(conn.getInputStream());
            fos = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int read;
            int total = 0;
            while ((read = in.read(buf)) > 0) {
                total += read;
                // The partial file is deleted here. On other failure paths the .tmp file is left
                // for ensure to remove.
                if (total > MAX_DOWNLOAD_BYTES) { fos.close(); out.delete(); return false; }
                fos.write(buf, 0, read);
            }
            fos.flush();
            // A 200 response with an empty body counts as a failure.
            return out.length() > 0;
        } catch (Throwable t) {
            Log.w(TAG, "Image download error: " + t.getMessage());
            return false;
        } finally {
            close(in); close(fos);
            // Runs on every path, including the early returns, so the connection and streams are
            // always released.
            if (conn != null) conn.disconnect();
        }
    }

    private static void close(Closeable c) { if (c != null) { try { c.close(); } catch (Exception ignored) {} } }

    private static void copy(File src, File dst) {
        InputStream in = null; OutputStream out = null;
        try {
            in = new FileInputStream(src); out = new FileOutputStream(dst);
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
        } catch (Throwable ignored) {
        } finally { close(in); close(out); }
    }

    /**
     * Decode a cached file to a Bitmap, downsampled by powers of two while both
     * sides stay at least maxDim (null on failure).
     */
    public static Bitmap decode(File f, int maxDim) {
        try {
            if (f == null || !f.exists() || f.length() <= 0) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass reads only the dimensions and allocates no pixels; it gives the sizes
            // the sample step is chosen from.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            int w = o.outWidth, h = o.outHeight;
            if (w <= 0 || h <= 0) return null;
            int sample = 1;
            if (maxDim > 0) {
                while ((w / (sample * 2)) >= maxDim && (h / (sample * 2)) >= maxDim) sample *= 2;
            }
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            return BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
        } catch (Throwable t) { return null; }
    }

    private static boolean isImage(File f) {
        // A small target keeps the test decode cheap: a 512×512 file reaches sample 8 and decodes
        // at 64×64, and the bitmap is freed right after.
        Bitmap b = decode(f, 64);
        if (b == null) return false;
        try { b.recycle(); } catch (Throwable ignored) {}
        return true;
    }

    /** Best-available logo bitmap from cache (null if none). */
    public static Bitmap getLogoBitmap(Context ctx) {
        if (ctx == null) return null;
        return decode(cacheFile(ctx, SLOT_LOGO), MAX_DECODE_DIMEN);
    }

    /** Best-available slot bitmap from cache (null if none). */
    public static Bitmap getSlotBitmap(Context ctx, String slot) {
        if (ctx == null || slot == null) return null;
        return decode(cacheFile(ctx, slot), MAX_DECODE_DIMEN);
    }

    /**
     * The cached logo as a base64 data: URL.
     * Returns "" if logo missing/too large/unreadable.
     */
    public static String logoDataUrl(Context ctx) {
        try {
            File f = cacheFile(ctx, SLOT_LOGO);
            if (f == null || !f.exists()) return "";
            long len = f.length();
            // Rejects empty files and anything over the embed cap before allocating the byte
            // array.
            if (len <= 0 || len > MAX_DATA_URL_BYTES) return "";
            byte[] bytes = new byte[(int) len];
            int off = 0;
            InputStream in = new FileInputStream(f);
            try {
                // read may return fewer bytes than asked for, so the loop keeps reading until the
                // array is full or the stream ends.
                while (off < bytes.length) {
                    int n = in.read(bytes, off, bytes.length - off);
                    if (n <= 0) break;
                    off += n;
                }
            } finally { close(in); }
            String mime = sniffMime(bytes);
            return "data:" + mime + ";base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Throwable t) { return ""; }
    }

    private static String sniffMime(byte[] b) {
        try {
            // The type is taken from the leading signature bytes. For WebP, bytes 8 to 11 are
            // checked as well.
            if (b.length > 8 && (b[0] & 0xFF) == 0x89 && b[1] == 0x50 && b[2] == 0x4E && b[3] == 0x47) return "image/png";
            if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "image/jpeg";
            if (b.length > 6 && b[0] == 0x47 && b[1] == 0x49 && b[2] == 0x46) return "image/gif";
            if (b.length > 12 && b[0] == 0x52 && b[1] == 0x49 && b[2] == 0x46 && b[3] == 0x46
                    && b[8] == 0x57 && b[9] == 0x45 && b[10] == 0x42 && b[11] == 0x50) return "image/webp";
        } catch (Throwable ignored) {}
        // Data that is too short or unrecognised is labelled PNG.
        return "image/png";
    }
}
