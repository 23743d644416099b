/*
 * The start (mvn -q test -Pstart): Robolectric hosts the real App and MainActivity, paired with
 * the stand-in server of stubs/, and prints what the main screen shows.
 */
package fr.ixtedor.collections;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test public void start() throws Exception {
        System.out.println("Stand-in server: " + Host.server().url);
        Host.paired();
        Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.await(() -> Store.I.loaded);
        System.out.println("---- Ixtedor Collections, main screen ----");
        System.out.print(Host.texts(a.getWindow().getDecorView()));
    }
}
