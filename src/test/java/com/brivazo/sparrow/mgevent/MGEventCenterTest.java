/*
 * Robolectric tests of MGEventCenter, where handlers are registered per event name as a receiver
 * plus a method name and triggerEvent calls each with an MGEventParam. Handlers append to a shared
 * log, and the log's order shows delivery, removal during dispatch, and that failing, missing or
 * repeated handlers do not disturb the rest.
 */
package com.brivazo.sparrow.mgevent;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MGEventCenterTest {

    /**
     * Collects "name:data" entries from every Listener in delivery order; JUnit makes a new test
     * instance per test, so each test starts with an empty log.
     */
    private final List<String> log = new ArrayList<String>();

    class Listener {
        private final String name;

        Listener(String name) {
            this.name = name;
        }

        /**
         * Private handlers are still called, found by method name.
         */
        private void onEvent(MGEventParam p) {
            log.add(name + ":" + p.data);
        }

        private void onFirstOnly(MGEventParam p) {
            onEvent(p);
            // Removes itself while the event is being dispatched.
            MGEventCenter.unRegisterEvent("once", this, "onFirstOnly");
        }

        private void onBroken(MGEventParam p) {
            throw new IllegalStateException(name);
        }
    }

    @Test
    public void registeredHandlerGetsTriggeredEventsUntilUnregistered() {
        Listener l = new Listener("l");
        MGEventCenter.registEvent("event", l, "onEvent");
        MGEventCenter.triggerEvent(new MGEvent("event"), new MGEventParam(this, "one"));
        MGEventCenter.unRegisterEvent("event", l, "onEvent");
        MGEventCenter.triggerEvent(new MGEvent("event"), new MGEventParam(this, "two"));
        assertEquals(Arrays.asList("l:one"), log);
    }

    @Test
    public void handlerMayUnregisterItselfWhileItRuns() {
        Listener a = new Listener("a"), b = new Listener("b");
        MGEventCenter.registEvent("once", a, "onFirstOnly");
        MGEventCenter.registEvent("once", b, "onEvent");
        MGEventCenter.triggerEvent(new MGEvent("once"), new MGEventParam(this, 1));
        MGEventCenter.triggerEvent(new MGEvent("once"), new MGEventParam(this, 2));
        // b still hears event 1 though a left mid-dispatch, and only b hears event 2.
        assertEquals(Arrays.asList("a:1", "b:1", "b:2"), log);
    }

    @Test
    public void handlersRunOnceEachInOrderPastFailingOrMissingMethods() {
        Listener a = new Listener("a"), b = new Listener("b");
        MGEventCenter.registEvent("order", a, "onBroken");
        MGEventCenter.registEvent("order", b, "onEvent");
        MGEventCenter.registEvent(new MGEvent("order"), new MGEventHandler(b, "onEvent"));
        MGEventCenter.registEvent("order", a, "noSuchMethod");
        MGEventCenter.registEvent("order", a, "onEvent");
        MGEventCenter.triggerEvent(new MGEvent("order"), new MGEventParam(null, 1));
        MGEventCenter.triggerEvent(new MGEvent("nobody"), new MGEventParam(null, 2));
        // onBroken throws and noSuchMethod does not exist, yet later handlers run; b registered
        // twice runs once in its first place, and the event with no handlers logs nothing.
        assertEquals(Arrays.asList("b:1", "a:1"), log);
    }
}
