/*
 * Handles a client request to withdraw one of the sender's own marketplace listings and give its
 * items back. The payload carries the listing id as text. handle defers the work to the server
 * thread, parses the id and looks the listing up in the level's MarketplaceData. It checks that
 * the stored seller UUID matches the sender, then rebuilds the goods and hands them over in
 * stack-sized chunks. The listing is removed only after all of its quantity has been placed in the
 * inventory or dropped. Each refusal sends a red translated message and returns before any data
 * changes.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.MarketplaceData;
import com.fenravan.iv.economy.MarketplaceListing;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet C2S: Remove a listing from the marketplace and return items to seller
 */
public record MarketplaceRemoveListingC2S(String listingIdStr) implements CustomPacketPayload {
    /**
     * Identifier that type() reports. The networking layer matches this payload to its codec and
     * handler by this id.
     */
    public static final Type<MarketplaceRemoveListingC2S> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_remove_listing"));

    /**
     * Encodes a single UTF-8 string limited to 512 characters. A longer id cannot be encoded or
     * decoded.
     */
    public static final StreamCodec<ByteBuf, MarketplaceRemoveListingC2S> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512),
            MarketplaceRemoveListingC2S::listingIdStr,
            MarketplaceRemoveListingC2S::new
        );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Handle the packet on the server
     */
    public static void handle(MarketplaceRemoveListingC2S packet, IPayloadContext ctx) {
        // Defers the handler to the server's main thread, so marketplace data and the inventory
        // are only touched there.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            // Anything other than a server-side player is ignored without a reply.
            if (contextPlayer instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();

                // Parse listing ID
                UUID listingId;
                try {
                    // A malformed id makes UUID.fromString throw. The handler reports it and stops
                    // before reading any marketplace data.
                    listingId = UUID.fromString(packet.listingIdStr);
                } catch (IllegalArgumentException e) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.invalid_listing_id")
                        .withStyle(ChatFormatting.RED));
                    return;
                }

                MarketplaceData marketplaceData = MarketplaceData.get(level);
                MarketplaceListing listing = marketplaceData.getListing(listingId);

                // An unknown or already removed id ends here, so repeated requests cannot return
                // items twice.
                if (listing == null) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.listing_not_found_short")
                        .withStyle(ChatFormatting.RED));
                    return;
                }

                // Verify ownership
                if (!listing.getSellerUUID().equals(player.getUUID())) {
                    // Only the seller recorded on the listing may remove it. Anyone else gets this
                    // message and nothing changes.
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.not_owner")
                        .withStyle(ChatFormatting.RED));
                    return;
                }

                // Return items to player
                ItemStack templateStack = listing.getItemStack();
                Item item;
                // If no usable stored stack exists, the item is resolved from the listing's item
                // id string. The new stack then carries only that item, with no extra component
                // data.
                if (templateStack == null || templateStack.isEmpty()) {
                    item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(listing.getItemId()));
                    if (item == null) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.item_not_found_short")
                            .withStyle(ChatFormatting.RED));
                        return;
                    }
                    templateStack = new ItemStack(item);
                } else {
                    // When a stored stack exists, it is the template, so every returned copy keeps
                    // its data and copyWithCount only sets the amount.
                    item = templateStack.getItem();
                }

                // Worked example: quantity 150 with a maximum stack size of 64 gives stacks of 64,
                // 64 and 22. A quantity of 0 or less returns nothing.
                int remaining = listing.getQuantity();
                while (remaining > 0) {
                    int stackSize = Math.min(remaining, item.getDefaultMaxStackSize());
                    ItemStack stack = templateStack.copyWithCount(stackSize);

                    // Whatever the inventory cannot take is dropped into the world near the player
                    // rather than lost.
                    if (!player.getInventory().add(stack)) {
                        player.drop(stack, false);
                    }

                    // The full chunk counts as returned, whether it went to the inventory or was
                    // dropped.
                    remaining -= stackSize;
                }

                // Remove listing from marketplace
                marketplaceData.removeListing(listingId);

                // The confirmation is sent after removal, and then the player's open menu is
                // closed.
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.listing_removed")
                    .withStyle(ChatFormatting.GREEN));

                // Close the menu
                player.closeContainer();
            }
        });
    }
}
