/*
 * Registered through Robolectric's ShadowApplication, binding to (PACKAGE, serviceClass) yields
 * this object, which hands out an Instance only for the config named CONFIG and returns null for
 * any other. An Instance's start makes a frames thread under its monitor unless one already runs,
 * passes the callback a new RGBA_8888 HardwareBuffer of the current width and height, and
 * broadcasts the launched action with serviceClass as service_name. stop clears frames and wakes
 * that thread, which returns on its next check, then broadcasts shutdown. The thread wakes every
 * FRAME_INTERVAL_MS and, unless paused, calls onWaitClientFinishRender, ending on a
 * RemoteException. A size update is kept in sizesReceived and, while running, sends a new buffer.
 */
package com.cocos.remoterender.server;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.HardwareBuffer;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;
import android.view.MotionEvent;

import com.cocos.aidl.ICocosBinderFactory;
import com.cocos.aidl.ICocosBinderFactoryCallback;
import com.cocos.aidl.ICocosRemoteRender;
import com.cocos.aidl.ICocosRemoteRenderCallback;
import com.cocos.remoterender.client.lib.CocosRemoteRenderClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the render service, an app of its own that can't be had here (tests and the
 * example only). It is the binder factory that the client binds to, with the instances it creates,
 * and does with the client's input what the service would: a buffer of the client's window size,
 * frames on a thread of its own, the engine broadcasts, and script calls answered as a script
 * would. Nothing is rendered.
 */
public class StandInRenderService extends ICocosBinderFactory.Stub {

    public static final String TAG = "StandInRenderService";
    public static final String PACKAGE = "com.cocos.remoterender.server";
    public static final String CONFIG = "default";
    public static final long FRAME_INTERVAL_MS = 200;
    public static final int DEFAULT_WIDTH = 640;
    public static final int DEFAULT_HEIGHT = 360;

    public final Context context;
    public final String serviceClass;
    public volatile ICocosBinderFactoryCallback factoryCallback;
    public volatile boolean offscreen = false;
    public final List<Instance> instances = new CopyOnWriteArrayList<>();
    // What returnToScript received: {extraData, data, serialData}
    public final List<Object[]> scriptReturns = new CopyOnWriteArrayList<>();

    public StandInRenderService(Context context, String serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    /**
     * The host's part: the client's bind intent for (PACKAGE, serviceClass) resolves to a new
     * stand-in, and unbinding calls no onServiceDisconnected, as on a device.
     */
    public static StandInRenderService register(Application application, String serviceClass) {
        StandInRenderService service = new StandInRenderService(application, serviceClass);
        ShadowApplication host = Shadows.shadowOf(application);
        host.setComponentNameAndServiceForBindService(new ComponentName(PACKAGE, serviceClass), service);
        host.setUnbindServiceCallsOnServiceDisconnected(false);
        return service;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void setFactoryCallback(ICocosBinderFactoryCallback callback) {
        factoryCallback = callback;
    }

    @Override
    public void setClientOffscreenMode(boolean offscreenMode) {
        offscreen = offscreenMode;
    }

    @Override
    public ICocosRemoteRender createInstance(String fullClassName, String configName, String uuid) {
        if (!CONFIG.equals(configName)) {
            Log.e(TAG, "No config named " + configName);
            return null;
        }
        Instance instance = new Instance(fullClassName, uuid);
        instances.add(instance);
        return instance;
    }

    @Override
    public void destroyInstance(ICocosRemoteRender remoteRender) throws RemoteException {
        remoteRender.stop();
        instances.remove(remoteRender);
    }

    // Answered as a script would: the event comes back for the client, and the data is returned.
    @Override
    public void sendToScript(String clientId, String eventName, byte[] data, long serialData) throws RemoteException {
        String extraData;
        try {
            extraData = new JSONObject().put("clientUuid", clientId).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        ICocosBinderFactoryCallback callback = factoryCallback;
        callback.onScriptEvent(serviceClass, eventName, extraData, data, serialData);
        if (serialData != 0) {
            callback.onScriptReturn(serviceClass, data, serialData);
        }
    }

    @Override
    public void returnToScript(String extraData, byte[] data, long serialData) {
        scriptReturns.add(new Object[]{extraData, data, serialData});
    }

    public final void broadcast(String action) {
        context.sendBroadcast(new Intent(action).putExtra("service_name", serviceClass));
    }

    public class Instance extends ICocosRemoteRender.Stub {
        public final String fullClassName;
        public final String uuid;
        public volatile ICocosRemoteRenderCallback callback;
        public volatile int clientId = -1;
        public volatile int width = DEFAULT_WIDTH;
        public volatile int height = DEFAULT_HEIGHT;
        public volatile boolean paused = false;
        public final List<int[]> sizesReceived = new CopyOnWriteArrayList<>();
        // The thread that runs the frames, null while stopped.
        public Thread frames;

        public Instance(String fullClassName, String uuid) {
            this.fullClassName = fullClassName;
            this.uuid = uuid;
        }

        @Override
        public void setCallback(ICocosRemoteRenderCallback remoteRenderCallback) {
            callback = remoteRenderCallback;
        }

        @Override
        public void setRealClientId(int realClientId) {
            clientId = realClientId;
        }

        @Override
        public void start() throws RemoteException {
            Thread thread;
            synchronized (this) {
                if (frames != null) {
                    return;
                }
                thread = frames = new Thread(this::runFrames, TAG + "-frames");
            }
            handOverBuffer();
            thread.start();
            broadcast(CocosRemoteRenderClient.ENGINE_LAUNCHED_ACTION);
        }

        @Override
        public void pause() {
            paused = true;
        }

        @Override
        public void resume() {
            paused = false;
        }

        @Override
        public void stop() {
            synchronized (this) {
                if (frames == null) {
                    return;
                }
                frames = null;
                notifyAll();
            }
            broadcast(CocosRemoteRenderClient.ENGINE_SHUTDOWN_ACTION);
        }

        @Override
        public void updateClientWindowSize(int newWidth, int newHeight) throws RemoteException {
            sizesReceived.add(new int[]{newWidth, newHeight});
            width = newWidth;
            height = newHeight;
            synchronized (this) {
                if (frames == null) {
                    return;
                }
            }
            handOverBuffer();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return event.getX() >= 0 && event.getX() < width && event.getY() >= 0 && event.getY() < height;
        }

        @Override
        public void insertReleaseSyncFence(ParcelFileDescriptor releaseFence) {
            try {
                releaseFence.close();
            } catch (IOException e) {
                Log.w(TAG, "close release fence", e);
            }
        }

        // Once handed over, the buffer belongs to the client.
        public final void handOverBuffer() throws RemoteException {
            HardwareBuffer buffer = HardwareBuffer.create(width, height, HardwareBuffer.RGBA_8888, 1,
                    HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
            callback.onUpdateHardwareBuffer(buffer);
        }

        public final void runFrames() {
            while (true) {
                synchronized (this) {
                    try {
                        wait(FRAME_INTERVAL_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (frames != Thread.currentThread()) {
                        return;
                    }
                    if (paused) {
                        continue;
                    }
                }
                try {
                    callback.onWaitClientFinishRender();
                } catch (RemoteException e) {
                    Log.e(TAG, "onWaitClientFinishRender", e);
                    return;
                }
            }
        }
    }
}
