package es.renlavik.telegram.themes;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import standin.ThemeServer;

/**
 * The theme server stand-in shared by the tests, and waiting on the main looper while the app's
 * background work runs.
 */
public final class TestServer {

    private static ThemeServer server;

    private TestServer() { }

    /**
     * Starts the server once, on the address the build gives the app in the system property
     * themes.server (pom.xml), or on a free port that it then gives the app.
     */
    public static synchronized ThemeServer get() {
        if (server == null) {
            String url = System.getProperty("themes.server");
            try {
                server = url == null ? ThemeServer.start() : ThemeServer.start(java.net.URI.create(url).getPort());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("themes.server", server.url());
            System.setProperty("telegram.web", server.url() + "tg/");
        }
        return server;
    }

    /**
     * The server again in its shipped state: restarted on the same address with fresh data.
     */
    public static synchronized ThemeServer fresh() {
        if (server != null) {
            server.stop();
            server = null;
        }
        return get();
    }

    /**
     * Takes the server down, so the app finds nothing at its address until the next get().
     */
    public static synchronized void stop() {
        get().stop();
        server = null;
    }

    /**
     * Runs the main looper until the supplier gives a non-null, non-false value; fails after 15 s.
     */
    public static <T> T waitFor(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main looper until the app's AsyncTasks have all finished and nothing is left to run
     * on it; fails after 15 s.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitFor(() -> {
            boolean idle = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            return (quiet[0] = idle ? quiet[0] + 1 : 0) >= 3;
        });
    }

    /**
     * Moves the main looper's clock on, running what was posted with a delay.
     */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
