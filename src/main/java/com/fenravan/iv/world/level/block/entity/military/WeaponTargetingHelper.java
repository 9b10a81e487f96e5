package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.entity.StarDomeEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.level.block.entity.DefenseMinistryBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Shared target-filtering logic for weapon block entities, including the
 * Defense Ministry per-player whitelist/blacklist.
 */
public class WeaponTargetingHelper {

    // Ministry and owner lookups are cached per weapon position.
    private static final int CACHE_TTL_TICKS = 100; // 5 seconds
    private record CachedMinistry(@Nullable DefenseMinistryBlockEntity ministry, long tick) {}
    private record CachedOwner(@Nullable UUID owner, long tick) {}

    private static final java.util.Map<Long, CachedMinistry> ministryCache = new java.util.concurrent.ConcurrentHashMap<>();
    private static final java.util.Map<Long, CachedOwner> ownerCache = new java.util.concurrent.ConcurrentHashMap<>();
    private static long lastCacheCleanup = 0L;

    /**
     * Returns true if the given entity is a valid target for a weapon at weaponPos.
     * Resolves the weapon owner via ChunkOwnership and checks Defense Ministry filters if present.
     * Ministry and owner lookups are cached per weapon position for 5 seconds.
     */
    public static boolean isValidTarget(Level level, BlockPos weaponPos, Entity entity) {
        if (entity == null || !entity.isAlive()) return false;
        if (entity instanceof net.minecraft.world.entity.LivingEntity le
                && le.isDeadOrDying()) return false;
        // Cached DefenseMinistry lookup
        DefenseMinistryBlockEntity ministry = getCachedMinistry(level, weaponPos);
        // With no ministry, both monsters and enemy players are targeted.
        boolean targetMonsters = ministry != null ? ministry.isTargetMonsters() : true;
        boolean targetEnemyPlayers = ministry != null ? ministry.isTargetEnemyPlayers() : true;
        // Monster checks come before ownership checks, so hostile mobs are judged only by the
        // monster flag.
        if (entity instanceof net.minecraft.world.entity.monster.Monster) {
            return targetMonsters;
        }
        if (isExtendedHostileMob(entity)) {
            return targetMonsters;
        }
        if (entity instanceof BaseSoldierEntity soldier) {
            // Soldiers share the enemy-player flag, so turning it off also spares soldiers.
            if (!targetEnemyPlayers) return false; // Config flag applies to soldiers too
            // Runtime diplomacy evaluation.
            return evaluateOwnerTarget(soldier.getOwnerUUID(), level, weaponPos, ministry);
        }
        // Players are checked against the weapon owner's diplomacy.
        if (entity instanceof Player player) {
            if (!targetEnemyPlayers) return false;
            return isEnemyPlayer(player.getUUID(), level, weaponPos, ministry);
        }
        if (entity instanceof VehicleEntity vehicle) {
            if (!targetEnemyPlayers) return false; // Config flag for vehicles with riders
            UUID vehicleOwner = vehicle.getOwnerUUID();
            if (vehicleOwner != null) {
                return evaluateOwnerTarget(vehicleOwner, level, weaponPos, ministry);
            }
            // A vehicle that has an owner is judged by that owner alone; its passengers are looked
            // at only when it has none.
            return evaluatePassengers(vehicle, level, weaponPos, ministry);
        }
        // Siege weapons are evaluated by their owner.
        UUID siegeOwner = getSiegeWeaponOwner(entity);
        // Any entity that is not a soldier, player, vehicle or siege weapon is never targeted,
        // unless it is one of the mob types checked above.
        if (siegeOwner == null && !isSiegeWeapon(entity)) return false; // non-siege, non-faction entity
        if (!targetEnemyPlayers) return false;
        // Runtime diplomacy evaluation.
        return evaluateOwnerTarget(siegeOwner, level, weaponPos, ministry);
    }

    /**
     * Runtime diplomacy-based owner evaluation with per-player overrides.
     * DiplomacyManager is queried at targeting time so alliances or wars
     * take effect immediately.
     *
     * If the weapon has no resolvable owner, nothing is targeted.
     * @param entityOwner Target entity's owner UUID (null = unowned entity).
     * @param level Level.
     * @param weaponPos Weapon position for chunk ownership lookup.
     * @param ministry Optional Defense Ministry with per-player lists.
     * @return true if entity should be targeted/attacked.
     */
    private static boolean evaluateOwnerTarget(@Nullable java.util.UUID entityOwner,
            Level level, BlockPos weaponPos, @Nullable DefenseMinistryBlockEntity ministry) {
        // Per-player blacklist overrides ally status.
        // If the target player is blacklisted, fire regardless of ally status.
        if (entityOwner != null && ministry != null
                && ministry.getBlacklistedPlayers().contains(entityOwner)) {
            // The blacklist is checked before the whitelist, so a player on both lists is fired
            // on.
            return true;
        }
        // Per-player whitelist overrides enemy status.
        // If the target player is whitelisted, do NOT fire regardless of war status.
        if (entityOwner != null && ministry != null
                && ministry.getWhitelistedPlayers().contains(entityOwner)) {
            return false;
        }
        // Use ChunkOwnership to resolve the weapon owner.
        java.util.UUID weaponOwner = getCachedWeaponOwner(level, weaponPos, ministry);
        // This is checked only after the lists, so a blacklisted owner is fired on even when the
        // weapon has no owner.
        if (weaponOwner == null) return false; // No weapon owner: do not fire
        if (entityOwner != null) {
            if (entityOwner.equals(weaponOwner)) return false; // Same owner = allied
            if (DiplomacyManager.isAlly(weaponOwner, entityOwner)) return false; // Alliance = do not shoot
            // Ally is checked before war, so a pair marked as both is treated as allied.
            if (DiplomacyManager.isAtWar(weaponOwner, entityOwner)) return true; // War = shoot
            // No diplomatic state = do NOT attack (safe default).
            return false;
        }
        // Entity without an owner: target it.
        return true;
    }

    /**
     * Evaluates a VehicleEntity's passengers for owner-based targeting.
     */
    private static boolean evaluatePassengers(VehicleEntity vehicle,
            Level level, BlockPos weaponPos, @Nullable DefenseMinistryBlockEntity ministry) {
        // Use ChunkOwnership for chunk-claimed version of ownership.
        UUID weaponOwner = getCachedWeaponOwner(level, weaponPos, ministry);
        if (weaponOwner == null) return false;
        // Passengers are read in order and the first decisive one settles the result; neutral
        // passengers fall through to the next one.
        for (var passenger : vehicle.getPassengers()) {
            if (passenger instanceof Player p) {
                UUID pUUID = p.getUUID();
                if (ministry != null && ministry.getBlacklistedPlayers().contains(pUUID)) return true;
                if (ministry != null && ministry.getWhitelistedPlayers().contains(pUUID)) return false;
                if (pUUID.equals(weaponOwner)) return false;
                if (DiplomacyManager.isAlly(weaponOwner, pUUID)) return false;
                if (DiplomacyManager.isAtWar(weaponOwner, pUUID)) return true;
            }
            if (passenger instanceof BaseSoldierEntity s) {
                UUID sOwner = s.getOwnerUUID();
                if (sOwner != null) {
                    if (ministry != null && ministry.getBlacklistedPlayers().contains(sOwner)) return true;
                    if (ministry != null && ministry.getWhitelistedPlayers().contains(sOwner)) return false;
                    if (sOwner.equals(weaponOwner)) return false;
                    if (DiplomacyManager.isAlly(weaponOwner, sOwner)) return false;
                    if (DiplomacyManager.isAtWar(weaponOwner, sOwner)) return true;
                }
            }
        }
        // No decisive passenger found: neutral vehicle, safe default
        return false;
    }

    /**
     * Extract owner UUID from a siege weapon entity.
     * Returns null if the entity is not a recognized siege weapon.
     */
    @Nullable
    private static UUID getSiegeWeaponOwner(Entity entity) {
        if (entity instanceof CatapultEntity catapult) return catapult.getOwnerUUID();
        if (entity instanceof BatteringRamEntity ram) return ram.getOwnerUUID();
        if (entity instanceof StarDomeEntity starDome) return starDome.getOwnerUUID();
        return null;
    }

    /**
     * Checks if entity is any type of siege weapon.
     */
    private static boolean isSiegeWeapon(Entity entity) {
        return entity instanceof CatapultEntity
                || entity instanceof BatteringRamEntity
                || entity instanceof StarDomeEntity;
    }

    /**
     * Determines if a player is an enemy of the weapon owner based on diplomacy,
     * honoring the Defense Ministry blacklist and whitelist.
     */
    private static boolean isEnemyPlayer(UUID playerUUID, Level level,
            BlockPos weaponPos, @Nullable DefenseMinistryBlockEntity ministry) {
        // The lists are checked before the owner is resolved, so they apply even to weapons with
        // no owner.
        if (ministry != null && ministry.getBlacklistedPlayers().contains(playerUUID)) return true;
        if (ministry != null && ministry.getWhitelistedPlayers().contains(playerUUID)) return false;
        UUID weaponOwner = getCachedWeaponOwner(level, weaponPos, ministry);
        if (weaponOwner == null) return false; // no weapon owner = default safe (neutral)
        if (weaponOwner.equals(playerUUID)) return false; // same owner = allied
        if (DiplomacyManager.isAlly(weaponOwner, playerUUID)) return false;
        if (DiplomacyManager.isAtWar(weaponOwner, playerUUID)) return true;
        return false; // neutral = safe default
    }

    /**
     * Cached lookup of a nearby Defense Ministry for a weapon position.
     * Also periodically purges stale entries from both caches.
     */
    @Nullable
    private static DefenseMinistryBlockEntity getCachedMinistry(Level level, BlockPos weaponPos) {
        // Client-side levels never get a ministry, so their filtering falls back to the defaults.
        if (!(level instanceof net.minecraft.server.level.ServerLevel)) return null;
        long key = weaponPos.asLong();
        long gameTick = level.getGameTime();
        // Periodically clean stale entries
        if (gameTick - lastCacheCleanup > 600) {
            lastCacheCleanup = gameTick;
            // Entries older than three TTLs (300 ticks) are dropped; a sweep runs at most once per
            // 600 ticks across all weapons, since the timestamp is shared.
            ministryCache.entrySet().removeIf(e -> gameTick - e.getValue().tick > CACHE_TTL_TICKS * 3);
            ownerCache.entrySet().removeIf(e -> gameTick - e.getValue().tick > CACHE_TTL_TICKS * 3);
        }
        CachedMinistry cached = ministryCache.get(key);
        // Valid for 100 ticks: an entry stored at tick 1000 serves lookups up to tick 1099 and is
        // refreshed at 1100.
        if (cached != null && gameTick - cached.tick < CACHE_TTL_TICKS) {
            return cached.ministry();
        }
        DefenseMinistryBlockEntity found = findNearbyDefenseMinistry(level, weaponPos);
        // A null result is cached too, so a weapon with no ministry nearby rescans at most once
        // per TTL.
        ministryCache.put(key, new CachedMinistry(found, gameTick));
        return found;
    }

    @Nullable
    private static java.util.UUID getCachedWeaponOwner(Level level, BlockPos weaponPos,
            @Nullable DefenseMinistryBlockEntity ministry) {
        long key = weaponPos.asLong();
        long gameTick = level.getGameTime();
        CachedOwner cached = ownerCache.get(key);
        // The cached owner does not depend on the ministry argument; the key is only the weapon
        // position.
        if (cached != null && gameTick - cached.tick < CACHE_TTL_TICKS) {
            return cached.owner();
        }
        java.util.UUID owner = resolveWeaponOwner(level, weaponPos);
        // A null owner is cached as well, so weapons with no owner stay inert until the entry
        // expires.
        ownerCache.put(key, new CachedOwner(owner, gameTick));
        return owner;
    }

    @Nullable
    private static java.util.UUID resolveWeaponOwner(Level level, BlockPos weaponPos) {
        // The owner of the chunk claim containing the weapon takes priority.
        net.minecraft.world.level.ChunkPos chunkPos = new net.minecraft.world.level.ChunkPos(weaponPos);
        // The claim on the weapon's own chunk takes priority over those on neighbouring chunks and
        // over nearby players.
        java.util.UUID chunkOwner = com.fenravan.iv.economy.ChunkOwnership.getChunkOwner(chunkPos);
        if (chunkOwner != null) return chunkOwner;
        // Fallback: check adjacent chunks (weapon at chunk boundary)
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                net.minecraft.world.level.ChunkPos neighbor = new net.minecraft.world.level.ChunkPos(
                        chunkPos.x + dx, chunkPos.z + dz);
                java.util.UUID neighborOwner = com.fenravan.iv.economy.ChunkOwnership.getChunkOwner(neighbor);
                if (neighborOwner != null) return neighborOwner;
            }
        }
        // No chunk owner: try nearest player as last resort.
        if (level instanceof net.minecraft.server.level.ServerLevel sl) {
            // Any player within 64 blocks becomes the owner when no chunk nearby is claimed, and
            // that choice stays cached for the TTL.
            net.minecraft.world.entity.player.Player nearest = sl.getNearestPlayer(
                    weaponPos.getX(), weaponPos.getY(), weaponPos.getZ(), 64.0, false);
            if (nearest != null) return nearest.getUUID();
        }
        return null;
    }

    /**
     * Returns true if entity is one of the extra hostile mobs checked besides the
     * Monster class: Slime (including magma cube), Ghast, Phantom, Shulker,
     * Hoglin, Zoglin, Warden.
     */
    private static boolean isExtendedHostileMob(Entity e) {
        return e instanceof net.minecraft.world.entity.monster.Slime
            || e instanceof net.minecraft.world.entity.monster.Ghast
            || e instanceof net.minecraft.world.entity.monster.Phantom
            || e instanceof net.minecraft.world.entity.monster.Shulker
            || e instanceof net.minecraft.world.entity.monster.hoglin.Hoglin
            || e instanceof net.minecraft.world.entity.monster.Zoglin
            || e instanceof net.minecraft.world.entity.monster.warden.Warden;
    }

    @Nullable
    private static DefenseMinistryBlockEntity findNearbyDefenseMinistry(Level level, BlockPos weaponPos) {
        if (!(level instanceof ServerLevel)) return null;
        int searchR = 32;
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos();
        // Full scan around the weapon, loaded positions only
        for (int dx = -searchR; dx <= searchR; dx++) {
            for (int dz = -searchR; dz <= searchR; dz++) {
                for (int dy = -4; dy <= 4; dy++) {
                    mpos.set(weaponPos.getX() + dx, weaponPos.getY() + dy, weaponPos.getZ() + dz);
                    // Checking isLoaded first keeps the scan from loading chunks.
                    if (level.isLoaded(mpos)) {
                        BlockEntity be = level.getBlockEntity(mpos);
                        if (be instanceof DefenseMinistryBlockEntity ministry) {
                            // The first match in scan order is returned, not the nearest one.
                            return ministry;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Drops cached ministry/owner data for a position so stale entries don't
     * linger until the periodic cleanup sweeps them.
     */
    public static void invalidateCache(BlockPos pos) {
        // Both caches are keyed by the packed position, so this clears the ministry and owner
        // entries for one weapon only.
        long key = pos.asLong();
        ministryCache.remove(key);
        ownerCache.remove(key);
    }

    /**
     * Finds the closest valid target for a weapon using registry-indexed lookups
     * instead of AABB entity scans.
     *
     * Searches by type and returns the closest valid target:
     * - Soldiers (BaseSoldierEntity) via SoldierRegistry
     * - Military entities via MilitaryEntityRegistry
     * - Players via ServerLevel.players()
     * - Hostile mobs via UniversalEntityRegistry MONSTER category (optional)
     *
     * @param level Server level.
     * @param weaponPos Center position of the weapon.
     * @param maxRange Maximum targeting range in blocks.
     * @param minRange Minimum targeting range in blocks.
     * @param includeMonsters If true, include entities of the MONSTER category.
     * @return Closest target entity, or null if none found within range.
     */
    @Nullable
    public static Entity findClosestTargetFromRegistries(
            net.minecraft.server.level.ServerLevel level,
            BlockPos weaponPos,
            int maxRange,
            int minRange,
            boolean includeMonsters) {
        net.minecraft.world.phys.Vec3 weaponVec = new net.minecraft.world.phys.Vec3(
                weaponPos.getX() + 0.5, weaponPos.getY() + 1.0, weaponPos.getZ() + 0.5);
        double maxRangeSq = (double) maxRange * maxRange;
        double minRangeSq = (double) minRange * minRange;

        Entity closest = null;
        double closestDistSq = Double.MAX_VALUE;

        // Scope the scan to the chunks within range of the weapon
        // using chunk-indexed registry lookups.
        net.minecraft.world.level.ChunkPos centerChunk = new net.minecraft.world.level.ChunkPos(weaponPos);
        // Range in chunks plus one: maxRange 40 gives 40>>4 = 2, so radius 3 covers the partial
        // chunk at the edge.
        int chunkRadius = (maxRange >> 4) + 1;

        // 1. Soldiers via SoldierRegistry
        for (com.fenravan.iv.world.entity.BaseSoldierEntity soldier :
                com.fenravan.iv.registry.SoldierRegistry.getInstance().getSoldiersInChunkRadius(level, centerChunk, chunkRadius)) {
            if (!soldier.isAlive()) continue;
            double distSq = soldier.position().distanceToSqr(weaponVec);
            if (distSq > maxRangeSq) continue;
            // Targets nearer than minRange are skipped, leaving a dead zone around the weapon.
            if (distSq < minRangeSq) continue;
            // The cheap distance test runs before isValidTarget, so full filtering only runs for
            // candidates that would become the new closest.
            if (distSq < closestDistSq && isValidTarget(level, weaponPos, soldier)) {
                closestDistSq = distSq;
                closest = soldier;
            }
        }

        // 2. Military entities via MilitaryEntityRegistry
        for (Entity entity :
                com.fenravan.iv.registry.MilitaryEntityRegistry.getInstance().getEntitiesInChunkRadius(level, centerChunk, chunkRadius)) {
            // No alive check is made here; isValidTarget rejects dead entities.
            double distSq = entity.position().distanceToSqr(weaponVec);
            if (distSq > maxRangeSq) continue;
            if (distSq < minRangeSq) continue;
            if (distSq < closestDistSq && isValidTarget(level, weaponPos, entity)) {
                closestDistSq = distSq;
                closest = entity;
            }
        }

        // 3. Players (not registry-tracked, list is typically small)
        for (var player : level.players()) {
            double distSq = player.position().distanceToSqr(weaponVec);
            if (distSq > maxRangeSq) continue;
            if (distSq < minRangeSq) continue;
            if (distSq < closestDistSq && isValidTarget(level, weaponPos, player)) {
                closestDistSq = distSq;
                closest = player;
            }
        }

        // 4. Monsters via UniversalEntityRegistry (only if includeMonsters)
        if (includeMonsters) {
            for (Entity entity : com.fenravan.iv.registry.UniversalEntityRegistry.getInstance()
                    .getEntitiesByCategoryInChunkRadius(level,
                            com.fenravan.iv.registry.UniversalEntityRegistry.EntityCategory.MONSTER, centerChunk, chunkRadius)) {
                double distSq = entity.position().distanceToSqr(weaponVec);
                if (distSq > maxRangeSq) continue;
                if (distSq < minRangeSq) continue;
                // An entity listed in several registries can be checked more than once; it still
                // wins at most once, since only a strictly smaller distance replaces the closest.
                if (distSq < closestDistSq && isValidTarget(level, weaponPos, entity)) {
                    closestDistSq = distSq;
                    closest = entity;
                }
            }
        }

        return closest;
    }

    /**
     * Returns ALL valid candidates within range from registries.
     * Callers can then apply their own priority logic.
     */
    public static java.util.List<Entity> getAllCandidatesFromRegistries(
            net.minecraft.server.level.ServerLevel level,
            BlockPos weaponPos,
            int maxRange,
            int minRange,
            boolean includeMonsters) {
        // Unlike the closest search, an entity present in two registries can appear twice in this
        // list.
        java.util.List<Entity> candidates = new java.util.ArrayList<>();
        net.minecraft.world.phys.Vec3 weaponVec = new net.minecraft.world.phys.Vec3(
                weaponPos.getX() + 0.5, weaponPos.getY() + 1.0, weaponPos.getZ() + 0.5);
        double maxRangeSq = (double) maxRange * maxRange;
        double minRangeSq = (double) minRange * minRange;

        net.minecraft.world.level.ChunkPos centerChunk = new net.minecraft.world.level.ChunkPos(weaponPos);
        int chunkRadius = (maxRange >> 4) + 1;

        // 1. Soldiers via SoldierRegistry (chunk-indexed)
        for (com.fenravan.iv.world.entity.BaseSoldierEntity soldier :
                com.fenravan.iv.registry.SoldierRegistry.getInstance().getSoldiersInChunkRadius(level, centerChunk, chunkRadius)) {
            if (!soldier.isAlive()) continue;
            double distSq = soldier.position().distanceToSqr(weaponVec);
            if (distSq > maxRangeSq || distSq < minRangeSq) continue;
            if (isValidTarget(level, weaponPos, soldier)) candidates.add(soldier);
        }

        // 2. Military entities via MilitaryEntityRegistry (chunk-indexed)
        for (Entity entity :
                com.fenravan.iv.registry.MilitaryEntityRegistry.getInstance().getEntitiesInChunkRadius(level, centerChunk, chunkRadius)) {
            double distSq = entity.position().distanceToSqr(weaponVec);
            if (distSq > maxRangeSq || distSq < minRangeSq) continue;
            if (isValidTarget(level, weaponPos, entity)) candidates.add(entity);
        }

        // 3. Players (list is typically small)
        for (var player : level.players()) {
            double distSq = player.position().distanceToSqr(weaponVec);
            if (distSq > maxRangeSq || distSq < minRangeSq) continue;
            if (isValidTarget(level, weaponPos, player)) candidates.add(player);
        }

        // 4. Monsters via UniversalEntityRegistry (chunk-indexed, only if includeMonsters)
        if (includeMonsters) {
            for (Entity entity : com.fenravan.iv.registry.UniversalEntityRegistry.getInstance()
                    .getEntitiesByCategoryInChunkRadius(level,
                            com.fenravan.iv.registry.UniversalEntityRegistry.EntityCategory.MONSTER, centerChunk, chunkRadius)) {
                double distSq = entity.position().distanceToSqr(weaponVec);
                if (distSq > maxRangeSq || distSq < minRangeSq) continue;
                if (isValidTarget(level, weaponPos, entity)) candidates.add(entity);
            }
        }

        return candidates;
    }
}
