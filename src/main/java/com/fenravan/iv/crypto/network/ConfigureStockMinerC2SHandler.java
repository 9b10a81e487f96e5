/*
 * Receives a client's choice of target for the stock miner block at a given position and applies
 * it on the server. The record is the payload: STREAM_CODEC turns it into bytes and back, TYPE
 * identifies it on the channel, and handle runs when it arrives. handle hands its work to the
 * server thread, checks the player, chunk and reach, then splits the "cityId:stockId" string and
 * passes both parts and the player's UUID to StockMinerBlockEntity.configureTarget.
 */
package com.fenravan.iv.crypto.network;

import com.fenravan.iv.crypto.block.StockMinerBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client to Server packet to configure a stock miner
 */
public record ConfigureStockMinerC2SHandler(BlockPos blockPos, String selectedCityStockId) implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigureStockMinerC2SHandler.class);

    public static final Type<ConfigureStockMinerC2SHandler> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "configure_stock_miner")
    );

    /**
     * Writes the position first and the UTF-8 string second, and reads them back in that same
     * order into the record constructor, so the field order here and in the constructor must stay
     * in step.
     */
    public static final StreamCodec<ByteBuf, ConfigureStockMinerC2SHandler> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            ConfigureStockMinerC2SHandler::blockPos,
            ByteBufCodecs.STRING_UTF8,
            ConfigureStockMinerC2SHandler::selectedCityStockId,
            ConfigureStockMinerC2SHandler::new
    );

    @Override
    public Type<ConfigureStockMinerC2SHandler> type() {
        return TYPE;
    }

    /**
     * Applies the selected city stock to the stock miner at the packet's position.
     */
    public static void handle(final ConfigureStockMinerC2SHandler packet, final IPayloadContext context) {
        // The body is deferred to the server's main thread, where the level and its block entities
        // are read and changed.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            // Each guard drops the packet without a reply: no player or level, an unloaded chunk
            // at the position, or a block beyond 4.0 blocks of interaction reach.
            if (player == null || player.level() == null) return;
            if (!player.level().isLoaded(packet.blockPos)) return;
            if (!player.canInteractWithBlock(packet.blockPos, 4.0)) return;

            BlockEntity be = player.level().getBlockEntity(packet.blockPos);

            if (be instanceof StockMinerBlockEntity miner) {
                // Format: "cityId:stockId"
                if (packet.selectedCityStockId.contains(":")) {
                    // For example "north:iron" splits into ["north", "iron"] and is applied, while
                    // "a:b:c" gives three parts and "a:" gives one part (split drops trailing
                    // empty strings), so both are ignored.
                    String[] parts = packet.selectedCityStockId.split(":");
                    if (parts.length == 2) {
                        String cityId = parts[0];
                        String stockId = parts[1];

                        // Configurar miner
                        miner.configureTarget(stockId, cityId, player.getUUID());
                        
                        LOGGER.info("✅ Stock Miner configured: cityId={}, stockId={}, owner={}", 
                                cityId, stockId, player.getName().getString());
                    }
                }
            }
        });
    }
}
