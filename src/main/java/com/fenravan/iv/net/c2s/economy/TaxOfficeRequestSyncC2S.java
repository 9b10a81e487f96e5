/*
 * Sends a player the city stats for a nearby tax office block, in reply to the client's request.
 * On the server thread it checks that the player is within 8 blocks of the block centre and that
 * the block is a tax office. If the office is linked to a town hall, the name, tax rate,
 * reputation and hero points are read from the level's city reputation system for that town hall.
 * Otherwise fixed fallback values are sent. Nothing is sent when the player is too far away or the
 * block is not a tax office.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.s2c.economy.TaxOfficeSyncDataS2C;
import com.fenravan.iv.world.level.block.entity.TaxOfficeBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet: Client → Server - Request Tax Office Data
 * 
 * Requests the city stats for a tax office.
 */
public record TaxOfficeRequestSyncC2S(
        BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TaxOfficeRequestSyncC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "tax_office_request_sync"));

    /**
     * The block position is the only field on the wire.
     */
    public static final StreamCodec<ByteBuf, TaxOfficeRequestSyncC2S> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TaxOfficeRequestSyncC2S::pos,
            TaxOfficeRequestSyncC2S::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final TaxOfficeRequestSyncC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer player))
                return;
            ServerLevel level = (ServerLevel) player.level();

            // Distance check
            if (player.distanceToSqr(packet.pos.getX() + 0.5, packet.pos.getY() + 0.5, packet.pos.getZ() + 0.5) > 64) {
                // A squared distance above 64 means more than 8 blocks from the block centre. No
                // reply is sent, so the client keeps whatever it last received.
                return;
            }

            BlockEntity be = level.getBlockEntity(packet.pos);
            // Any block entity other than a tax office produces no reply.
            if (be instanceof TaxOfficeBlockEntity taxOffice) {
                BlockPos townHallPos = taxOffice.getLinkedTownHall();
                // Both branches send the same packet shape. The unlinked branch fills it with a
                // placeholder name, a rate of 10, a reputation of 50.0, zero hero points and a
                // false flag.
                if (townHallPos != null) {
                    CityReputationSystem reputation = CityReputationSystem.get(level);

                    // The stored tax rate is cast to int, which drops the fraction. For example,
                    // 12.7 is sent as 12.
                    PacketDistributor.sendToPlayer(player,
                            new TaxOfficeSyncDataS2C(
                                    packet.pos,
                                    reputation.getCityName(townHallPos),
                                    (int) reputation.getTaxRate(townHallPos),
                                    reputation.getReputation(townHallPos),
                                    reputation.getHeroPoints(townHallPos),
                                    true // Owner flag always set
                            ));
                } else {
                    // No Town Hall linked
                    PacketDistributor.sendToPlayer(player,
                            new TaxOfficeSyncDataS2C(
                                    packet.pos,
                                    "Unbekannt",
                                    10, // Default tax rate
                                    50.0, // Default reputation
                                    0L, // No hero points
                                    false // Not owner
                            ));
                }
            }
        });
    }
}
