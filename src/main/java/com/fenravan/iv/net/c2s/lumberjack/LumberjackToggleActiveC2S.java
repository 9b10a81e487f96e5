/*
 * Lets a client flip a lumberjack between active and inactive by entity id. On the server thread
 * it checks that the entity is live in the sender's level, that the sender owns it or is a level-2
 * operator, and that the sender is within 64 blocks. It then applies a per-player 10-tick
 * cooldown. This cooldown map belongs to this class only, so edits made through other packet types
 * do not count toward it. After toggling, it sends the lumberjack's full state back to the sender
 * in a LumberjackSyncS2C.
 */
package com.fenravan.iv.net.c2s.lumberjack;

import com.fenravan.iv.net.s2c.lumberjack.LumberjackSyncS2C;
import com.fenravan.iv.world.entity.LumberjackEntity;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LumberjackToggleActiveC2S(int lumberjackId) implements CustomPacketPayload {
    // Rate limit: Track last edit time per player to prevent packet spam
    private static final Map<ServerPlayer, Long> LAST_EDIT_TICK = Collections.synchronizedMap(new WeakHashMap<>());
    public static final CustomPacketPayload.Type<LumberjackToggleActiveC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack_toggle_active"));

    /**
     * The only field is the entity id, written as a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LumberjackToggleActiveC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeVarInt(v.lumberjackId),
                    buf -> new LumberjackToggleActiveC2S(buf.readVarInt())
            );

    @Override
    public CustomPacketPayload.Type<LumberjackToggleActiveC2S> type() { return TYPE; }

    public static void handle(final LumberjackToggleActiveC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player instanceof ServerPlayer sp) {
                ServerLevel level = sp.serverLevel();
                Entity e = level.getEntity(msg.lumberjackId);
                if (e instanceof LumberjackEntity lj) {
                    UUID ownerUuid = lj.getOwnerUUID();
                    // The owner UUID is read before this liveness check, but it is not used until
                    // the check has passed.
                    if (!lj.isAlive() || lj.isRemoved() || lj.level() != level) return;

                    // Security check: Verify player is the owner of this lumberjack
                    // or has appropriate permissions (operator level 2+)
                    if (ownerUuid == null || (!ownerUuid.equals(sp.getUUID()) && !sp.hasPermissions(2))) {
                        return; // Player doesn't own this lumberjack
                    }

                    // Validate player is close enough to the lumberjack (max 64 blocks)
                    final double MAX_INTERACTION_DISTANCE_SQR = 64.0 * 64.0;
                    // The distance limit is 64 blocks, held as 4096 squared; a player at 70 blocks
                    // (4900) is refused silently.
                    if (sp.distanceToSqr(lj) > MAX_INTERACTION_DISTANCE_SQR) {
                        return; // Too far away
                    }

                    // Rate limit: Prevent rapid packet spam (max 1 edit per 10 game ticks)
                    long now = level.getGameTime();
                    Long previousEdit = LAST_EDIT_TICK.get(sp);
                    // Example: a toggle at tick 500 is followed by a packet at tick 509, which
                    // gives 9 < 10 and is ignored, so a rapid double-click flips the state only
                    // once.
                    if (previousEdit != null && now - previousEdit < 10L) {
                        return; // Too many requests, ignore packet
                    }
                    LAST_EDIT_TICK.put(sp, now);

                    // toggle is called without reading the prior state, so the result depends only
                    // on the state the entity holds at this moment.
                    lj.toggle();

                    long A = lj.getA() == null ? 0L : lj.getA().asLong();
                    long B = lj.getB() == null ? 0L : lj.getB().asLong();
                    // The sync uses the post-toggle state, so the client screen shows the flag as
                    // the server now holds it.
                    sp.connection.send(new ClientboundCustomPayloadPacket(new LumberjackSyncS2C(lj.getId(), A, B, lj.isReplant(), lj.isActive())));
                }
            }
        });
    }
}
