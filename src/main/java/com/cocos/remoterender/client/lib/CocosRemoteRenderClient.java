/*
 * Connects an Android app to a remote rendering service over a bound binder, builds a GL view
 * whose renderer shows the service's frames, and passes touches, window sizes and script messages
 * in both directions. The caller configures a client first. start() then creates a session and,
 * unless a hardware-buffer listener selects offscreen mode, a texture- or surface-backed render
 * view, and posts a bind on the main thread. When the service connects, the client registers in a
 * static table keyed by service class, asks the factory for a render instance and starts it. A
 * disconnect or failed bind schedules another attempt two seconds later. Static members are shared
 * by all clients: the factory table with its client counts, the script listeners and the engine
 * lifecycle broadcast receiver. stop() is one-way and the client cannot be started again.
 */
package com.cocos.remoterender.client.lib;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.cocos.aidl.ICocosBinderFactory;
import com.cocos.aidl.ICocosBinderFactoryCallback;
import com.cocos.aidl.ICocosRemoteRender;
import com.cocos.remoterender.client.none.EGLWindowSurfaceFactory;
import com.cocos.remoterender.client.none.GLSurfaceView;
import com.cocos.remoterender.client.none.GLTextureView;
import com.cocos.remoterender.client.none.GLRenderView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Cocos 远程渲染客户端
 * 负责与远程渲染服务的连接、渲染视图的创建以及触摸事件的转发。
 */
public class CocosRemoteRenderClient {
    public static final String TAG = "CocosRemoteRenderClient";

    /**
     * onRenderServiceConnected fires after the remote instance has been created and started.
     * onRenderServiceDisconnected fires when the service connection drops. onRenderServiceError
     * fires when the factory fails its check, the binding is null or no instance could be created.
     */
    public interface ICallback {
        void onRenderServiceConnected(CocosRemoteRenderClient client);

        void onRenderServiceDisconnected(CocosRemoteRenderClient client);

        void onRenderServiceError(CocosRemoteRenderClient client, String error);

        void onDrawFirstFrame(CocosRemoteRenderClient client);
    }

    // 接收 RenderService 服务端脚本事件的监听接口
    public interface OnScriptEventListener {
        /**
         * The boolean returned here goes back unchanged through factoryCallback to the service;
         * with no listener set, the service receives false.
         */
        boolean onScriptEvent(String namespace, String eventName, String extraData, byte[] data, long serialData);
    }

    public interface OnScriptReturnListener {
        /**
         * Same contract as onScriptEvent: the return value is relayed to the service, and false is
         * sent when no listener is set.
         */
        boolean onScriptReturn(String namespace, byte[] data, long serialData);
    }

    // 离屏模式下硬件缓冲区的回调接口
    public interface OnHardwareBufferListener {
        /**
         * The listener must be set before start(), because start() reads it to decide whether to
         * build a view, and the connect path reads it to choose offscreen mode.
         */
        void onHardwareBufferChange(HardwareBuffer hardwareBuffer);
        void onHardwareBufferRefresh();
    }

    /**
     * Reported through onRenderServiceError when the factory fails its validity check, when that
     * check throws, and when the binding is null.
     */
    public static final String ERROR_MESSAGE = "请启动 RenderService 服务端 apk，授权 SD 卡权限";
    public Context context;
    /**
     * Passed to the factory's createInstance when the service connects, so it has to be set before
     * the connection completes; empty by default.
     */
    public String uuid = "";
    /**
     * Binder proxy for the connected service. It is set in onServiceConnected, cleared on
     * disconnect, and cleared in stop() after the instance has been destroyed through it.
     */
    public ICocosBinderFactory binderFactory;
    /**
     * Render instance created by the factory for this client. It is null until connected, and null
     * again after stop, disconnect or a failed remote stop, so every remote call is guarded by a
     * null check.
     */
    public ICocosRemoteRender remoteRender;
    // 客户端 id，由 clientIdCounter 递增生成
    public int clientId = -1;
    /**
     * Shared by all instances, so ids are distinct within the process: the first client gets 1,
     * the second 2, and so on.
     */
    public static final AtomicInteger clientIdCounter = new AtomicInteger(0);
    /**
     * Last size reported by the renderer; replayed to the service on connect when the update could
     * not be sent earlier.
     */
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    // 渲染视图
    public GLRenderView renderView;
    /**
     * Created together with the render view, so it stays null in offscreen mode; its
     * surface-created flag is driven by eglSurfaceFactory.
     */
    public WatermarkTextureRenderer renderer;
    // 对外的回调接口
    public ICallback callback;
    // 设置后客户端以离屏模式运行，不创建渲染视图
    public OnHardwareBufferListener hardwareBufferListener;
    /**
     * Created fresh in start() before the view and the bind, because the renderer takes it as
     * frame listener and the remote instance takes it as callback.
     */
    public RemoteRenderCallback session;
    /**
     * These three flags are read only while start() builds the view, so changing them after
     * start() does not affect the existing view.
     */
    public boolean useTextureView = false;
    public boolean viewTranslucent = false;
    public boolean viewTouchEnabled = false;

    // 纹理过滤参数
    public Map<Integer, Integer> textureFilterParams;
    /**
     * Values of the OpenGL ES enums of the same names; setTextureFilterParameter accepts only
     * these four.
     */
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_LINEAR = 0x2601;

    /**
     * Atomic because the renderer's size callback checks it while stop() sets it; started and
     * paused are plain fields changed by the caller.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);
    public boolean started = false;
    public boolean paused = false;

    // 设置服务端引擎生命周期回调，callback 为 null 时注销广播接收器
    public static void setEngineLifecycleCallback(Context context, IEngineLifecycleCallback callback) {
        // Registering a non-null callback first unregisters any earlier receiver, so this method
        // keeps at most one lifecycle receiver registered. The callback is held only weakly, so
        // the caller must keep its own strong reference; once it is collected, broadcasts are
        // silently ignored.
        if (callback != null) {
            // 先注销上一次注册的广播接收器
            setEngineLifecycleCallback(context, null);
            mLifecycleCallbackRef = new WeakReference<>(callback);

            // The two action strings equal ENGINE_LAUNCHED_ACTION and ENGINE_SHUTDOWN_ACTION,
            // which onReceive compares against.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cocos.remoterender.ENGINE_LAUNCHED");
            filter.addAction("com.cocos.remoterender.ENGINE_SHUTDOWN");
            
            // 注册广播接收器
            mLifecycleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The service_name extra is handed to the callback as its namespace argument.
                    String serviceName = intent.getStringExtra("service_name");
                    
                    // The static reference is read when each broadcast arrives, so the callback
                    // from the latest registration is used; a missing or collected callback turns
                    // the broadcast into a no-op.
                    WeakReference<IEngineLifecycleCallback> callbackRef = mLifecycleCallbackRef;
                    if (callbackRef != null) {
                        IEngineLifecycleCallback cb = callbackRef.get();
                        if (cb != null) {
                            if (action.equals(ENGINE_LAUNCHED_ACTION)) {
                                cb.onEngineLaunched(serviceName);
                            } else if (action.equals(ENGINE_SHUTDOWN_ACTION)) {
                                cb.onEngineShutdown(serviceName);
                            } else {
                                Log.w(TAG, "Unknown action: " + action);
                            }
                        }
                    }
                }
            };
            // 广播来自服务端应用，须声明接收器为导出（Android 14 起不声明会抛异常）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(mLifecycleReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(mLifecycleReceiver, filter);
            }
        } else {
            // Unregistering uses the context passed in, which should be the one that registered
            // the receiver, since unregisterReceiver throws IllegalArgumentException for a
            // receiver it does not know.
            if (context != null && mLifecycleReceiver != null) {
                context.unregisterReceiver(mLifecycleReceiver);
            }
            mLifecycleReceiver = null;
        }
    }

    public CocosRemoteRenderClient(Context context) {
        this.context = context;
        // addAndGet(1) on the static counter gives each client an increasing id, which is later
        // sent to the service through setRealClientId.
        this.clientId = clientIdCounter.addAndGet(1);

        Log.i(TAG, "[Render Service Client Version]: " + getVersion() + ", " + getChannelName() + ", " + getChannelVersion());
    }

    /**********************************************************************************************/
    // 获取客户端版本号
    public static String getVersion() {
        return "0.9.5";
    }

    // 获取客户端所属渠道名
    public static String getChannelName() {
        return "common";
    }

    // 获取客户端在渠道中的版本号
    public static String getChannelVersion() {
        return "1";
    }

    /**********************************************************************************************/
    // 设置服务端引擎生命周期回调
    public static final String ENGINE_LAUNCHED_ACTION = "com.cocos.remoterender.ENGINE_LAUNCHED";
    public static final String ENGINE_SHUTDOWN_ACTION = "com.cocos.remoterender.ENGINE_SHUTDOWN";
    /**
     * Written only by setEngineLifecycleCallback and read by the registered receiver on every
     * broadcast.
     */
    public static WeakReference<IEngineLifecycleCallback> mLifecycleCallbackRef;
    public static BroadcastReceiver mLifecycleReceiver;
    public interface IEngineLifecycleCallback {
        void onEngineLaunched(String namespace);

        void onEngineShutdown(String namespace);
    }

    /**********************************************************************************************/
    // 设置监听来自 RenderService 服务端发送至 JS 的事件
    public static OnScriptEventListener sScriptEventListener;
    /**
     * Static, so one listener receives script events for every client and every service; a later
     * call replaces the earlier listener.
     */
    public static void setOnScriptEventListener(OnScriptEventListener listener) {
        sScriptEventListener = listener;
    }

    // 设置监听来自 RenderService 服务端发送给 JS 的返回值
    public static OnScriptReturnListener sScriptReturnListener;
    public static void setOnScriptReturnListener(OnScriptReturnListener listener) {
        sScriptReturnListener = listener;
    }

    /**********************************************************************************************/
    // 通过对应服务的工厂向服务端脚本发送事件
    public static void sendToScript(String namespace, String clientId, String eventName, byte[] data, long serialData) {
        // The namespace is looked up in factories, whose keys are service class names. Nothing is
        // sent when no client of that service is connected, and a RemoteException is only logged.
        // The clientId here is a caller-supplied string, separate from the int id field.
        FactoryEntry factoryEntry = factories.get(namespace);
        if (factoryEntry != null && factoryEntry.getClientCount() > 0 && factoryEntry.getBinderFactory() != null) {
            try {
                factoryEntry.getBinderFactory().sendToScript(clientId, eventName, data, serialData);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // 通过对应服务的工厂向服务端脚本返回结果
    public static void returnToScript(String namespace, String extraData, byte[] data, long serialData) {
        // Uses the same lookup and the same silent no-op rules as sendToScript.
        FactoryEntry factoryEntry = factories.get(namespace);
        if (factoryEntry != null && factoryEntry.getClientCount() > 0 && factoryEntry.getBinderFactory() != null) {
            try {
                factoryEntry.getBinderFactory().returnToScript(extraData, data, serialData);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // 接收 RenderService 服务端脚本发来的事件和返回值，并转发给已设置的监听器
    public static final ICocosBinderFactoryCallback factoryCallback = new ICocosBinderFactoryCallback.Stub() {
        // One stub instance is registered with every factory a client connects to, so every
        // service reports through the same static listeners; the boolean returned is what the
        // service sees.
        @Override
        public boolean onScriptEvent(String namespace, String eventName, String extraData, byte[] data, long serialData) throws RemoteException {
            if (sScriptEventListener != null) {
                return sScriptEventListener.onScriptEvent(namespace, eventName, extraData, data, serialData);
            } else {
                Log.e(TAG, "sScriptEventListener is null");
                return false;
            }
        }

        @Override
        public boolean onScriptReturn(String namespace, byte[] data, long serialData) throws RemoteException {
            if (sScriptReturnListener != null) {
                return sScriptReturnListener.onScriptReturn(namespace, data, serialData);
            } else {
                Log.e(TAG, "sScriptReturnListener is null");
                return false;
            }
        }
    };

    // 内存里挂着的可以进行远程渲染的服务实例表
    // Key: RenderService 的完整类名
    // Value: FactoryEntry
    public static final Map<String, FactoryEntry> factories = new ConcurrentHashMap<>();

    /**
     * Counts the connected clients that share one service's factory binder. Example: client A
     * connects (entry created, count 1), client B connects (addClient, 2), A stops (1), B stops
     * (0, and removeFactoryClient drops the entry).
     */
    public static class FactoryEntry {
        /**
         * Fixed when the first client connects. Later clients of the same service reuse this proxy
         * through the static script methods but keep their own binderFactory field.
         */
        public final ICocosBinderFactory binderFactory;
        public int clientCount;

        public FactoryEntry(ICocosBinderFactory binderFactory) {
            this.binderFactory = binderFactory;
            // 注意这里，要给初始值为1，这表示创建后，马上有一个客户端进入
            this.clientCount = 1;
        }

        public synchronized void addClient() {
            clientCount++;
        }

        /**
         * Stops at zero, so an extra removal cannot push the count negative.
         */
        public synchronized void removeClient() {
            if (clientCount > 0) {
                clientCount--;
            }
        }

        public synchronized int getClientCount() {
            return clientCount;
        }

        public ICocosBinderFactory getBinderFactory() {
            return binderFactory;
        }
    }

    public final AtomicBoolean bound = new AtomicBoolean(false);    // 是否已绑定远端 RenderService 服务
    public final AtomicBoolean binding = new AtomicBoolean(false);  // 是否正在绑定远端 RenderService 服务
    /**
     * Binds, bind retries and size updates are posted here; stop() clears every pending message on
     * it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Default package, replaced only by the three-argument configureRenderService; isConfigured
     * does not check it.
     */
    public String renderServicePackage = "com.cocos.remoterender.server";
    /**
     * Used both as the component class to bind and as the key into factories.
     */
    public String renderServiceFullClassName = null;
    public String renderServiceConfigName = null;

    /**
     * Set when a size arrives before remoteRender exists. onServiceConnected checks it to replay
     * surfaceWidth and surfaceHeight, and it is cleared only when a later posted size update finds
     * remoteRender present.
     */
    public boolean pendingSizeUpdate = false;

    /**
     * 设置服务连接状态的回调接口
     *
     * @param callback 回调接口
     */
    public void setCallback(ICallback callback) {
        this.callback = callback;
    }

    public void setOnHardwareBufferUpdatedListener(OnHardwareBufferListener listener) {
        this.hardwareBufferListener = listener;
    }

    public OnHardwareBufferListener getHardwareBufferListener() {
        return this.hardwareBufferListener;
    }

    public int getClientId() {
        return this.clientId;
    }

    /**
     * 设置唯一的id
     * @param uuid 唯一的id
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    /**
     * 获取唯一id
     * @return uuid 唯一id
     */
    public String getUuid() {
        return this.uuid;
    }

    /**
     * 配置远程渲染的服务
     *
     * @param renderServicePackage   远程渲染服务端的 package 名称
     * @param renderServiceClassName 自定义的远程渲染服务端的 class 名称（包含了包名）
     * @param renderServiceConfig    服务端的配置名称
     */
    public void configureRenderService(String renderServicePackage, String renderServiceClassName, String renderServiceConfig) {
        this.renderServicePackage = renderServicePackage;
        this.renderServiceFullClassName = renderServiceClassName;
        this.renderServiceConfigName = renderServiceConfig;
    }

    /**
     * 配置远程渲染的服务
     *
     * @param renderServiceClassName 自定义的远程渲染服务端的 class 名称（包含了包名）
     * @param renderServiceConfig    服务端的配置名称
     */
    public void configureRenderService(String renderServiceClassName, String renderServiceConfig) {
        this.renderServiceFullClassName = renderServiceClassName;
        this.renderServiceConfigName = renderServiceConfig;
    }

    /**
     * 配置远程渲染的服务，使用 "default" 配置
     *
     * @param renderServiceClassName 自定义的远程渲染服务端的 class 名称（包含了包名）
     */
    public void configureRenderService(String renderServiceClassName) {
        configureRenderService(renderServiceClassName, "default");
    }

    // 分别获取 RenderService 的全路径名和配置名
    public String getRenderServiceFullClassName() {
        return renderServiceFullClassName;
    }

    public String getRenderServiceConfigName() {
        return renderServiceConfigName;
    }

    // 使用TextureView作为渲染视图，默认为SurfaceView
    public void setUseTextureView(boolean isUseTextureView) {
        useTextureView = isUseTextureView;
    }

    public void setRenderViewTranslucent(boolean translucent) {
        viewTranslucent = translucent;
    }

    public void setRenderViewTouchEnabled(boolean enabled) {
        viewTouchEnabled = enabled;
    }

    /**
     * 设置纹理过滤参数
     * @param param GL_TEXTURE_MIN_FILTER or GL_TEXTURE_MAG_FILTER
     * @param value GL_NEAREST or GL_LINEAR
     */
    public void setTextureFilterParameter(int param, int value) {
        // Invalid parameters are logged and ignored rather than thrown. The map is created lazily,
        // so it stays null until a valid pair is set, and a repeated param overwrites the earlier
        // value. The map is handed to the renderer when start() builds the view.
        if (param != GL_TEXTURE_MIN_FILTER && param != GL_TEXTURE_MAG_FILTER) {
            Log.e(TAG, "Invalid filter param: " + param);
            return;
        }

        if (value != GL_LINEAR && value != GL_NEAREST) {
            Log.e(TAG, "Invalid filter type: " + value);
            return;
        }

        if (null == textureFilterParams) {
            textureFilterParams = new HashMap<>();
        }
        textureFilterParams.put(param, value);
    }

    public final boolean isConfigured() {
        // Only the context and the two names are required; the package falls back to its default.
        return this.context != null
                && !TextUtils.isEmpty(renderServiceFullClassName)
                && !TextUtils.isEmpty(renderServiceConfigName);
    }

    /**
     * The guards run in a fixed order. A stopped client is refused before the started check, so
     * stop-then-start fails with the stopped message. started is set only after configuration
     * passes, so a refused start can be retried once the client is configured.
     */
    @SuppressLint("ClickableViewAccessibility")
    public boolean start() {
        if (stopped.get()) {
            Log.e(TAG, "client was stopped");
            return false;
        } 

        if (started) {
            Log.e(TAG, "client has already started");
            return false;
        }

        if (!isConfigured()) {
            Log.e(TAG, "start failed, it's not ready!");
            return false;
        }

        started = true;

        Log.i(TAG, "start, mIsUseTextureView=" + useTextureView
                + ", mIsViewTranslucent=" + viewTranslucent
                + ", mIsViewTouchEnabled=" + viewTouchEnabled);

        // Must exist before the view, whose renderer takes it as frame listener, and before the
        // bind, which passes it to the remote instance.
        session = new RemoteRenderCallback(this);

        // With a hardware-buffer listener no view or renderer is built, so getView returns null
        // and isRenderViewPending stays true.
        if (null == hardwareBufferListener) {
            if (useTextureView) {
                renderView = createTextureRenderView();
            } else {
                renderView = createSurfaceRenderView();
            }
        }

        // Only posts the bind; the connection completes later on the main thread, so a true return
        // does not mean the service is connected yet.
        bindService();

        return true;
    }

    /**
     * 获取渲染视图
     * <p>
     * 在 start() 之前，或设置了硬件缓冲区回调时，返回 null。
     *
     * @return 远程渲染视图
     */
    public View getView() {
        return (View) renderView;
    }

    // 暂停渲染，并通知服务端
    public void pause() {
        // The flag is set before the view and remote calls, so isPaused reports true even if the
        // remote pause throws; a RemoteException is only logged.
        paused = true;

        if (null != renderView) {
            renderView.onPause();
        }
        if (remoteRender != null) {
            try {
                remoteRender.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    public void resume() {
        // The remote side is resumed before the view, the reverse of pause(), and the paused flag
        // is cleared last.
        if (null != remoteRender) {
            try {
                remoteRender.resume();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if (null != renderView) {
            renderView.onResume();
        }

        paused = false;
    }

    /**
     * Does its work only once per client and only after a successful start(); otherwise it returns
     * false without changing state.
     */
    public boolean stop() {
        if (stopped.get()) {
            Log.e(TAG, "stop, client was stopped");
            return false;
        } 

        if (!started) {
            Log.e(TAG, "stop, client was not started");
            return false;
        }

        // Set first so size callbacks that arrive during teardown return early instead of posting
        // updates.
        stopped.set(true);

        // 只有已连接的客户端占用工厂表中的计数，断开连接时已经移除过
        if (bound.get()) {
            removeFactoryClient();
        }
        // Runs while binderFactory is still set, because destroyRemoteRenderInstance needs it to
        // call destroyInstance; the field is cleared right after.
        destroyRemoteRenderInstance();

        // reset binder factory
        this.binderFactory = null;

        // Without a context the unbind is skipped. context itself is cleared at the end of stop(),
        // so any later bind attempt finds it null.
        if (context != null) {
            Log.d(TAG, "stop, unbindService, clientId=" + clientId);
            unbindService();
        } else {
            Log.w(TAG, "stop failed, clientId=" + clientId + ", mContext=" + context);
        }

        // Cancels queued binds, bind retries and size updates that would otherwise run against the
        // torn-down client.
        this.mainHandler.removeCallbacksAndMessages(null);

        if (null != renderView) {
            renderView.destroy();
            renderView = null;
        }

        // Cleared only after the view that was given this factory has been destroyed.
        eglSurfaceFactory = null;

        if (null != session) {
            session.release();
            session = null;
        }

        // Owner callbacks are dropped near the end so none reach the caller after teardown. The
        // renderer's listeners are detached because they point back into this client.
        this.callback = null;

        if (null != renderer) {
            renderer.setFrameListener(null);
            renderer.setSizeListener(null);
            renderer = null;
        }

        this.hardwareBufferListener = null;
        this.context = null;

        return true;
    }

    /**
     * 获取当前渲染是否暂停
     * @return 当前渲染是否已暂停
     */
    public boolean isPaused() {
        return paused;
    }

    /**
     * 获取启动的渲染视图
     * @return 渲染视图
     */
    public GLRenderView getRenderView() {
        return renderView;
    }

    /**
     * 获取内部渲染器
     * @return 内部渲染器
     */
    public WatermarkTextureRenderer getRenderer() {
        return renderer;
    }

    /**
     * 渲染视图是否还不能接收 GL 任务（没有视图、渲染器，或 surface 尚未创建）
     * @return 是否仍在等待渲染视图
     */
    public boolean isRenderViewPending() {
        return renderView == null || renderer == null || !renderer.isSurfaceCreated();
    }

    /**
     * 获取远程渲染接口
     * @return 远程渲染接口
     */
    public ICocosRemoteRender getRemoteRender() {
        return remoteRender;
    }

    /**
     * 获取设置的回调
     * @return 回调接口
     */
    public ICallback getCallback() {
        return callback;
    }

    /**
     * 获取主线程 Handler
     * @return 主线程 Handler
     */
    public Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * 停止 RemoteRender 服务端 ScenePlayer 实例（如果存在）
     */
    public final void destroyRemoteRenderInstance() {
        // If the remote stop throws, the instance is dropped at once, which also skips
        // destroyInstance; otherwise the factory is asked to destroy it. Either way remoteRender
        // ends null, so a second call does nothing.
        if (remoteRender != null) {
            try {
                remoteRender.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
                remoteRender = null;
            }
        }

        if (binderFactory != null && remoteRender != null) {
            try {
                binderFactory.destroyInstance(remoteRender);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // 客户端进行清理
        remoteRender = null;
    }

    /**
     * 从工厂表中移除当前客户端，没有客户端再使用该工厂时，将其从 factories 中移除。
     */
    public final void removeFactoryClient() {
        // Looks up the configured class name, the same key onServiceConnected registered under.
        // The entry is removed once its count reaches zero, so the next client that connects
        // creates a fresh entry with its own binder.
        FactoryEntry factoryEntry = factories.get(renderServiceFullClassName);
        if (factoryEntry != null) {
            factoryEntry.removeClient();

            // 如果连接数降低为0，则进行移除
            if (factoryEntry.getClientCount() == 0) {
                Log.i(TAG, "All clients connected to (" + renderServiceFullClassName + ") are disconnected!");
                factories.remove(renderServiceFullClassName);
            }
        } else {
            Log.e(TAG, "Could not find factory");
        }
    }

    /**
     * Unbinds before notifying so the failed connection is released. The callback is copied to a
     * local so that stop() clearing the field between the check and the call cannot cause a
     * NullPointerException.
     */
    public final void reportError(String error) {
        unbindService();
        ICallback cb = callback;
        if (cb != null) {
            cb.onRenderServiceError(this, error);
        }
    }

    //绑定 RenderService service
    public final void bindService() {
        // The binding flag is set before posting, so repeated calls before the post runs queue
        // only one doBindService, which clears the flag.
        if (this.binding.get()) {
            Log.w(TAG, "bindService, already binding ...");
            return;
        }
        this.binding.set(true);
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                doBindService();
            }
        });
    }

    // 延迟绑定
    public final void bindServiceDelayed() {
        // Same guard as bindService, but the attempt runs 2000 ms later on the main thread; this
        // is the retry path after a failed bind or a disconnect.
        if (this.binding.get()) {
            Log.w(TAG, "bindServiceWidthDelay, already binding ...");
            return;
        }
        this.binding.set(true);
        this.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doBindService();
            }
        }, 2000);
    }

    /**
     * Has three outcomes: already bound counts as started and does nothing, while a null context,
     * a false return or a SecurityException count as failure. The binding flag is cleared before
     * the retry is scheduled, because bindServiceDelayed would otherwise see it set and skip the
     * retry. On failure any partial binding is released and another attempt follows two seconds
     * later.
     */
    public final void doBindService() {
        // 启动连接远端RenderService标志
        boolean hasStarted = false;
        if (bound.get()) {
            Log.w(TAG, "Service was bound!");
            // 服务已重新连接，无需再绑定
            hasStarted = true;
        } else if (context == null) {
            Log.e(TAG, "doBindService, mContext is null, clientId=" + clientId);
        } else {
            Intent intent = new Intent();
            // 设置RenderService的包名和service名称
            intent.setComponent(new ComponentName(this.renderServicePackage, this.renderServiceFullClassName));
            try {
                // BIND_AUTO_CREATE starts the service if it is not running; a false return means
                // the system could not bind to that component.
                hasStarted = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            if (!hasStarted) {
                Log.d(TAG, "bindService returns: false, mClientId=" + clientId);
            }
        }
        // 关闭正在进行绑定远端RenderService标志
        binding.set(false);

        // 绑定失败的话，尝试延迟绑定
        if (!hasStarted) {
            //清理状态
            unbindService();
            bound.set(false);
            bindServiceDelayed();
        }
    }

    /**
     * Exceptions are caught because Context.unbindService throws IllegalArgumentException for a
     * connection that is not bound, which the failure paths calling this can hit.
     */
    public final void unbindService() {
        if (this.context != null) {
            try {
                this.context.unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Android delivers these callbacks on the main thread, the same thread that runs the posted
     * binds and size updates, so the fields they share are touched from one thread there.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "----> onServiceConnected: " + className);
            binding.set(false);
            
            binderFactory = ICocosBinderFactory.Stub.asInterface(service);
            
            // Keyed by service class, so clients of the same service share one entry; the first
            // creates it with a count of 1 and each later one adds to it.
            FactoryEntry factoryEntry = factories.get(renderServiceFullClassName);
            if (factoryEntry == null) {
                factoryEntry = new FactoryEntry(binderFactory);
                factories.put(renderServiceFullClassName, factoryEntry);
            } else {
                // 增加一个正在使用此实例的客户端
                factoryEntry.addClient();
            }

            try {
                // Below Android P the factory is asked to confirm it is usable. A false answer or
                // a RemoteException reports ERROR_MESSAGE, which unbinds, and bound is never set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    if (!binderFactory.isValid()) {
                        reportError(ERROR_MESSAGE);
                        return;
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                reportError(ERROR_MESSAGE);
                return;
            }

            // Set only after the check passes; stop() reads it to decide whether this client still
            // holds a count in factories.
            bound.set(true);
            try {
                // Registers the shared static stub; a failure here is only logged and does not
                // stop instance creation.
                binderFactory.setFactoryCallback(factoryCallback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // 销毁已有的远程实例
            destroyRemoteRenderInstance();

            // Offscreen mode is sent before createInstance and is true exactly when a
            // hardware-buffer listener is set; the instance is then created for the configured
            // class, config name and uuid.
            try {
                // call binderFactory to create engine
                binderFactory.setClientOffscreenMode(hardwareBufferListener != null);
                remoteRender = binderFactory.createInstance(renderServiceFullClassName, renderServiceConfigName, uuid);
                // A null instance is reported through the callback only; the binding stays up and
                // bound remains true.
                if (remoteRender == null) {
                    if (callback != null) {
                        callback.onRenderServiceError(CocosRemoteRenderClient.this, "Remote render instance is null");
                    }
                    return;
                }

                // The session callback and the real client id are set before start(), so they are
                // in place once the instance runs.
                remoteRender.setCallback(session);
                remoteRender.setRealClientId(clientId);
                remoteRender.start();
                
                if (callback != null) {
                    callback.onRenderServiceConnected(CocosRemoteRenderClient.this);
                }

                // 补发连接建立前记录的窗口大小
                if (pendingSizeUpdate) {
                    // Example: the renderer reported 1080x1920 before the service connected, so
                    // the posted update found remoteRender null and raised the flag; the stored
                    // size is sent here once the instance has started.
                    remoteRender.updateClientWindowSize(surfaceWidth, surfaceHeight);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i(TAG, "----> onServiceDisconnected: " + className);
            // The EGL image is released through the view's render thread, where the GL work for
            // this view runs. renderer is read again inside the task because stop() may have
            // cleared it by the time the task executes.
            bound.set(false);
            binding.set(false);
            if (renderView != null) {
                renderView.runOnRenderThread(() -> {
                    if (renderer != null) {
                        renderer.releaseEglImage();
                    }
                });
            }
            if (null != session) {
                // Resets the session's first-frame state so the next connection starts fresh.
                session.setFirstFrameNotified(false);
            }
            
            if (callback != null) {
                callback.onRenderServiceDisconnected(CocosRemoteRenderClient.this);
            }

            remoteRender = null;
            binderFactory = null;

            // Unlike stop(), this always gives back the client's count. bound is already false
            // here, so a later stop() will not remove it a second time; the bind is then retried
            // after two seconds.
            removeFactoryClient();
            bindServiceDelayed();
        }

        @Override
        public void onBindingDied(ComponentName className) {
            // Only logged; no retry is scheduled from here.
            Log.i(TAG, "onBindingDied");
        }

        @Override
        public void onNullBinding(ComponentName className) {
            Log.i(TAG, "onNullBinding");
            // The service returned no binder, so there is no factory to use and the error is
            // reported.
            reportError(ERROR_MESSAGE);
        }
    };

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Touches are forwarded only while a remote instance exists. The service's answer
            // decides whether the view consumes the event, and false otherwise lets it fall
            // through.
            if (remoteRender != null) {
                try {
                    return remoteRender.onTouchEvent(event);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return false;
        }
    };

    public final WatermarkTextureRenderer.SizeListener surfaceChangeListener = new WatermarkTextureRenderer.SizeListener() {
        @Override
        public void onSizeChanged(final int width, final int height) {
            Log.i(TAG, "onSurfaceChanged: w=" + width + ", h=" + height);

            // Duplicate sizes are dropped before being stored. A new size is still stored after
            // stop(), but nothing is sent then.
            if (surfaceWidth == width && surfaceHeight == height) {
                return;
            }

            surfaceWidth = width;
            surfaceHeight = height;

            if (stopped.get()) {
                Log.w(TAG, "onSurfaceChanged, client was stopped");
                return;
            }

            // The binder call and pendingSizeUpdate are handled on the main thread, where
            // onServiceConnected also reads them, so a size that arrives before the connection is
            // replayed there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (remoteRender != null) {
                        // 远程窗口的大小 (width, height)
                        pendingSizeUpdate = false;
                        try {
                            remoteRender.updateClientWindowSize(width, height);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        pendingSizeUpdate = true;
                    }
                }
            });
        }
    };

    // 创建和销毁 EGL 窗口 surface，并通知渲染器
    public EGLWindowSurfaceFactory eglSurfaceFactory = new EGLWindowSurfaceFactory() {
        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, Object nativeWindow) {
            EGLSurface result = null;
            try {
                // An IllegalArgumentException is logged and null is returned to the view.
                result = egl.eglCreateWindowSurface(display, eglConfig, nativeWindow, null);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "eglCreateWindowSurface", e);
            }
            
            // This flag is what isRenderViewPending reads; it is raised here and lowered in
            // destroySurface before the surface is freed.
            if (renderer != null) {
                renderer.setSurfaceCreated(true);
            }
            return result;
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            if (renderer != null) {
                renderer.setSurfaceCreated(false);
            }
            egl.eglDestroySurface(display, surface);
        }
    };

    /**
     * Configures OpenGL ES 2 with the context kept across pauses, an alpha channel only when
     * translucent, and a new renderer wired to session, the size listener and the filter map. It
     * must run after session is created, and it replaces any earlier renderer.
     */
    public final GLRenderView createTextureRenderView() {
        GLTextureView textureView = new GLTextureView(context);
        textureView.setEGLWindowSurfaceFactory(this.eglSurfaceFactory);
        textureView.setEGLContextClientVersion(2);
        // 暂停时保留 EGL 上下文
        textureView.setPreserveEGLContextOnPause(true);
        // Opacity follows viewTranslucent, so the TextureView is composited with transparency only
        // when an alpha channel is requested.
        textureView.setOpaque(!viewTranslucent);
        if (viewTranslucent) {
            textureView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        } else {
            textureView.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
        }
        renderer = new WatermarkTextureRenderer();
        renderer.setFrameListener(this.session);
        renderer.setSizeListener(surfaceChangeListener);
        renderer.setTexParameters(textureFilterParams);
        textureView.setRenderer(renderer);
        // The touch listener is attached only when touch was enabled before start().
        if (this.viewTouchEnabled) {
            textureView.setOnTouchListener(this.touchListener);
        }
        // Render-when-dirty mode, so frames are drawn on request rather than in a continuous loop.
        textureView.setRenderMode(GLTextureView.RENDERMODE_WHEN_DIRTY);
        return textureView;
    }

    /**
     * Same wiring as createTextureRenderView. A SurfaceView has no setOpaque, so translucency is
     * set through the holder's pixel format and the Z order instead.
     */
    public final GLRenderView createSurfaceRenderView() {
        GLSurfaceView surfaceView = new GLSurfaceView(context);
        surfaceView.setEGLWindowSurfaceFactory(this.eglSurfaceFactory);
        surfaceView.setEGLContextClientVersion(2);
        surfaceView.setPreserveEGLContextOnPause(true);

        if (viewTranslucent) {
            surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
            // RGBA_8888
            surfaceView.setEGLConfigChooser(8, 8, 8, 8, 0, 0);
            // Placing the surface above its window lets the app's own views show through
            // transparent pixels; opaque views keep the surface behind the window as usual.
            surfaceView.setZOrderOnTop(true);
        } else {
            surfaceView.setEGLConfigChooser(8, 8, 8, 0, 0, 0);
            surfaceView.setZOrderOnTop(false);
        }

        renderer = new WatermarkTextureRenderer();
        renderer.setFrameListener(this.session);
        renderer.setSizeListener(surfaceChangeListener);
        renderer.setTexParameters(textureFilterParams);
        surfaceView.setRenderer(renderer);
        if (viewTouchEnabled) {
            surfaceView.setOnTouchListener(this.touchListener);
        }
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        return surfaceView;
    }
}
