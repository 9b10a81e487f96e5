/*
 * Decides which players see each server vehicle and sends them its body and movement, remembering
 * per player which geometry revision of each vehicle they were last sent. The public publish
 * methods run the tracking policy for each player in the vehicle's level and then send one of four
 * things: a full chunked block snapshot, an incremental block update, a pose packet, or a despawn.
 * Full snapshots are encoded once per geometry revision and kept in a shared, size-capped
 * least-recently-used cache, so many viewers reuse the same byte slices. All state is static and
 * shared, so forgetVehicle, forgetPlayer and reset must be called when vehicles or players go
 * away, or stale entries remain.
 */
package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.net.s2c.VehicleBlockUpdateS2C;
import com.fenravan.iv.net.s2c.VehicleDespawnS2C;
import com.fenravan.iv.net.s2c.VehicleSnapshotChunkS2C;
import com.fenravan.iv.net.s2c.VehicleSyncS2C;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VehicleTrackingSync {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleTrackingSync.class);
    /**
     * Game ticks between discovery scans in publishPose; only on those ticks do out-of-range
     * viewers get despawned and stale viewers get a fresh snapshot.
     */
    private static final long DISCOVERY_INTERVAL_TICKS = 20L;
    /**
     * Player UUID to (vehicle UUID to geometry revision last delivered). Having an entry means the
     * player is tracking that vehicle, and empty inner maps are pruned.
     */
    private static final Map<UUID, Map<UUID, Long>> DELIVERED_REVISIONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_DISCOVERY_TICK = new ConcurrentHashMap<>();
    /**
     * Vehicle UUID to a geometry revision whose encoding threw, so the same revision is not
     * re-encoded on every attempt until the geometry changes.
     */
    private static final Map<UUID, Long> FAILED_SNAPSHOT_REVISIONS = new ConcurrentHashMap<>();
    private static final Object SNAPSHOT_CACHE_LOCK = new Object();
    /**
     * Access-ordered LinkedHashMap, which is not thread-safe itself, so every read and write goes
     * through SNAPSHOT_CACHE_LOCK together with snapshotCacheBytes.
     */
    private static final java.util.LinkedHashMap<UUID, CachedBlockSnapshot> SNAPSHOT_CACHE =
        new java.util.LinkedHashMap<>(16, 0.75F, true);
    private static long snapshotCacheBytes;

    private VehicleTrackingSync() {
    }

    /**
     * Sends a first snapshot to every player the policy lets in. If the driver was still not given
     * the current revision, it is pushed to them directly, as long as they are in the vehicle's
     * level.
     */
    public static void publishInitial(VehicleObjectServer vehicle, ServerPlayer requiredDriver) {
        for (ServerPlayer player : vehicle.getServerLevel().players()) {
            boolean forced = player == requiredDriver || isRequiredDriver(player, vehicle);
            if (decision(player, vehicle, false, forced) == VehicleTrackingPolicy.Decision.ENTER) {
                sendSnapshot(player, vehicle);
            }
        }

        if (requiredDriver != null
            && requiredDriver.serverLevel() == vehicle.getServerLevel()
            && !hasCurrentSnapshot(requiredDriver, vehicle)) {
            sendSnapshot(requiredDriver, vehicle);
        }
    }

    /**
     * Drops everything the player was tracking, sending a despawn for each vehicle, then rebuilds
     * tracking from scratch against the vehicles of the player's current dimension. This suits
     * dimension changes, where the old client-side bodies no longer apply.
     */
    public static void resynchronizePlayer(ServerPlayer player) {
        Map<UUID, Long> previous = DELIVERED_REVISIONS.remove(player.getUUID());
        if (previous != null) {
            for (UUID vehicleId : previous.keySet()) {
                PacketDistributor.sendToPlayer(player, new VehicleDespawnS2C(vehicleId));
            }
        }

        ServerVehicleWorld world = VehicleRegistry.getInstance()
            .getServerWorld(player.serverLevel().dimension());
        if (world == null) {
            return;
        }
        for (VehicleObjectServer vehicle : world.getAllVehicles()) {
            boolean forced = isRequiredDriver(player, vehicle);
            if (decision(player, vehicle, false, forced) == VehicleTrackingPolicy.Decision.ENTER) {
                sendSnapshot(player, vehicle);
            }
        }
    }

    /**
     * Unlike publishPose, a LEAVE here despawns at once. A tracked player whose delivered revision
     * is close enough to the new one gets only the small update and is advanced to the new
     * revision. Untracked or far-behind players get the whole body instead.
     */
    public static void publishBlockUpdate(VehicleObjectServer vehicle,
                                          VehicleBlockUpdateS2C update) {
        long revision = geometryRevision(vehicle);
        for (ServerPlayer player : vehicle.getServerLevel().players()) {
            Long delivered = deliveredRevision(player, vehicle.getVehicleId());
            boolean tracked = delivered != null;
            VehicleTrackingPolicy.Decision decision = decision(
                player,
                vehicle,
                tracked,
                isRequiredDriver(player, vehicle)
            );
            if (decision == VehicleTrackingPolicy.Decision.LEAVE) {
                stopTracking(player, vehicle.getVehicleId());
                continue;
            }
            if (decision == VehicleTrackingPolicy.Decision.IGNORE) {
                continue;
            }
            // The update packet describes a single change, so it is only valid on top of a body
            // the policy accepts as near the current revision.
            if (tracked && !VehicleTrackingPolicy.needsFullSnapshot(delivered, revision)) {
                PacketDistributor.sendToPlayer(player, update);
                remember(player, vehicle.getVehicleId(), revision);
            } else {
                sendSnapshot(player, vehicle);
            }
        }
    }

    public static void publishPose(VehicleObjectServer vehicle, VehicleSyncS2C pose) {
        ServerLevel level = vehicle.getServerLevel();
        long tick = level.getGameTime();
        Long previousScan = LAST_DISCOVERY_TICK.get(vehicle.getVehicleId());
        // A game time earlier than the last scan, which happens if the clock is reset, also counts
        // as due. Example: last scan at tick 85, so tick 100 (15 apart) is not due and tick 105
        // (20 apart) is.
        boolean scanDue = previousScan == null
            || tick < previousScan
            || tick - previousScan >= DISCOVERY_INTERVAL_TICKS;
        if (scanDue) {
            LAST_DISCOVERY_TICK.put(vehicle.getVehicleId(), tick);
        }

        for (ServerPlayer player : level.players()) {
            boolean tracked = deliveredRevision(player, vehicle.getVehicleId()) != null;
            boolean forced = isRequiredDriver(player, vehicle);
            VehicleTrackingPolicy.Decision decision =
                decision(player, vehicle, tracked, forced);
            if (decision == VehicleTrackingPolicy.Decision.LEAVE) {
                // Outside scan ticks a LEAVE is left pending, so despawns go out at most once per
                // DISCOVERY_INTERVAL_TICKS and not on every pose.
                if (scanDue) {
                    stopTracking(player, vehicle.getVehicleId());
                }
                continue;
            }
            if (decision == VehicleTrackingPolicy.Decision.IGNORE) {
                continue;
            }
            boolean current = hasCurrentSnapshot(player, vehicle);
            // No per-tick snapshot resend. Geometry resends are scoped to the
            // every-20-tick discovery scan (or a forced required-driver sync below) so changed
            // geometry reaches new/current viewers without resending a capped body every tick.
            if (!current && (scanDue || forced)) {
                current = sendSnapshot(player, vehicle);
            }
            // The pose is only sent to a player holding the current body, so the client never
            // moves a body it lacks or one with outdated geometry.
            if (current) {
                PacketDistributor.sendToPlayer(player, pose);
            }
        }
    }

    /**
     * Visits every player's revision map and only sends a despawn to players that actually held
     * the vehicle and are still online in its level, then clears the vehicle's tick, failure and
     * cache entries.
     */
    public static void publishDespawn(VehicleObjectServer vehicle) {
        UUID vehicleId = vehicle.getVehicleId();
        VehicleDespawnS2C packet = new VehicleDespawnS2C(vehicleId);
        for (Map.Entry<UUID, Map<UUID, Long>> entry : DELIVERED_REVISIONS.entrySet()) {
            if (entry.getValue().remove(vehicleId) == null) {
                continue;
            }
            ServerPlayer player = vehicle.getServerLevel()
                .getServer()
                .getPlayerList()
                .getPlayer(entry.getKey());
            if (player != null && player.serverLevel() == vehicle.getServerLevel()) {
                PacketDistributor.sendToPlayer(player, packet);
            }
            if (entry.getValue().isEmpty()) {
                // The two-argument remove only deletes the entry if it still maps to this same
                // inner map, so a map that another thread has just replaced is not dropped.
                DELIVERED_REVISIONS.remove(entry.getKey(), entry.getValue());
            }
        }
        forgetVehicle(vehicleId);
    }

    /**
     * Only forgets the state without sending any packets, which is meant for a player who is
     * disconnecting.
     */
    public static void forgetPlayer(ServerPlayer player) {
        DELIVERED_REVISIONS.remove(player.getUUID());
    }

    /**
     * Removes the vehicle from every player's map without notifying anyone, and takes its bytes
     * off the cache total so the eviction budget stays accurate.
     */
    public static void forgetVehicle(UUID vehicleId) {
        if (vehicleId == null) {
            return;
        }
        for (Map.Entry<UUID, Map<UUID, Long>> entry : DELIVERED_REVISIONS.entrySet()) {
            entry.getValue().remove(vehicleId);
            if (entry.getValue().isEmpty()) {
                DELIVERED_REVISIONS.remove(entry.getKey(), entry.getValue());
            }
        }
        LAST_DISCOVERY_TICK.remove(vehicleId);
        FAILED_SNAPSHOT_REVISIONS.remove(vehicleId);
        synchronized (SNAPSHOT_CACHE_LOCK) {
            CachedBlockSnapshot removed = SNAPSHOT_CACHE.remove(vehicleId);
            if (removed != null) {
                snapshotCacheBytes -= removed.totalBytes;
            }
        }
    }

    /**
     * Clears all tracking and cache state at once, for example when the server stops.
     */
    public static void reset() {
        DELIVERED_REVISIONS.clear();
        LAST_DISCOVERY_TICK.clear();
        FAILED_SNAPSHOT_REVISIONS.clear();
        synchronized (SNAPSHOT_CACHE_LOCK) {
            SNAPSHOT_CACHE.clear();
            snapshotCacheBytes = 0L;
        }
    }

    private static VehicleTrackingPolicy.Decision decision(ServerPlayer player,
                                                           VehicleObjectServer vehicle,
                                                           boolean tracked,
                                                           boolean forced) {
        Vector3d position = vehicle.getData().getTransform().getPosition();
        // A player in another level gets infinite distance, so the policy treats them as out of
        // range whatever the coordinates are.
        double distanceSquared = player.serverLevel() == vehicle.getServerLevel()
            ? player.distanceToSqr(position.x, position.y, position.z)
            : Double.POSITIVE_INFINITY;
        return VehicleTrackingPolicy.decide(
            tracked,
            forced,
            distanceSquared,
            trackingDistance(vehicle)
        );
    }

    /**
     * The tracking range grows with the vehicle's chunk-manager dimensions, so larger bodies stay
     * visible from farther away.
     */
    private static double trackingDistance(VehicleObjectServer vehicle) {
        Vector3d dimensions = vehicle.getData().getChunkManager().getDimensions();
        return VehicleTrackingPolicy.trackingDistance(
            dimensions.x,
            dimensions.y,
            dimensions.z
        );
    }

    private static boolean isRequiredDriver(ServerPlayer player, VehicleObjectServer vehicle) {
        UUID playerId = player.getUUID();
        // Either the live current driver or the driver UUID saved in the vehicle data counts, so a
        // driver stays forced-tracked while either one is set.
        return playerId.equals(vehicle.getCurrentDriver())
            || playerId.equals(vehicle.getData().getDriverUUID());
    }

    private static boolean hasCurrentSnapshot(ServerPlayer player,
                                              VehicleObjectServer vehicle) {
        Long delivered = deliveredRevision(player, vehicle.getVehicleId());
        // Comparing with == here unboxes the Long into a long, so it is a value comparison and not
        // a reference one.
        return delivered != null && delivered == geometryRevision(vehicle);
    }

    private static Long deliveredRevision(ServerPlayer player, UUID vehicleId) {
        Map<UUID, Long> revisions = DELIVERED_REVISIONS.get(player.getUUID());
        return revisions == null ? null : revisions.get(vehicleId);
    }

    private static void remember(ServerPlayer player, UUID vehicleId, long revision) {
        DELIVERED_REVISIONS
            .computeIfAbsent(player.getUUID(), ignored -> new ConcurrentHashMap<>())
            .put(vehicleId, revision);
    }

    private static void stopTracking(ServerPlayer player, UUID vehicleId) {
        Map<UUID, Long> revisions = DELIVERED_REVISIONS.get(player.getUUID());
        if (revisions == null || revisions.remove(vehicleId) == null) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new VehicleDespawnS2C(vehicleId));
        if (revisions.isEmpty()) {
            DELIVERED_REVISIONS.remove(player.getUUID(), revisions);
        }
    }

    private static long geometryRevision(VehicleObjectServer vehicle) {
        return vehicle.getData().getChunkManager().getGeometryRevision();
    }

    /**
     * Returns true only when every chunk was sent and the revision was recorded. A null snapshot
     * or a send that throws leaves the delivered revision unchanged, so callers will try again
     * later.
     */
    private static boolean sendSnapshot(ServerPlayer player, VehicleObjectServer vehicle) {
        CachedBlockSnapshot snapshot = snapshot(vehicle);
        if (snapshot == null) {
            return false;
        }

        VehicleData data = vehicle.getData();
        Long previous = deliveredRevision(player, vehicle.getVehicleId());
        try {
            // An already-tracking player first gets a despawn, so the client drops its old body
            // before the chunks of the new revision arrive.
            if (previous != null) {
                PacketDistributor.sendToPlayer(player,
                    new VehicleDespawnS2C(vehicle.getVehicleId()));
            }
            VehicleTransform transform = data.getTransform().snapshot();
            String name = data.getName() == null ? "Vehicle" : data.getName();
            if (name.length() > 128) {
                name = name.substring(0, 128);
            }
            // Every chunk packet carries the revision, its index, the chunk count, the total bytes
            // and the header fields, so the client can put the body together and check it from the
            // slices.
            for (int index = 0; index < snapshot.chunks.size(); index++) {
                PacketDistributor.sendToPlayer(
                    player,
                    new VehicleSnapshotChunkS2C(
                        data.getId(),
                        snapshot.revision,
                        index,
                        snapshot.chunks.size(),
                        snapshot.totalBytes,
                        snapshot.blockCount,
                        name,
                        transform.getPosition(),
                        transform.getRotation(),
                        data.getEngineType(),
                        new Vector3d(transform.getCenterCoord()),
                        snapshot.chunks.get(index))
                );
            }
            remember(player, vehicle.getVehicleId(), snapshot.revision);
            return true;
        } catch (RuntimeException failed) {
            LOGGER.warn(
                "Unable to send vehicle snapshot {} revision {} to {}: {}",
                vehicle.getVehicleId(),
                snapshot.revision,
                player.getGameProfile().getName(),
                failed.getMessage()
            );
            return false;
        }
    }

    /**
     * Returns the cached encoding if its revision is current. Otherwise it encodes the blocks
     * outside the lock, so a slow encode does not hold up other vehicles, and caches the result.
     * It returns null for a revision that already failed or one that changed during encoding.
     */
    private static CachedBlockSnapshot snapshot(VehicleObjectServer vehicle) {
        UUID vehicleId = vehicle.getVehicleId();
        long revision = geometryRevision(vehicle);
        synchronized (SNAPSHOT_CACHE_LOCK) {
            CachedBlockSnapshot cached = SNAPSHOT_CACHE.get(vehicleId);
            if (cached != null && cached.revision == revision) {
                return cached;
            }
        }
        if (Long.valueOf(revision).equals(FAILED_SNAPSHOT_REVISIONS.get(vehicleId))) {
            return null;
        }
        try {
            Map<BlockPos, net.minecraft.world.level.block.state.BlockState> blocks =
                vehicle.getData().getChunkManager().getAllBlockStates();
            byte[] encoded = VehicleSnapshotBlockCodec.encode(blocks);
            // Geometry that changed while being encoded gives a stale result, so it is thrown away
            // without caching. The next call encodes the new revision.
            if (geometryRevision(vehicle) != revision) {
                return null;
            }
            int totalChunks = VehicleSnapshotLimits.chunksForBytes(encoded.length);
            java.util.ArrayList<byte[]> chunks = new java.util.ArrayList<>(totalChunks);
            for (int index = 0; index < totalChunks; index++) {
                // The encoding is cut into 65536-byte slices, and the last one may be shorter.
                // Example: a 150000-byte encoding gives slices 0–65536, 65536–131072 and
                // 131072–150000.
                int from = index * 65536;
                int to = Math.min(from + 65536, encoded.length);
                chunks.add(java.util.Arrays.copyOfRange(encoded, from, to));
            }
            CachedBlockSnapshot created = new CachedBlockSnapshot(
                revision,
                blocks.size(),
                encoded.length,
                java.util.List.copyOf(chunks)
            );
            cache(vehicleId, created);
            FAILED_SNAPSHOT_REVISIONS.remove(vehicleId);
            return created;
        } catch (RuntimeException invalid) {
            // The failing revision is remembered, so later calls for it return null straight away.
            // A successful encode of a newer revision clears this entry.
            FAILED_SNAPSHOT_REVISIONS.put(vehicleId, revision);
            LOGGER.warn(
                "Vehicle {} revision {} cannot be snapshotted within {} blocks/{} bytes: {}",
                vehicleId,
                revision,
                65536,
                786436,
                invalid.getMessage()
            );
            return null;
        }
    }

    /**
     * Replaces the vehicle's entry, then evicts least recently used snapshots until the new one
     * fits under the 33554432-byte budget. Example: with 30,000,000 bytes cached and a
     * 4,000,000-byte snapshot, the oldest entries are evicted until the total plus 4,000,000 fits.
     * If the cache empties first, the snapshot is stored even though it goes over the budget.
     */
    private static void cache(UUID vehicleId, CachedBlockSnapshot created) {
        synchronized (SNAPSHOT_CACHE_LOCK) {
            CachedBlockSnapshot previous = SNAPSHOT_CACHE.remove(vehicleId);
            if (previous != null) {
                snapshotCacheBytes -= previous.totalBytes;
            }
            // Access-ordered map: iteration starts at the least recently used entry.
            java.util.Iterator<Map.Entry<UUID, CachedBlockSnapshot>> eldest =
                SNAPSHOT_CACHE.entrySet().iterator();
            while (snapshotCacheBytes + created.totalBytes > 33554432L
                && eldest.hasNext()) {
                CachedBlockSnapshot evicted = eldest.next().getValue();
                snapshotCacheBytes -= evicted.totalBytes;
                eldest.remove();
            }
            SNAPSHOT_CACHE.put(vehicleId, created);
            snapshotCacheBytes += created.totalBytes;
        }
    }

    /**
     * A cached encoding of one geometry revision. The chunks are the ready-to-send slices, and
     * totalBytes is what counts against the cache budget.
     */
    private record CachedBlockSnapshot(long revision,
                                       int blockCount,
                                       int totalBytes,
                                       java.util.List<byte[]> chunks) {
    }
}
