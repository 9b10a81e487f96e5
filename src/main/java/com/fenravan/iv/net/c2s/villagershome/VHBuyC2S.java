/*
 * Handles a client request to buy a villager from a VillagersHome block. The steps run in order on
 * the server thread: a per-player rate-limit check, a block position check, a lookup of the
 * VillagersHome block entity, and then the purchase itself. After a purchase, a success message is
 * sent, followed by a block entity data packet so the buyer's client sees the updated home. Each
 * stage reports through PacketLogger, and failures send the player an error through MessageUtil.
 */
package com.fenravan.iv.net.c2s.villagershome;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VHBuyC2S(BlockPos pos, BlockPos playerPos) implements CustomPacketPayload {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger("IntelligentVillagers");
    public static final Type<VHBuyC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers","villagershome_buy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VHBuyC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override public VHBuyC2S decode(RegistryFriendlyByteBuf buf) {
            return new VHBuyC2S(buf.readBlockPos(), buf.readBlockPos());
        }
        @Override public void encode(RegistryFriendlyByteBuf buf, VHBuyC2S v) {
            buf.writeBlockPos(v.pos()); buf.writeBlockPos(v.playerPos());
        }
    };
    @Override public Type<VHBuyC2S> type() { return TYPE; }

    public static void handle(VHBuyC2S msg, IPayloadContext ctx) {
        // Payloads not sent by a server-side player are dropped before any rate-limit or logging
        // call.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            // Everything after the player check sits inside one try, so an exception from
            // validation, the lookup or buyVillager becomes an error message and a critical log
            // entry. The exception is caught here rather than escaping the queued task.
            try {
                // Rate Limiting
                if (!com.fenravan.iv.util.RateLimiter.canBuy(sp.getUUID())) {
                    com.fenravan.iv.util.PacketLogger.logRateLimitViolation("VHBuyC2S", sp);
                    return;
                }

                // Validiere Position
                if (!com.fenravan.iv.util.ValidationUtil.isValidBlockPos(msg.pos())) {
                    LOGGER.warn("⚠️  Invalid BlockPos: {}", msg.pos());
                    com.fenravan.iv.util.MessageUtil.sendError(sp, "Ungültige Home-Position!");
                    return;
                }

                // The start log is written only after both the rate-limit and position checks
                // pass.
                com.fenravan.iv.util.PacketLogger.logPacketStart("VHBuyC2S", sp, msg.pos());

                // ✅ Safe BlockEntity-Zugriff mit Null-Check!
                var vh = com.fenravan.iv.util.ValidationUtil.getBlockEntity(
                    (ServerLevel) sp.level(), msg.pos(), com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity.class);

                // The lookup returns null when the position holds no VillagersHome block entity,
                // and the request stops there.
                if (vh == null) {
                    com.fenravan.iv.util.MessageUtil.sendBlockNotFound(sp);
                    com.fenravan.iv.util.PacketLogger.logPacketError("VHBuyC2S", sp, "VillagersHome BlockEntity nicht gefunden");
                    return;
                }

                // Kaufe Villager von dem Home
                LOGGER.info("VHBuyC2S: Processing villager purchase for player {} at home {}, playerPos {}",
                    sp.getName().getString(), msg.pos(), msg.playerPos());
                // The client-sent player position is passed through to buyVillager as is. The
                // home's own position has already been validated and resolved to a block entity.
                vh.buyVillager(sp, msg.playerPos());

                com.fenravan.iv.util.MessageUtil.sendSuccess(sp, "Villager gekauft!");

                // ✅ Sync BlockEntity data nach Kauf
                var syncPacket = net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(vh);
                // The block entity update packet goes only to the buying player, not to other
                // nearby clients.
                sp.connection.send(syncPacket);

                com.fenravan.iv.util.PacketLogger.logPacketSuccess("VHBuyC2S", sp, "Villager gekauft");

            } catch (IllegalStateException e) {
                // IllegalStateException gets its own message and log label, separate from all
                // other exceptions. It must stay above the general Exception catch, or Java
                // rejects that catch as unreachable.
                com.fenravan.iv.util.MessageUtil.sendError(sp, "Fehler beim Kauf!", e);
                com.fenravan.iv.util.PacketLogger.logPacketCritical("VHBuyC2S", sp, "IllegalStateException", e);
            } catch (Exception e) {
                com.fenravan.iv.util.MessageUtil.sendError(sp, "Unerwarteter Fehler!", e);
                com.fenravan.iv.util.PacketLogger.logPacketCritical("VHBuyC2S", sp, "Unexpected exception", e);
            }
        });
    }
}
