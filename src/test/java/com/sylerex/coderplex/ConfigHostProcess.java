package com.sylerex.coderplex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toolbar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

/** Runs stubs/ConfigHost.java on a site folder in its own process, with helpers the tests share. */
final class ConfigHostProcess {
    private final Process process;
    private final File log;

    private ConfigHostProcess(Process process, File log) {
        this.process = process;
        this.log = log;
    }

    static ConfigHostProcess start(File site) throws Exception {
        File log = File.createTempFile("config-host", ".log");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/ConfigHost.java", site.getPath())
                .redirectErrorStream(true).redirectOutput(log).start();
        ConfigHostProcess host = new ConfigHostProcess(process, log);
        for (int i = 0; i < 300 && !host.lines().toString().contains("ConfigHost serving"); i++) {
            if (!process.isAlive()) throw new IllegalStateException("ConfigHost stopped: " + host.lines());
            Thread.sleep(100);
        }
        return host;
    }

    /** The host's log: its start line, then one "METHOD path -> status" line per request. */
    List<String> lines() throws Exception {
        return Files.readAllLines(log.toPath());
    }

    void stop() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** Drops the singleton, which would otherwise keep an earlier test's application. */
    static void resetManager() throws Exception {
        Field instance = RemoteConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Waits for the refresh thread, then runs what it posted to the UI thread. */
    static void awaitRefresh() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if ("remote-config".equals(t.getName())) t.join(60_000);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the screen shows: the title, the URL the WebView loads and the action bar's logo. */
    static String describe(Activity activity) {
        WebView web = activity.findViewById(R.id.webView);
        Drawable logo = shownLogo(activity.getWindow().getDecorView());
        return activity.getTitle() + " | " + shadowOf(web).getLastLoadedUrl() + " | " + (logo == null
                ? "no logo" : "logo " + logo.getIntrinsicWidth() + "x" + logo.getIntrinsicHeight());
    }

    private static Drawable shownLogo(View view) {
        if (view instanceof Toolbar) return ((Toolbar) view).getLogo();
        if (!(view instanceof ViewGroup group)) return null;
        for (int i = 0; i < group.getChildCount(); i++) {
            Drawable logo = shownLogo(group.getChildAt(i));
            if (logo != null) return logo;
        }
        return null;
    }
}
