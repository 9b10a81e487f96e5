/*
 * Sends an aggressive, owned soldier with no living target to break blocks in the nearest chunk
 * owned by someone its owner is at war with. canUse runs a search at most once every 61 calls and
 * enforces a server-wide cap of 30 concurrent sieges through a static counter and goal set. The
 * search walks square rings of chunks outward and takes the first enemy chunk that yields
 * candidates, caching up to 32 of them sorted closest first. tick walks to the current block,
 * shows crack stages over 60 ticks, hands the final break to WarBlockPolicy, and then moves on to
 * the next cached block. The goal ends when war ends, a target appears, paths keep failing or the
 * cache runs dry.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.admin.AdminSafeZoneManager;
import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.damage.WarBlockPolicy;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class SoldierSiegeGoal extends Goal {
    private static final int SCAN_COOLDOWN_TICKS = 60; // ~3s
    private static final int MAX_CHUNK_SEARCH_RADIUS = 6; // up to a 13x13 chunk area
    private static final double BREAK_REACH_SQ = 9.0; // 3 blocks squared
    private static final int DEFAULT_BREAK_TICKS = 60; // ~3s per block
    /**
     * A global cap shared by every soldier's siege goal, not a per-soldier limit.
     */
    private static final int MAX_ACTIVE_SIEGES = 30;
    private static final int MAX_CACHED_TARGETS = 32;

    /**
     * Both are static: the counter holds the number of running sieges and the set holds the goals
     * counted in it, so slots held by dead soldiers can be given back.
     */
    private static final AtomicInteger activeSiegeCount = new AtomicInteger(0);
    private static final Set<SoldierSiegeGoal> COUNTED_GOALS = ConcurrentHashMap.newKeySet();

    private final BaseSoldierEntity soldier;
    private BlockPos currentTargetBlock;
    private UUID enemyOwner;
    private int breakProgressTicks;
    private final int breakTotalTicks = DEFAULT_BREAK_TICKS;
    private int repathCooldown;
    private int scanCooldown;
    /**
     * More than 40 failures makes canContinueToUse end the goal, while tick gives up on the block
     * instead.
     */
    private int pathFailCount;
    /**
     * Closest-first queue, consumed from the front by pickNextFromCache.
     */
    private List<BlockPos> cachedTargetList;
    // Track if this Goal instance counted itself into activeSiegeCount (avoid extra decrements)
    private boolean counted;

    public SoldierSiegeGoal(BaseSoldierEntity soldier) {
        this.soldier = soldier;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!(this.soldier.level() instanceof ServerLevel)) return false;
        if (this.soldier.getBehavior() != BaseSoldierEntity.SoldierBehavior.AGGRESSIVE) return false;
        // Only when no living target is present
        if (this.soldier.getTarget() != null) return false;
        if (this.soldier.getOwnerUUID() == null) return false;
        // Only siege when not guarding or patrolling
        if (this.soldier.isGuarding() || this.soldier.isPatrolling()) return false;

        // Starting from 0, the first call searches and rearms to 60; the next 60 calls return
        // false and the 61st searches again.
        if (this.scanCooldown-- > 0) return false;
        this.scanCooldown = SCAN_COOLDOWN_TICKS;
        // Slots of dead soldiers are freed before the cap is checked, so they do not block new
        // sieges.
        releaseRemovedSieges();
        if (activeSiegeCount.get() >= MAX_ACTIVE_SIEGES) return false;
        return this.findNearestEnemyChunkAndTarget();
    }

    @Override
    public boolean canContinueToUse() {
        if (!(this.soldier.level() instanceof ServerLevel serverLevel)) return false;
        if (this.soldier.getBehavior() != BaseSoldierEntity.SoldierBehavior.AGGRESSIVE) return false;
        if (this.soldier.getTarget() != null) return false;
        if (this.soldier.getOwnerUUID() == null || this.enemyOwner == null) return false;
        if (!DiplomacyManager.isAtWar(this.soldier.getOwnerUUID(), this.enemyOwner)) return false;
        if (this.currentTargetBlock == null) return false;
        if (this.pathFailCount > 40) return false; // repeated unreachable
        BlockState state = serverLevel.getBlockState(this.currentTargetBlock);
        // An air block has been broken, by this soldier or otherwise; the next valid cached block
        // takes over, and an empty cache ends the goal.
        if (state.isAir()) {
            // find next block or finish
            this.currentTargetBlock = this.pickNextFromCache(serverLevel);
            this.breakProgressTicks = 0;
            return this.currentTargetBlock != null;
        }
        return true;
    }

    @Override
    public void start() {
        // The counted flag lets stop decrement only once, even if releaseRemovedSieges has already
        // released this goal.
        this.counted = true;
        COUNTED_GOALS.add(this);
        activeSiegeCount.incrementAndGet();
        this.breakProgressTicks = 0;
        this.pathFailCount = 0;
        this.repathCooldown = 0;
    }

    @Override
    public void stop() {
        if (this.counted) {
            COUNTED_GOALS.remove(this);
            activeSiegeCount.decrementAndGet();
            this.counted = false;
        }
        if (this.currentTargetBlock != null && this.soldier.level() instanceof ServerLevel lvl) {
            // Progress -1 clears the crack overlay this soldier left on the block.
            lvl.destroyBlockProgress(this.soldier.getId(), this.currentTargetBlock, -1);
        }
        this.currentTargetBlock = null;
        this.enemyOwner = null;
        this.breakProgressTicks = 0;
        this.cachedTargetList = null;
        NavigationCommandRouter.stop(this.soldier);
    }

    @Override
    public void tick() {
        if (!(this.soldier.level() instanceof ServerLevel serverLevel)) return;
        if (this.currentTargetBlock == null) return;

        boolean atWorkSide = NavigationCommandRouter.isAtInteraction(this.soldier, this.currentTargetBlock);
        if (!atWorkSide) {
            // Paths are requested at most once every 20 ticks, and each refused request counts as
            // a failure.
            if (this.repathCooldown-- <= 0) {
                boolean ok = NavigationCommandRouter.moveToInteraction(this.soldier, this.currentTargetBlock, 1.0);
                this.repathCooldown = 20; // 1s
                if (!ok) this.pathFailCount++;
            }
            // Every tick without an active path also counts, so more than 40 such ticks abandon
            // the block.
            if (!NavigationCommandRouter.isInProgress(this.soldier)) {
                this.pathFailCount++;
                // Try another block if stuck
                if (this.pathFailCount > 40) {
                    // The old block's cracks are cleared before moving on, and the counter
                    // restarts for the new one.
                    serverLevel.destroyBlockProgress(this.soldier.getId(), this.currentTargetBlock, -1);
                    this.currentTargetBlock = this.pickNextFromCache(serverLevel);
                    this.breakProgressTicks = 0;
                    this.pathFailCount = 0;
                }
            }
            return;
        }

        // At work side: animate breaking and damage progressively
        NavigationCommandRouter.stop(this.soldier);
        this.soldier.getLookControl().setLookAt(Vec3.atCenterOf(this.currentTargetBlock));

        // Progress per tick; fixed duration per block
        this.breakProgressTicks++;

        // Stage grows linearly with progress: 30 of 60 ticks gives 10*30/60 = 5; the final tick
        // reaches 10 but is cleared right after.
        int stage = (int) (10.0 * this.breakProgressTicks / this.breakTotalTicks);
        serverLevel.destroyBlockProgress(this.soldier.getId(), this.currentTargetBlock, stage);

        if (this.breakProgressTicks >= this.breakTotalTicks) {
            // break final, policy/events handled by WarBlockPolicy
            serverLevel.destroyBlockProgress(this.soldier.getId(), this.currentTargetBlock, -1);
            WarBlockPolicy.tryDestroy(this.soldier.getOwnerUUID(), this.currentTargetBlock, serverLevel, false, this.soldier);
            this.breakProgressTicks = 0;
            // A null result makes tick return early, and canContinueToUse then ends the goal.
            this.currentTargetBlock = this.pickNextFromCache(serverLevel);
        }
    }

    private boolean findNearestEnemyChunkAndTarget() {
        if (!(this.soldier.level() instanceof ServerLevel serverLevel)) return false;
        UUID ownerUUID = this.soldier.getOwnerUUID();
        if (ownerUUID == null) return false;
        ChunkPos soldierChunk = new ChunkPos(this.soldier.blockPosition());

        // Expanding square rings around soldier's chunk
        List<ChunkPos> ringCandidates = new ArrayList<>();
        // Rings start at radius 1, so the soldier's own chunk is never searched; ring r holds 8r
        // chunks, e.g. 16 at r = 2.
        for (int r = 1; r <= MAX_CHUNK_SEARCH_RADIUS; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Keeps only chunks whose larger axis offset equals r, i.e. the perimeter of
                    // the square.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue; // ring perimeter only
                    ringCandidates.add(new ChunkPos(soldierChunk.x + dx, soldierChunk.z + dz));
                }
            }
            // Evaluate each candidate quickly
            for (ChunkPos cp : ringCandidates) {
                // Skips unowned, own, admin-safe and not-at-war chunks, in that order.
                UUID owner = ChunkOwnership.getChunkOwner(cp);
                if (owner == null) continue;
                if (owner.equals(ownerUUID)) continue; // own chunk
                if (AdminSafeZoneManager.isAdminSafeZone(cp)) continue;
                if (!DiplomacyManager.isAtWar(ownerUUID, owner)) continue; // no war → no siege

                // Build target list: prefer city buildings, else nearby solid blocks within this chunk
                List<BlockPos> candidates = this.collectTargetBlocks(serverLevel, cp, owner);
                if (candidates.isEmpty()) continue;

                // Pick closest by distance to soldier
                candidates.sort(Comparator.comparingDouble(p -> p.distSqr(this.soldier.blockPosition())));
                if (candidates.size() > MAX_CACHED_TARGETS) {
                    candidates = new ArrayList<>(candidates.subList(0, MAX_CACHED_TARGETS));
                }
                this.enemyOwner = owner;
                this.cachedTargetList = candidates;
                this.currentTargetBlock = this.pickNextFromCache(serverLevel);
                // The first qualifying chunk ends the search; its candidates are all non-air and
                // breakable, so a block is picked.
                return this.currentTargetBlock != null;
            }
            ringCandidates.clear();
        }
        return false;
    }

    private List<BlockPos> collectTargetBlocks(ServerLevel serverLevel, ChunkPos cp, UUID owner) {
        List<BlockPos> targets = new ArrayList<>();

        // 1) City awareness: if owner has a city, target its building positions in this chunk
        CityDataManager cityManager = CityDataManager.getInstance(serverLevel);
        List<City> cities = cityManager.getCitiesByOwner(owner);
        if (cities != null) {
            for (City city : cities) {
                for (BlockPos bp : city.getBuildingPositions()) {
                    if (new ChunkPos(bp).equals(cp)) {
                        BlockState s = serverLevel.getBlockState(bp);
                        if (!s.isAir() && s.getDestroySpeed(serverLevel, bp) >= 0.0F) {
                            targets.add(bp);
                        }
                    }
                }
            }
        }
        // The block scan only runs when no city building qualifies; unlike the city branch it also
        // skips liquids and blocks harder than 50.
        if (!targets.isEmpty()) return targets;

        // 2) Fallback: scan a thin band around the soldier's Y level within this chunk
        int baseY = this.soldier.blockPosition().getY();
        int minX = cp.getMinBlockX();
        int minZ = cp.getMinBlockZ();
        for (int x = minX; x <= cp.getMaxBlockX(); x++) {
            for (int z = minZ; z <= cp.getMaxBlockZ(); z++) {
                // Six layers from two below to three above the soldier's feet, across the chunk's
                // 16x16 columns.
                for (int y = baseY - 2; y <= baseY + 3; y++) {
                    BlockPos bp = new BlockPos(x, y, z);
                    BlockState s = serverLevel.getBlockState(bp);
                    if (s.isAir()) continue;
                    float hardness = s.getDestroySpeed(serverLevel, bp);
                    if (hardness < 0.0F) continue; // unbreakable
                    if (hardness > 50.0F) continue; // too hard (e.g., obsidian)
                    if (s.liquid()) continue;
                    targets.add(bp);
                    // The scan stops at 64 hits in x, then z, then y order, so the later sort
                    // ranks only those 64 blocks.
                    if (targets.size() >= 64) {
                        return targets;
                    }
                }
            }
        }
        return targets;
    }

    private static void releaseRemovedSieges() {
        // A goal whose soldier is no longer alive gives back its slot and is marked uncounted so
        // its own stop will not decrement again.
        COUNTED_GOALS.removeIf(goal -> {
            if (goal.soldier.isAlive()) return false;
            goal.counted = false;
            activeSiegeCount.decrementAndGet();
            return true;
        });
    }

    private BlockPos pickNextFromCache(ServerLevel serverLevel) {
        if (this.cachedTargetList == null) return null;
        while (!this.cachedTargetList.isEmpty()) {
            // Blocks broken or turned to air since caching are discarded; a valid pick resets the
            // path counters for the new block.
            BlockPos next = this.cachedTargetList.remove(0);
            BlockState s = serverLevel.getBlockState(next);
            if (!s.isAir() && s.getDestroySpeed(serverLevel, next) >= 0.0F) {
                this.pathFailCount = 0;
                this.repathCooldown = 0;
                return next;
            }
        }
        return null;
    }
}
