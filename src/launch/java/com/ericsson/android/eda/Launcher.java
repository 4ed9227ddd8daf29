package com.ericsson.android.eda;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts the app as Android would, with Robolectric as the host: launches MainActivity, follows
 * the screens the app opens, keeps its looper, services and timers running for -Dseconds (60 by
 * default), prints what each screen shows and saves it as target/screens/NN-Name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        long end = System.nanoTime() / 1000000 + 1000 * Long.getLong("seconds", 60);
        AppHost host = new AppHost().launch();
        Set<Activity> seen = new HashSet<>();
        String front = "";
        int n = 0;
        while (!host.exited) {
            for (Activity a : host.activities.stream().map(c -> (Activity) c.get()).toArray(Activity[]::new)) {
                String screen = host.describe(a);
                if (seen.add(a) || (a == host.top() && !screen.equals(front))) {
                    System.out.print(screen);
                    System.out.println("   saved " + host.snapshot(a, String.format("%02d-%s", ++n, a.getClass().getSimpleName())));
                }
                if (a == host.top()) front = screen;
            }
            if (System.nanoTime() / 1000000 > end) break;
            host.run(500);
        }
        System.out.println(host.exited ? "app exited" : "stopped after the given time");
    }
}
