/*
 * Queues, per server level, the owners whose storage markers must be resent, then sends them when
 * that level finishes its tick. Storage index changes, logins and dimension changes all feed
 * markDirty. Logout drops the owner from every queue. Each flush sends only to owners who are
 * still online in that same level.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.SharedRentalStorageIndex;
import com.fenravan.iv.net.s2c.storage.RentalStorageMarkersS2C;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pushes the storage markers the map screen draws to players. Changes to an
 * owner's storage index inside a dimension are collected and sent once per
 * level tick to that owner, if they are online in that dimension.
 */
@EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.GAME)
public final class RentalStorageMapSync {
    /** Cap on the number of dirty owners queued for a single level. */
    private static final int MAX_DIRTY_OWNERS_PER_LEVEL = 256;
    /**
     * Levels are compared by identity. The LinkedHashSet keeps owners in first-marked order, so
     * sends happen in that order.
     */
    private static final Map<ServerLevel, Set<UUID>> PENDING = new IdentityHashMap<>();

    static {
        // Registered during class initialization, so index changes reach markDirty only once this
        // class has loaded.
        SharedRentalStorageIndex.setChangeListener(RentalStorageMapSync::markDirty);
    }

    private RentalStorageMapSync() {}

    public static void markDirty(ServerLevel level, UUID owner) {
        if (level == null || owner == null || !level.getServer().isSameThread()) return;
        Set<UUID> owners = PENDING.computeIfAbsent(level, ignored -> new LinkedHashSet<>());
        // At 256 queued owners, a new owner is dropped until the next flush. An owner already in
        // the set still passes, and adding it again changes nothing.
        if (owners.size() < MAX_DIRTY_OWNERS_PER_LEVEL || owners.contains(owner)) {
            owners.add(owner);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            markDirty(player.serverLevel(), player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            markDirty(player.serverLevel(), player.getUUID());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID owner = player.getUUID();
        // An explicit iterator lets empty sets be removed while looping without breaking the
        // iteration.
        for (var iterator = PENDING.values().iterator(); iterator.hasNext(); ) {
            Set<UUID> owners = iterator.next();
            owners.remove(owner);
            if (owners.isEmpty()) iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The set is removed before sending, so owners marked during this flush go into a fresh
        // set for the next tick.
        Set<UUID> owners = PENDING.remove(level);
        if (owners == null || owners.isEmpty()) return;
        for (UUID owner : owners) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
            // Skip owners who are offline or now in another dimension.
            if (player == null || player.serverLevel() != level) continue;
            sendCurrentDimension(player);
        }
    }

    /** Sends the player the storage markers of the dimension they are currently in. */
    public static void sendCurrentDimension(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // 128 is passed as the snapshot limit, so one packet carries at most what the index
        // returns for that cap.
        List<SharedRentalStorageIndex.Entry> entries =
                SharedRentalStorageIndex.get(level).markerSnapshot(player.getUUID(), 128);
        ArrayList<RentalStorageMarkersS2C.StorageMarker> markers = new ArrayList<>(entries.size());
        for (SharedRentalStorageIndex.Entry entry : entries) {
            markers.add(new RentalStorageMarkersS2C.StorageMarker(entry.pos(), entry.role()));
        }
        PacketDistributor.sendToPlayer(player,
                new RentalStorageMarkersS2C(level.dimension().location(), markers));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Only levels that belong to the stopped server are dropped.
        PENDING.keySet().removeIf(level -> level.getServer() == event.getServer());
    }
}
