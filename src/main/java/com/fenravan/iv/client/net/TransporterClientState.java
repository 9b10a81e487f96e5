package com.fenravan.iv.client.net;

import com.fenravan.iv.net.s2c.transporter.TransporterRoutesS2C;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Open transporter screens listening for route updates from the server. */
public final class TransporterClientState {
    /** Told about every routes packet; each listener picks its own transporter. */
    @FunctionalInterface
    public interface Listener {
        void onRoutes(TransporterRoutesS2C routes);
    }

    /**
     * Copy-on-write, so a listener can remove itself while publish is iterating.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

    private TransporterClientState() {}

    public static void addListener(Listener listener) {
        // Null is ignored. Adding the same listener twice makes it get every packet twice.
        if (listener != null) LISTENERS.add(listener);
    }

    public static void removeListener(Listener listener) {
        LISTENERS.remove(listener);
    }

    static void publish(TransporterRoutesS2C routes) {
        for (Listener listener : LISTENERS) listener.onRoutes(routes);
    }
}
