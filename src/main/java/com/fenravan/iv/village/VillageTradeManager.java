/*
 * Keeps every player's recurring village delivery routes in one saved-data record and runs them
 * once per processDailyDeliveries call. createRoute checks the player's route count, rejects a
 * duplicate item at the same village, locks the village's current buy price and clamps amount and
 * duration. Each daily pass calls deliver for every route: it checks the village, its free room,
 * its treasury, the player's Collection Box and the goods, then moves the items, debits the
 * village and credits the player. Every failed step uses up a day just as a delivery does, and
 * expired routes are removed after the owner is told.
 */
package com.fenravan.iv.village;

import com.fenravan.iv.economy.CollectionBoxRegistry;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.util.InventoryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Overworld {@link SavedData} owner of every player-subscribed {@link VillageTradeRoute}.
 *
 * <p>{@link #processDailyDeliveries(ServerLevel, VillageEconomyManager)} extracts matching items from each
 * subscribed player's own Collection Box, pays that player out of the target village's treasury, and adds the
 * items to the village's stockpile.</p>
 */
public class VillageTradeManager extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(VillageTradeManager.class);
    /**
     * Key under which this record is stored in the overworld's data storage.
     */
    private static final String DATA_NAME = "iv_village_trade";

    /**
     * Limits enforced by createRoute: the route count is checked, while amount and duration are
     * clamped rather than rejected.
     */
    public static final int MAX_ROUTES_PER_PLAYER = 8;
    public static final int MIN_DURATION_DAYS = 1;
    public static final int MAX_DURATION_DAYS = 30;
    public static final int MAX_AMOUNT_PER_DAY = 512;

    /**
     * Keyed by route id; per-player queries scan every value because the owner is stored only
     * inside each route.
     */
    private final Map<UUID, VillageTradeRoute> routes = new HashMap<>();

    /**
     * Always resolves through the overworld, so every dimension shares one instance;
     * computeIfAbsent builds an empty manager or calls load on first access.
     */
    public static VillageTradeManager get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(VillageTradeManager::new, VillageTradeManager::load), DATA_NAME);
    }

    /**
     * Returns a new list, but the route objects in it are the live ones held in the map.
     */
    public List<VillageTradeRoute> getRoutesForPlayer(UUID playerId) {
        List<VillageTradeRoute> out = new ArrayList<>();
        for (VillageTradeRoute route : routes.values()) {
            if (route.getPlayerId().equals(playerId)) out.add(route);
        }
        return out;
    }

    public int countRoutesForPlayer(UUID playerId) {
        int count = 0;
        for (VillageTradeRoute route : routes.values()) {
            if (route.getPlayerId().equals(playerId)) count++;
        }
        return count;
    }

    /** Whether this player already has a still-active route for the same item at the same village. */
    public boolean hasRoute(UUID playerId, long villageCenterKey, String itemId) {
        // Matches any route in the map, whatever its remaining days.
        for (VillageTradeRoute route : routes.values()) {
            if (!route.getPlayerId().equals(playerId)) continue;
            if (route.getVillageCenterKey() != villageCenterKey) continue;
            if (route.getItemId().equals(itemId)) return true;
        }
        return false;
    }

    /**
     * Creates a new route with its price locked at the village's current buy price for the item.
     * Returns null if the player is at the route limit, already has a route for that item at that village, the
     * village doesn't exist, or the item has no known price.
     */
    public VillageTradeRoute createRoute(VillageProfile village, UUID playerId, String itemId, int amountPerDay, int durationDays) {
        // Checks run cheapest first, and the route limit comes before the duplicate check, so a
        // player at the limit is refused even for a duplicate.
        if (village == null || playerId == null || itemId == null) return null;
        if (countRoutesForPlayer(playerId) >= MAX_ROUTES_PER_PLAYER) return null;
        if (hasRoute(playerId, village.getCenterKey(), itemId)) return null;
        // The price is fixed here for the whole route; a non-positive price means the item cannot
        // be subscribed.
        long price = VillagePricing.buyPrice(village, itemId);
        if (price <= 0) return null;
        // Clamped rather than rejected: 1000 per day becomes 512, 0 becomes 1, and 45 days becomes
        // 30.
        int amount = Math.max(1, Math.min(MAX_AMOUNT_PER_DAY, amountPerDay));
        int days = Math.max(MIN_DURATION_DAYS, Math.min(MAX_DURATION_DAYS, durationDays));
        VillageTradeRoute route = new VillageTradeRoute(UUID.randomUUID(), playerId, village.getCenterKey(), itemId, amount, price, days);
        routes.put(route.getRouteId(), route);
        setDirty();
        return route;
    }

    /** Cancels a route by id, only if {@code playerId} actually owns it. Returns true if something was removed. */
    public boolean cancelRoute(UUID routeId, UUID playerId) {
        // A wrong or null player id leaves the route in place and returns false.
        VillageTradeRoute route = routes.get(routeId);
        if (route == null || !route.getPlayerId().equals(playerId)) return false;
        routes.remove(routeId);
        setDirty();
        return true;
    }

    /**
     * Attempts one delivery per route, each attempt using up one of the route's days, and drops routes that
     * have run out of days.
     */
    public void processDailyDeliveries(ServerLevel level, VillageEconomyManager economy) {
        // Returning early with no routes skips setDirty.
        if (routes.isEmpty()) return;
        // The explicit iterator lets expired routes be removed while the map is being walked.
        Iterator<VillageTradeRoute> it = routes.values().iterator();
        while (it.hasNext()) {
            VillageTradeRoute route = it.next();
            // An exception in one route is logged and counted as a failure, so the remaining
            // routes still run.
            try {
                deliver(level, economy, route);
            } catch (Exception e) {
                LOGGER.warn("Village delivery failed for route {}: {}", route.getRouteId(), e.toString());
                route.recordFailure();
            }
            // Checked after the attempt, so a route with one day left still gets its final attempt
            // before it is removed.
            if (route.isExpired()) {
                notifyPlayer(level, route.getPlayerId(),
                        Component.translatable("message.intelligentvillagers.village.route_expired",
                                villageName(economy, route), route.getTotalEarned()).withStyle(ChatFormatting.GRAY));
                it.remove();
            }
        }
        // Marked dirty on every pass, because each attempt changes a route's counters and days.
        setDirty();
    }

    /**
     * Each early return records a failure, which costs a day, and sends its own message; the
     * checks run as village, room, money, box, loaded box, goods.
     */
    private void deliver(ServerLevel level, VillageEconomyManager economy, VillageTradeRoute route) {
        VillageProfile village = economy.getProfile(route.getVillageCenterKey());
        if (village == null) {
            route.recordFailure();
            return;
        }

        // An item the village does not demand is accepted up to the full daily amount; a demanded
        // item only up to its missing amount, for example a cap of 64 with 50 stored accepts 14.
        boolean wanted = VillageDemand.find(village.demand(), route.getItemId()) != null;
        int acceptable = wanted ? village.missingAmount(route.getItemId()) : route.getAmountPerDay();
        if (acceptable <= 0) {
            route.recordFailure();
            notifyPlayer(level, route.getPlayerId(),
                    Component.translatable("message.intelligentvillagers.village.storage_full",
                            village.getName(), itemName(route.getItemId())).withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Example: 20 wanted, a treasury of 100 and a price of 7 give 100 / 7 = 14 affordable
        // units; Math.max guards against dividing by zero.
        int wantedAmount = Math.min(route.getAmountPerDay(), acceptable);
        long price = route.getLockedPricePerUnit();
        int affordable = (int) Math.min(wantedAmount, village.getTreasury() / Math.max(1, price));
        if (affordable <= 0) {
            route.recordFailure();
            notifyPlayer(level, route.getPlayerId(),
                    Component.translatable("message.intelligentvillagers.village.village_broke", village.getName()).withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Only the first box owned by the player is searched, even if the player owns more.
        BlockPos boxPos = CollectionBoxRegistry.get(level).getFirstBoxByOwner(route.getPlayerId());
        if (boxPos == null) {
            route.recordFailure();
            notifyPlayer(level, route.getPlayerId(),
                    Component.translatable("message.intelligentvillagers.village.no_collection_box").withStyle(ChatFormatting.RED));
            return;
        }
        // A null handler means the box position has no item handler right now, and the attempt
        // counts as a failure.
        IItemHandler handler = InventoryUtils.getItemHandlerAt(level, boxPos);
        if (handler == null) {
            route.recordFailure();
            notifyPlayer(level, route.getPlayerId(),
                    Component.translatable("message.intelligentvillagers.village.box_not_loaded").withStyle(ChatFormatting.RED));
            return;
        }

        // May extract fewer than affordable; any positive amount counts as a completed delivery.
        int extracted = extractItems(handler, route.getItemId(), affordable);
        if (extracted <= 0) {
            route.recordFailure();
            notifyPlayer(level, route.getPlayerId(),
                    Component.translatable("message.intelligentvillagers.village.no_goods",
                            itemName(route.getItemId()), village.getName()).withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Payment follows the actual extracted count, and since that is bounded by the treasury,
        // the debit cannot exceed it.
        long payment = price * extracted;
        village.addTreasury(-payment);
        village.addStored(route.getItemId(), extracted);
        // The player is credited even when offline; only the chat notice depends on being online.
        OnlineSafeCurrencyV39.addBalance(route.getPlayerId(), payment, "VILLAGE_TRADE");
        route.recordDelivery(extracted, payment);

        notifyPlayer(level, route.getPlayerId(),
                Component.translatable("message.intelligentvillagers.village.delivered",
                        extracted, itemName(route.getItemId()), village.getName(), payment).withStyle(ChatFormatting.GREEN));
    }

    /**
     * Walks the slots in order until the requested amount is removed, matching stacks by registry
     * id only, and really removes items because simulate is false; an unparseable id extracts
     * nothing.
     */
    private static int extractItems(IItemHandler handler, String itemId, int amount) {
        ResourceLocation wanted = ResourceLocation.tryParse(itemId);
        if (wanted == null) return 0;
        int remaining = amount;
        for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
            ItemStack inSlot = handler.getStackInSlot(slot);
            if (inSlot.isEmpty()) continue;
            if (!wanted.equals(BuiltInRegistries.ITEM.getKey(inSlot.getItem()))) continue;
            // extractItem may return fewer than requested, for example a partial stack, so the
            // loop goes on to later slots.
            ItemStack taken = handler.extractItem(slot, remaining, false);
            remaining -= taken.getCount();
        }
        return amount - remaining;
    }

    /**
     * Falls back to the raw id string when it cannot be parsed as a resource location.
     */
    private static String itemName(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) return itemId;
        return BuiltInRegistries.ITEM.get(id).getDescription().getString();
    }

    /**
     * The route-expired message uses "?" when the village profile no longer exists.
     */
    private static String villageName(VillageEconomyManager economy, VillageTradeRoute route) {
        VillageProfile village = economy.getProfile(route.getVillageCenterKey());
        return village != null ? village.getName() : "?";
    }

    /**
     * Offline players miss the message; it is not queued for later.
     */
    private static void notifyPlayer(ServerLevel level, UUID playerId, Component message) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player != null) {
            player.sendSystemMessage(message);
        }
    }

    /**
     * Every route in the map is written into one list under "Routes".
     */
    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        ListTag list = new ListTag();
        for (VillageTradeRoute route : routes.values()) {
            list.add(route.save());
        }
        tag.put("Routes", list);
        return tag;
    }

    /**
     * A null tag or one without "Routes" yields an empty manager; a repeated route id keeps the
     * last entry loaded.
     */
    public static VillageTradeManager load(CompoundTag tag, HolderLookup.Provider registries) {
        VillageTradeManager manager = new VillageTradeManager();
        if (tag == null || !tag.contains("Routes")) return manager;
        ListTag list = tag.getList("Routes", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            VillageTradeRoute route = VillageTradeRoute.load(list.getCompound(i));
            manager.routes.put(route.getRouteId(), route);
        }
        return manager;
    }
}
