package com.cocos.remoterender.client.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cocos.remoterender.server.StandInRenderService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Clients started as an app starts them, against the render service stand-in. The library's
 * static registries outlive a test in Robolectric's sandbox, so each test leaves them empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
    /**
     * The service class name, used both by register, as the component the bind resolves to, and by
     * each client's configureRenderService.
     */
    public static final String SERVICE = StandInRenderService.class.getName();

    public final Application app = RuntimeEnvironment.getApplication();
    public StandInRenderService service;
    /**
     * Every client made by newClient, so that cleanUp can stop them all.
     */
    public final List<CocosRemoteRenderClient> clients = new ArrayList<>();
    // What the clients' callbacks were told, in order.
    public final List<String> told = new CopyOnWriteArrayList<>();

    /**
     * Each callback appends one fixed string, or "error: " followed by the message, so tests can
     * match exact text and count repeats.
     */
    public final CocosRemoteRenderClient.ICallback recorder = new CocosRemoteRenderClient.ICallback() {
        public void onRenderServiceConnected(CocosRemoteRenderClient client) { told.add("connected"); }
        public void onRenderServiceDisconnected(CocosRemoteRenderClient client) { told.add("disconnected"); }
        public void onRenderServiceError(CocosRemoteRenderClient client, String error) { told.add("error: " + error); }
        public void onDrawFirstFrame(CocosRemoteRenderClient client) { told.add("first frame"); }
    };

    @Before
    public void registerService() {
        service = StandInRenderService.register(app, SERVICE);
    }

    @After
    public void cleanUp() {
        // Clients are stopped, and pending main-looper work is run, before the static registries
        // are cleared.
        for (CocosRemoteRenderClient client : clients) {
            client.stop();
        }
        idle();
        CocosRemoteRenderClient.factories.clear();
        CocosEventManager.instancesByService.clear();
        CocosEventManager.returnListeners.clear();
        // This also clears the engine lifecycle callback held for the application.
        CocosRemoteRenderClient.setEngineLifecycleCallback(app, null);
    }

    public CocosRemoteRenderClient newClient() {
        CocosRemoteRenderClient client = new CocosRemoteRenderClient(app);
        client.configureRenderService(SERVICE);
        client.setCallback(recorder);
        clients.add(client);
        return client;
    }

    public CocosRemoteRenderClient connect(CocosRemoteRenderClient client) {
        // start must return true. idle then runs the main-looper work queued by starting, so the
        // test sees the client after that work.
        assertTrue(client.start());
        idle();
        return client;
    }

    public StandInRenderService.Instance instance() {
        // The most recently created instance. If none exists, get(-1) throws
        // IndexOutOfBoundsException.
        return service.instances.get(service.instances.size() - 1);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // Runs the main looper, 100 ms of its clock a step, until the condition holds.
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A real-time limit of 5 s. Each round sleeps at least 10 ms, so there are no more than
        // about 500 rounds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(100);
            Thread.sleep(10);
        }
    }
}
