/*
 * Sends the player's own marketplace listings to the client and stores them in the client
 * marketplace cache. Each listing travels as an NBT compound built by its toNBT method, and the
 * list codec adds a count. On receipt, fromNBT turns each tag back into a listing.
 */
package com.fenravan.iv.net.s2c.economy;

import com.fenravan.iv.client.ClientMarketplaceCache;
import com.fenravan.iv.economy.MarketplaceListing;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public record MarketplaceMyListingsSyncS2C(List<MarketplaceListing> listings) implements CustomPacketPayload {
    public static final Type<MarketplaceMyListingsSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_my_listings_sync"));

    private static final StreamCodec<ByteBuf, MarketplaceListing> LISTING_CODEC = new StreamCodec<>() {
        @Override
        public MarketplaceListing decode(ByteBuf buf) {
            CompoundTag tag = ByteBufCodecs.COMPOUND_TAG.decode(buf);
            // Registry access comes from the running server when one exists in this process, as in
            // singleplayer. On a client connected to a remote server there is none, so fromNBT
            // receives null.
            return MarketplaceListing.fromNBT(tag, ServerLifecycleHooks.getCurrentServer() != null ? ServerLifecycleHooks.getCurrentServer().registryAccess() : null);
        }

        @Override
        public void encode(ByteBuf buf, MarketplaceListing listing) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // Encoding normally runs where a server exists, so registry access is usually present
            // here.
            CompoundTag tag = listing.toNBT(server != null ? server.registryAccess() : null);
            ByteBufCodecs.COMPOUND_TAG.encode(buf, tag);
        }
    };

    public static final StreamCodec<ByteBuf, MarketplaceMyListingsSyncS2C> CODEC = StreamCodec.composite(
        LISTING_CODEC.apply(ByteBufCodecs.list()), MarketplaceMyListingsSyncS2C::listings,
        MarketplaceMyListingsSyncS2C::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(MarketplaceMyListingsSyncS2C packet, IPayloadContext ctx) {
        // The cache update is deferred to the client main thread rather than done on the network
        // thread.
        ctx.enqueueWork(() -> ClientMarketplaceCache.setMyListings(packet.listings));
    }
}
