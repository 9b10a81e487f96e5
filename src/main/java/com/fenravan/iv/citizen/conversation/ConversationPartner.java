/*
 * Defines what a session needs from its partner: a stable key, a position and radius for range
 * checks, a validity test, a target for dispatched messages, and start and end hooks that default
 * to doing nothing.
 */
package com.fenravan.iv.citizen.conversation;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * A partner that a player can hold a conversation with in ConversationMode.
 */
public interface ConversationPartner {
    UUID getPartnerKey();

    int getEntityIdOrMinusOne();

    Vec3 getPosition();

    String getDisplayName();

    String getIconPrefix();

    double getMaxRadius();

    boolean isStillValid(ServerLevel level);

    void dispatch(ServerPlayer player, String message);

    default void onStartConversation(ServerPlayer player) {}

    default void onEndConversation(UUID playerId) {}
}
