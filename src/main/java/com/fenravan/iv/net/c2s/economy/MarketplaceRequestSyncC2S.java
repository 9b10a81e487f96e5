/*
 * Serves a client's marketplace browse request: a category, a search text, a price range and a
 * sort key. The category id is mapped to a MarketplaceCategory, with ALL as the default. If the
 * online economy is enabled for the level, listings come asynchronously from the online global
 * marketplace client. The reply is then sent back on the server thread, and local listings are
 * never mixed in. Otherwise the level's MarketplaceData is searched with all filters, and the tier
 * of a marketplace block within 8 blocks is sent as well. Both paths report the player's balance
 * clamped to the int range.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.MarketplaceCategory;
import com.fenravan.iv.economy.MarketplaceData;
import com.fenravan.iv.economy.MarketplaceListing;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.globalmarket.v70.OnlineGlobalMarketplaceClientV70;
import com.fenravan.iv.net.s2c.economy.MarketplaceSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceTierSyncS2C;
import com.fenravan.iv.world.level.block.entity.MarketplaceBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet C2S: Request marketplace data update
 */
public record MarketplaceRequestSyncC2S(
    String categoryId,
    String searchQuery,
    int minPrice,
    int maxPrice,
    String sortBy
) implements CustomPacketPayload {
    public static final Type<MarketplaceRequestSyncC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_request_sync"));

    /**
     * Wire order is category, search, minimum price, maximum price, sort key. Strings are capped
     * at 512 characters and prices are VarInts. The getter order here must match the record's
     * constructor order.
     */
    public static final StreamCodec<ByteBuf, MarketplaceRequestSyncC2S> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512),
            MarketplaceRequestSyncC2S::categoryId,
            ByteBufCodecs.stringUtf8(512),
            MarketplaceRequestSyncC2S::searchQuery,
            ByteBufCodecs.VAR_INT,
            MarketplaceRequestSyncC2S::minPrice,
            ByteBufCodecs.VAR_INT,
            MarketplaceRequestSyncC2S::maxPrice,
            ByteBufCodecs.stringUtf8(512),
            MarketplaceRequestSyncC2S::sortBy,
            MarketplaceRequestSyncC2S::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handle the packet on the server
     */
    public static void handle(MarketplaceRequestSyncC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
                MarketplaceData.get(level);

                // Find category
                MarketplaceCategory category = MarketplaceCategory.ALL;
                // The first category whose id equals the requested id is chosen. An id matching
                // none keeps ALL.
                for (MarketplaceCategory cat : MarketplaceCategory.values()) {
                    if (cat.getId().equals(packet.categoryId)) {
                        category = cat;
                        break;
                    }
                }
                MarketplaceCategory selectedCategory = category;

                // Online path: the reply contains only remote listings, and this branch always
                // returns before the local search.
                if (OnlineModeManager.isOnlineEconomyEnabled(level)) {
                    // The balance is read once before the asynchronous call, and every reply from
                    // this request reports that value.
                    long balance = OnlineSafeCurrencyV39.getBalance(player.getUUID());
                    // If the online market cannot be read, an empty reply and a red notice are
                    // sent at once, with no remote call.
                    if (!OnlineGlobalMarketplaceClientV70.readAvailable()) {
                        sendEmptyOnlineResponse(player, balance,
                                "Online/Crossworld-Markt ist derzeit nicht erreichbar; lokale Angebote werden nicht eingeblendet.");
                        return;
                    }
                    // Only the search text, category and sort key are forwarded. The packet's
                    // minimum and maximum prices are not used on this path.
                    OnlineGlobalMarketplaceClientV70.listListings(player, packet.searchQuery, selectedCategory, packet.sortBy, 120)
                            .thenAccept(listings -> player.server.execute(() -> {
                                MarketplaceSyncDataS2C response = MarketplaceSyncDataS2C.fromOnlineListings(
                                        listings,
                                        (int) Math.min(balance, Integer.MAX_VALUE),
                                        player.level().registryAccess()
                                );
                                PacketDistributor.sendToPlayer(player, response);
                            }))
                            .exceptionally(ex -> {
                                player.server.execute(() -> sendEmptyOnlineResponse(player, balance,
                                        "Online/Crossworld-Markt konnte nicht synchronisiert werden; lokale Angebote bleiben getrennt."));
                                return null;
                            });
                    return;
                }

                sendLocalFallback(packet, player, level, selectedCategory);
            }
        });
    }

    /**
     * Sends an online-format sync with no listings, so the client still receives the balance,
     * followed by the given red literal message.
     */
    private static void sendEmptyOnlineResponse(ServerPlayer player, long balance, String message) {
        MarketplaceSyncDataS2C response = MarketplaceSyncDataS2C.fromOnlineListings(
                List.of(),
                (int) Math.min(balance, Integer.MAX_VALUE),
                player.level().registryAccess()
        );
        PacketDistributor.sendToPlayer(player, response);
        player.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED));
    }

    private static void sendLocalFallback(MarketplaceRequestSyncC2S packet, ServerPlayer player, ServerLevel level,
                                          MarketplaceCategory category) {
        // Filtering and sorting by all five request fields happen inside
        // MarketplaceData.searchWithFilters.
        MarketplaceData marketplaceData = MarketplaceData.get(level);
        // Search listings
        List<MarketplaceListing> listings = marketplaceData.searchWithFilters(
            packet.searchQuery(),
            category,
            packet.minPrice(),
            packet.maxPrice(),
            packet.sortBy()
        );

        // Get player balance
        long balance = OnlineSafeCurrencyV39.getBalance(player.getUUID());

        // Send sync packet
        MarketplaceSyncDataS2C response = new MarketplaceSyncDataS2C(
            listings,
            (int) Math.min(balance, Integer.MAX_VALUE),
            player.level().registryAccess()
        );
        // The listings are sent first. The tier packet follows only if a marketplace block is
        // found near the player.
        PacketDistributor.sendToPlayer(player, response);
        sendMarketplaceTierIfNearby(player, level);
    }

    /**
     * Send the transport tier of the first marketplace found within 8 blocks to the player.
     */
    private static void sendMarketplaceTierIfNearby(ServerPlayer player, ServerLevel level) {
        BlockPos center = player.blockPosition();
        // An arithmetic shift by 4 turns block coordinates into chunk coordinates. It rounds
        // toward negative infinity, so block x = -5 falls in chunk -1.
        int cx = center.getX() >> 4;
        int cz = center.getZ() >> 4;
        // Scans the 3x3 chunks around the player. With a radius of 8, which is below the chunk
        // width of 16, every block within range lies in one of them.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Unloaded chunks are skipped, so the scan never causes a chunk to load.
                if (!level.hasChunk(cx + dx, cz + dz)) continue;
                LevelChunk chunk = level.getChunk(cx + dx, cz + dz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (be instanceof MarketplaceBlockEntity mp) {
                        BlockPos mpPos = mp.getBlockPos();
                        // 64.0 is 8 squared, and the vertical offset counts too. For example, an
                        // offset of (4, 0, 7) gives 16 + 49 = 65, which is out of range.
                        if (mpPos.distSqr(center) <= 64.0) {
                            MarketplaceTierSyncS2C tierPacket = new MarketplaceTierSyncS2C(mpPos, mp.getTransportTier());
                            PacketDistributor.sendToPlayer(player, tierPacket);
                            // Stops at the first match in scan order, which is not necessarily the
                            // nearest marketplace.
                            return;
                        }
                    }
                }
            }
        }
    }
}
