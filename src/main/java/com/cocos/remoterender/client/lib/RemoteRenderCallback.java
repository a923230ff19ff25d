/*
 * Receives callbacks from the remote render service and coordinates them with the local render
 * thread through the FrameListener hooks. onUpdateHardwareBuffer replaces the held buffer and
 * passes it to a client listener or, once the render view exists, to the renderer on its render
 * thread. onUpdateEGLSync and onWaitClientFinishRender set renderPending, request a frame and wait
 * on lock for up to 50 ms. beforeFrame hands the stored acquire fence to native code, and
 * afterFrame or release clear renderPending and wake the waiter. After a completed frame, the new
 * release fence is sent back to the service and then closed here.
 */
package com.cocos.remoterender.client.lib;

import android.hardware.HardwareBuffer;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import com.cocos.aidl.ICocosRemoteRender;
import com.cocos.aidl.ICocosRemoteRenderCallback;
import com.cocos.remoterender.client.none.GLRenderView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class RemoteRenderCallback extends ICocosRemoteRenderCallback.Stub implements WatermarkTextureRenderer.FrameListener {

    public static final String TAG = "CocosRemoteRenderCallback";

    /**
     * Longest time a binder thread blocks waiting for the local frame before it carries on without
     * it.
     */
    public static final long TIMEOUT_MS = 50L;
    /**
     * timeoutCount only grows, and nothing in this class resets it. Warnings are logged for counts
     * 1 to 99; from the 100th timeout on they stop.
     */
    private static final int MAX_REQUEST_TIMEOUT_COUNT = 100;

    /**
     * Held weakly so this callback does not keep the client alive. Each entry point checks for
     * null and backs out.
     */
    public final WeakReference<CocosRemoteRenderClient> clientRef;

    public RemoteRenderCallback(CocosRemoteRenderClient client) {
        clientRef = new WeakReference<>(client);
    }

    /**
     * Guards the fences and the pending flags, and is the monitor that binder threads wait on and
     * the render thread notifies.
     */
    public final Object lock = new Object();

    /**
     * True from the moment beforeFrame hands a fence to native code until afterFrame creates the
     * matching release fence.
     */
    public boolean fencePending = false;
    public boolean renderPending = true;
    public boolean firstFrameNotified = false;
    public int timeoutCount = 0;

    public ParcelFileDescriptor acquireFence;
    public ParcelFileDescriptor releaseFence;
    public HardwareBuffer hardwareBuffer;

    @Override
    public void finalize() throws Throwable {
        releaseResources();
        super.finalize();
    }

    public void setFirstFrameNotified(boolean val) {
        firstFrameNotified = val;
    }

    /**
     * The buffer is closed outside the lock, and the fences are closed inside it.
     */
    public void releaseResources() {
        if (hardwareBuffer != null) {
            hardwareBuffer.close();
            hardwareBuffer = null;
        }

        synchronized (lock) {
            if (acquireFence != null) {
                closeDescriptor(acquireFence);
                acquireFence = null;
            }
            if (releaseFence != null) {
                closeDescriptor(releaseFence);
                releaseFence = null;
            }
        }
    }

    @Override
    public void onUpdateHardwareBuffer(final HardwareBuffer newBuffer) {
        CocosRemoteRenderClient client = clientRef.get();
        if (client == null) {
            releaseHardwareBuffer();
            return;
        }

        Log.d(TAG, "client=" + client.getClientId() + ", onUpdateHardwareBuffer: " + newBuffer);

        // A repeat of the same buffer is ignored, so the buffer in use is not closed.
        if(hardwareBuffer == newBuffer)
            return;

        releaseHardwareBuffer();

        // Stored even when null or closed, so a later update is compared against it.
        hardwareBuffer = newBuffer;
        if (newBuffer == null || newBuffer.isClosed()) {
            Log.e(TAG, "onUpdateHardwareBuffer, newBuffer is null or closed" + newBuffer);
            return;
        }

        // When a listener is set, it takes over display completely and the GL path below is
        // skipped.
        if(null != client.getHardwareBufferListener()) {
            client.getHardwareBufferListener().onHardwareBufferChange(newBuffer);
            return;
        }

        if(null != client.getRenderer()) {
            // The renderer is marked not ready before the new buffer is bound on the render
            // thread.
            client.getRenderer().setImageReady(false);
        }

        Runnable action = new Runnable() {
            @Override
            public void run() {
                CocosRemoteRenderClient currentClient = clientRef.get();
                if(null == currentClient)
                    return;
                // While the render view is still pending, the check is repeated every 100 ms; the
                // first attempt is scheduled 10 ms out.
                if (currentClient.isRenderViewPending()) {
                    currentClient.getMainHandler().postDelayed(this, 100);
                } else {
                    GLRenderView rv = currentClient.getRenderView();
                    if (rv != null) {
                        // Binding happens on the render thread. By then a newer update may have
                        // closed this buffer, so it is checked again inside.
                        rv.runOnRenderThread(() -> {
                            CocosRemoteRenderClient renderClient = clientRef.get();
                            if(null == renderClient)
                                return;

                            if (newBuffer.isClosed()) {
                                Log.w(TAG, "HardwareBuffer was closed, " + newBuffer);
                                return;
                            }
                            WatermarkTextureRenderer renderer = renderClient.getRenderer();
                            if(null != renderer) {
                                renderer.bindHardwareBuffer(newBuffer);
                            }
                        });
                    }
                }
            }
        };

        if(client.isRenderViewPending()) {
            client.getMainHandler().postDelayed(action, 10L);
        } else {
            action.run();
        }
    }

    @Override
    public void onWaitClientFinishRender() {
        synchronized (lock) {
            fencePending = false;
            renderPending = true;

            final CocosRemoteRenderClient client = clientRef.get();
            if (client == null) {
                return;
            }

            if(null != client.getHardwareBufferListener()) {
                client.getHardwareBufferListener().onHardwareBufferRefresh();
            } else {
                final GLRenderView renderView = client.getRenderView();
                if(renderView == null) {
                    return;
                }

                // A paused view returns at once: no frame is requested, no wait happens, and no
                // first-frame callback is sent.
                if(renderView.isRenderPaused()) {
                    return;
                }

                renderView.requestFrame();

                try {
                    // wait releases lock, which lets afterFrame or release take it and notify. It
                    // returns after a notify or after 50 ms.
                    lock.wait(TIMEOUT_MS);
                    if(renderPending && ++timeoutCount < MAX_REQUEST_TIMEOUT_COUNT) {
                        Log.w(TAG, "Request render timeout");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Sent once per instance, even when the wait timed out.
                if(!firstFrameNotified) {
                    firstFrameNotified = true;
                    CocosRemoteRenderClient.ICallback callback = client.getCallback();
                    if (callback != null) {
                        callback.onDrawFirstFrame(client);
                    }
                }
            }
        }
    }

    @Override
    public void onUpdateEGLSync(ParcelFileDescriptor renderedFence) throws RemoteException {
        synchronized (lock) {
            try {
                fencePending = false;
                renderPending = true;

                final CocosRemoteRenderClient client = clientRef.get();
                if (client == null) {
                    closeDescriptor(renderedFence);
                    return;
                }

                final GLRenderView renderView = client.getRenderView();
                if(renderView == null) {
                    closeDescriptor(renderedFence);
                    return;
                }

                if(renderView.isRenderPaused()) {
                    closeDescriptor(renderedFence);
                    return;
                }

                acquireFence = renderedFence;

                renderView.requestFrame();
                lock.wait(TIMEOUT_MS);

                if(!firstFrameNotified) {
                    firstFrameNotified = true;
                    CocosRemoteRenderClient.ICallback callback = client.getCallback();
                    if (callback != null) {
                        callback.onDrawFirstFrame(client);
                    }
                }

                // renderPending still true means neither afterFrame nor release ran within the
                // timeout.
                if(renderPending) {
                    if (++timeoutCount < MAX_REQUEST_TIMEOUT_COUNT) {
                        Log.w(TAG, "Request render timeout");
                    }
                    // The frame did not take over acquireFence, so close it here.
                    closeDescriptor(acquireFence);
                    acquireFence = null;
                }
                else {
                    // Reached only after afterFrame or release cleared renderPending. Only
                    // afterFrame creates releaseFence, so it is sent only when a fenced frame
                    // completed.
                    ICocosRemoteRender remoteRender = client.getRemoteRender();
                    if(remoteRender != null && releaseFence != null) {
                        remoteRender.insertReleaseSyncFence(releaseFence);
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                // The release fence of this frame is no longer needed here.
                closeDescriptor(releaseFence);
                releaseFence = null;
            }
        }
    }

    @Override
    public void onHeartBeatForRemoteRenderCallback() throws RemoteException {
        // Do not care
    }

    @Override
    public void onReportError(String errMsg) throws RemoteException {
        Log.e(TAG, "onReportError: " + errMsg);
        final CocosRemoteRenderClient client = clientRef.get();
        if (client == null) {
            return;
        }
        CocosRemoteRenderClient.ICallback callback = client.getCallback();
        if (callback != null) {
            callback.onRenderServiceError(client, errMsg);
        }
    }

    @Override
    public void beforeFrame() {
        // Runs on the render thread before drawing, under the same lock, so it sees the fence
        // stored by onUpdateEGLSync.
        synchronized (lock) {
            fencePending = false;
            if(acquireFence != null) {
                acquireSyncFence(acquireFence);
                acquireFence = null; // Hand the hold of acquireFence to HardwareBufferPatch
                fencePending = true;
            }
        }
    }

    @Override
    public void afterFrame() {
        synchronized (lock) {
            // Acts only when this frame consumed an acquire fence. Any earlier release fence is
            // closed before it is replaced.
            if(fencePending) {
                closeDescriptor(releaseFence);

                releaseFence = createReleaseSyncFence();
                renderPending = false;
                lock.notifyAll();
            }
        }
    }

    @Override
    public void release() {
        synchronized (lock) {
            // When no fence was handed over, this wakes the waiter. When one was, afterFrame does
            // the wake once the release fence exists.
            if(!fencePending) {
                renderPending = false;
                lock.notifyAll();
            }
        }
    }

    public final void closeBuffer(HardwareBuffer buffer) {
        if(buffer != null && !buffer.isClosed())
            buffer.close();
    }

    public final void releaseHardwareBuffer() {
        closeBuffer(hardwareBuffer);
        hardwareBuffer = null;
    }

    public final void closeDescriptor(ParcelFileDescriptor descriptor) {
        if(descriptor != null) {
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public final void acquireSyncFence(ParcelFileDescriptor descriptor) {
        // detachFd moves ownership of the raw fd out of the descriptor. On success, the native
        // side owns it; on failure it is wrapped again so that it can be closed.
        int fd = descriptor.detachFd();
        if(!HardwareBufferPatch.insertAcquireSyncFence(fd)) {
            // Since it failed, we must close() it.
            closeDescriptor(ParcelFileDescriptor.adoptFd(fd));
        }
    }

    public final ParcelFileDescriptor createReleaseSyncFence() {
        // adoptFd takes ownership of the fd returned by native code, and closing the descriptor
        // closes it.
        return ParcelFileDescriptor.adoptFd(HardwareBufferPatch.insertReleaseSyncFence());
    }
}
