/*
 * Holds the VRRW system instance and a timestamp in static fields, and logs a message once when
 * the class is first loaded and again whenever onGameShutdown is called.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.vrrw.VRRWResourcePackSystem;

/**
 * VRRW Background Renderer (client-only)
 */
public class VRRWBackgroundRenderer {

    private static final VRRWResourcePackSystem system = VRRWResourcePackSystem.getInstance();
    private static long lastLogMs = 0;


    static {
        // Runs once, when the JVM first initialises this class, right after the static fields
        // above are assigned.
        IntelligentVillagers.LOGGER.info("[VRRW] Background Renderer initialisiert");
    }


    /**
     * Called when the game is shutting down
     */
    public static void onGameShutdown() {
        IntelligentVillagers.LOGGER.info("[VRRW] Background renderer shutting down...");
    }
}
