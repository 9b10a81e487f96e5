/*
 * Handles a client request to put items from the player's inventory up for sale on the
 * marketplace. The handler validates quantity and price, then counts matching slots by registry
 * id. With the online economy off, it checks a balance against a listing fee, takes the items and
 * stores a local listing. With it on, it takes the items and passes the listing to a remote
 * client, whose future decides whether the items are kept or returned. Lookup, removal and return
 * all match slots by the same id string.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.MarketplaceData;
import com.fenravan.iv.economy.MarketplaceListing;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.globalmarket.v70.OnlineGlobalMarketplaceClientV70;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * quantity and pricePerUnit must be positive for the handler to go on. An expirationDays of zero
 * or less means no local expiry, and the online path caps it at 30 days.
 */
public record MarketplaceCreateListingC2S(
        String itemId,
        int quantity,
        int pricePerUnit,
        int expirationDays
) implements CustomPacketPayload {
    public static final Type<MarketplaceCreateListingC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_create_listing")
    );

    /**
     * Field order in the codec fixes the wire order; itemId is capped at 512 UTF-8 characters and
     * the three ints travel as var-ints.
     */
    public static final StreamCodec<ByteBuf, MarketplaceCreateListingC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), MarketplaceCreateListingC2S::itemId,
            ByteBufCodecs.VAR_INT, MarketplaceCreateListingC2S::quantity,
            ByteBufCodecs.VAR_INT, MarketplaceCreateListingC2S::pricePerUnit,
            ByteBufCodecs.VAR_INT, MarketplaceCreateListingC2S::expirationDays,
            MarketplaceCreateListingC2S::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MarketplaceCreateListingC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Work runs on the server thread through enqueueWork, and a payload with no
            // server-side player is ignored.
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            ServerLevel level = player.serverLevel();

            if (packet.quantity() <= 0) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.invalid_quantity").withStyle(ChatFormatting.RED));
                return;
            }
            if (packet.pricePerUnit() <= 0) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.invalid_price").withStyle(ChatFormatting.RED));
                return;
            }

            // sourceStack is a copy of the first matching slot and serves only as the item
            // template, while totalFound sums every matching slot; 40 in one slot plus 30 in
            // another satisfies a request for 64.
            ItemStack sourceStack = findSourceStack(player, packet.itemId());
            int totalFound = countItem(player, packet.itemId());
            if (totalFound < packet.quantity() || sourceStack.isEmpty()) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.not_enough_items", totalFound, packet.quantity()).withStyle(ChatFormatting.RED));
                return;
            }

            // Multiplying in long keeps the product from overflowing int. The fee is one percent
            // of the total with a floor of 100: 50 per unit times 64 is 3200, giving a fee of 100,
            // while 1000 times 64 is 64000, giving 640.
            long totalPrice = (long) packet.pricePerUnit() * packet.quantity();
            long listingFee = Math.max(100L, totalPrice / 100L);
            boolean onlineMode = OnlineModeManager.isOnlineEconomyEnabled(level);

            if (!onlineMode) {
                // The balance is checked before any items move, and the fee is deducted only after
                // removal took the full quantity, so a short removal returns the items and charges
                // nothing.
                long balance = OnlineSafeCurrencyV39.getBalance(player.getUUID());
                if (balance < listingFee) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.not_enough_v_fee", listingFee).withStyle(ChatFormatting.RED));
                    return;
                }

                List<ItemStack> removed = removeItems(player, packet.itemId(), packet.quantity());
                if (countRemoved(removed) != packet.quantity()) {
                    returnItems(player, removed);
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.not_enough_items", countRemoved(removed), packet.quantity()).withStyle(ChatFormatting.RED));
                    return;
                }

                OnlineSafeCurrencyV39.removeBalance(player.getUUID(), listingFee);
                createLocalListing(level, player, sourceStack, packet.quantity(), packet.pricePerUnit(), packet.expirationDays(), listingFee);
                return;
            }

            // Nothing is taken from the inventory if the remote client reports it is not
            // available.
            if (!OnlineGlobalMarketplaceClientV70.available()) {
                player.sendSystemMessage(Component.literal("Online Global Market: Server-Key oder Backend-URL fehlt.").withStyle(ChatFormatting.RED));
                return;
            }

            List<ItemStack> removed = removeItems(player, packet.itemId(), packet.quantity());
            if (countRemoved(removed) != packet.quantity()) {
                returnItems(player, removed);
                player.sendSystemMessage(Component.literal("Online-Market: Items konnten nicht vollstaendig reserviert werden.").withStyle(ChatFormatting.RED));
                return;
            }

            // Both callbacks capture the removed stacks, so a rejection or an exception gives back
            // exactly what was taken.
            UUID listingId = UUID.randomUUID();
            OnlineGlobalMarketplaceClientV70.createListing(player, listingId, sourceStack, packet.quantity(), packet.pricePerUnit(), ttlMs(packet.expirationDays()))
                    .thenAccept(result -> player.server.execute(() -> {
                        if (result.ok()) {
                            player.sendSystemMessage(Component.literal("Online Global Market Listing erstellt. Backend-Gebuehr: " + result.fee() + " V").withStyle(ChatFormatting.GREEN));
                            player.closeContainer();
                        } else {
                            returnItems(player, removed);
                            player.sendSystemMessage(Component.literal("Online-Market Listing abgelehnt: " + result.message() + " (Items zurueckgegeben)").withStyle(ChatFormatting.RED));
                        }
                    }))
                    .exceptionally(ex -> {
                        player.server.execute(() -> {
                            returnItems(player, removed);
                            player.sendSystemMessage(Component.literal("Online-Market Fehler: " + ex.getMessage() + " (Items zurueckgegeben)").withStyle(ChatFormatting.RED));
                        });
                        return null;
                    });
        });
    }

    /**
     * expiresAt stays 0 when expirationDays is zero or negative; otherwise days become
     * milliseconds in long arithmetic, so 7 days adds 604800000 ms to the current time.
     */
    private static void createLocalListing(ServerLevel level, ServerPlayer player, ItemStack sourceStack, int quantity, int pricePerUnit, int expirationDays, long listingFee) {
        long expiresAt = 0L;
        if (expirationDays > 0) {
            expiresAt = System.currentTimeMillis() + (expirationDays * 24L * 60L * 60L * 1000L);
        }

        MarketplaceListing listing = new MarketplaceListing(
                player.getUUID(),
                player.getName().getString(),
                sourceStack,
                quantity,
                pricePerUnit,
                expiresAt
        );

        MarketplaceData.get(level).addListing(listing);
        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.marketplace.listing_created", listingFee).withStyle(ChatFormatting.GREEN));
        player.closeContainer();
    }

    private static ItemStack findSourceStack(ServerPlayer player, String itemId) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && itemIdOf(stack).equals(itemId)) {
                return stack.copy();
            }
        }
        return ItemStack.EMPTY;
    }

    private static int countItem(ServerPlayer player, String itemId) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (!stack.isEmpty() && itemIdOf(stack).equals(itemId)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Walks the slots in order, shrinking each matching stack until quantity is reached, and
     * returns copies of the taken parts. The list can total less than quantity, which callers
     * detect with countRemoved.
     */
    private static List<ItemStack> removeItems(ServerPlayer player, String itemId, int quantity) {
        List<ItemStack> removed = new ArrayList<>();
        int toRemove = quantity;
        for (int i = 0; i < player.getInventory().getContainerSize() && toRemove > 0; i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty() || !itemIdOf(stack).equals(itemId)) {
                continue;
            }
            int n = Math.min(toRemove, stack.getCount());
            ItemStack part = stack.copy();
            part.setCount(n);
            removed.add(part);
            stack.shrink(n);
            toRemove -= n;
        }
        player.getInventory().setChanged();
        return removed;
    }

    /**
     * Adds a copy of each stack to the inventory; whatever add leaves in the copy is dropped in
     * the world at the player.
     */
    private static void returnItems(ServerPlayer player, List<ItemStack> stacks) {
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            ItemStack copy = s.copy();
            if (!player.getInventory().add(copy) && !copy.isEmpty()) {
                player.drop(copy, false);
            }
        }
        player.getInventory().setChanged();
    }

    private static int countRemoved(List<ItemStack> stacks) {
        int total = 0;
        for (ItemStack s : stacks) total += s.getCount();
        return total;
    }

    /**
     * The namespaced registry key string is what every slot is compared against itemId with.
     */
    private static String itemIdOf(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    /**
     * The online lifetime is clamped to at most 30 days, with zero or negative mapping to 30: 0
     * gives 30, 45 gives 30, and 7 gives 604800000 ms.
     */
    private static long ttlMs(int expirationDays) {
        int days = expirationDays <= 0 ? 30 : Math.min(30, expirationDays);
        return days * 24L * 60L * 60L * 1000L;
    }
}
