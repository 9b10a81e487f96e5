/*
 * Builds the list of citizens a player may pick for a job block. It first checks that the player
 * owns the block's chunk. It then flood-fills the player's owned chunks outward from that chunk.
 * From the worker registry it keeps only living, unremoved citizens owned by the player that stand
 * inside that connected area and within the optional distance limit, and that are neither
 * reserved, holding a workplace nor following. Survivors become AvailableCitizen records, which
 * are filtered by job compatibility and sorted nearest first. The record carries a stream codec
 * for network sync, and helper methods derive unemployed-only lists and summary statistics from
 * the same scan.
 */
package com.fenravan.iv.citizen.job;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.logic.CitizenReservationManager;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scans for available citizens that can be assigned to jobs
 */
public class CitizenScanner {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenScanner.class);
    
    // Available citizen data structure for UI synchronization
    public record AvailableCitizen(UUID uuid, String name, String currentJob, 
                                  BlockPos position, double distanceFromBlock, 
                                  boolean isFollowing) {
        
        /**
         * Constructor with validation
         */
        public AvailableCitizen {
            // Null or blank names get a fallback and a null job becomes the empty string, so the
            // methods below can call currentJob methods without null checks.
            if (name == null || name.isBlank()) {
                name = "Unnamed Citizen";
            }
            if (currentJob == null) {
                currentJob = "";
            }
        }
        
        /**
         * Check if citizen is available for job assignment
         */
        public boolean isAvailableForJob() {
            // Citizens with no job are available
            return currentJob.isEmpty() || 
                   currentJob.equalsIgnoreCase("Citizen") || 
                   currentJob.equalsIgnoreCase("Unemployed");
        }
        
        /**
         * Check if citizen can become part of a specific job type
         */
        public boolean canBecomeJob(String jobType) {
            // A jobless citizen qualifies for any requested job, including a null or blank one;
            // the checks below apply only to citizens who already hold a job.
            if (isAvailableForJob()) {
                return true; // Available citizens can do any job
            }
            
            // Check job compatibility (citizens with related jobs)
            if (jobType == null || jobType.isBlank()) {
                return false;
            }

            // Locale.ROOT keeps the case folding independent of the server's default locale. For
            // example, current job "archer" with requested "Soldier" folds to "soldier", hits the
            // first case, and matches "archer" ignoring case.
            switch (jobType.toLowerCase(Locale.ROOT)) {
                case "soldier", "archer", "crossbow":
                    return currentJob.equalsIgnoreCase("soldier") ||
                            currentJob.equalsIgnoreCase("archer") ||
                            currentJob.equalsIgnoreCase("crossbow");
                case "transporter", "sorter":
                    return currentJob.equalsIgnoreCase("transporter") ||
                            currentJob.equalsIgnoreCase("sorter");
                default:
                    // Any other requested job, such as "miner", only accepts jobless citizens, so
                    // a current "farmer" returns false here.
                    return false;
            }
        }
        
        /**
         * Get display string for UI
         */
        @Override
        public String toString() {
            // A citizen 12.34 blocks away with job "miner" renders with the distance rounded to
            // one decimal, as "12.3m".
            return String.format("%s (%.1fm) - %s", name, distanceFromBlock, currentJob);
        }
        
        /**
         * Stream codec for network synchronization
         */
        public static final StreamCodec<ByteBuf, AvailableCitizen> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.fromCodec(Codec.STRING.xmap(UUID::fromString, UUID::toString)), AvailableCitizen::uuid,
            ByteBufCodecs.STRING_UTF8, AvailableCitizen::name,
            ByteBufCodecs.STRING_UTF8, AvailableCitizen::currentJob,
            BlockPos.STREAM_CODEC, AvailableCitizen::position,
            ByteBufCodecs.DOUBLE, AvailableCitizen::distanceFromBlock,
            ByteBufCodecs.BOOL, AvailableCitizen::isFollowing,
            AvailableCitizen::new
        );
    }
    
    /**
     * Scan for available citizens within the connected owned-chunk network around the job block.
     */
    public static List<AvailableCitizen> scanForAvailableCitizens(ServerLevel level, ServerPlayer player,
                                                                 BlockPos blockPos, String jobType, double maxDistance) {
        List<AvailableCitizen> availableCitizens = new ArrayList<>();

        // Missing inputs produce an empty, still mutable list instead of an exception.
        if (level == null || player == null || blockPos == null) {
            return availableCitizens;
        }

        UUID playerUUID = player.getUUID();
        ChunkPos centerChunk = new ChunkPos(blockPos);
        UUID chunkOwner = ChunkOwnership.getChunkOwner(centerChunk);
        // A null chunk owner also fails this equals check, so unclaimed chunks are rejected as
        // well.
        if (!playerUUID.equals(chunkOwner)) {
            LOGGER.warn("Job block {} is not inside a chunk owned by player {}", blockPos, playerUUID);
            return availableCitizens;
        }

        Set<Long> connectedCityChunks = collectConnectedOwnedChunks(playerUUID, centerChunk);
        // After the ownership check this is empty only if the player's chunk list does not contain
        // the start chunk, which means the two ownership lookups disagreed.
        if (connectedCityChunks.isEmpty()) {
            LOGGER.warn("Could not resolve connected city for owned job block {}", blockPos);
            return availableCitizens;
        }

        // A non-finite, zero or negative maxDistance means no limit. For example, maxDistance 16
        // gives a squared limit of 256, which is compared against squared distances so no square
        // root is needed for rejected citizens.
        boolean limitDistance = Double.isFinite(maxDistance) && maxDistance > 0.0;
        double maxDistanceSq = limitDistance ? maxDistance * maxDistance : Double.POSITIVE_INFINITY;

        for (CitizenEntity citizen : WorkerRegistry.getInstance().getWorkersByType(level, CitizenEntity.class)) {
            if (citizen == null || !citizen.isAlive() || citizen.isRemoved()) {
                continue;
            }
            if (!playerUUID.equals(citizen.getOwnerUUID())) {
                continue;
            }

            BlockPos citizenPos = citizen.blockPosition();
            // Membership is tested with the packed long of the citizen's chunk, which matches the
            // keys that collectConnectedOwnedChunks stores.
            if (!connectedCityChunks.contains(new ChunkPos(citizenPos).toLong())) {
                continue;
            }

            double distanceSq = blockPos.distSqr(citizenPos);
            if (distanceSq > maxDistanceSq) {
                continue;
            }

            // Any one of three markers excludes a citizen: the entity's own reserved flag, the
            // shared reservation manager, or an iv_workplace_pos entry. JobAssignmentManager
            // writes that last key when it assigns a job.
            if (citizen.isReserved()
                    || CitizenReservationManager.isReserved(citizen.getUUID())
                    || citizen.getPersistentData().contains("iv_workplace_pos")) {
                continue;
            }

            boolean isFollowing = citizen.getIsFollowing();
            // Because following citizens are skipped, every record built below has isFollowing
            // false, so getStatistics reports zero following for lists produced by this scan.
            if (isFollowing) {
                continue;
            }

            // The stored distance is the square root of the squared distance already computed for
            // the range check.
            AvailableCitizen candidate = new AvailableCitizen(
                    citizen.getUUID(),
                    citizen.getCitizenName(),
                    citizen.getCitizenJob(),
                    citizenPos,
                    Math.sqrt(distanceSq),
                    false
            );

            // The job filter applies only when a non-blank jobType is given, so scanForAnyCitizens
            // keeps every candidate.
            if (jobType != null && !jobType.isBlank() && !candidate.canBecomeJob(jobType)) {
                continue;
            }

            availableCitizens.add(candidate);
        }

        // Sort by distance (closest first)
        availableCitizens.sort((a, b) -> Double.compare(a.distanceFromBlock(), b.distanceFromBlock()));

        LOGGER.info("Found {} available loaded citizens for '{}' across {} connected city chunks",
                availableCitizens.size(), jobType, connectedCityChunks.size());

        return availableCitizens;
    }

    /**
     * Builds the orthogonally connected set of chunks owned by the player, starting from the given chunk.
     */
    private static Set<Long> collectConnectedOwnedChunks(UUID owner, ChunkPos startChunk) {
        Collection<Long> ownedSnapshot = ChunkOwnership.getPlayerChunks(owner);
        // The snapshot is copied into a HashSet so each neighbour lookup during the flood fill is
        // a constant-time set check.
        Set<Long> owned = new HashSet<>(ownedSnapshot);
        long start = startChunk.toLong();
        if (!owned.contains(start)) {
            // The start chunk must itself be owned, otherwise an immutable empty set is returned.
            return Set.of();
        }

        Set<Long> connected = new HashSet<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        connected.add(start);
        queue.add(start);

        // Breadth-first search: connected.add returns false for visited chunks, so each chunk is
        // queued at most once and the loop ends when the frontier is empty.
        while (!queue.isEmpty()) {
            long currentLong = queue.removeFirst();
            ChunkPos current = new ChunkPos(currentLong);
            // Only the four edge neighbours are used. With (0,0) and (1,1) owned but neither (1,0)
            // nor (0,1), the result holds only (0,0).
            long[] neighbours = new long[]{
                    ChunkPos.asLong(current.x + 1, current.z),
                    ChunkPos.asLong(current.x - 1, current.z),
                    ChunkPos.asLong(current.x, current.z + 1),
                    ChunkPos.asLong(current.x, current.z - 1)
            };

            for (long neighbour : neighbours) {
                if (owned.contains(neighbour) && connected.add(neighbour)) {
                    queue.addLast(neighbour);
                }
            }
        }

        return connected;
    }
    
    /**
     * Scan for any available citizens (not job-specific)
     */
    public static List<AvailableCitizen> scanForAnyCitizens(ServerLevel level, ServerPlayer player,
                                                           BlockPos blockPos) {
        // Positive infinity disables the distance limit and a null jobType disables the job
        // filter.
        return scanForAvailableCitizens(level, player, blockPos, null, Double.POSITIVE_INFINITY);
    }
    
    /**
     * Scan for unemployed citizens only
     */
    public static List<AvailableCitizen> scanForUnemployedCitizens(ServerLevel level, ServerPlayer player,
                                                                  BlockPos blockPos) {
        // Filtering after the full scan keeps only records whose job is empty, "Citizen" or
        // "Unemployed".
        List<AvailableCitizen> allCitizens = scanForAnyCitizens(level, player, blockPos);
        
        // Filter to only unemployed citizens
        return allCitizens.stream()
                .filter(AvailableCitizen::isAvailableForJob)
                .toList();
    }
    
    /**
     * Get statistics about available citizens
     */
    public static CitizenScanStats getStatistics(List<AvailableCitizen> citizens) {
        int total = citizens.size();
        long unemployed = citizens.stream().filter(AvailableCitizen::isAvailableForJob).count();
        long following = citizens.stream().filter(AvailableCitizen::isFollowing).count();
        // An empty list averages to 0.0 through orElse instead of failing.
        double avgDistance = citizens.stream().mapToDouble(AvailableCitizen::distanceFromBlock).average().orElse(0.0);
        
        return new CitizenScanStats(total, unemployed, following, avgDistance);
    }
    
    /**
     * Statistics about scanned citizens
     */
    public record CitizenScanStats(int total, long unemployed, long following, double averageDistance) {
        @Override
        public String toString() {
            return String.format("Citizens: %d total, %d unemployed, %d following, %.1f avg distance", 
                    total, unemployed, following, averageDistance);
        }
    }
}
