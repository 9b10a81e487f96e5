package com.fenravan.iv.economy;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages chunk leasing.
 *
 * <p>Chunk owners can put chunks up for lease at a daily V price.
 * Other players can make offers. When accepted, the chunk is leased
 * for a set number of days, with daily auto-deductions from the
 * renter's V balance.
 *
 * <p>Lease rules:
 * <ul>
 *   <li>Owner can lease their owned chunks</li>
 *   <li>Renter pays daily from their V balance</li>
 *   <li>Only the renter can place buildings</li>
 *   <li>Only the renter and the owner can modify blocks</li>
 *   <li>Lease expires after set duration or on payment failure</li>
 * </ul>
 */
public class ChunkLeaseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChunkLeaseManager.class);

    // ==================== LEASE DATA ====================

    public static class LeaseEntry {
        public UUID ownerUUID;
        public UUID tenantUUID;
        public String tenantName;
        public long dailyPrice;       // V per day
        public long startTick;
        public int durationDays;      // Total duration
        public int daysRemaining;

        /**
         * daysRemaining starts equal to durationDays. It only counts down in tickDaily.
         */
        public LeaseEntry(UUID owner, UUID tenant, String tenantName, long dailyPrice, long startTick, int durationDays) {
            this.ownerUUID = owner;
            this.tenantUUID = tenant;
            this.tenantName = tenantName;
            this.dailyPrice = dailyPrice;
            this.startTick = startTick;
            this.durationDays = durationDays;
            this.daysRemaining = durationDays;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Owner", ownerUUID);
            tag.putUUID("Tenant", tenantUUID);
            tag.putString("TenantName", tenantName);
            tag.putLong("DailyPrice", dailyPrice);
            tag.putLong("StartTick", startTick);
            tag.putInt("DurationDays", durationDays);
            tag.putInt("DaysRemaining", daysRemaining);
            return tag;
        }

        public static LeaseEntry load(CompoundTag tag) {
            LeaseEntry e = new LeaseEntry(
                    tag.getUUID("Owner"), tag.getUUID("Tenant"),
                    tag.getString("TenantName"),
                    tag.getLong("DailyPrice"), tag.getLong("StartTick"),
                    tag.getInt("DurationDays"));
            // The constructor resets daysRemaining to the full duration, so the saved remaining
            // count must be restored afterwards.
            e.daysRemaining = tag.getInt("DaysRemaining");
            return e;
        }
    }

    /** A pending lease offer from a player. */
    public static class LeaseOffer {
        /**
         * Offers are matched and replaced by this UUID. The stored name is only for display and
         * for the lease's tenantName.
         */
        public UUID offeringPlayer;
        public String playerName;
        public long dailyPrice;
        public int durationDays;
        public long timestamp;

        public LeaseOffer(UUID player, String name, long dailyPrice, int durationDays, long timestamp) {
            this.offeringPlayer = player;
            this.playerName = name;
            this.dailyPrice = dailyPrice;
            this.durationDays = durationDays;
            this.timestamp = timestamp;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putUUID("Player", offeringPlayer);
            tag.putString("PlayerName", playerName);
            tag.putLong("DailyPrice", dailyPrice);
            tag.putInt("DurationDays", durationDays);
            tag.putLong("Timestamp", timestamp);
            return tag;
        }

        public static LeaseOffer load(CompoundTag tag) {
            return new LeaseOffer(
                    tag.getUUID("Player"), tag.getString("PlayerName"),
                    tag.getLong("DailyPrice"), tag.getInt("DurationDays"),
                    tag.getLong("Timestamp"));
        }
    }

    // ==================== FIELDS ====================

    /** Active leases: chunk pos long → lease entry. */
    private static final Map<Long, LeaseEntry> activeLeases = new HashMap<>();

    /** Pending offers: chunk pos long → list of offers. */
    private static final Map<Long, List<LeaseOffer>> pendingOffers = new HashMap<>();

    /** Chunks available for lease (owner marked for lease): chunk pos long → asking price. */
    private static final Map<Long, Long> availableForLease = new HashMap<>();

    // ==================== AVAILABLE FOR LEASE ====================

    /** Mark a chunk as available for lease; a non-positive price removes it. */
    public static void setAvailable(long chunkLong, long dailyPrice) {
        // Zero or negative prices delist the chunk rather than storing a free lease. An active
        // lease on the chunk is left untouched.
        if (dailyPrice <= 0) {
            availableForLease.remove(chunkLong);
        } else {
            availableForLease.put(chunkLong, dailyPrice);
        }
        markDirty();
    }

    /** Check if a chunk is available for lease. */
    public static boolean isAvailable(long chunkLong) {
        // A chunk can stay in availableForLease while leased. This check hides it until the lease
        // entry is gone.
        return availableForLease.containsKey(chunkLong) && !activeLeases.containsKey(chunkLong);
    }

    /** Get the asking price for a chunk, or 0 if it is not offered for lease. */
    public static long getAskingPrice(long chunkLong) {
        // A return of 0 means "not listed", because setAvailable never stores a non-positive
        // price.
        return availableForLease.getOrDefault(chunkLong, 0L);
    }

    /** Get all chunks available for lease, owned by a specific player. */
    public static Map<Long, Long> getAvailableChunksForOwner(UUID ownerUUID) {
        Map<Long, Long> result = new HashMap<>();
        for (Map.Entry<Long, Long> entry : availableForLease.entrySet()) {
            // Ownership is looked up live for every listed chunk. A listing whose chunk changed
            // owner is reported under the new owner.
            UUID chunkOwner = ChunkOwnership.getChunkOwner(
                    new ChunkPos(entry.getKey()));
            if (ownerUUID.equals(chunkOwner)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    // ==================== OFFERS ====================

    /** Make a lease offer. */
    public static boolean makeOffer(long chunkLong, UUID player, String playerName, long dailyPrice, int durationDays) {
        // An offer is accepted only while the chunk is listed and not already leased, which is the
        // same rule isAvailable applies.
        if (!isAvailable(chunkLong)) return false;

        // Can't lease your own chunk
        UUID chunkOwner = ChunkOwnership.getChunkOwner(
                new ChunkPos(chunkLong));
        // A chunk with no owner returns null here, which never equals a player UUID, so such
        // offers pass this check.
        if (player.equals(chunkOwner)) return false;

        // Each player keeps at most one offer per chunk. A new offer replaces the earlier one from
        // the same player instead of adding a second entry.
        List<LeaseOffer> offers = pendingOffers.computeIfAbsent(chunkLong, k -> new ArrayList<>());
        // Remove existing offer from same player
        offers.removeIf(o -> o.offeringPlayer.equals(player));
        // The offer timestamp is wall-clock milliseconds, while a lease's startTick is game time.
        // The two values are not comparable.
        offers.add(new LeaseOffer(player, playerName, dailyPrice, durationDays, System.currentTimeMillis()));
        markDirty();
        return true;
    }

    /** Get all pending offers for the chunks owned by a player. */
    public static Map<Long, List<LeaseOffer>> getOffersForOwner(UUID ownerUUID) {
        Map<Long, List<LeaseOffer>> result = new HashMap<>();
        for (Map.Entry<Long, List<LeaseOffer>> entry : pendingOffers.entrySet()) {
            UUID chunkOwner = ChunkOwnership.getChunkOwner(
                    new ChunkPos(entry.getKey()));
            if (ownerUUID.equals(chunkOwner) && !entry.getValue().isEmpty()) {
                // Each list is copied, so callers can iterate or change the result without
                // touching the stored offers.
                result.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }
        return result;
    }

    /** Accept a lease offer. Returns true if successful. */
    public static boolean acceptOffer(long chunkLong, UUID offeringPlayer, long gameTime) {
        List<LeaseOffer> offers = pendingOffers.get(chunkLong);
        if (offers == null) return false;

        LeaseOffer accepted = null;
        for (LeaseOffer o : offers) {
            if (o.offeringPlayer.equals(offeringPlayer)) {
                accepted = o;
                break;
            }
        }
        if (accepted == null) return false;

        // The owner recorded on the lease is whoever owns the chunk at the moment of acceptance,
        // not who owned it when it was listed.
        UUID owner = ChunkOwnership.getChunkOwner(
                new ChunkPos(chunkLong));
        // If the chunk has lost its owner, the offer is left pending and nothing is leased.
        if (owner == null) return false;

        LeaseEntry lease = new LeaseEntry(owner, accepted.offeringPlayer, accepted.playerName,
                accepted.dailyPrice, gameTime, accepted.durationDays);
        // This overwrites any existing lease on the same chunk. acceptOffer does not re-check
        // isAvailable itself.
        activeLeases.put(chunkLong, lease);

        // Clear all offers for this chunk
        pendingOffers.remove(chunkLong);
        availableForLease.remove(chunkLong);
        markDirty();

        LOGGER.info("Chunk {} leased to {} for {} V/day, {} days",
                new ChunkPos(chunkLong), accepted.playerName, accepted.dailyPrice, accepted.durationDays);
        return true;
    }

    /** Reject/cancel an offer. */
    public static void rejectOffer(long chunkLong, UUID offeringPlayer) {
        List<LeaseOffer> offers = pendingOffers.get(chunkLong);
        if (offers != null) {
            offers.removeIf(o -> o.offeringPlayer.equals(offeringPlayer));
            // The empty list is dropped so the chunk no longer shows up as having offers. This
            // also keeps it out of the saved data.
            if (offers.isEmpty()) pendingOffers.remove(chunkLong);
            markDirty();
        }
    }

    /** Cancel a lease. */
    public static void cancelLease(long chunkLong) {
        // Only the lease is removed. Pending offers and the listing for the chunk are not
        // affected.
        activeLeases.remove(chunkLong);
        markDirty();
    }

    // ==================== QUERIES ====================

    /** Check if a chunk is currently leased. */
    public static boolean isLeased(long chunkLong) {
        return activeLeases.containsKey(chunkLong);
    }

    /** Get the tenant UUID for a leased chunk, or null. */
    public static UUID getTenant(long chunkLong) {
        LeaseEntry e = activeLeases.get(chunkLong);
        return e != null ? e.tenantUUID : null;
    }

    /** Get the tenant name for a leased chunk, or null. */
    public static String getTenantName(long chunkLong) {
        LeaseEntry e = activeLeases.get(chunkLong);
        return e != null ? e.tenantName : null;
    }

    /** Get the lease entry for a chunk, or null. */
    public static LeaseEntry getLease(long chunkLong) {
        return activeLeases.get(chunkLong);
    }

    /** Check if a player has an active lease on a chunk. */
    public static boolean isLeasedTo(long chunkLong, UUID playerUUID) {
        LeaseEntry e = activeLeases.get(chunkLong);
        // tenantUUID is always set on stored leases, so the equals call is made on it rather than
        // on the argument.
        return e != null && e.tenantUUID.equals(playerUUID);
    }

    /** Get all active leases for a tenant. */
    public static Map<Long, LeaseEntry> getLeasesForTenant(UUID tenantUUID) {
        Map<Long, LeaseEntry> result = new HashMap<>();
        for (Map.Entry<Long, LeaseEntry> entry : activeLeases.entrySet()) {
            if (entry.getValue().tenantUUID.equals(tenantUUID)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** Get all active leases for an owner (chunks being leased out). */
    public static Map<Long, LeaseEntry> getLeasesForOwner(UUID ownerUUID) {
        Map<Long, LeaseEntry> result = new HashMap<>();
        for (Map.Entry<Long, LeaseEntry> entry : activeLeases.entrySet()) {
            if (entry.getValue().ownerUUID.equals(ownerUUID)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /** Check if a player can place buildings on a chunk. */
    public static boolean canPlaceBuilding(long chunkLong, UUID playerUUID) {
        // If chunk is not leased, there is no lease restriction
        LeaseEntry lease = activeLeases.get(chunkLong);
        // A chunk without a lease has no lease restriction here. Other ownership rules may still
        // apply.
        if (lease == null) return true;

        // Tenant can build
        if (lease.tenantUUID.equals(playerUUID)) return true;

        // Owner cannot build on leased chunks
        if (lease.ownerUUID.equals(playerUUID)) return false;

        return false;
    }

    /** Check if a player can break blocks on a leased chunk. */
    public static boolean canModifyBlocks(long chunkLong, UUID playerUUID) {
        LeaseEntry lease = activeLeases.get(chunkLong);
        if (lease == null) return true;

        // Tenant can modify
        if (lease.tenantUUID.equals(playerUUID)) return true;

        // Owner can modify
        if (lease.ownerUUID.equals(playerUUID)) return true;

        return false;
    }

    // ==================== DAILY TICK ====================

    /**
     * Called once per day for daily lease payments.
     * Deducts daily rent from tenants, expires ended leases.
     */
    public static void tickDaily(ServerLevel level) {
        // daysRemaining is checked before it is decremented, so every day of the lease is charged.
        // For example, durationDays 3 gives day 1 → 2 left and paid, day 2 → 1 left and paid,
        // day 3 → 0 left and paid, day 4 → expired. That is three payments in total.
        if (activeLeases.isEmpty()) return;

        // Ended leases are collected here and removed after the loop. Removing them from
        // activeLeases during the entrySet iteration would throw ConcurrentModificationException.
        List<Long> toRemove = new ArrayList<>();
        boolean anyPaymentProcessed = false;

        for (Map.Entry<Long, LeaseEntry> entry : activeLeases.entrySet()) {
            LeaseEntry lease = entry.getValue();
            if (lease.daysRemaining <= 0) {
                toRemove.add(entry.getKey());
                notifyPlayer(level, lease.ownerUUID,
                        "Pachtvertrag für Chunk " + new ChunkPos(entry.getKey()) + " abgelaufen.");
                notifyPlayer(level, lease.tenantUUID,
                        "Dein Pachtvertrag für Chunk " + new ChunkPos(entry.getKey()) + " ist abgelaufen.");
                continue;
            }
            lease.daysRemaining--;

            // Deduct daily rent
            if (OnlineSafeCurrencyV39.hasBalance(lease.tenantUUID, lease.dailyPrice)) {
                boolean ok = OnlineSafeCurrencyV39.transferBalance(
                        lease.tenantUUID, lease.ownerUUID, lease.dailyPrice, "CHUNK_LEASE_DAILY");
                if (ok) {
                    anyPaymentProcessed = true;
                    // The day count shown is the value after today's decrement, so a lease showing
                    // 0 expires on the next tick without another charge.
                    notifyPlayer(level, lease.tenantUUID,
                            "Pachtzahlung: -" + OnlineSafeCurrencyV39.format(lease.dailyPrice) +
                            " (" + lease.daysRemaining + " Tage verbleibend)");
                } else {
                    toRemove.add(entry.getKey());
                    notifyPlayer(level, lease.ownerUUID,
                            "Pachtzahlung konnte nicht gebucht werden. Vertrag beendet.");
                    notifyPlayer(level, lease.tenantUUID,
                            "Pachtzahlung konnte nicht gebucht werden. Vertrag beendet.");
                }
            } else {
                // Not enough money → end lease
                toRemove.add(entry.getKey());
                notifyPlayer(level, lease.ownerUUID,
                        "Pächter " + lease.tenantName + " kann nicht zahlen. Pacht beendet.");
                notifyPlayer(level, lease.tenantUUID,
                        "Nicht genug V für Pacht. Vertrag beendet.");
            }
        }

        for (long chunkLong : toRemove) {
            activeLeases.remove(chunkLong);
        }

        // Every processed lease is either paid or removed, so any non-empty tick marks the data
        // dirty. The decremented daysRemaining values are saved that way.
        if (!toRemove.isEmpty() || anyPaymentProcessed) {
            markDirty();
        }
    }

    private static void notifyPlayer(ServerLevel level, UUID playerUUID, String message) {
        // Only online players are messaged. Offline owners and tenants never receive these
        // notices, because nothing is queued.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerUUID);
        if (player != null) {
            // The § codes are legacy chat formatting. They color the [Pacht] prefix yellow and the
            // message white.
            player.sendSystemMessage(Component.literal("§e[Pacht] §f" + message));
        }
    }

    // ==================== PERSISTENCE ====================

    public static void save(CompoundTag root) {
        ListTag leaseList = new ListTag();
        for (Map.Entry<Long, LeaseEntry> entry : activeLeases.entrySet()) {
            CompoundTag tag = entry.getValue().save();
            // The map key is written into each entry's own tag. load reads it back from the same
            // "ChunkPos" field.
            tag.putLong("ChunkPos", entry.getKey());
            leaseList.add(tag);
        }
        root.put("ActiveLeases", leaseList);

        ListTag offersList = new ListTag();
        for (Map.Entry<Long, List<LeaseOffer>> entry : pendingOffers.entrySet()) {
            // Offers are flattened into one list with their chunk key and regrouped by that key on
            // load. The order within a chunk is preserved.
            for (LeaseOffer offer : entry.getValue()) {
                CompoundTag tag = offer.save();
                tag.putLong("ChunkPos", entry.getKey());
                offersList.add(tag);
            }
        }
        root.put("PendingOffers", offersList);

        ListTag availList = new ListTag();
        for (Map.Entry<Long, Long> entry : availableForLease.entrySet()) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("ChunkPos", entry.getKey());
            tag.putLong("DailyPrice", entry.getValue());
            availList.add(tag);
        }
        root.put("AvailableForLease", availList);
    }

    public static void load(CompoundTag root) {
        // All three maps are cleared before reading, so loading a different world never merges in
        // stale entries.
        activeLeases.clear();
        pendingOffers.clear();
        availableForLease.clear();

        // A missing list simply leaves that map empty, which covers saves written before this data
        // existed.
        if (root.contains("ActiveLeases", Tag.TAG_LIST)) {
            ListTag list = root.getList("ActiveLeases", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                long chunkLong = tag.getLong("ChunkPos");
                activeLeases.put(chunkLong, LeaseEntry.load(tag));
            }
        }

        if (root.contains("PendingOffers", Tag.TAG_LIST)) {
            ListTag list = root.getList("PendingOffers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                long chunkLong = tag.getLong("ChunkPos");
                pendingOffers.computeIfAbsent(chunkLong, k -> new ArrayList<>())
                        .add(LeaseOffer.load(tag));
            }
        }

        if (root.contains("AvailableForLease", Tag.TAG_LIST)) {
            ListTag list = root.getList("AvailableForLease", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag tag = list.getCompound(i);
                availableForLease.put(tag.getLong("ChunkPos"), tag.getLong("DailyPrice"));
            }
        }
    }

    public static void reset() {
        activeLeases.clear();
        pendingOffers.clear();
        availableForLease.clear();
    }

    private static void markDirty() {
        // Without a running server, changes are kept in memory but not flagged for saving.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            // Lease data is stored in the overworld's saved data regardless of which level the
            // chunk belongs to.
            VRealismSavedData.get(server.overworld()).setDirty();
        }
    }
}
