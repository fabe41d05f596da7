package com.tordafen.host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.cloud.CloudServer;

/**
 * The app's start in its host here: `mvn -q test -Dtest=StartApp` (see README). It prints the
 * activity on screen and its texts, and writes the screen to target/screen.png. With -Dring=stored
 * it starts as the user who has connected the stand-in ring.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.useCloud(CloudServer.start(new File("stubs/standin/cloud/accounts.json")));
        AppHost.startCalendar().addEvents(new File("stubs/standin/calendar/events.json"));
        if ("stored".equals(System.getProperty("ring"))) {
            AppHost.storeRing(AppHost.fileRing().getMacAddress());
        }
        Activity activity = AppHost.launch();
        File png = new File("target/screen.png");
        AppHost.writePng(activity, png);
        System.out.println("Activity: " + activity.getClass().getName());
        System.out.println("Screen text:\n" + AppHost.screenText(activity));
        System.out.println("Screen image: " + png.getAbsolutePath());
    }
}
