/*
 * Tests CocosRemoteRenderClient against StandInRenderService through the StandInTestBase helpers:
 * newClient and connect make connected clients, instance() gives the service's side of one, idle
 * and idleFor advance the main looper, and told holds the client's callback events. Cases cover
 * the view type, the single-use start and stop rules, offscreen buffers, window size and touch
 * forwarding, pause, resume and stop teardown, errors and the delayed rebind, lifecycle
 * broadcasts, texture filters and the per-service client count.
 */
package com.cocos.remoterender.client.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.hardware.HardwareBuffer;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cocos.remoterender.client.none.GLRenderView;
import com.cocos.remoterender.client.none.GLSurfaceView;
import com.cocos.remoterender.client.none.GLTextureView;
import com.cocos.remoterender.server.StandInRenderService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class RemoteRenderClientTest extends StandInTestBase {

    public static Thread renderThreadOf(GLRenderView view) throws InterruptedException {
        AtomicReference<Thread> thread = new AtomicReference<>();
        // Queued runnables run without a surface, so this finds the render thread as soon as it
        // runs.
        view.runOnRenderThread(() -> thread.set(Thread.currentThread()));
        waitFor(() -> thread.get() != null);
        return thread.get();
    }

    @Test
    public void connectsWithEitherView() throws Exception {
        // false gives a GLSurfaceView, true a GLTextureView.
        for (boolean textureView : new boolean[]{false, true}) {
            CocosRemoteRenderClient client = newClient();
            client.setUuid("uuid-" + textureView);
            client.setUseTextureView(textureView);
            connect(client);

            assertSame(textureView ? GLTextureView.class : GLSurfaceView.class, client.getView().getClass());
            StandInRenderService.Instance instance = instance();
            assertEquals(SERVICE, instance.fullClassName);
            assertEquals("uuid-" + textureView, instance.uuid);
            // The service holds the client's session as its callback.
            assertSame(client.session, instance.callback);
            assertEquals(client.getClientId(), instance.clientId);
            assertNotNull(instance.frames);
            assertFalse(service.offscreen);
            Thread renderThread = renderThreadOf(client.getRenderView());
            assertNotSame(Thread.currentThread(), renderThread);
            client.stop();
            // stop() returns only after the render thread has ended.
            assertFalse(renderThread.isAlive());
        }
        assertEquals(List.of("connected", "connected"), told);
    }

    @Test
    public void startRefusesWhenNotConfiguredTwiceOrAfterStop() {
        CocosRemoteRenderClient unconfigured = new CocosRemoteRenderClient(app);
        assertFalse(unconfigured.start());
        assertNull(unconfigured.getView());

        CocosRemoteRenderClient client = connect(newClient());
        // A client is single use: start is refused when already started and after stop, and a
        // second stop is refused.
        assertFalse(client.start());
        assertTrue(client.stop());
        assertFalse(client.start());
        assertFalse(client.stop());
    }

    @Test
    public void offscreenModeHandsBuffersToTheListener() throws Exception {
        List<HardwareBuffer> buffers = new CopyOnWriteArrayList<>();
        List<String> refreshes = new CopyOnWriteArrayList<>();
        CocosRemoteRenderClient client = newClient();
        // A hardware buffer listener set before connect switches to offscreen mode: no view,
        // buffers go to the listener and no first frame is reported.
        client.setOnHardwareBufferUpdatedListener(new CocosRemoteRenderClient.OnHardwareBufferListener() {
            public void onHardwareBufferChange(HardwareBuffer buffer) { buffers.add(buffer); }
            public void onHardwareBufferRefresh() { refreshes.add("frame"); }
        });
        connect(client);

        assertNull(client.getView());
        assertTrue(service.offscreen);
        assertEquals(1, buffers.size());
        assertEquals(StandInRenderService.DEFAULT_WIDTH, buffers.get(0).getWidth());
        waitFor(() -> !refreshes.isEmpty());
        assertFalse(told.contains("first frame"));

        // With no view to draw, a fence is closed at once.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // With no view, the fence's descriptor is closed at once.
        client.session.onUpdateEGLSync(pipe[0]);
        assertFalse(pipe[0].getFileDescriptor().valid());
    }

    @Test
    public void sendsTheWindowSizeToTheService() {
        CocosRemoteRenderClient client = connect(newClient());
        // A null GL is enough because only the size is sent; idle() runs the posted send.
        client.getRenderer().onSurfaceChanged(null, 800, 600);
        idle();

        StandInRenderService.Instance instance = instance();
        assertEquals(800, instance.width);
        assertEquals(600, instance.height);
        // The same size again is not sent.
        client.getRenderer().onSurfaceChanged(null, 800, 600);
        idle();
        assertEquals(1, instance.sizesReceived.size());
    }

    @Test
    public void sendsASizeSeenBeforeTheConnectionOnceConnected() {
        CocosRemoteRenderClient client = newClient();
        assertTrue(client.start());
        // The size comes before any connection is made and is sent once, after the connection
        // during idle().
        client.getRenderer().onSurfaceChanged(null, 320, 200);
        idle();

        List<int[]> sizes = instance().sizesReceived;
        assertEquals(1, sizes.size());
        assertEquals(320, sizes.get(0)[0]);
        assertEquals(200, sizes.get(0)[1]);
    }

    @Test
    public void forwardsTouchesToTheService() {
        CocosRemoteRenderClient client = newClient();
        // Touch forwarding must be turned on before connect for the view to pass touches to the
        // service.
        client.setRenderViewTouchEnabled(true);
        connect(client);
        View view = client.getView();

        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5000, 10, 0)));
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        CocosRemoteRenderClient client = connect(newClient());
        GLRenderView view = client.getRenderView();
        StandInRenderService.Instance instance = instance();
        Thread renderThread = renderThreadOf(view);

        client.pause();
        // A pause reaches the client, the render view and the service instance; resume undoes all
        // three.
        assertTrue(client.isPaused() && view.isRenderPaused() && instance.paused);
        client.resume();
        assertFalse(client.isPaused() || view.isRenderPaused() || instance.paused);

        assertTrue(client.stop());
        // Part of the teardown runs on the main looper, so idle() comes before the service-side
        // checks.
        idle();
        assertNull(instance.frames);
        assertTrue(service.instances.isEmpty());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(client.serviceConnection));
        assertFalse(CocosRemoteRenderClient.factories.containsKey(SERVICE));
        assertNull(client.getRenderView());
        assertFalse(renderThread.isAlive());
    }

    @Test
    public void reportsErrorsAndRebindsWhenTheServiceGoesAway() throws Exception {
        CocosRemoteRenderClient client = connect(newClient());
        ComponentName component = new ComponentName(StandInRenderService.PACKAGE, SERVICE);
        StandInRenderService.Instance first = instance();
        first.callback.onReportError("engine crashed");
        client.serviceConnection.onNullBinding(component);

        WatermarkTextureRenderer renderer = client.getRenderer();
        // Gives the renderer an EGL image so its release can be seen after the disconnect; the
        // release is asynchronous, so the test polls.
        renderer.eglImage = HardwareBufferPatch.bindHardwareBufferReturnEGLImage(1, client.session.hardwareBuffer);
        assertTrue(renderer.eglImage != 0);
        // The service goes away.
        first.stop();
        client.serviceConnection.onServiceDisconnected(component);
        long disconnectedAt = SystemClock.uptimeMillis();
        waitFor(() -> renderer.eglImage == 0);
        assertNull(client.getRemoteRender());
        assertFalse(CocosRemoteRenderClient.factories.containsKey(SERVICE));

        // The new bind comes 2 s later.
        idleFor(disconnectedAt + 1999 - SystemClock.uptimeMillis());
        assertEquals(1, service.instances.size());
        idleFor(1);
        assertEquals(2, service.instances.size());
        assertEquals(List.of("connected", "error: engine crashed", "error: " + CocosRemoteRenderClient.ERROR_MESSAGE,
                "disconnected", "connected"), told);
        assertNotNull(client.getRemoteRender());
    }

    @Test
    public void keepsAConnectionTheServiceRestoresBeforeTheRetry() {
        CocosRemoteRenderClient client = connect(newClient());
        ComponentName component = new ComponentName(StandInRenderService.PACKAGE, SERVICE);
        client.serviceConnection.onServiceDisconnected(component);
        // The system connects the binding again once the service is back.
        client.serviceConnection.onServiceConnected(component, service);
        idleFor(4000);
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
        assertEquals(List.of("connected", "disconnected", "connected"), told);
        assertEquals(1, CocosRemoteRenderClient.factories.get(SERVICE).getClientCount());
    }

    @Test
    public void reportsANullInstance() {
        CocosRemoteRenderClient client = newClient();
        // The name "missing" gives a null instance, reported as an error.
        client.configureRenderService(SERVICE, "missing");
        connect(client);
        assertEquals(List.of("error: Remote render instance is null"), told);
    }

    @Test
    public void tellsTheEngineLifecycle() {
        List<String> lifecycle = new CopyOnWriteArrayList<>();
        CocosRemoteRenderClient.IEngineLifecycleCallback callback = new CocosRemoteRenderClient.IEngineLifecycleCallback() {
            public void onEngineLaunched(String name) { lifecycle.add("launched " + name); }
            public void onEngineShutdown(String name) { lifecycle.add("shutdown " + name); }
        };
        // As on Android 14 with a current target SDK: a receiver of other apps' broadcasts must
        // say it is exported.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        app.getApplicationInfo().targetSdkVersion = 34;
        CocosRemoteRenderClient.setEngineLifecycleCallback(app, callback);
        CocosRemoteRenderClient client = connect(newClient());
        client.stop();
        idle();
        assertEquals(List.of("launched " + SERVICE, "shutdown " + SERVICE), lifecycle);

        CocosRemoteRenderClient.setEngineLifecycleCallback(app, null);
        // With the callback cleared, a new connection adds no lifecycle entries.
        connect(newClient());
        assertEquals(2, lifecycle.size());
    }

    @Test
    public void logsTheVersionWhenMade() {
        new CocosRemoteRenderClient(app);
        // The constructor logs the client version under TAG.
        assertTrue(ShadowLog.getLogsForTag(CocosRemoteRenderClient.TAG).stream()
                .anyMatch(log -> log.msg.equals("[Render Service Client Version]: 0.9.5, common, 1")));
    }

    @Test
    public void textureFilterTakesOnlyFilterNamesAndValues() {
        CocosRemoteRenderClient client = newClient();
        // One call's name and the other call's value are refused, so nothing is stored; the
        // accepted pair reaches the renderer when it connects.
        client.setTextureFilterParameter(0x2802, CocosRemoteRenderClient.GL_LINEAR);
        client.setTextureFilterParameter(CocosRemoteRenderClient.GL_TEXTURE_MIN_FILTER, 0x2703);
        assertNull(client.textureFilterParams);

        client.setTextureFilterParameter(CocosRemoteRenderClient.GL_TEXTURE_MIN_FILTER, CocosRemoteRenderClient.GL_LINEAR);
        connect(client);
        assertEquals(Map.of(CocosRemoteRenderClient.GL_TEXTURE_MIN_FILTER, CocosRemoteRenderClient.GL_LINEAR),
                client.getRenderer().texParameters);
    }

    @Test
    public void factoryEntryCountsTheClientsOfOneService() {
        CocosRemoteRenderClient first = connect(newClient());
        CocosRemoteRenderClient second = connect(newClient());
        // Each client connected to one service adds one to that service's factory entry.
        assertEquals(2, CocosRemoteRenderClient.factories.get(SERVICE).getClientCount());

        first.stop();
        assertEquals(1, CocosRemoteRenderClient.factories.get(SERVICE).getClientCount());
        // A client stopped before it connects, or after its service went, holds no count.
        CocosRemoteRenderClient early = newClient();
        assertTrue(early.start());
        early.stop();
        CocosRemoteRenderClient gone = connect(newClient());
        gone.serviceConnection.onServiceDisconnected(new ComponentName(StandInRenderService.PACKAGE, SERVICE));
        gone.stop();
        assertEquals(1, CocosRemoteRenderClient.factories.get(SERVICE).getClientCount());
        second.stop();
        // Stopping the last counted client removes the service's entry.
        assertFalse(CocosRemoteRenderClient.factories.containsKey(SERVICE));
    }
}
