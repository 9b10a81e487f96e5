package com.fenravan.iv.logic;

import com.fenravan.iv.citizen.job.CitizenScanner;
import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.registry.HomeRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Backend service for hiring Citizens across the City.
 * Provides methods to find available Citizens and hire them by UUID or name.
 * 
 * <p><b>Example usage:</b></p>
 * <pre>
 * CityHiringService service = CityHiringService.getInstance();
 * List<AvailableCitizen> citizens = service.getAvailableCitizens(level, workplacePos);
 * if (!citizens.isEmpty()) {
 *     CitizenEntity hired = service.hireNextAvailable(level, workplacePos, "Citizen");
 * }
 * </pre>
 */
public class CityHiringService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CityHiringService.class);
    /**
     * Lazily created without synchronization; concurrent first calls could create more than one
     * instance.
     */
    private static CityHiringService instance;

    private CityHiringService() {
        // Singleton pattern
    }

    public static CityHiringService getInstance() {
        if (instance == null) {
            instance = new CityHiringService();
        }
        return instance;
    }

    /**
     * Record representing an available Citizen for hiring.
     * This is a lightweight data transfer object for API responses.
     */
    public record AvailableCitizen(
            UUID uuid,
            String name,
            String currentJob,
            BlockPos position,
            double distanceSq  // Distance squared from the workplace for sorting
    ) {
        /**
         * Returns the actual distance (not squared) from the workplace.
         * This requires computing the square root, which is more expensive.
         */
        public double getDistance() {
            return Math.sqrt(distanceSq);
        }
    }

    /**
     * Returns a list of available Citizens in the City of the given workplace.
     * A Citizen is considered available if:
     * <ul>
     *   <li>They have a registered home in this City</li>
     *   <li>They are currently loaded in the world</li>
     *   <li>They are not assigned to any workplace</li>
     *   <li>They are not currently following a player</li>
     *   <li>They are not reserved</li>
     * </ul>
     * 
     * <p>The list is sorted by distance from the workplace (nearest first).</p>
     * 
     * @param level        The server level
     * @param workplacePos The position of the workplace
     * @return A list of available Citizens, sorted by distance from workplace
     */
    public List<AvailableCitizen> getAvailableCitizens(ServerLevel level, BlockPos workplacePos) {
        List<AvailableCitizen> result = new ArrayList<>();

        // Find the TownHall for this workplace
        BlockPos townHallPos = findNearestTownHall(level, workplacePos);
        // Without a TownHall no city can be resolved, so an empty list is returned rather than
        // null.
        if (townHallPos == null) {
            LOGGER.debug("No TownHall found near workplace at {}", workplacePos);
            return result;
        }

        // Get all available citizen UUIDs for this City
        Set<UUID> availableUUIDs = HomeRegistry.getInstance().getAvailableCitizensForCity(level, townHallPos);

        // Filter to only loaded, hirable entities
        for (UUID uuid : availableUUIDs) {
            Entity entity = level.getEntity(uuid);
            // Citizens in unloaded chunks return null from getEntity and are skipped, so only
            // loaded citizens appear.
            if (entity instanceof CitizenEntity citizen && isHireable(citizen)) {
                // A null job is stored as an empty string so the record never carries null.
                String job = citizen.getCitizenJob();
                result.add(new AvailableCitizen(
                        citizen.getUUID(),
                        citizen.getCitizenName(),
                        job == null ? "" : job,
                        citizen.blockPosition(),
                    citizen.blockPosition().distSqr(workplacePos)
                ));
            }
        }

        // Sort by distance (nearest first)
        result.sort(Comparator.comparingDouble(AvailableCitizen::distanceSq));

        return result;
    }

    /**
     * Returns a list of available Citizens for a specific owner.
     * This is useful when you want to hire citizens from anywhere in the world
     * whose city belongs to a specific owner.
     *
     * @param level        The server level
     * @param ownerUUID    The owner's UUID
     * @param referencePos A reference position (e.g., workplace) to calculate distances
     * @return A list of available Citizens, sorted by distance from reference position
     */
    public List<AvailableCitizen> getAvailableCitizensByOwner(
            ServerLevel level, UUID ownerUUID, BlockPos referencePos) {
        
        List<AvailableCitizen> result = new ArrayList<>();

        // Get all available citizen UUIDs for this owner across all their cities
        Set<UUID> availableUUIDs = HomeRegistry.getInstance().getAvailableCitizensByOwner(level, ownerUUID);

        // Filter to only loaded, hirable entities
        for (UUID uuid : availableUUIDs) {
            Entity entity = level.getEntity(uuid);
            if (entity instanceof CitizenEntity citizen && isHireable(citizen)) {
                String job = citizen.getCitizenJob();
                result.add(new AvailableCitizen(
                        citizen.getUUID(),
                        citizen.getCitizenName(),
                        job == null ? "" : job,
                        citizen.blockPosition(),
                        referencePos != null ? citizen.blockPosition().distSqr(referencePos) : 0.0
                ));
            }
        }

        // Sort by distance (nearest first)
        result.sort(Comparator.comparingDouble(AvailableCitizen::distanceSq));

        return result;
    }

    /**
     * Hires the nearest available Citizen for a workplace.
     * 
     * @param level        The server level
     * @param workplacePos The workplace position
     * @param jobType      The job type to assign
     * @return The hired CitizenEntity, or null if no Citizen available
     */
    @Nullable
    public CitizenEntity hireNextAvailable(ServerLevel level, BlockPos workplacePos, String jobType) {
        // The list is a snapshot; the chosen citizen may become unavailable before hiring, in
        // which case hireCitizen returns null and no other candidate is tried.
        List<AvailableCitizen> available = getAvailableCitizens(level, workplacePos);
        if (available.isEmpty()) {
            return null;
        }
        
        // Hire the nearest Citizen (first in sorted list)
        AvailableCitizen first = available.get(0);
        return hireCitizen(level, first.uuid(), workplacePos, jobType);
    }

    /**
     * Hires a specific Citizen by UUID.
     * 
     * @param level        The server level
     * @param citizenUUID  The UUID of the Citizen to hire
     * @param workplacePos The workplace position
     * @param jobType      The job type to assign
     * @return The hired CitizenEntity, or null if hiring failed
     */
    @Nullable
    public CitizenEntity hireCitizen(ServerLevel level, UUID citizenUUID, BlockPos workplacePos, String jobType) {
        if (level == null || citizenUUID == null || workplacePos == null || jobType == null || jobType.isBlank()) {
            return null;
        }

        Entity entity = level.getEntity(citizenUUID);
        // Re-checks hireability at hire time because the citizen may have been hired, reserved or
        // unloaded since the list was built.
        if (!(entity instanceof CitizenEntity citizen) || !isHireable(citizen)) {
            LOGGER.warn("Cannot hire citizen {} - not loaded, no longer available, or already assigned", citizenUUID);
            return null;
        }

        // The entity-level reservation guards against a second concurrent hire of the same
        // citizen; failure means another caller holds it.
        if (!citizen.reserveForWorkplace(workplacePos, jobType)) {
            LOGGER.info("Citizen {} lost concurrent hiring race for {}", citizenUUID, workplacePos);
            return null;
        }

        // Previous values are captured before any writes so the catch block can restore them.
        String previousJob = citizen.getCitizenJob();
        BlockPos previousJobPos = citizen.getJobBlockPosition();
        try {
            // This key is the durable assignment marker isHireable checks, so once written the
            // citizen no longer counts as available.
            citizen.getPersistentData().putLong("iv_workplace_pos", workplacePos.asLong());
            citizen.getPersistentData().putString("iv_job_type", jobType);
            citizen.setJobBlockPosition(workplacePos);
            citizen.setCitizenJob(jobType);

            // The hired citizen leaves their home: the registry entry is removed first, and the
            // bed is freed only if the home's chunk is loaded.
            BlockPos homePos = HomeRegistry.getInstance().findHomeForCitizen(level, citizenUUID);
            if (homePos != null) {
                HomeRegistry.getInstance().removeOccupant(level, homePos, citizenUUID);
                if (level.hasChunkAt(homePos)) {
                    BlockEntity be = level.getBlockEntity(homePos);
                    if (be instanceof VillagersHomeBlockEntity home) {
                        home.removeBed(citizenUUID);
                    }
                }
            }

            LOGGER.info("Hired citizen {} ({}) for job {} at {}",
                    citizen.getCitizenName(), citizenUUID, jobType, workplacePos);
            return citizen;
        } catch (RuntimeException ex) {
            // Rollback removes the markers and restores the prior job; registry changes already
            // made for the home are not undone here.
            citizen.getPersistentData().remove("iv_workplace_pos");
            citizen.getPersistentData().remove("iv_job_type");
            citizen.setJobBlockPosition(previousJobPos);
            citizen.setCitizenJob(previousJob);
            LOGGER.error("Hiring transaction failed for citizen {}", citizenUUID, ex);
            return null;
        } finally {
            // The reservation is released on success and failure alike; after success the
            // persistent marker keeps the citizen unavailable.
            citizen.releaseReservation();
        }
    }

    /**
     * Hires a Citizen by their name (case-sensitive).
     * 
     * @param level        The server level
     * @param citizenName  The name of the Citizen to hire
     * @param workplacePos The workplace position
     * @param jobType      The job type to assign
     * @return The hired CitizenEntity, or null if not found
     */
    @Nullable
    public CitizenEntity hireCitizenByName(ServerLevel level, String citizenName, BlockPos workplacePos, String jobType) {
        List<AvailableCitizen> available = getAvailableCitizens(level, workplacePos);
        for (AvailableCitizen ac : available) {
            // Exact, case-sensitive match; the first and nearest citizen with that name is hired.
            // A null name throws NullPointerException.
            if (citizenName.equals(ac.name())) {
                return hireCitizen(level, ac.uuid(), workplacePos, jobType);
            }
        }
        LOGGER.warn("Cannot hire citizen by name {} - not found or not available", citizenName);
        return null;
    }

    /**
     * Finds the nearest loaded TownHall to a workplace position.
     * TownHalls without registered homes only count within the chunk radius
     * of their upgrade level (see {@link #getChunkRadiusForLevel}).
     * 
     * @param level The server level
     * @param pos   The workplace position
     * @return The nearest TownHall position, or null if none found
     */
    @Nullable
    public BlockPos findNearestTownHall(ServerLevel level, BlockPos pos) {
        Set<BlockPos> townHalls = TownHallRegistry.get(level).getAllTownHalls();
        if (townHalls.isEmpty()) {
            return null;
        }
        
        BlockPos nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        
        for (BlockPos thPos : townHalls) {
            // Halls in unloaded chunks are skipped so the lookup never forces a chunk load.
            if (!level.hasChunkAt(thPos)) {
                continue;
            }
            
            BlockEntity be = level.getBlockEntity(thPos);
            if (be instanceof TownHallBlockEntity townHall) {
                // A hall with no registered homes only counts within its upgrade radius; halls
                // with homes count at any distance.
                if (townHall.getRegisteredHomes().isEmpty()) {
                    double distSq = thPos.distSqr(pos);
                    // Chunk radius times 16 gives blocks, e.g. level 3: 8 * 16 = 128 blocks,
                    // compared as 128 * 128 = 16384 against the squared distance.
                    int maxDistanceSq = getChunkRadiusForLevel(townHall.getUpgradeLevel()) * 16;
                    if (distSq <= maxDistanceSq * maxDistanceSq && distSq < nearestDistSq) {
                        nearestDistSq = distSq;
                        nearest = thPos;
                    }
                    continue;
                }
                double distSq = thPos.distSqr(pos);
                if (distSq < nearestDistSq) {
                    nearestDistSq = distSq;
                    nearest = thPos;
                }
            }
        }
        
        return nearest;
    }
    
    /**
     * Gets the chunk radius limit for a TownHall at a specific level.
     * Unknown levels fall back to the level 1 radius.
     * 
     * @param level The upgrade level
     * @return The maximum distance in chunks (radius)
     */
    private int getChunkRadiusForLevel(int level) {
        // Radius in chunks per upgrade level; level 0, negative or above 5 falls back to 2.
        return switch (level) {
            case 1 -> 2;
            case 2 -> 4;
            case 3 -> 8;
            case 4 -> 12;
            case 5 -> 16;
            default -> 2;
        };
    }

    /**
     * Returns available Citizens formatted for screen display.
     * Uses the existing CitizenScanner for cross-City search.
     * 
     * @param level        The server level
     * @param player       The player (for UI context)
     * @param referencePos The reference position (workplace)
     * @param radius       Maximum search distance, squared
     * @return List of ScreenCitizenData for display
     */
    public List<ScreenCitizenData> getAvailableCitizensForScreen(
            ServerLevel level,
            ServerPlayer player,
            BlockPos referencePos,
            double radius) {
        
        // Non-finite, zero and negative values mean no distance limit
        double maxDistance = Double.isFinite(radius) && radius > 0
                ? Math.sqrt(radius)
                : Double.POSITIVE_INFINITY;
        
        // The scanner takes a plain distance, hence the square root above; e.g. radius 256 becomes
        // 16 blocks.
        List<CitizenScanner.AvailableCitizen> scanned = CitizenScanner.scanForAvailableCitizens(
                level, player, referencePos, null, maxDistance);
        
        List<ScreenCitizenData> result = new ArrayList<>();
        for (CitizenScanner.AvailableCitizen ac : scanned) {
            result.add(new ScreenCitizenData(
                    ac.uuid().toString(),
                    ac.name(),
                    ac.currentJob(),
                    ac.position(),
                    ac.distanceFromBlock()
            ));
        }
        
        return result;
    }

    /**
     * Returns available Citizens for screen display without a distance limit.
     * 
     * @param level        The server level
     * @param player       The player (for UI context)
     * @param referencePos The reference position (workplace or screen)
     * @return List of ScreenCitizenData for display
     */
    public List<ScreenCitizenData> getAvailableCitizensForScreen(
            ServerLevel level,
            ServerPlayer player,
            BlockPos referencePos) {
        
        return getAvailableCitizensForScreen(level, player, referencePos, Double.POSITIVE_INFINITY);
    }

    /**
     * Data record for screen display of an available Citizen.
     */
    public record ScreenCitizenData(
            String uuid,
            String name,
            String job,
            BlockPos position,
            double distance
    ) {}

    /**
     * Canonical hireability predicate for City workers. The PersistentData key
     * {@code iv_workplace_pos} is checked because it is the durable assignment
     * marker written by hireCitizen.
     */
    private static boolean isHireable(CitizenEntity citizen) {
        if (citizen == null || !citizen.isAlive() || citizen.isRemoved()) {
            return false;
        }
        if (citizen.getIsFollowing()) {
            return false;
        }
        // Both the entity flag and the shared manager are checked, since either may hold a
        // reservation for this citizen.
        if (citizen.isReserved() || CitizenReservationManager.isReserved(citizen.getUUID())) {
            return false;
        }
        if (citizen.getPersistentData().contains("iv_workplace_pos")) {
            return false;
        }

        String job = citizen.getCitizenJob();
        // Only null, blank, "Citizen" or "Unemployed" jobs (case-insensitive) count as free; any
        // other job blocks hiring.
        return job == null
                || job.isBlank()
                || job.equalsIgnoreCase("Citizen")
                || job.equalsIgnoreCase("Unemployed");
    }
}
