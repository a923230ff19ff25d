/*
 * Routes script events from the remote render client to event managers grouped by service class
 * name, and hands script return values to the callbacks waiting for them. The static initializer
 * registers one ScriptEventRouter as both the event and the return listener on
 * CocosRemoteRenderClient. Each manager adds a weak reference to itself to the shared map when it
 * is constructed, and removes that reference in destroy. An incoming event is offered to each live
 * manager of its service in turn until one reports it handled. Each manager then offers it to its
 * own listeners for that event name.
 */
package com.cocos.remoterender.client.lib;

import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CocosEventManager {

    public static final String TAG = "CocosEventManager";

    public interface OnScriptEventListener {
        boolean onScriptEvent(CocosEventManager mgr, String extraData, byte[] data, long serialData);
    }

    public interface OnScriptReturnListener {
        void onScriptReturn(String extraData, byte[] data);
    }

    /**
     * Only nextRequestId changes this, and only while holding the class lock. It supplies the low
     * 32 bits of each request id.
     */
    public static int sequence = 0;

    /** Callback the result when the JS script is finished. */
    public final static Map<Long, OnScriptReturnListener> returnListeners = new ConcurrentHashMap<>();

    /** Live event managers, grouped by service class name. */
    public final static Map<String, List<WeakReference<CocosEventManager>>> instancesByService = new HashMap<>();

    /**
     * Assigned and registered the first time the class is initialized, so no events are routed
     * until some code touches CocosEventManager.
     */
    public static final ScriptEventRouter eventRouter;

    static {
        eventRouter = new ScriptEventRouter();
        CocosRemoteRenderClient.setOnScriptEventListener(eventRouter);
        CocosRemoteRenderClient.setOnScriptReturnListener(eventRouter);
    }

    public static Map<String, List<WeakReference<CocosEventManager>>> getInstancesByService() {
        return instancesByService;
    }

    // Forwards a script event to the given manager.
    public static boolean dispatchToManager(final CocosEventManager mgr, String clientId, String eventName, String extraData, byte[] data, long serialData) {
        return mgr.dispatchScriptEvent(clientId, eventName, extraData, data, serialData);
    }

    /**
     * Puts the process id in the high 32 bits and the incremented sequence in the low 32. For
     * example, pid 1234 and sequence 1 give 1234 * 2^32 + 1 = 5299989643265. The mask keeps a
     * sequence that has overflowed to a negative int from sign-extending into the pid bits.
     */
    public static synchronized long nextRequestId() {
        return ((long) android.os.Process.myPid()) << 32 | ((long) ++sequence & 0xFFFFFFFFL);
    }

    public final String serviceFullClassName;
    public String getServiceFullClassName() {
        return serviceFullClassName;
    }

    /** Valid clientUuid list for callbacks. */
    public final String[] clientUuids;
    public String[] getClientUuids() {
        return clientUuids;
    }

    public boolean destroyed = false;

    /**
     * By the time this runs, every weak reference to this instance has already been cleared, so
     * destroy can only drop cleared entries here.
     */
    @Override
    public void finalize() throws Throwable {
        super.finalize();
        if (!destroyed) {
            destroy();
        }
    }

    /**
     * Calling this a second time does nothing. The first call clears all listeners and unregisters
     * the instance, holding the map lock, which the router also holds while it dispatches.
     */
    public void destroy() {
        if (destroyed) {
            return;
        }
        clearListeners();

        synchronized (instancesByService) {
            List<WeakReference<CocosEventManager>> list = instancesByService.get(serviceFullClassName);
            // A service with no entry gets an empty list, which skips the whole removal block.
            List<WeakReference<CocosEventManager>> managers = list != null ? list : new Vector<>();
            if (!managers.isEmpty()) {
                for(Iterator<WeakReference<CocosEventManager>> itr = managers.iterator(); itr.hasNext();) {
                    WeakReference<CocosEventManager> ref = itr.next();
                    // Entries are compared by identity, and only the first entry for this instance
                    // is removed. Cleared references go too: the finalizer's own entry is one.
                    CocosEventManager mgr = ref.get();
                    if (mgr == null) {
                        itr.remove();
                    } else if (mgr == this) {
                        itr.remove();
                        break;
                    }
                }
                // The key is dropped once its list is empty, so the map does not keep empty lists
                // for services that are gone.
                if (managers.isEmpty()) {
                    instancesByService.remove(serviceFullClassName);
                }
            }
        }

        destroyed = true;
    }

    // Dispatch JS -> Java event
    public static class ScriptEventRouter implements CocosRemoteRenderClient.OnScriptEventListener, CocosRemoteRenderClient.OnScriptReturnListener {

        public ScriptEventRouter() {
        }

        @Override
        public boolean onScriptEvent(String fullClassName, String eventName, String extraData, byte[] data,
                                     long serialData) {
            List<WeakReference<CocosEventManager>> managers;
            // The map lock is held for the whole dispatch, listener calls included. A constructor
            // or destroy on another thread therefore waits until dispatch ends.
            synchronized (getInstancesByService()) {
                managers = getInstancesByService().get(fullClassName);
                managers = managers != null ? managers : new Vector<>();
                if (managers.isEmpty()) {
                    return false;
                }

                // If extraData is not JSON or has no clientUuid key, getString throws and clientId
                // stays null, which disables client filtering in dispatchScriptEvent.
                String clientId = null;
                if (!TextUtils.isEmpty(extraData)) {
                    try {
                        clientId = new JSONObject(extraData).getString("clientUuid");
                    } catch (JSONException e) {
                        // Unable to determine clientId here, leave it unset and let each manager decide.
                    }
                }

                // Managers are tried in registration order, and the first one whose dispatch
                // returns true ends the search.
                for (WeakReference<CocosEventManager> ref : managers) {
                    CocosEventManager mgr = ref.get();
                    if (mgr != null) {
                        if (dispatchToManager(mgr, clientId, eventName, extraData, data, serialData)) {
                            return true;
                        }
                    }
                }
            }

            return false;
        }

        @Override
        public boolean onScriptReturn(String extraData, byte[] data, long serialData) {
            if(!getReturnListeners().containsKey(serialData)) {
                return false;
            }

            final OnScriptReturnListener listener = getReturnListeners().get(serialData);
            if (listener != null) {
                listener.onScriptReturn(extraData, data);
            } else {
                Log.e(TAG, "Listener with tag=" + serialData + " is null");
            }

            getReturnListeners().remove(serialData);
            return true;
        }
    }

    public static Map<Long, OnScriptReturnListener> getReturnListeners() {
        return returnListeners;
    }

    /**
     * Set for the length of dispatchScriptEvent so that removeScriptEventListener refuses to run
     * while the listener list is being iterated.
     */
    public final AtomicBoolean dispatching = new AtomicBoolean(false);

    public final Map<String, List<OnScriptEventListener>> scriptEventListeners = new ConcurrentHashMap<>();
    public void addScriptEventListener(String eventName, OnScriptEventListener listener) {
        // Adding the same listener twice stores it twice. It then runs twice for one event only if
        // the first run returns false.
        scriptEventListeners.computeIfAbsent(eventName, k -> new Vector<>()).add(listener);
    }

    public void removeScriptEventListener(String eventName, OnScriptEventListener listener) {
        if (dispatching.get()) {
            Log.e(TAG, "Does not support remove listener when dispatching event");
            return;
        }

        List<OnScriptEventListener> listeners = scriptEventListeners.get(eventName);
        if (listeners == null || listeners.isEmpty()) {
            return;
        }

        // List.remove drops only the first matching entry, so a listener added twice must be
        // removed twice.
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            scriptEventListeners.remove(eventName);
        }
    }

    /**
     * A null uuid list means the manager accepts events for any clientId.
     */
    public CocosEventManager(String fullClassName) {
        this(fullClassName, (String[]) null);
    }

    public CocosEventManager(String fullClassName, String clientUuid) {
        this(fullClassName, new String[] { clientUuid });
    }

    public CocosEventManager(String fullClassName, String[] clientUuids) {
        this.serviceFullClassName = fullClassName;
        this.clientUuids = clientUuids;

        synchronized (instancesByService) {
            instancesByService
                    .computeIfAbsent(fullClassName, k -> new Vector<>())
                    .add(new WeakReference<>(this));
        }
    }

    /**
     * A serial of 0 asks for no reply tracking: no return listener is stored.
     */
    public void callScript(String clientId, String eventName, byte[] data) {
        CocosRemoteRenderClient.sendToScript(serviceFullClassName, clientId, eventName, data, 0L);
    }

    public void callScript(String clientId, String eventName, byte[] data, OnScriptReturnListener listener) {
        long serialData = nextRequestId();
        if (listener != null) {
            // The listener is stored before sending, so a reply that arrives quickly still finds
            // it. A null listener still uses up a request id.
            getReturnListeners().put(serialData, listener);
        }
        CocosRemoteRenderClient.sendToScript(serviceFullClassName, clientId, eventName, data, serialData);
    }

    /**
     * serialData should be the value received with the event being answered, so the script side
     * can match the reply.
     */
    public void returnToScript(String extraData, byte[] data, long serialData) {
        CocosRemoteRenderClient.returnToScript(serviceFullClassName, extraData, data, serialData);
    }

    public final void clearListeners() {
        scriptEventListeners.clear();
    }

    public final boolean dispatchScriptEvent(String clientId, String eventName, String extraData, byte[] data, long serialData) {
        // Filtering applies only when both a clientId and a non-empty uuid list exist. For
        // example, uuids {"a","b"} with clientId "c" returns false, while a null clientId passes.
        if (!TextUtils.isEmpty(clientId) && clientUuids != null && clientUuids.length > 0) {
            boolean matched = false;
            for (String uuid : clientUuids) {
                if (uuid.equals(clientId)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return false;
            }
        }

        final List<OnScriptEventListener> listeners = scriptEventListeners.get(eventName);
        // Returning false here lets the router try the next manager for the same service.
        if (listeners == null) {
            return false;
        }

        dispatching.set(true);
        boolean handled = false;
        try {
            for (OnScriptEventListener listener : listeners) {
                if (listener.onScriptEvent(this, extraData, data, serialData)) {
                    handled = true;
                    break;
                }
            }
        } finally {
            // Reset in finally so that an exception thrown by a listener does not leave removal
            // blocked for good.
            dispatching.set(false);
        }

        return handled;
    }
}
