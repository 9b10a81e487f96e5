package com.fenravan.iv.globalmarket.crossworld;

import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.vrrw.VRRWGameSettings;

import net.minecraft.server.level.ServerPlayer;

/**
 * Whether this world may travel and trade across worlds. Crossworld needs a world that was created
 * and locked in Online Mode; it is then switched on once, per world, and stays on.
 */
public final class CrossworldModeManager {

    /** The crossworld state of the player's world, with the message to show for it. */
    public record Status(boolean onlineActive, boolean crossworldEnabled, boolean canEnable, String message) {
    }

    private CrossworldModeManager() {}

    public static Status status(ServerPlayer player) {
        boolean online = OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel());
        VRRWGameSettings settings = VRRWGameSettings.get(player.serverLevel());
        boolean enabled = online && settings.isCrossworldTravelEnabled();
        boolean canEnable = online && !enabled && settings.isStrictOnlineModeWorld();
        String message = !online ? "Crossworld braucht eine Welt im Online Mode."
                : enabled ? "Crossworld ist fuer diese Welt aktiv."
                : canEnable ? "Crossworld ist fuer diese Welt noch nicht aktiviert."
                : "Crossworld ist nur in Welten moeglich, die beim Erstellen im Online Mode gelockt wurden.";
        return new Status(online, enabled, canEnable, message);
    }

    /** Switches crossworld on for the player's world when the world allows it; the new state. */
    public static Status enable(ServerPlayer player, String source) {
        Status status = status(player);
        if (status.canEnable()) {
            VRRWGameSettings.get(player.serverLevel()).enableCrossworldTravelIfNeeded(source);
            return status(player);
        }
        return status;
    }
}
