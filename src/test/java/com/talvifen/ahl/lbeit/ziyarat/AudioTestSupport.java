/*
 * Gives the Robolectric tests of the audio cache and playlist services a shared harness.
 * setUpSupport registers one receiver on the local broadcast manager, and every intent it gets
 * goes into the shared received list that await, awaitBroadcast and find read. Subclasses bind
 * AudioCacheService through bindCache, then play Android's part with runStarted, which takes the
 * next start request the app recorded and runs that IntentService. Broadcasts arrive only when
 * queued main-looper work runs, so tests poll with await, which idles the looper between checks.
 * tearDownSupport unregisters the receiver, destroys every bound controller and stops the loopback
 * server.
 */
package com.talvifen.ahl.lbeit.ziyarat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the services: binds AudioCacheService, runs the services it starts,
 * records the local broadcasts, and serves files over HTTP on loopback.
 */
public abstract class AudioTestSupport {

    /**
     * Tests append a suffix to these prefixes to get full action and extra names, such as CACHE +
     * "DOWNLOADED", so they must match the names the services use.
     */
    static final String CACHE = "com.talvifen.ahl.lbeit.ziyarat.AudioCache.broadcast.";
    static final String EXTRA = "com.talvifen.ahl.lbeit.ziyarat.extra.";

    Application app;
    /**
     * The receiver fills this list on the main thread in arrival order. find returns the first
     * match, so an early broadcast of an action hides later ones until a test clears the list.
     */
    final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Holds every controller made by bindCache, so that tearDownSupport can destroy each service
     * after the test.
     */
    private final List<ServiceController<AudioCacheService>> bound = new ArrayList<>();
    /**
     * The first serve call creates the server, and all paths in a test share it; null means
     * nothing has been served.
     */
    private HttpServer server;

    @Before
    public void setUpSupport() {
        app = RuntimeEnvironment.getApplication();
        // Covers the cache service's actions before each test; subclasses add their own actions
        // with further record calls.
        record(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "DELETED", CACHE + "ERROR", CACHE + "SAVED", CACHE + "LOADED");
    }

    @After
    public void tearDownSupport() {
        // The local broadcast manager outlives a test: its receivers go with their services.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : bound) {
            controller.destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Records the local broadcasts of the given actions, category DEFAULT as the services send them.
     */
    void record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // A filter matches only when every category of the intent is also in the filter. Without
        // DEFAULT, broadcasts that carry it would be dropped, while intents with no category would
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each call adds another filter for the same receiver, so actions build up across calls,
        // and the single unregisterReceiver in tearDownSupport removes them all.
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    AudioCacheService bindCache() {
        // create() runs only onCreate and the service is never started; onBind is called directly,
        // so the test talks to this same instance through the binder.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        bound.add(controller);
        AudioCacheService service = controller.get();
        @SuppressWarnings("unchecked")
        LocalBinder<AudioCacheService> binder = (LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class));
        // The unchecked cast holds only if onBind returned a LocalBinder; any other binder throws
        // ClassCastException here.
        return binder.getService();
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    static void await(BooleanSupplier condition) {
        // The condition is checked before the first idle, so one that already holds returns at
        // once without running the looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the tasks queued on the main looper, where local broadcasts are delivered, then
            // sleeps 5 ms so work on other threads can move on.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure rather than a silent early return.
                throw new AssertionError(e);
            }
        }
    }

    Intent awaitBroadcast(String action) {
        // find runs once in the poll and again for the result, which is the first recorded intent
        // with the action, not the newest.
        await(() -> find(action) != null);
        return find(action);
    }

    Intent find(String action) {
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Android's part: the next service start that the app asked for is checked and run.
     */
    <T extends IntentService> Intent runStarted(Class<T> serviceClass) {
        // Robolectric only records startService requests and runs nothing. This takes the oldest
        // pending request, fails if none is queued or if it names another class, then runs it.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no service was started", intent);
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        run(serviceClass, intent);
        return intent;
    }

    static <T extends IntentService> void run(Class<T> serviceClass, Intent intent) {
        // Each call builds a fresh instance with the intent, runs onCreate, then delivers the
        // intent through onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /**
     * The URL of a file of the given content type, served on loopback.
     */
    String serve(String path, String contentType, String body) throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which the URL below reads back; a backlog
            // of 0 means the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.start();
        }
        // Each call adds a context. Serving the same path twice in one test makes createContext
        // throw IllegalArgumentException.
        server.createContext(path, exchange -> {
            // The length header is the UTF-8 byte count: "ID3 sound" gives 9, the figure
            // FileDownloaderTest expects for progress and total bytes.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * Downloads the URI through the bound service and the downloader, as job 3 does.
     */
    void download(AudioCacheService service, String uri) {
        // The URI-only overload must report true before the recorded FileDownloader start is run.
        // The wait ends only on a DOWNLOADED broadcast whose FROM_URI is this URI, so earlier
        // downloads of other URIs do not end it.
        assertEquals(true, service.download(uri));
        runStarted(FileDownloader.class);
        await(() -> received.stream().anyMatch(intent -> (CACHE + "DOWNLOADED").equals(intent.getAction())
                && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))));
    }
}
