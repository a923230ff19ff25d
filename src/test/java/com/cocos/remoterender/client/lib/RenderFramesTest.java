package com.cocos.remoterender.client.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.HardwareBuffer;
import android.os.ParcelFileDescriptor;

import com.cocos.remoterender.server.StandInRenderService;

import org.junit.Test;

public class RenderFramesTest extends StandInTestBase {

    /**
     * A 4x4 RGBA buffer of one layer, usable as a sampled GPU texture, for tests that need a
     * buffer the service did not send.
     */
    public static HardwareBuffer newBuffer() {
        return HardwareBuffer.create(4, 4, HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    @Test
    public void showsTheServicesFrames() throws Exception {
        CocosRemoteRenderClient client = connect(newClient());
        WatermarkTextureRenderer renderer = client.getRenderer();
        HardwareBuffer buffer = client.session.hardwareBuffer;
        assertTrue(client.isRenderViewPending());

        // What the render thread does once EGL is up.
        client.getRenderView().runOnRenderThread(() -> renderer.onSurfaceCreated(null, null));
        waitFor(renderer::isImageReady);
        assertNotEquals(0, renderer.eglImage);
        // Once the image exists, no buffer is left parked.
        assertNull(renderer.pendingBuffer);
        assertSame(buffer, client.session.hardwareBuffer);

        waitFor(() -> told.contains("first frame"));
        // Three frame intervals, 600 ms with FRAME_INTERVAL_MS at 200, give the frame thread time
        // to send more frames, so the count checks that the first frame is told once and not once
        // per frame.
        Thread.sleep(3 * StandInRenderService.FRAME_INTERVAL_MS);
        assertEquals(1, told.stream().filter("first frame"::equals).count());
        // Each frame request was answered within the wait.
        assertEquals(0, client.session.timeoutCount);
    }

    @Test
    public void rendererParksABufferUntilItsTextureExists() {
        WatermarkTextureRenderer renderer = new WatermarkTextureRenderer();
        HardwareBuffer buffer = newBuffer();
        renderer.bindHardwareBuffer(buffer);
        // With no surface there is no texture to bind to, so the buffer is held in pendingBuffer
        // and no image is made.
        assertSame(buffer, renderer.pendingBuffer);
        assertEquals(0, renderer.eglImage);
        assertFalse(renderer.isImageReady());

        // Creating the surface consumes the parked buffer and makes the image.
        renderer.onSurfaceCreated(null, null);
        assertNull(renderer.pendingBuffer);
        assertTrue(renderer.isImageReady() && renderer.eglImage != 0);
        // onDestroy releases the image, leaving eglImage at zero.
        renderer.onDestroy();
        assertEquals(0, renderer.eglImage);
    }

    @Test
    public void aRepeatedBufferIsKeptAndANewOneClosesTheOld() {
        CocosRemoteRenderClient client = connect(newClient());
        RemoteRenderCallback session = client.session;
        HardwareBuffer first = session.hardwareBuffer;

        // Passing the current buffer again must not close it.
        session.onUpdateHardwareBuffer(first);
        assertFalse(first.isClosed());
        HardwareBuffer second = newBuffer();
        // A different buffer replaces the current one, and the old one is closed.
        session.onUpdateHardwareBuffer(second);
        assertTrue(first.isClosed());
        assertSame(second, session.hardwareBuffer);
    }

    @Test
    public void aPausedViewSkipsFramesAndClosesTheirFence() throws Exception {
        CocosRemoteRenderClient client = connect(newClient());
        client.pause();
        RemoteRenderCallback session = client.session;

        // A frame request while paused; the checks below show it is neither told as the first
        // frame nor kept waiting on a fence.
        session.onWaitClientFinishRender();
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        session.onUpdateEGLSync(pipe[0]);
        // The fence for a skipped frame is closed at once, so its descriptor is no longer valid.
        assertFalse(pipe[0].getFileDescriptor().valid());
        assertFalse(told.contains("first frame"));

        // Resumed, the frame is requested and told, and the fence waits for a frame to take it.
        client.resume();
        ParcelFileDescriptor[] next = ParcelFileDescriptor.createPipe();
        session.onUpdateEGLSync(next[0]);
        assertTrue(told.contains("first frame"));
        assertSame(next[0], session.acquireFence);
    }
}
