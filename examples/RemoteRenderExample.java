/*
 * Runs a client app as a Robolectric test against StandInRenderService: it registers that service
 * so the client's bind intent resolves, installs an engine lifecycle callback, then builds,
 * configures and starts a CocosRemoteRenderClient with a connection callback. A CocosEventManager
 * for the same service and uuid listens for the script's "greet" event and calls the script with a
 * return listener. The main looper is idled after each step so the tasks posted to the main thread
 * in between run. Teardown goes in order: stop the client, idle, destroy the event manager, then
 * clear the lifecycle callback.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cocos.remoterender.client.lib.CocosEventManager;
import com.cocos.remoterender.client.lib.CocosRemoteRenderClient;
import com.cocos.remoterender.server.StandInRenderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

/**
 * An app that shows a render service's frames and talks to its script, against the render
 * service stand-in. Run: mvn -B test -Dtest=RemoteRenderExample
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteRenderExample {

    // The client holds the lifecycle callback weakly, so the app keeps it.
    private final CocosRemoteRenderClient.IEngineLifecycleCallback lifecycle = new CocosRemoteRenderClient.IEngineLifecycleCallback() {
        public void onEngineLaunched(String name) { System.out.println("engine launched: " + name); }
        public void onEngineShutdown(String name) { System.out.println("engine shut down: " + name); }
    };

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String service = StandInRenderService.class.getName();
        // The host's part: the client's bind intent reaches the render service (its stand-in here).
        StandInRenderService.register(app, service);

        // Set before start(), so the engine launch for this service is reported; it is cleared
        // again at the end.
        CocosRemoteRenderClient.setEngineLifecycleCallback(app, lifecycle);

        CocosRemoteRenderClient client = new CocosRemoteRenderClient(app);
        client.configureRenderService(service);
        client.setUuid("example-client");
        client.setCallback(new CocosRemoteRenderClient.ICallback() {
            public void onRenderServiceConnected(CocosRemoteRenderClient c) { System.out.println("connected, client " + c.getClientId()); }
            public void onRenderServiceDisconnected(CocosRemoteRenderClient c) { System.out.println("disconnected"); }
            public void onRenderServiceError(CocosRemoteRenderClient c, String error) { System.out.println("error: " + error); }
            public void onDrawFirstFrame(CocosRemoteRenderClient c) { System.out.println("onDrawFirstFrame: the first frame request was answered"); }
        });
        // No hardware buffer listener is set, so the client makes a view to draw into and
        // getView() is not null; start() is false when no service is configured or the client was
        // started before.
        System.out.println("started: " + client.start() + ", view: " + client.getView().getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idle();

        // The uuid ties this manager to events whose extraData names "example-client" as the
        // client uuid.
        CocosEventManager events = new CocosEventManager(service, "example-client");
        events.addScriptEventListener("greet", (mgr, extraData, data, serial) -> {
            System.out.println("script event greet, " + extraData + ": " + new String(data, StandardCharsets.UTF_8));
            return true;
        });
        events.callScript("example-client", "greet", "hello".getBytes(StandardCharsets.UTF_8),
                (extraData, data) -> System.out.println("script answered: " + new String(data, StandardCharsets.UTF_8)));

        // Wall-clock sleep lets the service send about three frames before their callbacks are
        // delivered by the next idle.
        Thread.sleep(3 * StandInRenderService.FRAME_INTERVAL_MS);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("stopped: " + client.stop());
        shadowOf(Looper.getMainLooper()).idle();
        events.destroy();
        CocosRemoteRenderClient.setEngineLifecycleCallback(app, null);
    }
}
