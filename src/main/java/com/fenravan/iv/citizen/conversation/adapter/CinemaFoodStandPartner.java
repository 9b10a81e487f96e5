/*
 * Presents a cinema food stand block entity as a conversation partner. A block entity has no
 * entity UUID or id, so identity is a key hashed from its block position, the id is reported as
 * -1, and the reported position is the block's center. Chat text goes straight to the stand's own
 * handler.
 */
package com.fenravan.iv.citizen.conversation.adapter;

import com.fenravan.iv.citizen.conversation.ConversationPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaFoodStandBlockEntity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter — wraps a {@link CinemaFoodStandBlockEntity} as a
 * {@link ConversationPartner}. Routes message dispatch to
 * {@link CinemaFoodStandBlockEntity#handlePlayerChatMessage}. Key
 * derivation Position-based — see {@link CinemaCounterPartner}.
 */
public final class CinemaFoodStandPartner implements ConversationPartner {

    private final CinemaFoodStandBlockEntity foodStand;
    private final BlockPos pos;
    private final UUID partnerKey;

    public CinemaFoodStandPartner(CinemaFoodStandBlockEntity foodStand) {
        this.foodStand = foodStand;
        this.pos = foodStand.getBlockPos();
        // nameUUIDFromBytes hashes the prefixed packed position, so the same position yields the
        // same key each time. The "cinema_foodstand:" prefix keeps this key apart from a cinema
        // counter's key at that position.
        this.partnerKey = UUID.nameUUIDFromBytes(
                ("cinema_foodstand:" + pos.asLong()).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getPartnerKey() { return partnerKey; }
    @Override public int getEntityIdOrMinusOne() { return -1; }
    @Override public Vec3 getPosition() {
        // Offsets of 0.5 give the block center: a stand at (10, 64, -3) reports (10.5, 64.5,
        // -2.5).
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }
    @Override public String getDisplayName() {
        String n = foodStand.getEmployeeName();
        return (n == null || n.isEmpty()) ? "Food Stand" : n;
    }
    @Override public String getIconPrefix() { return "\uD83C\uDF7F"; }
    @Override public double getMaxRadius() { return ModConfig.CONVERSATION.chatRadius.get(); }

    @Override
    public boolean isStillValid(ServerLevel level) {
        // Fails once another block entity, or none, occupies the stored position, or once this one
        // is marked removed.
        return level.getBlockEntity(pos) == foodStand && !foodStand.isRemoved();
    }

    @Override
    public void dispatch(ServerPlayer player, String message) {
        foodStand.handlePlayerChatMessage(player, message);
    }
}
