package com.fenravan.iv.village;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * A single player-subscribed recurring delivery to one village: "give {@code amountPerDay} units of {@code itemId}
 * to {@code villageCenterKey} every in-game day for {@code daysRemaining} days", taken from whatever is in the
 * player's own Collection Box.
 *
 * <p>The unit price is locked at creation time for the whole subscription, while the day-to-day price of the item
 * keeps moving ({@link com.fenravan.iv.village.VillagePricing}).</p>
 */
public class VillageTradeRoute {
    private final UUID routeId;
    private final UUID playerId;
    private final long villageCenterKey;
    private final String itemId;
    private final int amountPerDay;
    /** Locked at creation for the whole subscription. */
    private final long lockedPricePerUnit;

    private int daysRemaining;
    private int deliveriesCompleted;
    private int deliveriesFailed;
    private long totalEarned;

    public VillageTradeRoute(UUID routeId, UUID playerId, long villageCenterKey, String itemId,
                             int amountPerDay, long lockedPricePerUnit, int durationDays) {
        this.routeId = routeId;
        this.playerId = playerId;
        this.villageCenterKey = villageCenterKey;
        this.itemId = itemId;
        this.amountPerDay = Math.max(1, amountPerDay);
        // Price is at least 1, so dailyValue and payments are never zero and the manager's
        // division by price is safe.
        this.lockedPricePerUnit = Math.max(1, lockedPricePerUnit);
        this.daysRemaining = Math.max(1, durationDays);
    }

    public UUID getRouteId() { return routeId; }
    public UUID getPlayerId() { return playerId; }
    public long getVillageCenterKey() { return villageCenterKey; }
    public BlockPos getVillageCenter() { return BlockPos.of(villageCenterKey); }
    public String getItemId() { return itemId; }
    public int getAmountPerDay() { return amountPerDay; }
    public long getLockedPricePerUnit() { return lockedPricePerUnit; }
    public int getDaysRemaining() { return daysRemaining; }
    public int getDeliveriesCompleted() { return deliveriesCompleted; }
    public int getDeliveriesFailed() { return deliveriesFailed; }
    public long getTotalEarned() { return totalEarned; }

    /**
     * consumeDay never goes below 0, so this is true exactly when daysRemaining reaches 0.
     */
    public boolean isExpired() {
        return daysRemaining <= 0;
    }

    /** What one full delivery of this route is worth, assuming the village has the room/money for all of it. */
    public long dailyValue() {
        return lockedPricePerUnit * amountPerDay;
    }

    /**
     * The amount is not kept; only the count of deliveries and the money earned are tracked.
     */
    public void recordDelivery(int amount, long earned) {
        deliveriesCompleted++;
        totalEarned += earned;
        // Success and failure both consume a day, so a route always ends after its duration
        // whatever happens.
        consumeDay();
    }

    public void recordFailure() {
        deliveriesFailed++;
        consumeDay();
    }

    private void consumeDay() {
        this.daysRemaining = Math.max(0, daysRemaining - 1);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("RouteId", routeId);
        tag.putUUID("PlayerId", playerId);
        tag.putLong("Village", villageCenterKey);
        tag.putString("Item", itemId);
        tag.putInt("AmountPerDay", amountPerDay);
        tag.putLong("Price", lockedPricePerUnit);
        tag.putInt("DaysRemaining", daysRemaining);
        tag.putInt("Completed", deliveriesCompleted);
        tag.putInt("Failed", deliveriesFailed);
        tag.putLong("Earned", totalEarned);
        return tag;
    }

    /**
     * The constructor would raise a saved 0 to 1, so the real value is restored below; a route
     * saved as expired stays expired.
     */
    public static VillageTradeRoute load(CompoundTag tag) {
        VillageTradeRoute route = new VillageTradeRoute(
                tag.getUUID("RouteId"),
                tag.getUUID("PlayerId"),
                tag.getLong("Village"),
                tag.getString("Item"),
                tag.getInt("AmountPerDay"),
                tag.getLong("Price"),
                Math.max(1, tag.getInt("DaysRemaining"))
        );
        route.daysRemaining = tag.getInt("DaysRemaining");
        route.deliveriesCompleted = tag.getInt("Completed");
        route.deliveriesFailed = tag.getInt("Failed");
        route.totalEarned = tag.getLong("Earned");
        return route;
    }
}
