/*
 * Holds one process-wide Otto Bus, and register and unregister pass objects straight to it.
 */
package com.brivazo.sparrow.util;

import com.squareup.otto.Bus;

public class MGOttoEvent {

    private static Bus mBus = new Bus();

    public static Bus getBus() {
        return mBus;
    }

    public static void register(Object object) {
        MGOttoEvent.getBus().register(object);
    }

    public static void unregister(Object object) {
        MGOttoEvent.getBus().unregister(object);

    }

}
