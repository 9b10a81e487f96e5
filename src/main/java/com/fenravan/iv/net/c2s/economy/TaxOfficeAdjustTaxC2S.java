/*
 * Lets the owner of a city change its tax rate from a tax office block by a bounded step, then
 * sends the refreshed office data back. On the server thread the handler checks, in order, that
 * the player is within reach of the block, that the step is in range, that the block is a tax
 * office linked to a town hall, and that the player owns the town hall's chunk. The new rate is
 * stored in the level's city reputation system under the town hall position. It is reported both
 * as a chat message and as a sync packet.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.s2c.economy.TaxOfficeSyncDataS2C;
import com.fenravan.iv.world.level.block.entity.TaxOfficeBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet: Client → Server - Adjust Tax Rate
 * 
 * Only city owner can adjust tax rate.
 */
public record TaxOfficeAdjustTaxC2S(
        BlockPos pos,
        int adjustment // -10 to +10
) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TaxOfficeAdjustTaxC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "tax_office_adjust_tax"));

    /**
     * Wire order is the block position followed by the signed integer adjustment.
     */
    public static final StreamCodec<ByteBuf, TaxOfficeAdjustTaxC2S> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TaxOfficeAdjustTaxC2S::pos,
            ByteBufCodecs.INT, TaxOfficeAdjustTaxC2S::adjustment,
            TaxOfficeAdjustTaxC2S::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final TaxOfficeAdjustTaxC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player))
                return;
            ServerLevel level = (ServerLevel) player.level();

            // Distance check
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64) {
                // A squared distance to the block centre above 64 means the player is more than 8
                // blocks away. The request is then dropped silently, with no message.
                return;
            }

            // Validate adjustment range
            if (packet.adjustment < -10 || packet.adjustment > 10)
                return;

            // Only a tax office block entity at the given position is handled. Any other block,
            // like an adjustment outside -10 to +10, ends the handler with no reply.
            BlockEntity be = level.getBlockEntity(packet.pos);
            if (be instanceof TaxOfficeBlockEntity taxOffice) {
                // The rate is keyed by the linked town hall's position, not the office's. An
                // office with no link ends the handler silently.
                BlockPos townHallPos = taxOffice.getLinkedTownHall();
                if (townHallPos == null)
                    return;

                // Check ownership
                ChunkPos townHallChunk = new ChunkPos(townHallPos);
                // Ownership is read from the chunk that contains the town hall. An unclaimed
                // chunk, meaning a null owner, counts as not owned by the player.
                UUID chunkOwner = ChunkOwnership.getChunkOwner(townHallChunk);
                if (chunkOwner == null || !chunkOwner.equals(player.getUUID())) {
                    player.sendSystemMessage(Component.literal(
                            "§c[Finanzamt] Nur der Stadtbesitzer kann den Steuersatz ändern!"));
                    return;
                }

                // Adjust tax rate
                CityReputationSystem reputation = CityReputationSystem.get(level);
                double currentRate = reputation.getTaxRate(townHallPos);
                // The result is clamped to 0 to 100. For example, 95 + 10 = 105 is stored as 100,
                // and 3 - 10 = -7 is stored as 0.
                double newRate = Math.max(0, Math.min(100, currentRate + packet.adjustment));
                reputation.setTaxRate(townHallPos, newRate);

                // Both rates are printed with no decimal places, so a fractional stored rate
                // appears rounded in the message.
                player.sendSystemMessage(Component.literal(
                        "§aSteuersatz angepasst: §f" + String.format("%.0f", currentRate) + "% → " +
                                String.format("%.0f", newRate) + "%"));

                // Send updated data
                PacketDistributor.sendToPlayer(player,
                        new TaxOfficeSyncDataS2C(
                                packet.pos,
                                reputation.getCityName(townHallPos),
                                (int) newRate,
                                reputation.getReputation(townHallPos),
                                reputation.getHeroPoints(townHallPos),
                                true));
            }
        });
    }
}
