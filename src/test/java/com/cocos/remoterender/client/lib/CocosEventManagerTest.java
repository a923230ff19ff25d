/*
 * Tests CocosEventManager by playing the render service's side through
 * CocosRemoteRenderClient.factoryCallback, whose onScriptEvent and onScriptReturn deliver script
 * events and returns to this app. Managers register per service in the static instancesByService,
 * and return listeners wait by serial in the static returnListeners. The tests check which
 * managers hear an event, in which order, and when dispatch stops.
 */
package com.cocos.remoterender.client.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.RemoteException;

import com.cocos.aidl.ICocosBinderFactoryCallback;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CocosEventManagerTest extends StandInTestBase {

    // The service's side of the script events.
    public final ICocosBinderFactoryCallback script = CocosRemoteRenderClient.factoryCallback;
    public final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * A listener returning false lets dispatch go on to later managers; returning true stops it.
     */
    public CocosEventManager listening(String name, String[] uuids, boolean handles) {
        CocosEventManager manager = new CocosEventManager(SERVICE, uuids);
        manager.addScriptEventListener("ping", (mgr, extraData, data, serial) -> {
            heard.add(name);
            return handles;
        });
        return manager;
    }

    public boolean event(String extraData) throws RemoteException {
        // Always the "ping" event of SERVICE, with empty data and serial 0.
        return script.onScriptEvent(SERVICE, "ping", extraData, new byte[0], 0);
    }

    @Test
    public void scriptEventsReachTheAppsListeners() {
        connect(newClient());
        CocosEventManager manager = new CocosEventManager(SERVICE, "a");
        manager.addScriptEventListener("ping", (mgr, extraData, data, serial) -> {
            heard.add(extraData + " " + new String(data));
            return true;
        });
        manager.callScript("a", "ping", "hi".getBytes());
        // The call comes back as a script event whose extraData names the calling uuid as JSON.
        assertEquals(List.of("{\"clientUuid\":\"a\"} hi"), heard);
    }

    @Test
    public void callsReachTheScriptAndAnAnswerReachesItsListenerOnce() throws Exception {
        connect(newClient());
        CocosEventManager manager = new CocosEventManager(SERVICE);
        List<byte[]> answers = new CopyOnWriteArrayList<>();
        manager.callScript("a", "ask", "q".getBytes(), (extraData, data) -> answers.add(data));
        // Checked without waiting, so the answer arrives before callScript returns.
        assertEquals(1, answers.size());
        assertArrayEquals("q".getBytes(), answers.get(0));

        // extraData, data and serial reach the service unchanged, recorded in scriptReturns.
        manager.returnToScript("{\"clientUuid\":\"a\"}", "r".getBytes(), 7L);
        Object[] received = service.scriptReturns.get(0);
        assertEquals("{\"clientUuid\":\"a\"}", received[0]);
        assertArrayEquals("r".getBytes(), (byte[]) received[1]);
        assertEquals(7L, received[2]);
    }

    @Test
    public void aReturnIsAnsweredOnceAndAnUnknownSerialIsNotHandled() throws Exception {
        List<String> answers = new CopyOnWriteArrayList<>();
        // Registered directly under serial 42: the first return removes it, so a second 42 and the
        // unknown serial 0 are not handled, and the listener's extraData is the service name.
        CocosEventManager.returnListeners.put(42L, (extraData, data) -> answers.add(extraData));
        assertTrue(script.onScriptReturn(SERVICE, new byte[0], 42L));
        assertFalse(script.onScriptReturn(SERVICE, new byte[0], 42L));
        assertFalse(script.onScriptReturn(SERVICE, new byte[0], 0L));
        assertEquals(List.of(SERVICE), answers);
    }

    @Test
    public void eventsGoToTheManagersWhoseUuidsMatch() throws Exception {
        // No manager exists yet, so nothing handles the event.
        assertFalse(event("{\"clientUuid\":\"a\"}"));
        listening("other", new String[]{"b"}, true);
        listening("declines", new String[]{"a", "c"}, false);
        listening("first", new String[]{"a"}, true);
        listening("second", null, true);

        // Trace for "a": "other" (uuid b) is skipped, "declines" hears it but returns false,
        // "first" handles it, so "second" never hears it.
        assertTrue(event("{\"clientUuid\":\"a\"}"));
        assertEquals(List.of("declines", "first"), heard);
        heard.clear();
        // No uuid, or extraData that is not JSON: every manager may take it.
        assertTrue(event(null));
        // The first manager made, "other", handles both events, so the rest hear nothing.
        assertTrue(event("not json"));
        assertEquals(List.of("other", "other"), heard);
        heard.clear();
        // "z" matches no uuid list, so only "second", made with no uuids, takes it.
        assertTrue(event("{\"clientUuid\":\"z\"}"));
        assertEquals(List.of("second"), heard);
        assertFalse(script.onScriptEvent("other.Service", "ping", null, new byte[0], 0));
    }

    @Test
    public void aListenerIsNotRemovedWhileItsManagerDispatches() throws Exception {
        CocosEventManager manager = new CocosEventManager(SERVICE);
        CocosEventManager.OnScriptEventListener[] self = new CocosEventManager.OnScriptEventListener[1];
        // The listener reaches itself through the array; its removal during dispatch has no
        // effect, as the second event is still handled, and only the later removal outside
        // dispatch drops the "ping" entry.
        self[0] = (mgr, extraData, data, serial) -> {
            mgr.removeScriptEventListener("ping", self[0]);
            return true;
        };
        manager.addScriptEventListener("ping", self[0]);
        assertTrue(event(null));
        assertTrue(event(null));

        manager.removeScriptEventListener("ping", self[0]);
        assertFalse(manager.scriptEventListeners.containsKey("ping"));
    }

    @Test
    public void destroyRemovesTheManager() throws Exception {
        CocosEventManager manager = listening("gone", null, true);
        manager.destroy();
        // This was the only manager for SERVICE, so destroying it removes the service's entry and
        // its listener is no longer called.
        assertFalse(CocosEventManager.instancesByService.containsKey(SERVICE));
        assertFalse(event(null));
        assertTrue(heard.isEmpty());
    }
}
