package com.fenravan.iv.pathfinding.terrain;

import java.util.UUID;

import net.minecraft.world.SimpleContainer;

/**
 * Interface for mobs that can carry and place blocks to build bridges.
 */
public interface BridgeCapableMob {

    /**
     * Get the mob's inventory to check for placeable blocks.
     */
    SimpleContainer getInventory();

    /**
     * Get the UUID of the mob's owner.
     */
    UUID getOwnerUUID();

    /**
     * Whether the mob's bridge crossbow is currently charging.
     */
    boolean isBridgeCrossbowCharging();

    /**
     * Set the bridge crossbow charging state.
     */
    void setBridgeCrossbowCharging(boolean charging);
}
