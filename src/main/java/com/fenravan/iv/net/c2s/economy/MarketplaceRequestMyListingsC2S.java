/*
 * Answers a client request that carries no data by sending the sender their own marketplace
 * listings. handle runs on the server thread, asks the level's MarketplaceData for listings whose
 * seller is the sender's UUID, and sends them back in a MarketplaceMyListingsSyncS2C.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.MarketplaceData;
import com.fenravan.iv.economy.MarketplaceListing;
import com.fenravan.iv.net.s2c.economy.MarketplaceMyListingsSyncS2C;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet C2S: Request own listings data
 */
public record MarketplaceRequestMyListingsC2S() implements CustomPacketPayload {
    public static final Type<MarketplaceRequestMyListingsC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_request_my_listings"));

    /**
     * Unit codec: nothing is written to the wire, and decoding always yields this same empty
     * instance.
     */
    public static final StreamCodec<ByteBuf, MarketplaceRequestMyListingsC2S> CODEC =
        StreamCodec.unit(new MarketplaceRequestMyListingsC2S());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handle the packet on the server
     */
    public static void handle(MarketplaceRequestMyListingsC2S packet, IPayloadContext ctx) {
        // Defers the lookup to the server thread, where the saved marketplace data is accessed.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
                MarketplaceData marketplaceData = MarketplaceData.get(level);

                // The filter key is taken from the connection's player, not from the packet, so a
                // client can only ask for its own listings.
                List<MarketplaceListing> myListings = marketplaceData.getListingsBySeller(player.getUUID());

                // The reply goes only to the requesting player.
                PacketDistributor.sendToPlayer(player, new MarketplaceMyListingsSyncS2C(myListings));
            }
        });
    }
}
