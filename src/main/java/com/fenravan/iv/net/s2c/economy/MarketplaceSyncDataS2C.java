/*
 * Carries a snapshot of marketplace listings and the player's balance from server to client as
 * seven parallel lists, where index i in every list describes the same listing. The payload can be
 * built in two ways: the constructor that takes MarketplaceListing objects, or fromOnlineListings
 * for online listings. Both save each item stack to a CompoundTag using the given registry
 * provider. CODEC writes the lists and then the balance in record order, and reads them back in
 * the same order.
 */
package com.fenravan.iv.net.s2c.economy;

import com.fenravan.iv.economy.MarketplaceListing;
import com.fenravan.iv.globalmarket.v70.OnlineGlobalMarketplaceClientV70;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public record MarketplaceSyncDataS2C(
    List<String> listingIds,
    List<String> sellerNames,
    List<CompoundTag> itemStacks,
    List<Integer> quantities,
    List<Integer> pricesPerUnit,
    List<Long> createdAts,
    List<Long> expiresAts,
    int playerBalance
) implements CustomPacketPayload {
    /**
     * The client and server must register this same namespace and path for the payload to be
     * routed to the right codec.
     */
    public static final Type<MarketplaceSyncDataS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_sync_data"));
    
    /**
     * ByteBufCodecs.list() puts a VarInt element count in front of each list, so three listings
     * put a count of 3 ahead of each of the seven lists. Strings go as UTF-8, quantities and
     * prices as VarInts, and timestamps as VarLongs.
     */
    public static final StreamCodec<ByteBuf, MarketplaceSyncDataS2C> CODEC = new StreamCodec<>() {
        @Override
        public MarketplaceSyncDataS2C decode(ByteBuf buf) {
            // Reads must follow exactly the order that encode writes in, because nothing in the
            // stream marks field boundaries. Swapping two string lists here would silently swap
            // ids and seller names.
            List<String> listingIds = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            List<String> sellerNames = ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).decode(buf);
            List<CompoundTag> itemStacks = ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()).decode(buf);
            List<Integer> quantities = ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()).decode(buf);
            List<Integer> pricesPerUnit = ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()).decode(buf);
            List<Long> createdAts = ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()).decode(buf);
            List<Long> expiresAts = ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()).decode(buf);
            // The balance is the final field: a single VarInt with no count prefix.
            int playerBalance = ByteBufCodecs.VAR_INT.decode(buf);
            
            return new MarketplaceSyncDataS2C(listingIds, sellerNames, itemStacks, quantities, pricesPerUnit, createdAts, expiresAts, playerBalance);
        }
        
        @Override
        public void encode(ByteBuf buf, MarketplaceSyncDataS2C packet) {
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, packet.listingIds);
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).encode(buf, packet.sellerNames);
            ByteBufCodecs.COMPOUND_TAG.apply(ByteBufCodecs.list()).encode(buf, packet.itemStacks);
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()).encode(buf, packet.quantities);
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()).encode(buf, packet.pricesPerUnit);
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()).encode(buf, packet.createdAts);
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()).encode(buf, packet.expiresAts);
            ByteBufCodecs.VAR_INT.encode(buf, packet.playerBalance);
        }
    };
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
    
    /**
     * Streams the listings once per field. Sequential streams keep encounter order, so the i-th
     * entry of each resulting list comes from the same listing. Stream.toList() makes every list
     * unmodifiable.
     */
    public MarketplaceSyncDataS2C(
        List<MarketplaceListing> listings,
        int playerBalance,
        HolderLookup.Provider provider
    ) {
        this(
            listings.stream().map(l -> l.getListingId().toString()).toList(),
            listings.stream().map(MarketplaceListing::getSellerName).toList(),
            listings.stream().map(l -> (CompoundTag) l.getItemStack().save(provider, new CompoundTag())).toList(),
            listings.stream().map(MarketplaceListing::getQuantity).toList(),
            listings.stream().map(MarketplaceListing::getPricePerUnit).toList(),
            listings.stream().map(MarketplaceListing::getCreatedAt).toList(),
            listings.stream().map(MarketplaceListing::getExpiresAt).toList(),
            playerBalance
        );
    }

    /**
     * Builds the same payload from online listings, putting quantityAvailable into the quantities
     * slot and saving each displayStack to NBT with the provider.
     */
    public static MarketplaceSyncDataS2C fromOnlineListings(
        List<OnlineGlobalMarketplaceClientV70.OnlineListing> listings,
        int playerBalance,
        HolderLookup.Provider provider
    ) {
        return new MarketplaceSyncDataS2C(
            listings.stream().map(OnlineGlobalMarketplaceClientV70.OnlineListing::listingId).toList(),
            listings.stream().map(OnlineGlobalMarketplaceClientV70.OnlineListing::sellerName).toList(),
            listings.stream().map(l -> {
                ItemStack stack = l.displayStack();
                // save returns a general Tag, so the result is cast to CompoundTag to fit the
                // itemStacks list.
                return (CompoundTag) stack.save(provider, new CompoundTag());
            }).toList(),
            listings.stream().map(OnlineGlobalMarketplaceClientV70.OnlineListing::quantityAvailable).toList(),
            listings.stream().map(OnlineGlobalMarketplaceClientV70.OnlineListing::pricePerUnit).toList(),
            listings.stream().map(OnlineGlobalMarketplaceClientV70.OnlineListing::createdAt).toList(),
            listings.stream().map(OnlineGlobalMarketplaceClientV70.OnlineListing::expiresAt).toList(),
            playerBalance
        );
    }
}
