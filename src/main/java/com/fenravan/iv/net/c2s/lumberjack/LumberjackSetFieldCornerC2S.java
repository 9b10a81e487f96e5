/*
 * Lets a client set a lumberjack's two work-area corners, given as packed BlockPos longs. On the
 * server thread the handler applies a fixed chain of guards: the entity must be live in the
 * sender's level, the sender must own it or be a level-2 operator, and the sender must be within
 * 64 blocks. A per-player 10-tick cooldown, world bounds, the world border, corner distance and
 * loaded chunks are then checked. Only after all of these pass does it call trySetWorkArea. On
 * success it activates the lumberjack, confirms in chat and sends a LumberjackSyncS2C back to the
 * sender.
 */
package com.fenravan.iv.net.c2s.lumberjack;

import com.fenravan.iv.net.s2c.lumberjack.LumberjackSyncS2C;
import com.fenravan.iv.world.entity.LumberjackEntity;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LumberjackSetFieldCornerC2S(int lumberjackId, long cornerAPos, long cornerBPos) implements CustomPacketPayload {
    // Rate limit: Track last edit time per player to prevent packet spam
    private static final Map<ServerPlayer, Long> LAST_EDIT_TICK = Collections.synchronizedMap(new WeakHashMap<>());
    public static final CustomPacketPayload.Type<LumberjackSetFieldCornerC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack_set_field_corner"));

    /**
     * Wire layout is a VarInt entity id followed by two raw 8-byte longs, read back in the same
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LumberjackSetFieldCornerC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeVarInt(v.lumberjackId);
                        buf.writeLong(v.cornerAPos);
                        buf.writeLong(v.cornerBPos);
                    },
                    buf -> new LumberjackSetFieldCornerC2S(buf.readVarInt(), buf.readLong(), buf.readLong())
            );

    @Override
    public CustomPacketPayload.Type<LumberjackSetFieldCornerC2S> type() { return TYPE; }

    public static void handle(final LumberjackSetFieldCornerC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (player instanceof ServerPlayer sp) {
                ServerLevel level = sp.serverLevel();
                Entity e = level.getEntity(msg.lumberjackId);
                if (e instanceof LumberjackEntity lj) {
                    // Rejects a lumberjack that is dead, removed, or in a different level from the
                    // one used for the lookup.
                    if (!lj.isAlive() || lj.isRemoved() || lj.level() != level) return;

                    // Security check: Verify player is the owner of this lumberjack
                    // or has appropriate permissions (operator level 2+)
                    UUID ownerUuid = lj.getOwnerUUID();
                    // Ownerless lumberjacks are refused even for operators, because the null check
                    // runs before the permission check.
                    if (ownerUuid == null || (!ownerUuid.equals(sp.getUUID()) && !sp.hasPermissions(2))) {
                        return; // Player doesn't own this lumberjack
                    }

                    // Validate player is close enough to the lumberjack (max 64 blocks)
                    final double MAX_INTERACTION_DISTANCE_SQR = 64.0 * 64.0;
                    // Squared distance avoids a square root: 4096 corresponds to 64 blocks, so a
                    // player 65 blocks away (4225) is refused.
                    if (sp.distanceToSqr(lj) > MAX_INTERACTION_DISTANCE_SQR) {
                        return; // Too far away
                    }

                    // Rate limit: Prevent rapid packet spam (max 1 edit per 10 game ticks)
                    long now = level.getGameTime();
                    Long previousEdit = LAST_EDIT_TICK.get(sp);
                    // The cooldown is checked only after ownership and distance pass, so rejected
                    // packets never refresh the timestamp.
                    if (previousEdit != null && now - previousEdit < 10L) {
                        return; // Too many requests, ignore packet
                    }
                    // The timestamp is stored before the corner checks, so a packet rejected below
                    // still starts the 10-tick cooldown.
                    LAST_EDIT_TICK.put(sp, now);

                    // BlockPos.of unpacks the longs sent by the client back into coordinates.
                    BlockPos a = BlockPos.of(msg.cornerAPos);
                    BlockPos b = BlockPos.of(msg.cornerBPos);

                    // Quick pre-validation: world bounds, distance, loaded chunks
                    if (!level.isInWorldBounds(a) || !level.isInWorldBounds(b) ||
                        !level.getWorldBorder().isWithinBounds(a) || !level.getWorldBorder().isWithinBounds(b)) return;

                    double DISTANCE_LIMIT_SQR = 64D * 64D;
                    // Each corner must lie within 64 blocks of the sender's own block position,
                    // independent of the earlier check against the lumberjack.
                    if (a.distSqr(sp.blockPosition()) > DISTANCE_LIMIT_SQR) return;
                    if (b.distSqr(sp.blockPosition()) > DISTANCE_LIMIT_SQR) return;

                    // The x and z bounds are ordered with min and max so the area check works
                    // whichever corner the client sent first.
                    int minChunkX = Math.min(a.getX(), b.getX());
                    int minChunkZ = Math.min(a.getZ(), b.getZ());
                    int maxChunkX = Math.max(a.getX(), b.getX());
                    int maxChunkZ = Math.max(a.getZ(), b.getZ());
                    // Requires every chunk spanned by the x/z box to be loaded, so the area is not
                    // set over unloaded terrain.
                    if (!level.hasChunksAt(minChunkX, minChunkZ, maxChunkX, maxChunkZ)) return;

                    // trySetWorkArea() validates the area dimensions
                    if (!lj.trySetWorkArea(a, b)) {
                        // Sent only when trySetWorkArea refuses the corners; the limits in the
                        // text are not checked in this method.
                        sp.sendSystemMessage(Component.literal("Invalid lumberjack work area (maximum 128x128 blocks, 100 chunks, 64 vertical span)."));
                        return;
                    }

                    // Automatically activate the lumberjack when work area is configured
                    if (!lj.isActive()) {
                        // Setting the corners also activates the lumberjack, so an inactive
                        // lumberjack starts working as soon as a valid area is accepted.
                        lj.setActive(true);
                    }

                    // Send confirmation to player
                    sp.sendSystemMessage(Component.literal("§aLumberjack work area set and activated! Area: " +
                        a.toShortString() + " to " + b.toShortString()));

                    // The sync values are read back from the entity rather than from the packet,
                    // so the client sees the corners as stored; a missing corner is sent as 0L.
                    long A = lj.getA() == null ? 0L : lj.getA().asLong();
                    long B = lj.getB() == null ? 0L : lj.getB().asLong();
                    sp.connection.send(new ClientboundCustomPayloadPacket(new LumberjackSyncS2C(lj.getId(), A, B, lj.isReplant(), lj.isActive())));
                }
            }
        });
    }
}
