/* Test host: the stand-in server, the stand-in keystore, a paired account and waiting helpers. */
package fr.ixtedor.collections;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import device.AndroidKeyStore;
import server.CollectionsServer;

final class Host {

    private static CollectionsServer server;

    /** One server for the JVM, in trial (3 days used); the app is pointed at it. */
    static synchronized CollectionsServer server() throws Exception {
        AndroidKeyStore.install();
        if (server == null) server = new CollectionsServer(3);
        use(server);
        return server;
    }

    static void use(CollectionsServer s) {
        System.setProperty("ixtedor.server", s.url);
        System.setProperty("ixtedor.updates", s.url);
    }

    /** Pairs the app as the settings screen would, and returns the prefs. */
    static Prefs paired() throws Exception {
        Prefs p = new Prefs(RuntimeEnvironment.getApplication());
        p.setToken(server().pairDevice("Test"));
        return p;
    }

    /** Runs the main looper until the condition holds (background threads post to it). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Waits for the screens' worker threads and runs what they post, so none spills into the next test. */
    static void settle() throws InterruptedException {
        for (boolean busy = true; busy; shadowOf(Looper.getMainLooper()).idle()) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().matches("Thread-\\d+")) { t.join(10000); busy = true; }
        }
    }

    /** All texts shown under a view, one per line. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** The visible view whose text is exactly s (or starts with it). */
    static View find(View v, String s) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(s)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), s);
            if (f != null) return f;
        }
        return null;
    }

    /** The first view of the given type in the row (parent) of the visible label. */
    static <T extends View> T near(View root, String label, Class<T> type) {
        View l = find(root, label);
        for (ViewGroup p = (ViewGroup) l.getParent(); p != null; p = (ViewGroup) p.getParent()) {
            T t = first(p, type);
            if (t != null) return t;
        }
        return null;
    }

    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view " + text + " in\n" + texts(root));
        v.performClick();
    }

    private Host() {}
}
