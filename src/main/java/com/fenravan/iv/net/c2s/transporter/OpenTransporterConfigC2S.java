/*
 * Asks the server to open the transporter configuration menu. The handler does not read the
 * packet's position and instead searches the registered transporters in the player's level for the
 * one closest to the player. It passes that transporter's entity id both to the server-side menu
 * and, as a VarInt, to the extra-data writer given to CompatUtil.openScreen.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.inventory.TransporterMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: Open the Transporter menu for the nearest transporter.
 */
public record OpenTransporterConfigC2S(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<OpenTransporterConfigC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_transporter_config"));

    /**
     * Only the block position is written and read. The handler below does not use it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenTransporterConfigC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeBlockPos(v.pos()),
                    buf -> new OpenTransporterConfigC2S(buf.readBlockPos())
            );

    @Override
    public CustomPacketPayload.Type<OpenTransporterConfigC2S> type() {
        return TYPE;
    }

    public static void handle(OpenTransporterConfigC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer sp)) return;

            // Find nearest transporter (squared distance below 64)
            TransporterEntity target = null;
            // The 64 limit is a squared distance, so only transporters strictly closer than 8
            // blocks qualify. A transporter at squared distance 49 (7 blocks) is accepted, one at
            // exactly 64 is not, and on a tie the first one found is kept.
            double bestDist = 64.0;
            // If the player is not in a ServerLevel, no search runs and the target stays null,
            // which leads to the error below.
            if (sp.level() instanceof ServerLevel serverLevel) {
                for (TransporterEntity e : WorkerRegistry.getInstance()
                        .getWorkersByType(serverLevel, TransporterEntity.class)) {
                    double d = e.distanceToSqr(sp);
                    if (d < bestDist) {
                        bestDist = d;
                        target = e;
                    }
                }
            }
            if (target == null) {
                MessageUtil.sendError(sp, "Kein Transporter in der Nähe gefunden");
                return;
            }

            // The id is copied into a final local so the anonymous MenuProvider and the buffer
            // writer can both capture the same value.
            final int entityId = target.getId();
            CompatUtil.openScreen(sp, new MenuProvider() {
                @Override
                public Component getDisplayName() {
                    return Component.translatable("container.intelligentvillagers.transporter");
                }

                @Override
                public AbstractContainerMenu createMenu(int containerId, Inventory inv, Player player) {
                    // The menu is built from the entity id rather than the entity object.
                    return new TransporterMenu(containerId, inv, entityId);
                }
            }, buf -> buf.writeVarInt(entityId));
            // Logging happens after openScreen returns, so a packet with no transporter in range
            // is never logged as a success.
            PacketLogger.logPacketSuccess("OpenTransporterConfigC2S", sp, "Transporter Menu geöffnet");
        });
    }
}
