package com.welrovex.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welrovex.terminal.activity.MainActivity;
import com.welrovex.terminal.util.ContentService;
import com.welrovex.terminal.util.Registry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.MetricaServer;
import standin.RealtyServer;

/**
 * Drives the app in Robolectric, its host, the way Android would: the stand-in servers on free
 * loopback ports, the registry pointed at them, the application and activities from the manifest,
 * started services, the main looper and the clock.
 * <p>
 * A test that uses it runs with {@code @RunWith(RobolectricTestRunner.class)} and
 * {@code @LazyApplication(LazyLoad.ON)}, and calls {@link #start()} before it touches the
 * application: the registry edits file must be in the app's files folder before EMLSApp.onCreate
 * reads it.
 */
public class AppHost {
    private static final String PACKAGE = "com.welrovex.terminal";
    /**
     * A wall-clock limit, in milliseconds, on one idle.
     */
    private static final long IDLE_LIMIT_MS = 20000;

    /** The realty stand-in; null when started with the server down. */
    public final RealtyServer server;
    /** The analytics stand-in. */
    public final MetricaServer metrica;
    private final String host;
    private boolean created;
    private int serviceStarts;
    /** The ContentService instances that {@link #runServices()} started, oldest first. */
    private final List<ContentService> services = new ArrayList<>();
    /** The activities the host shows, oldest first (the back stack). */
    private final Map<Activity, ActivityController<?>> controllers = new LinkedHashMap<>();

    private AppHost(boolean serverUp) throws IOException {
        // Port 0 lets the system choose a free port.
        server = serverUp ? RealtyServer.start(0) : null;
        metrica = MetricaServer.start(0);
        // With the server down, host names a port that was free when probed and has no listener.
        host = serverUp ? server.url() : "http://127.0.0.1:" + freePort() + "/";
        // Robolectric gives the app <temp>/<package>-dataDir as its data folder when it creates it
        File data = RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir").toFile();
        // the registry's edits file, read after raw/platforms
        write(new File(data, "files/registry_edited.rgt"),
                "production   host   " + host + "\n" + "production   claim_host   " + host + "\n");
        // the analytics startup host of the app's key
        String key = null;
        // Fields in raw/platforms are separated by three or more spaces. If the file has no
        // metrica_key line, key stays null.
        for (String line : Files.readAllLines(new File("src/main/res/raw/platforms").toPath(), StandardCharsets.UTF_8))
            if (line.startsWith("metrica_key "))
                key = line.split("\\s{3,}")[1].trim();
        // The preference name carries the key, matching the per-key startup host the analytics
        // package reads.
        write(new File(data, "shared_prefs/" + PACKAGE + "_startupserviceinfopreferences.xml"),
                "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n"
                        + "<string name=\"PREF_KEY_HOST_URL_" + key + "\">http://127.0.0.1:" + metrica.port() + "/</string>\n"
                        + "</map>\n");
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Starts the stand-ins and points the settings at them: the registry `host` and `claim_host`
     * at the realty one, the analytics startup host of the app's key at the analytics one.
     */
    public static AppHost start() throws IOException {
        return new AppHost(true);
    }

    /** The same with the realty server down: `host` points at a loopback port no one listens on. */
    public static AppHost startServerDown() throws IOException {
        return new AppHost(false);
    }

    /** The application; Robolectric creates EMLSApp from the manifest on the first call. */
    public Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // If Registry already names another host, the app was created before this host wrote the
        // edits file. The check runs only on the first call.
        if (!created && !host.equals(Registry.get("host")))
            throw new IllegalStateException("the app was created before AppHost.start()");
        created = true;
        return app;
    }

    /** Starts the activity the manifest names as launcher, as a tap on the app's icon does. */
    public Activity launch() throws ClassNotFoundException {
        Application app = app();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return build(intent);
    }

    /**
     * Builds and shows the activity that {@code from} started last, as Android does: {@code from}
     * is paused, then stopped, and destroyed if it is finishing. Null if it started none.
     */
    public Activity follow(Activity from) throws ClassNotFoundException {
        // getNextStartedActivity consumes the intent, so a second call for the same start returns
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null)
            return null;
        ActivityController<?> previous = controllers.get(from);
        // The old activity is paused before the new one is built and stopped after it, as on a
        // device.
        if (previous != null)
            previous.pause();
        Activity next = build(intent);
        if (previous != null) {
            previous.stop();
            if (from.isFinishing()) {
                previous.destroy();
                controllers.remove(from);
            }
        }
        return next;
    }

    /**
     * Leaves the top activity (one the test has finished or backed out of), as Android does: it is
     * paused, the activity under it comes back to the front, then it is stopped and destroyed.
     * Returns the activity now in front, or null.
     */
    public Activity back() {
        // Expects at least one activity shown.
        List<Activity> stack = new ArrayList<>(controllers.keySet());
        Activity top = stack.remove(stack.size() - 1);
        ActivityController<?> leaving = controllers.remove(top);
        leaving.pause();
        Activity under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (under != null)
            controllers.get(under).restart().resume();
        leaving.stop().destroy();
        return under;
    }

    @SuppressWarnings("unchecked")
    private Activity build(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // Registered before setup, so setup's own callbacks already find it in the stack.
        controllers.put(controller.get(), controller);
        return controller.setup().get();
    }

    /** The main screen after the start as the launcher runs it: the splash, then the main screen's work. */
    public MainActivity startApp() throws ClassNotFoundException {
        Activity splash = launch();
        advance(20); // a first frame attaches the splash's views, so its delayed post is queued
        advance(1000); // the splash
        MainActivity main = (MainActivity) follow(splash);
        settle();
        advance(5000); // the streets update and the database clean-up
        settle();
        return main;
    }

    /** Idles and runs the started services until neither leaves anything to do. */
    public void settle() {
        do {
            idle();
        } while (runServices() > 0);
    }

    /**
     * Runs every recorded start of ContentService (the app's started service), as Android would;
     * returns how many ran. Other recorded intents are bindings (the analytics service), which
     * Robolectric answers itself.
     */
    public int runServices() {
        int ran = 0;
        Intent intent;
        // Drains the whole queue. Intents for any other component are dropped, not run.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && ContentService.class.getName().equals(intent.getComponent().getClassName())) {
                // startId keeps rising across the host's life, as it does on a device.
                services.add(Robolectric.buildService(ContentService.class, intent).create().startCommand(0, ++serviceStarts).get());
                ran++;
            }
        }
        return ran;
    }

    /** How many of the started ContentService instances have not stopped themselves. */
    public int servicesRunning() {
        int running = 0;
        for (ContentService service : services)
            if (!shadowOf(service).isStoppedBySelf())
                running++;
        return running;
    }

    /**
     * Idles the main looper until the background work is done: nothing due on the main looper and
     * no thread busy in the app's code (AsyncTasks, the database worker, image loaders) for a short
     * quiet spell. Bounded.
     */
    public void idle() {
        waitFor(null, IDLE_LIMIT_MS);
    }

    /** Idles the main looper until the condition holds; false if it still fails after timeoutMs. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            // Read before idling, so work that ran during this pass resets the quiet count.
            boolean work = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition != null && condition.getAsBoolean())
                return true;
            if (work || busy())
                quiet = 0;
            else if (condition == null && ++quiet >= 3)
                return true;
            sleep(30);
        }
        return false;
    }

    private static boolean busy() {
        // Queued tasks count as busy even when no thread is active yet.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty())
            return true;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            // Waiting and sleeping threads are skipped, so idle pool threads and blocked readers
            // do not count. RUNNABLE and BLOCKED ones do.
            if (thread.getKey() == Thread.currentThread() || state == Thread.State.WAITING
                    || state == Thread.State.TIMED_WAITING || state == Thread.State.TERMINATED)
                continue;
            for (StackTraceElement frame : thread.getValue())
                if (frame.getClassName().startsWith("com.welrovex.") || frame.getClassName().startsWith("com.yandex."))
                    return true;
        }
        return false;
    }

    /** Advances the clock by ms, running what falls due on the main looper, then idles. */
    public void advance(long ms) {
        // Runs each task as its time falls due within ms, in order.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
        idle();
    }

    /** The visible text of a window (pass the decor view), one view a line; an empty field shows its hint. */
    public static String text(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or fully clipped view is skipped along with its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect()))
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // An empty field with a hint shows the hint in brackets.
            if (text.length() == 0 && view instanceof EditText && ((EditText) view).getHint() != null)
                text = "[" + ((EditText) view).getHint() + "]";
            if (text.toString().trim().length() > 0)
                out.append(text.toString().trim()).append('\n');
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    /** Draws a window (pass the decor view) into a PNG file. */
    public static File png(View root, File file) throws IOException {
        // The view must already be laid out; createBitmap throws for a width or height of 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    /** Stops the stand-ins. */
    public void stop() {
        if (server != null)
            server.stop();
        metrica.stop();
    }

    private static int freePort() throws IOException {
        // The socket is closed on return, so the port is free again when used.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching the exception clears.
            Thread.currentThread().interrupt();
        }
    }
}
