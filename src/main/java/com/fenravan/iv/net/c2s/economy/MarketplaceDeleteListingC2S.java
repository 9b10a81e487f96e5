/*
 * Handles a client request to withdraw one of the player's own marketplace listings and get its
 * items back. The listing id arrives as a string and is parsed to a UUID. The stored listing is
 * fetched and its seller compared with the requesting player. Only after the stored data confirms
 * removal is a refund stack built, from the listing's saved item stack or else from its item id.
 * The refund goes into the inventory, or is dropped at the player when it does not fit.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.MarketplaceData;
import com.fenravan.iv.economy.MarketplaceListing;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record MarketplaceDeleteListingC2S(
        String listingId
) implements CustomPacketPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(MarketplaceDeleteListingC2S.class);

    public static final Type<MarketplaceDeleteListingC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_delete_listing")
    );

    /**
     * The listing id travels as a UTF-8 string of at most 512 characters and is parsed only on the
     * server.
     */
    public static final StreamCodec<ByteBuf, MarketplaceDeleteListingC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), MarketplaceDeleteListingC2S::listingId,
            MarketplaceDeleteListingC2S::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MarketplaceDeleteListingC2S packet, IPayloadContext ctx) {
        // Work is queued onto the server thread, and payloads without a server-side player are
        // ignored.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            ServerLevel level = player.serverLevel();
            MarketplaceData data = MarketplaceData.get(level);

            try {
                // A malformed id makes fromString throw IllegalArgumentException, which the outer
                // catch turns into the invalid-id message.
                java.util.UUID listingUUID = java.util.UUID.fromString(packet.listingId());

                // Get the listing to check ownership and refund items
                MarketplaceListing listing = data.getListingById(listingUUID);
                if (listing == null) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.offer_not_found").withStyle(ChatFormatting.RED));
                    return;
                }

                // Check if player is the seller
                if (!listing.getSellerUUID().equals(player.getUUID())) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.only_own_offers").withStyle(ChatFormatting.RED));
                    return;
                }

                // Remove listing from marketplace
                boolean success = data.removeListing(listingUUID);

                // The refund is built only when removeListing reports true; otherwise the player
                // gets the delete-error message and nothing back.
                if (success) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.offer_deleted").withStyle(ChatFormatting.GREEN));

                    // REFUND ITEMS to player
                    try {
                        net.minecraft.world.item.ItemStack refundStack;
                        net.minecraft.world.item.ItemStack templateStack = listing.getItemStack();

                        // The saved stack keeps its data and is resized to the listing quantity,
                        // while the id-based fallback builds a plain stack of that item.
                        if (templateStack != null && !templateStack.isEmpty()) {
                            refundStack = templateStack.copyWithCount(listing.getQuantity());
                        } else {
                            net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(
                                    ResourceLocation.parse(listing.getItemId())
                            );
                            // A null or air result counts as unresolved, and the player gets an
                            // error with no refund.
                            if (item != null && item != net.minecraft.world.item.Items.AIR) {
                                refundStack = new net.minecraft.world.item.ItemStack(item, listing.getQuantity());
                            } else {
                                player.sendSystemMessage(Component.literal("Marketplace: Item-Typ konnte nicht aufgelöst werden — keine Rückerstattung möglich.").withStyle(ChatFormatting.RED));
                                return;
                            }
                        }

                        // When addItem reports false, a copy of refundStack as it stands after the
                        // attempt is dropped in the world at the player.
                        boolean addedToInventory = player.addItem(refundStack);

                        if (addedToInventory) {
                            // Get item name for logging
                            String itemName = listing.getItemId();
                            LOGGER.info("Player {} received {} of {} from marketplace refund",
                                    player.getName().getString(), listing.getQuantity(), itemName);
                            player.sendSystemMessage(Component.literal("§a✓ Items wurden zurückgegeben: §f" + itemName + " x" + listing.getQuantity()));
                        } else {
                            // Inventory full - drop items on ground instead
                            player.drop(refundStack.copy(), false);
                            LOGGER.warn("Player {} inventory full - items dropped on ground",
                                    player.getName().getString());
                            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.inventory_full").withStyle(ChatFormatting.RED));
                        }
                    } catch (Exception e) {
                        LOGGER.error("Error refunding items for listing {}: {}", listingUUID, e.getMessage());
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.return_error").withStyle(ChatFormatting.RED));
                    }
                } else {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.delete_error").withStyle(ChatFormatting.RED));
                }
            } catch (IllegalArgumentException e) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.invalid_listing_id").withStyle(ChatFormatting.RED));
            }
        });
    }
}
