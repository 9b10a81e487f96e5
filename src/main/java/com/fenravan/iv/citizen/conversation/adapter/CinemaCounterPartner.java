package com.fenravan.iv.citizen.conversation.adapter;

import com.fenravan.iv.citizen.conversation.ConversationPartner;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCounterBlockEntity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Adapter — wraps a {@link CinemaCounterBlockEntity} (the cinema ticket
 * counter) as a {@link ConversationPartner}. Counters dispatch via
 * {@link CinemaCounterBlockEntity#handlePlayerChatMessage}.
 *
 * The partner key is a stable name-derived UUID since block entities don't
 * have entity UUIDs.
 */
public final class CinemaCounterPartner implements ConversationPartner {

    private final CinemaCounterBlockEntity counter;
    private final BlockPos pos;
    private final UUID partnerKey;

    public CinemaCounterPartner(CinemaCounterBlockEntity counter) {
        this.counter = counter;
        this.pos = counter.getBlockPos();
        // Stable, name-derived UUID — same BE always maps to same key.
        this.partnerKey = UUID.nameUUIDFromBytes(
                ("cinema_counter:" + pos.asLong()).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getPartnerKey() { return partnerKey; }
    /**
     * Block entities have no entity id, so -1 is returned.
     */
    @Override public int getEntityIdOrMinusOne() { return -1; }
    @Override public Vec3 getPosition() {
        // Centre of the block: block (10, 64, -3) gives (10.5, 64.5, -2.5).
        return new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }
    @Override public String getDisplayName() {
        String n = counter.getEmployeeName();
        return (n == null || n.isEmpty()) ? "Cashier" : n;
    }
    @Override public String getIconPrefix() { return "\uD83C\uDFAC"; }
    @Override public double getMaxRadius() { return ModConfig.CONVERSATION.chatRadius.get(); }

    @Override
    public boolean isStillValid(ServerLevel level) {
        // Fails once the block is replaced, even by a new counter at the same position, because
        // the comparison is by instance.
        return level.getBlockEntity(pos) == counter && !counter.isRemoved();
    }

    @Override
    public void dispatch(ServerPlayer player, String message) {
        counter.handlePlayerChatMessage(player, message);
    }
}
