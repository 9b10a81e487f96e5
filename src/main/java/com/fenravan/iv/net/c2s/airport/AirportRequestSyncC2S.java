package com.fenravan.iv.net.c2s.airport;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.airport.AirportSyncS2C;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S Packet: Request current airport state sync.
 *
 * Answered with the current balance, level, and airbus status.
 */
public record AirportRequestSyncC2S(BlockPos pos) implements CustomPacketPayload {

    public static final Type<AirportRequestSyncC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "airport_request_sync")
    );

    public static final StreamCodec<ByteBuf, AirportRequestSyncC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AirportRequestSyncC2S::pos,
            AirportRequestSyncC2S::new
    );

    @Override
    public Type<AirportRequestSyncC2S> type() {
        return TYPE;
    }

    /**
     * Runs on the server thread. Nothing about the requested position is validated, and the
     * position is only echoed back in the reply.
     */
    public static void handle(AirportRequestSyncC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // Packets from a non-server player context are ignored, so no balance is read for
            // them.
            if (!(player instanceof ServerPlayer sp)) return;

            // Get current balance
            long balance = OnlineSafeCurrencyV39.getBalance(sp);

            // TODO: Calculate actual airport level (fixed at 1 for now)
            int airportLevel = 1;

            // TODO: Get active airbus plane IDs and statuses
            // For now, empty lists
            ArrayList<Integer> airbusIds = new ArrayList<>();
            ArrayList<String> airbusStatuses = new ArrayList<>();

            // Send sync packet to client
            AirportSyncS2C syncPacket = new AirportSyncS2C(
                    msg.pos(),
                    balance,
                    airportLevel,
                    airbusIds,
                    airbusStatuses
            );

            sp.connection.send(new ClientboundCustomPayloadPacket(syncPacket));
        });
    }
}
