/*
 * Lets a player set a farmer's two field corners. The farmer id arrives as a var-int and each
 * corner as a packed long. On the server thread the handler runs a chain of checks, and any failed
 * check silently drops the request before the corners reach the farmer. The only feedback comes
 * when the farmer itself rejects the plot.
 */
package com.fenravan.iv.net.c2s.farmer;

import com.fenravan.iv.world.entity.FarmerEntity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The corners travel as BlockPos.asLong values and are turned back into positions with BlockPos.of
 * in the handler.
 */
public record FarmerSetFieldCornerC2S(int farmerId, long cornerAPos, long cornerBPos) implements CustomPacketPayload {
    // Game tick of each player's last accepted edit, used to rate-limit requests
    private static final Map<ServerPlayer, Long> LAST_EDIT_TICK = Collections.synchronizedMap(new WeakHashMap<>());

    public static final Type<FarmerSetFieldCornerC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farmer_set_field_corner")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, FarmerSetFieldCornerC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        // The write order (var-int id, then long A, then long B) must match the
                        // read order in the decoder below, or the fields would be swapped.
                        buf.writeVarInt(v.farmerId());
                        buf.writeLong(v.cornerAPos());
                        buf.writeLong(v.cornerBPos());
                    },
                    buf -> new FarmerSetFieldCornerC2S(buf.readVarInt(), buf.readLong(), buf.readLong())
            );

    @Override
    public Type<FarmerSetFieldCornerC2S> type() { return TYPE; }

    public static void handle(FarmerSetFieldCornerC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) {
                return;
            }
            var level = sp.serverLevel();
            var e = level.getEntity(msg.farmerId());
            if (!(e instanceof FarmerEntity f)) {
                return;
            }
            // The farmer must be within 96 blocks of the player; the check compares squared
            // distances against 9216.
            if (sp.distanceToSqr(f) > 96d * 96d) {
                return;
            }
            var owner = f.getOwnerUUID();
            // An owned farmer may be edited only by its owner or by a player with permission level
            // 2 or above. An unowned farmer may be edited by anyone who passes the distance check.
            if (owner != null && !owner.equals(sp.getUUID()) && !sp.hasPermissions(2)) {
                return;
            }
            long now = level.getGameTime();
            Long last = LAST_EDIT_TICK.get(sp);
            // Each player gets at most one accepted edit per 10 game ticks. For example, if the
            // last edit was at tick 100, a request at 105 is dropped and one at 110 passes. The
            // tick is stored before the corner checks, so a request rejected below still starts
            // the cooldown.
            if (last != null && (now - last) < 10L) {
                return;
            }
            LAST_EDIT_TICK.put(sp, now);
            var a = BlockPos.of(msg.cornerAPos());
            var b = BlockPos.of(msg.cornerBPos());
            // Both corners must be inside the build height and the world border, and within 64
            // blocks of the player's block position. Every chunk in the min-to-max X/Z rectangle
            // must also be loaded.
            if (!level.isInWorldBounds(a) || !level.isInWorldBounds(b)
                    || !level.getWorldBorder().isWithinBounds(a)
                    || !level.getWorldBorder().isWithinBounds(b)
                    || a.distSqr(sp.blockPosition()) > 64d * 64d
                    || b.distSqr(sp.blockPosition()) > 64d * 64d
                    || !level.hasChunksAt(Math.min(a.getX(), b.getX()), Math.min(a.getZ(), b.getZ()),
                    Math.max(a.getX(), b.getX()), Math.max(a.getZ(), b.getZ()))) {
                return;
            }
            // When setFieldCorners returns false, the message goes to the action bar, because the
            // overlay flag is true.
            if (!f.setFieldCorners(a, b)) {
                sp.displayClientMessage(Component.translatableWithFallback(
                        "screen.intelligentvillagers.field_setup_overlay.invalid_furrow_plot",
                        "Field must be level, exactly 5 blocks wide and 3-32 blocks long."
                ), true);
            }
        });
    }
}
