package com.welrovex.terminal;

import android.app.Activity;
import android.view.View;

import java.io.File;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/**
 * Starts the app in Robolectric, its host: `mvn -B test -Dtest=AppLauncher`. Prints the visible text
 * of the main window and writes its picture to main-window.png in the build folder.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp")
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AppHost host = AppHost.start();
        try {
            Activity main = host.startApp();

            View window = main.getWindow().getDecorView();
            System.out.println("---- " + main.getClass().getSimpleName() + " ----");
            System.out.print(AppHost.text(window));
            Properties config = new Properties();
            // Robolectric's build writes this file; the folder holding the resource apk is the
            // build folder, so the picture lands next to it.
            config.load(getClass().getResourceAsStream("/com/android/tools/test_config.properties"));
            File png = new File(new File(config.getProperty("android_resource_apk")).getParentFile(), "main-window.png");
            System.out.println("---- picture: " + AppHost.png(window, png));
        } finally {
            host.stop();
        }
    }
}
