/*
 * Presents a waiter entity as a conversation partner. Key, id, position and name are read from the
 * entity, each message is passed straight to the waiter's own onPlayerChatMessage, and validity
 * uses the same alive, removed and id-lookup checks as the other entity adapters.
 */
package com.fenravan.iv.citizen.conversation.adapter;

import com.fenravan.iv.citizen.conversation.ConversationPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter — wraps a {@link WaiterEntity} as a
 * {@link ConversationPartner}. Routes message dispatch to
 * {@link WaiterEntity#onPlayerChatMessage}.
 *
 * <p>Waiters have no special radius constraint; they use the global
 * {@code chatRadius} like citizens.
 */
public final class WaiterPartner implements ConversationPartner {

    private final WaiterEntity waiter;

    public WaiterPartner(WaiterEntity waiter) {
        this.waiter = waiter;
    }

    @Override public UUID getPartnerKey() { return waiter.getUUID(); }
    @Override public int getEntityIdOrMinusOne() { return waiter.getId(); }
    @Override public Vec3 getPosition() { return waiter.position(); }
    @Override public String getDisplayName() {
        String n = waiter.getWaiterName();
        // Null or empty waiter names fall back to "Waiter".
        return (n == null || n.isEmpty()) ? "Waiter" : n;
    }
    @Override public String getIconPrefix() { return "\uD83C\uDF7D"; }
    @Override public double getMaxRadius() { return ModConfig.CONVERSATION.chatRadius.get(); }

    @Override
    public boolean isStillValid(ServerLevel level) {
        // Fails when the waiter has died or been removed, or when the level's lookup of its
        // numeric id returns something other than this object.
        return waiter.isAlive()
                && !waiter.isRemoved()
                && level.getEntity(waiter.getId()) == waiter;
    }

    @Override
    public void dispatch(ServerPlayer player, String message) {
        waiter.onPlayerChatMessage(player, message);
    }
}
