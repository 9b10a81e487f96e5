/*
 * Per-tick work for one mob runs through tick(), which is guarded so it runs at most once per game
 * tick. tick() advances only subsystems that already exist: the room analyzer, and a ladder climb
 * that is neither finished nor a miner-shaft climb. Each climb result is kept until
 * consumeLadderResult() takes it. A completed or failed climb is also passed to smart navigation,
 * if one was created, and turns gravity back on. Subsystems are built with this context, so they
 * can reach one another through its getters.
 */
package com.fenravan.iv.pathfinding;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

import org.slf4j.LoggerFactory;

/**
 * Holds all navigation subsystems for one entity.
 * Lazy initialization: subsystems are created on first access.
 */
public class NavigationContext {

    private final PathfinderMob entity;
    /**
     * Taken from the entity once, at construction. It supplies both the analyzers' level and the
     * game clock that tick() uses.
     */
    private final Level level;

    // Analyzers
    private BuildingStructureAnalyzer buildingAnalyzer;
    private RoomAnalyzer roomAnalyzer;

    // Systems
    private IndoorNavigationSystem indoorNav;
    private RouteCacheManager routeCache;
    private SmartNavigationManager smartNav;
    private LadderClimbingSystem ladderClimbing;

    /**
     * Long.MIN_VALUE guarantees that the first tick() call does its work.
     */
    private long lastProcessedGameTick = Long.MIN_VALUE;
    /**
     * Overwritten on every climbing tick, including in-progress results, and cleared only by
     * consumeLadderResult().
     */
    private LadderClimbingSystem.ClimbResult lastLadderResult;

    public NavigationContext(PathfinderMob entity) {
        this.entity = entity;
        this.level = entity.level();
    }

    public PathfinderMob getEntity() {
        return entity;
    }

    public Level getLevel() {
        return level;
    }

    // Analyzer accessors (lazy init)

    public BuildingStructureAnalyzer getBuildingAnalyzer() {
        if (buildingAnalyzer == null) {
            buildingAnalyzer = new BuildingStructureAnalyzer(level);
        }
        return buildingAnalyzer;
    }

    public RoomAnalyzer getRoomAnalyzer() {
        if (roomAnalyzer == null) {
            roomAnalyzer = new RoomAnalyzer(level);
        }
        return roomAnalyzer;
    }

    public IndoorNavigationSystem getIndoorNav() {
        if (indoorNav == null) {
            // Passing this lets the subsystem reach its siblings through the getters.
            indoorNav = new IndoorNavigationSystem(entity, this);
        }
        return indoorNav;
    }

    public RouteCacheManager getRouteCache() {
        if (routeCache == null) {
            routeCache = new RouteCacheManager();
        }
        return routeCache;
    }

    public SmartNavigationManager getSmartNav() {
        if (smartNav == null) {
            smartNav = new SmartNavigationManager(entity, this);
        }
        return smartNav;
    }

    public LadderClimbingSystem getLadderClimbing() {
        if (ladderClimbing == null) {
            ladderClimbing = new LadderClimbingSystem(entity, this);
        }
        return ladderClimbing;
    }

    public boolean isClimbingLadder() {
        // Does not create the climbing system, so a mob that has never climbed reports false.
        return ladderClimbing != null && ladderClimbing.isClimbing();
    }

    // Tick

    /**
     * Tick subsystems that need per-tick updates, at most once per game tick.
     */
    public void tick() {
        long gameTick = level.getGameTime();
        // Extra calls within the same game tick do nothing, so several callers can call tick()
        // safely.
        if (lastProcessedGameTick == gameTick) {
            return;
        }
        lastProcessedGameTick = gameTick;

        if (roomAnalyzer != null) {
            roomAnalyzer.tick();
        }

        // A miner-shaft climb is not advanced here.
        if (ladderClimbing != null && ladderClimbing.isClimbing() && !ladderClimbing.isMinerShaftClimbing()) {
            LadderClimbingSystem.ClimbResult result = ladderClimbing.tick();
            lastLadderResult = result;

            // Smart navigation sees the terminal result before gravity is restored. It is told
            // only if it was already created.
            if (result.state() == LadderClimbingSystem.ClimbState.COMPLETED) {
                if (smartNav != null) {
                    smartNav.onLadderClimbResult(result);
                }
                onClimbCompleted(result.exitPosition());
            } else if (result.state() == LadderClimbingSystem.ClimbState.FAILED) {
                if (smartNav != null) {
                    smartNav.onLadderClimbResult(result);
                }
                onClimbFailed(ladderClimbing.getFailureReason());
            }
        }
    }

    /**
     * Consume last ladder climb result. Returns null if none.
     */
    public LadderClimbingSystem.ClimbResult consumeLadderResult() {
        LadderClimbingSystem.ClimbResult r = lastLadderResult;
        // Each result is handed out once. Later calls return null until a new climb tick runs.
        lastLadderResult = null;
        return r;
    }

    private void onClimbCompleted(BlockPos exitPos) {
        LoggerFactory.getLogger(NavigationContext.class)
                .debug("{} completed ladder climb at {}", entity.getName().getString(), exitPos);
        entity.setNoGravity(false);
    }

    private void onClimbFailed(String reason) {
        LoggerFactory.getLogger(NavigationContext.class)
                .warn("{} ladder climb FAILED: {}", entity.getName().getString(), reason);
        entity.setNoGravity(false);
        // Velocity is zeroed as well, so the mob does not keep the speed from the failed climb.
        entity.setDeltaMovement(0, 0, 0);
    }

    /**
     * Clean up all subsystems.
     */
    public void cleanup() {
        // Only subsystems that were created are stopped. The rest are not built just to be cleaned
        // up.
        if (indoorNav != null) {
            indoorNav.stop();
        }
        if (ladderClimbing != null) {
            ladderClimbing.forceReset();
        }
    }
}
