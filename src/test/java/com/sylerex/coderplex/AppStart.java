package com.sylerex.coderplex;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, against stubs/ConfigHost.java serving stubs/site. Left out of
 * the normal test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ConfigHostProcess host = ConfigHostProcess.start(new File("stubs/site"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
            System.out.println("Before refresh: " + ConfigHostProcess.describe(activity));
            ConfigHostProcess.awaitRefresh();
            System.out.println("After refresh:  " + ConfigHostProcess.describe(activity));
            System.out.println("Config host log: " + host.lines());
        } finally {
            host.stop();
        }
    }
}
