/*
 * Handles a client request to buy a marketplace listing, running entirely on the server thread
 * once queued. The handler first validates the buyer, the open marketplace menu, the quantity and
 * the buyer's collection box. It then branches on the online-economy flag. The local path checks
 * the SavedData listing and the buyer's balance, acquires a carrier, then reserves stock, debits
 * money and starts transport, undoing earlier steps if a later one fails. The online path reserves
 * a postman, asks the backend asynchronously to buy the listing, and hands the goods to the
 * postman (or drops them at the portal) once the backend answers.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.economy.CarrierDispatcher;
import com.fenravan.iv.economy.CollectionBoxRegistry;
import com.fenravan.iv.economy.MarketplaceData;
import com.fenravan.iv.economy.MarketplaceListing;
import com.fenravan.iv.economy.MarketplaceTransaction;
import com.fenravan.iv.economy.TransactionHistoryData;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.crossworld.CrossworldPortalRegistry;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.globalmarket.v70.OnlineGlobalMarketplaceClientV70;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.MarketplaceTradeCarrier;
import com.fenravan.iv.world.entity.PostmanEntity;
import com.fenravan.iv.world.inventory.MarketplaceMenu;
import com.fenravan.iv.world.level.block.entity.MarketplaceBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: a player buys a marketplace listing. Routes between
 * the local SavedData marketplace (offline mode) and OnlineGlobalMarketplaceClientV70
 * (online mode). Purchased goods are delivered physically by a carrier or postman.
 */
public record MarketplacePurchaseC2S(String listingIdStr, int quantityToBuy, BlockPos marketplacePos) implements CustomPacketPayload {
    /**
     * Channel id under which this payload is registered and dispatched.
     */
    public static final Type<MarketplacePurchaseC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "marketplace_purchase"));
    /**
     * Field order in the codec must match the record constructor: listing id string (at most 512
     * UTF-8 characters), quantity as a VarInt, then the marketplace block position.
     */
    public static final StreamCodec<ByteBuf, MarketplacePurchaseC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), MarketplacePurchaseC2S::listingIdStr,
            ByteBufCodecs.VAR_INT, MarketplacePurchaseC2S::quantityToBuy,
            BlockPos.STREAM_CODEC, MarketplacePurchaseC2S::marketplacePos,
            MarketplacePurchaseC2S::new);

    /**
     * Squared distance, so the buyer must stand within 8 blocks of the marketplace block.
     */
    private static final double INTERACT_DISTANCE_SQ = 64.0D;
    // Online purchases may be physically transported from a Crossworld Portal.
    private static final double ONLINE_POSTMAN_SEARCH_RADIUS_SQ = 320.0D * 320.0D;
    /**
     * Upper bound on how many stacks one purchase may split into; larger orders yield no stacks
     * and are rejected by both purchase paths.
     */
    private static final int MAX_STACK_BATCHES = 256;

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Work is queued so that world, SavedData and entity access happen on the main server thread
     * rather than the network thread. Checks run cheapest first and each failure sends a red
     * message and stops.
     */
    public static void handle(final MarketplacePurchaseC2S p, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Payloads that do not come from a server-side player are ignored silently.
            if (!(ctx.player() instanceof ServerPlayer buyer)) return;
            ServerLevel level = buyer.serverLevel();
            MarketplaceBlockEntity be = validateMarketplaceInteraction(buyer, p.marketplacePos());
            if (be == null) return;
            int quantity = p.quantityToBuy();
            // Zero and negative quantities are rejected before any registry lookup.
            if (quantity <= 0) {
                error(buyer, Component.translatable("message.intelligentvillagers.marketplace.invalid_quantity"));
                return;
            }
            BlockPos buyerBoxPos = resolveOwnedCollectionBox(level, buyer);
            if (buyerBoxPos == null) return;
            // A null id is treated as empty and surrounding whitespace is removed, so a blank id
            // fails here instead of during UUID parsing.
            String listingIdStr = p.listingIdStr() == null ? "" : p.listingIdStr().trim();
            if (listingIdStr.isBlank()) {
                error(buyer, Component.translatable("message.intelligentvillagers.marketplace.listing_not_found"));
                return;
            }

            // Only one backend is ever consulted per purchase; local listings are not used while
            // online mode is on.
            if (OnlineModeManager.isOnlineEconomyEnabled(level)) {
                purchaseOnline(level, buyer, buyerBoxPos, listingIdStr, quantity);
            } else {
                purchaseLocal(level, be, buyer, buyerBoxPos, listingIdStr, quantity);
            }
        });
    }

    /**
     * Returns the marketplace block entity only when the player is near the given position, has a
     * MarketplaceMenu open for that exact position, and a MarketplaceBlockEntity still exists
     * there; each failure sends the same message and returns null.
     */
    private static MarketplaceBlockEntity validateMarketplaceInteraction(final ServerPlayer player, final BlockPos marketplacePos) {
        if (marketplacePos == null || player.blockPosition().distSqr(marketplacePos) > INTERACT_DISTANCE_SQ) {
            error(player, Component.literal("Marketplace: Marktplatz ist nicht geöffnet oder zu weit entfernt."));
            return null;
        }
        // Requiring the open menu to match the position ties the purchase to the marketplace the
        // player actually opened, not just any nearby one.
        if (!(player.containerMenu instanceof MarketplaceMenu menu) || !marketplacePos.equals(menu.pos)) {
            error(player, Component.literal("Marketplace: Marktplatz ist nicht geöffnet oder zu weit entfernt."));
            return null;
        }
        if (!(player.serverLevel().getBlockEntity(marketplacePos) instanceof MarketplaceBlockEntity be)) {
            error(player, Component.literal("Marketplace: Marktplatz ist nicht geöffnet oder zu weit entfernt."));
            return null;
        }
        return be;
    }

    /**
     * Looks up the first collection box registered to the buyer and confirms the registry still
     * lists the buyer as its owner. Returns an immutable position so it can be stored by carriers
     * and async callbacks.
     */
    private static BlockPos resolveOwnedCollectionBox(final ServerLevel level, final ServerPlayer buyer) {
        CollectionBoxRegistry boxes = CollectionBoxRegistry.get(level);
        BlockPos buyerBoxPos = boxes.getFirstBoxByOwner(buyer.getUUID());
        UUID ownerUuid = buyerBoxPos == null ? null : boxes.getOwner(buyerBoxPos);
        if (buyerBoxPos == null || !buyer.getUUID().equals(ownerUuid)) {
            error(buyer, Component.translatable("message.intelligentvillagers.marketplace.no_collection_box"));
            return null;
        }
        return buyerBoxPos.immutable();
    }

    /**
     * Performs a local purchase in two phases: all validations and the carrier acquisition happen
     * before anything is changed, then stock reservation, money removal and transport start run in
     * that order, each failure undoing the steps already done.
     */
    private static void purchaseLocal(final ServerLevel level, final MarketplaceBlockEntity be, final ServerPlayer buyer, final BlockPos buyerBoxPos, final String listingIdStr, final int quantity) {
        // Local listings are keyed by UUID, so a malformed id is reported as invalid rather than
        // as not found.
        UUID listingId = parseUuidOrNull(listingIdStr);
        if (listingId == null) {
            error(buyer, Component.translatable("message.intelligentvillagers.marketplace.invalid_listing_id"));
            return;
        }

        MarketplaceData data = MarketplaceData.get(level);
        MarketplaceListing listing = data.getListing(listingId);
        if (listing == null || !listing.isValid()) {
            error(buyer, Component.translatable("message.intelligentvillagers.marketplace.listing_not_found"));
            return;
        }
        // Blocks buying one's own listing.
        if (buyer.getUUID().equals(listing.getSellerUUID())) {
            error(buyer, Component.literal("Marketplace: Du kannst dein eigenes Angebot nicht kaufen."));
            return;
        }
        // Only a pre-check against the current quantity; the binding hold happens later in
        // reserveQuantity.
        if (quantity > listing.getQuantity()) {
            error(buyer, Component.translatable("message.intelligentvillagers.marketplace.invalid_quantity"));
            return;
        }
        if (listing.getPricePerUnit() <= 0) {
            error(buyer, Component.literal("Marketplace: Das Angebot hat einen ungültigen Preis."));
            return;
        }

        // Stacks are built up front so an unloadable item or an order over MAX_STACK_BATCHES is
        // refused before any carrier is involved.
        List<ItemStack> purchasedStacks = createPurchasedStacks(listing.getItemStack(), quantity);
        if (purchasedStacks.isEmpty()) {
            error(buyer, Component.literal("Marketplace: Die angebotene Ware konnte nicht geladen werden."));
            return;
        }

        // The seller must also own a collection box, since the carrier delivers the money sack
        // there.
        CollectionBoxRegistry boxes = CollectionBoxRegistry.get(level);
        BlockPos sellerBoxPos = boxes.getFirstBoxByOwner(listing.getSellerUUID());
        UUID sellerBoxOwner = sellerBoxPos == null ? null : boxes.getOwner(sellerBoxPos);
        if (sellerBoxPos == null || !listing.getSellerUUID().equals(sellerBoxOwner)) {
            error(buyer, Component.translatable("message.intelligentvillagers.marketplace.seller_no_box"));
            return;
        }

        long totalPrice;
        try {
            // Multiplication is done in long with multiplyExact, so even extreme inputs are caught
            // instead of wrapping around.
            totalPrice = Math.multiplyExact((long) listing.getPricePerUnit(), (long) quantity);
        } catch (ArithmeticException ex) {
            error(buyer, Component.literal("Marketplace: Gesamtpreis ist zu groß."));
            return;
        }
        // Totals must be between 1 and 100,000,000 inclusive.
        if (totalPrice <= 0L || totalPrice > 100000000L) {
            error(buyer, Component.literal("Marketplace: Gesamtpreis liegt außerhalb des zulässigen Bereichs."));
            return;
        }
        // The fee is one percent rounded up, with a minimum of 1 once the total exceeds 1.
        // Examples: total 250 gives (250+99)/100 = 3, seller gets 247; total 100 gives 1, seller
        // gets 99; total 2 gives 1, seller gets 1; total 1 gives no fee.
        long tax = totalPrice > 1L ? Math.max(1L, (totalPrice + 99L) / 100L) : 0L;
        long sellerNet = totalPrice - tax;
        if (sellerNet <= 0L) {
            error(buyer, Component.literal("Marketplace: Verkäuferauszahlung wäre ungültig."));
            return;
        }
        // An early balance check so most shortfalls fail before a carrier is taken; the debit
        // itself is checked again below.
        long balance = OnlineSafeCurrencyV39.getBalance(buyer.getUUID());
        if (balance < totalPrice) {
            error(buyer, Component.translatable("message.intelligentvillagers.marketplace.not_enough_v", totalPrice));
            return;
        }

        int transportTier = be.getTransportTier();
        // The carrier type depends on the marketplace's transport tier; the carrier is tied to the
        // marketplace position, the buyer's box and the buyer.
        MarketplaceTradeCarrier carrier = CarrierDispatcher.acquireLocalCarrier(
                level, be.getBlockPos(), buyerBoxPos, transportTier, buyer.getUUID());
        if (carrier == null) {
            error(buyer, Component.literal(localCarrierFailureMessage(transportTier)));
            return;
        }
        if (!carrier.canCarryAll(purchasedStacks)) {
            // From here on every failure calls clearDeliveryIfEmpty so the acquired carrier is not
            // left assigned to a purchase that never started.
            carrier.clearDeliveryIfEmpty();
            error(buyer, Component.literal("Marketplace: Der gewählte Transporter hat nicht genug Frachtraum."));
            return;
        }

        // Holds the stock before money moves; if another buyer took it meanwhile, nothing has been
        // charged yet.
        if (!listing.reserveQuantity(quantity)) {
            carrier.clearDeliveryIfEmpty();
            error(buyer, Component.literal("Marketplace: Das Angebot wurde gerade ausverkauft."));
            return;
        }
        // Debit failure undoes the stock hold and marks the data dirty so the released quantity is
        // saved.
        if (!OnlineSafeCurrencyV39.removeBalance(buyer.getUUID(), totalPrice, "LOCAL_MARKETPLACE_PURCHASE")) {
            listing.releaseQuantity(quantity);
            data.setDirty();
            carrier.clearDeliveryIfEmpty();
            error(buyer, Component.literal("Marketplace: Guthaben-Abbuchung fehlgeschlagen; der Kauf wurde zurückgerollt."));
            return;
        }

        // The carrier receives the seller's net amount, not the total, so the fee is simply kept
        // out of what gets delivered.
        boolean transportStarted = carrier.beginMarketplacePurchase(
                buyer.getUUID(), buyerBoxPos, listing.getSellerUUID(), sellerBoxPos, sellerNet, purchasedStacks);
        // Full rollback: release stock, refund the total under a separate reason tag, and free the
        // carrier.
        if (!transportStarted) {
            listing.releaseQuantity(quantity);
            data.setDirty();
            OnlineSafeCurrencyV39.addBalance(
                    buyer.getUUID(), totalPrice, "LOCAL_MARKETPLACE_PURCHASE_ROLLBACK");
            carrier.clearDeliveryIfEmpty();
            error(buyer, Component.literal("Marketplace: Transport konnte nicht gestartet werden; Geld und Menge wurden zurückgebucht."));
            return;
        }

        // A listing whose quantity reached zero through the reservation is removed; otherwise the
        // changed quantity is saved.
        if (listing.getQuantity() <= 0) {
            data.removeListing(listingId);
        } else {
            data.setDirty();
        }
        recordTransaction(level, buyer, listing.getSellerUUID(), listing.getSellerName(),
                listing.getItemId(), quantity, listing.getPricePerUnit());

        // Pushes the new balance to the buyer's client after the debit.
        OnlineSafeCurrencyV39.sendBalanceUpdate(buyer);
        buyer.sendSystemMessage(Component.literal("Marketplace: Kauf bestätigt. Dein " + tierDisplayName(transportTier)
                + " fährt mit einem Geldsack zum Verkäufer und bringt die Ware zurück.")
                .withStyle(ChatFormatting.GREEN));
        buyer.sendSystemMessage(Component.literal("Überfallrisiko: Geld beziehungsweise Ware sind während dieser Fahrt physische Fracht.")
                .withStyle(ChatFormatting.GOLD));
        buyer.sendSystemMessage(Component.literal("Bezahlt: " + OnlineSafeCurrencyV39.format(totalPrice)
                        + " (Marktgebühr: " + OnlineSafeCurrencyV39.format(tax) + ").")
                .withStyle(ChatFormatting.GRAY));
        // The seller is only notified if currently online; offline sellers get no message here.
        ServerPlayer seller = level.getServer().getPlayerList().getPlayer(listing.getSellerUUID());
        if (seller != null) {
            seller.sendSystemMessage(Component.literal(buyer.getName().getString() + " hat "
                            + quantity + "x " + listing.getItemId() + " gekauft. Ein Geldsack ueber "
                            + OnlineSafeCurrencyV39.format(sellerNet) + " wird physisch in deine Abholbox geliefert und kann dort eingeloest werden.")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * Tier 2 and 3 have their own messages; any other tier value, including 1, gets the
     * horse-carriage message.
     */
    private static String localCarrierFailureMessage(final int tier) {
        return switch (tier) {
            case 2 -> "Marketplace: Kein freier LKW und keine nutzbare Transport-Garage in Reichweite.";
            case 3 -> "Marketplace: Kein freier Handelshelikopter oder kein betriebsbereites Airport-Helipad in Reichweite.";
            default -> "Marketplace: Keine freie Pferdekutsche und kein sicherer Spawnplatz an deiner Abholbox.";
        };
    }

    /**
     * Same tier mapping as the failure message, with the default covering every tier other than 2
     * and 3.
     */
    private static String tierDisplayName(final int tier) {
        return switch (tier) {
            case 2 -> "LKW-Transporter";
            case 3 -> "Handelshelikopter";
            default -> "Pferdekutsche";
        };
    }

    /**
     * Online purchase: validates against the cached listing, reserves a postman near the city's
     * portal, then asks the backend to buy; the callbacks hop back to the server thread and either
     * finish delivery or release the postman.
     */
    private static void purchaseOnline(final ServerLevel level, final ServerPlayer buyer, final BlockPos buyerBoxPos, final String listingIdStr, final int quantity) {
        // Without a configured backend the purchase fails; the code does not fall back to local
        // listings.
        if (!OnlineGlobalMarketplaceClientV70.available()) {
            error(buyer, Component.literal("Online Global Market: Backend-URL oder Server-Key fehlt; lokale Listings werden im Online-Mode nicht verwendet."));
            return;
        }
        // Uses the cached listing only; the id is not parsed as a UUID here, and a listing missing
        // from the cache requires a market refresh.
        OnlineGlobalMarketplaceClientV70.OnlineListing listing = OnlineGlobalMarketplaceClientV70.cachedListing(listingIdStr);
        if (listing == null) {
            error(buyer, Component.literal("Online Global Market: Listing nicht im Cache. Markt aktualisieren und erneut kaufen."));
            return;
        }
        // An expiry of zero or less means no expiry; otherwise it is compared against the current
        // time in milliseconds.
        if (listing.expiresAt() > 0 && System.currentTimeMillis() > listing.expiresAt()) {
            error(buyer, Component.literal("Online Global Market: Das Listing ist abgelaufen."));
            return;
        }
        if (quantity > listing.quantityAvailable()) {
            error(buyer, Component.translatable("message.intelligentvillagers.marketplace.invalid_quantity"));
            return;
        }
        // A listing without a seller UUID is never treated as the buyer's own.
        if (listing.sellerUuid() != null && listing.sellerUuid().equals(buyer.getUUID())) {
            error(buyer, Component.literal("Online Global Market: Du kannst dein eigenes Listing nicht kaufen."));
            return;
        }

        // Build the delivery stacks before calling the backend or reserving a postman.
        List<ItemStack> purchasedStacks = createPurchasedStacks(listing.displayStack(), quantity);
        if (purchasedStacks.isEmpty()) {
            error(buyer, Component.literal("Online Global Market: Item konnte nicht aufgelöst werden."));
            return;
        }
        // The goods must physically come through a portal anchor in the buyer's city.
        CrossworldPortalRegistry.PortalAnchor portal = requirePortal(level, buyer, buyerBoxPos);
        if (portal == null) return;
        PostmanEntity postman = findAvailableOnlinePostman(level, portal.pos(), buyerBoxPos);
        if (postman == null) {
            error(buyer, Component.literal("Online Global Market: Kein freier Postbote nahe Crossworld-Portal oder Abholbox."));
            return;
        }
        // Capacity is checked before reserving so an undersized postman is not tied up.
        if (!postman.canCarryAll(purchasedStacks)) {
            error(buyer, Component.literal("Online Global Market: Postboten-Inventar ist für diese Lieferung zu klein."));
            return;
        }

        // A fresh id identifies this purchase's postman reservation; every failure path below
        // releases it with the same id.
        UUID carrierReservationId = UUID.randomUUID();
        if (!postman.reserveMarketplaceDelivery(carrierReservationId, buyer.getUUID())) {
            error(buyer, Component.literal("Online Global Market: Der ausgewählte Postbote wurde gerade anderweitig belegt."));
            return;
        }
        buyer.sendSystemMessage(Component.literal("Online Global Market: Kauf wird vom Crossworld-Backend geprüft …").withStyle(ChatFormatting.GRAY));
        // Catalog listings are bought and claimed in one backend call; regular listings go through
        // reserve then commit.
        if (OnlineGlobalMarketplaceClientV70.isCatalogListing(listing)) {
            // The backend future may complete on another thread, so the result is handled through
            // server.execute to touch entities and SavedData on the main thread.
            OnlineGlobalMarketplaceClientV70.buyCatalogAndClaim(buyer, listing, quantity).thenAccept(result -> buyer.server.execute(() -> {
                if (!result.ok()) {
                    postman.releaseMarketplaceDelivery(carrierReservationId);
                    error(buyer, Component.literal("Online Global Market: Katalogkauf abgelehnt: " + safeMessage(result.message())));
                    return;
                }
                finishOnlinePhysicalDelivery(level, buyer, postman, portal.pos(), buyerBoxPos,
                        carrierReservationId, listing, quantity, purchasedStacks);
            })).exceptionally(ex -> {
                buyer.server.execute(() -> {
                    postman.releaseMarketplaceDelivery(carrierReservationId);
                    error(buyer, Component.literal("Online Global Market: Backend-Fehler: " + safeMessage(ex.getMessage())));
                });
                return null;
            });
            return;
        }

        // Reserve then commit: a failed reservation skips the commit and its result is passed on
        // directly, while a successful one keeps its reservation id alongside the commit result.
        OnlineGlobalMarketplaceClientV70.reserveListing(buyer, listingIdStr, quantity)
                .thenCompose(reservation -> {
                    if (!reservation.ok()) {
                        return CompletableFuture.completedFuture(
                                new OnlineCommit(reservation, reservation.reservationId()));
                    }
                    String reservationIdForRelease = reservation.reservationId();
                    return OnlineGlobalMarketplaceClientV70.commitListing(
                                    buyer, listingIdStr, reservationIdForRelease)
                            .thenApply(commit -> new OnlineCommit(commit, reservationIdForRelease));
                })
                .thenAccept(commit -> buyer.server.execute(() -> {
                    // On a rejected reservation or commit, the postman is freed and, if the
                    // backend returned a reservation id, the listing reservation is released as
                    // well.
                    if (!commit.result().ok()) {
                        postman.releaseMarketplaceDelivery(carrierReservationId);
                        String reservationId = commit.reservationId();
                        if (reservationId != null && !reservationId.isBlank()) {
                            OnlineGlobalMarketplaceClientV70.releaseListing(buyer, listingIdStr, reservationId, true);
                        }
                        error(buyer, Component.literal("Online Global Market: Kauf abgelehnt: " + safeMessage(commit.result().message())));
                        return;
                    }
                    finishOnlinePhysicalDelivery(level, buyer, postman, portal.pos(), buyerBoxPos,
                            carrierReservationId, listing, quantity, purchasedStacks);
                }))
                .exceptionally(ex -> {
                    buyer.server.execute(() -> {
                        postman.releaseMarketplaceDelivery(carrierReservationId);
                        error(buyer, Component.literal("Online Global Market: Backend-Fehler: " + safeMessage(ex.getMessage())));
                    });
                    return null;
                });
    }

    /**
     * Runs after the backend accepted payment, so the goods are always handed out: to the reserved
     * postman for the portal-to-box trip, or, if the postman refuses, as item entities at the
     * portal. The transaction is recorded in both cases.
     */
    private static void finishOnlinePhysicalDelivery(final ServerLevel level, final ServerPlayer buyer,
            final PostmanEntity postman, final BlockPos portalPos, final BlockPos buyerBoxPos,
            final UUID carrierReservationId, final OnlineGlobalMarketplaceClientV70.OnlineListing listing,
            final int quantity, final List<ItemStack> purchasedStacks) {
        if (!postman.completeMarketplaceDelivery(carrierReservationId, purchasedStacks, portalPos, buyerBoxPos)) {
            // Payment already succeeded: if the postman cannot take the delivery,
            // drop the goods at the Crossworld Portal and tell the player.
            postman.releaseMarketplaceDelivery(carrierReservationId);
            dropStacks(level, portalPos, purchasedStacks);
            buyer.sendSystemMessage(Component.literal("Online Global Market: Der reservierte Postbote fiel aus. Die bezahlte Ware liegt physisch am Portal.")
                    .withStyle(ChatFormatting.GOLD));
        } else {
            buyer.sendSystemMessage(Component.literal("Online Global Market: Kauf bestätigt. Die Ware kommt ausschließlich über Portal und Postbote.")
                    .withStyle(ChatFormatting.GREEN));
        }
        recordTransaction(level, buyer, listing.sellerUuid(), listing.sellerName(), listing.itemId(), quantity, listing.pricePerUnit());
    }

    /**
     * Chooses the nearest alive, idle postman, measuring to whichever is closer of the portal or
     * the buyer's box (block centers), and only within 320 blocks. Example: 500 blocks from the
     * portal but 100 from the box counts as 100 and qualifies.
     */
    private static PostmanEntity findAvailableOnlinePostman(final ServerLevel level, final BlockPos portalPos, final BlockPos buyerBoxPos) {
        PostmanEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (PostmanEntity postman : WorkerRegistry.getInstance().getWorkersByType(level, PostmanEntity.class)) {
            if (postman == null || !postman.isAlive() || !postman.isIdleForDelivery()) continue;
            double portalDist = postman.distanceToSqr(portalPos.getX() + 0.5D, portalPos.getY() + 0.5D, portalPos.getZ() + 0.5D);
            double boxDist = postman.distanceToSqr(buyerBoxPos.getX() + 0.5D, buyerBoxPos.getY() + 0.5D, buyerBoxPos.getZ() + 0.5D);
            double dist = Math.min(portalDist, boxDist);
            // The strict comparison keeps the first postman found when two are at exactly the same
            // distance.
            if (dist <= ONLINE_POSTMAN_SEARCH_RADIUS_SQ && dist < bestDist) {
                best = postman;
                bestDist = dist;
            }
        }
        return best;
    }

    /**
     * The city is looked up at the buyer's box first and at the buyer's own position as a
     * fallback; without a city or a portal anchor for it the purchase stops with a message.
     */
    private static CrossworldPortalRegistry.PortalAnchor requirePortal(final ServerLevel level, final ServerPlayer buyer, final BlockPos buyerBoxPos) {
        UUID cityId = CrossworldPortalRegistry.cityIdAt(buyerBoxPos);
        if (cityId == null) cityId = CrossworldPortalRegistry.cityIdAt(buyer.blockPosition());
        if (cityId == null) {
            error(buyer, Component.literal("Online Global Market: Deine Abholbox muss in einer registrierten Stadt stehen."));
            return null;
        }
        CrossworldPortalRegistry.PortalAnchor portal = CrossworldPortalRegistry.get(level).firstPortalForCity(cityId);
        if (portal == null) {
            error(buyer, Component.literal("Online Global Market: In dieser Stadt fehlt ein Crossworld-Portalanker."));
            return null;
        }
        return portal;
    }

    /**
     * Spawns one item entity per non-empty stack, centered on the block and one block above it,
     * using copies of the stacks.
     */
    private static void dropStacks(final ServerLevel level, final BlockPos pos, final List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) continue;
            ItemEntity item = new ItemEntity(level, pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, stack.copy());
            level.addFreshEntity(item);
        }
    }

    /**
     * Pairs a backend result with the reservation id it belongs to, so the final callback can
     * release the reservation when the commit is rejected.
     */
    private record OnlineCommit(OnlineGlobalMarketplaceClientV70.ActionResult result, String reservationId) {}


    /**
     * Splits a quantity of single items copied from the template into stacks no larger than the
     * item's max stack size. Example: 100 items with max stack 64 give (100+63)/64 = 2 batches,
     * stacks of 64 and 36. Returns an empty list for a missing or empty template, a non-positive
     * quantity, or more than MAX_STACK_BATCHES batches.
     */
    private static List<ItemStack> createPurchasedStacks(final ItemStack template, final int quantity) {
        List<ItemStack> out = new ArrayList<>();
        if (template == null || template.isEmpty() || quantity <= 0) return out;
        ItemStack base = template.copy();
        base.setCount(1);
        int maxStack = Math.max(1, base.getMaxStackSize());
        // Computed in long so quantity + maxStack cannot overflow near Integer.MAX_VALUE.
        long batches = ((long) quantity + maxStack - 1L) / maxStack;
        if (batches > MAX_STACK_BATCHES) return out;
        int remaining = quantity;
        while (remaining > 0) {
            int amount = Math.min(maxStack, remaining);
            ItemStack copy = base.copy();
            copy.setCount(amount);
            out.add(copy);
            remaining -= amount;
        }
        return out;
    }

    /**
     * Stores a history entry for both purchase paths; a null seller UUID is replaced with a fixed
     * UUID and null names or item ids with empty strings so the transaction never holds nulls.
     */
    private static void recordTransaction(final ServerLevel level, final ServerPlayer buyer, UUID sellerUuid, final String sellerName, final String itemId, final int quantity, final int pricePerUnit) {
        if (sellerUuid == null) sellerUuid = new UUID(0L, 0L);
        MarketplaceTransaction tx = new MarketplaceTransaction(
                buyer.getUUID(), buyer.getName().getString(),
                sellerUuid, sellerName == null ? "" : sellerName,
                itemId == null ? "" : itemId, quantity, pricePerUnit);
        TransactionHistoryData.get(level).addTransaction(tx);
    }

    /**
     * UUID.fromString throws IllegalArgumentException for malformed text, which is turned into
     * null here.
     */
    private static UUID parseUuidOrNull(final String raw) {
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Backend or exception text shown to players is capped at 240 characters, and null or blank
     * text is replaced with a generic message.
     */
    private static String safeMessage(final String raw) {
        if (raw == null || raw.isBlank()) return "unbekannter Fehler";
        return raw.length() > 240 ? raw.substring(0, 240) : raw;
    }

    /**
     * Copies the component before styling so the caller's component is left unchanged, then sends
     * it in red.
     */
    private static void error(final ServerPlayer player, final Component msg) {
        player.sendSystemMessage(msg.copy().withStyle(ChatFormatting.RED));
    }
}
