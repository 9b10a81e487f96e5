package com.fenravan.iv.client.net;

import com.fenravan.iv.net.s2c.transporter.TransporterRoutesS2C;

/** Client side of the transporter packets, run on the game thread. */
public final class TransporterClientHandlers {
    private TransporterClientHandlers() {}

    public static void onRoutes(TransporterRoutesS2C routes) {
        // Every registered listener gets the packet; each decides whether it concerns its
        // transporter.
        TransporterClientState.publish(routes);
    }
}
