package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.s2c.diplomacy.AllianceSyncS2C;
import com.fenravan.iv.net.s2c.diplomacy.DiplomacySyncS2C;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles Diplomacy and Alliance synchronization packets
 */
public class DiplomacySyncHandler {

    /**
     * Handle DiplomacySyncS2C packet
     * Called on client side to sync diplomacy state from server
     */
    public static void handleDiplomacySync(DiplomacySyncS2C packet, IPayloadContext ctx) {
        // enqueueWork moves the load onto the game thread, so diplomacy state is not replaced from
        // the network thread while game code reads it.
        ctx.enqueueWork(() -> {
            // Load the diplomacy state from the server
            DiplomacyManager.loadFromSync(packet.data());
        });
    }

    /**
     * Handle AllianceSyncS2C packet
     * Called on client side to sync alliance state from server
     */
    public static void handleAllianceSync(AllianceSyncS2C packet, IPayloadContext ctx) {
        // The alliance state is loaded separately from the diplomacy sync and only touches the
        // alliance manager.
        ctx.enqueueWork(() -> {
            // Load the alliance state from the server
            DiplomacyManager.getAllianceManager().load(packet.data());
        });
    }
}
