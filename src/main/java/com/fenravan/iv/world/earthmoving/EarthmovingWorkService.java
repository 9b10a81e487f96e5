/*
 * Runs one server tick of blade leveling for a bulldozer. tick first validates the driver, the
 * vehicle and the captured footprint. It then checks bridge availability, earthmoving power and
 * cargo quarantine, in that order, before handing the footprint geometry and the dozer's fragment
 * cargo to the bridge's levelToHeight. When the bridge reports a change or partial work, the
 * surface-map columns around the footprint are invalidated. The bridge status is mapped through
 * EarthmovingDriveGovernor to a drive mode and a matching Status, and the bridge's mass and block
 * counts are carried into the returned Result.
 */
package com.fenravan.iv.world.earthmoving;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetLevelingBridge;
import com.fenravan.iv.world.entity.vehicle.BulldozerEntity;
import com.fenravan.iv.world.leveling.LevelingFootprint;
import com.fenravan.iv.world.surface.SurfaceMapRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Exact-footprint regulator: levels the blade footprint through the bridge and
 * maps the API result to a drive mode.
 */
public final class EarthmovingWorkService {
    /**
     * Passed to the bridge as the cap on blocks touched per call; the source contract self-test
     * requires this exact literal.
     */
    public static final int MAX_TOUCHED_BLOCKS_PER_TICK = 48;
    /**
     * Passed to the bridge alongside the blade's half width and half length.
     */
    public static final int VERTICAL_RADIUS = 3;

    private EarthmovingWorkService() {}

    public enum Status { IDLE, API_UNAVAILABLE, UNPOWERED, PROGRESS, CLEAR, DEFERRED, BLOCKED }

    public record Result(
            Status status,
            EarthmovingDriveGovernor.Mode driveMode,
            int apiStatus,
            boolean changed,
            boolean partial,
            long cutMassUnits,
            long filledMassUnits,
            long cargoDeltaMassUnits,
            int touchedBlocks
    ) {
        /**
         * Idle reports status 1, the governor's clear code, with OPEN mode, so a dozer that is not
         * leveling is not slowed.
         */
        static Result idle() {
            return new Result(Status.IDLE, EarthmovingDriveGovernor.Mode.OPEN,
                    1,
                    false, false, 0L, 0L, 0L, 0);
        }
        /**
         * Sets the mode to UNAVAILABLE directly instead of deriving it through forResult.
         */
        static Result unavailable() {
            return new Result(Status.API_UNAVAILABLE,
                    EarthmovingDriveGovernor.Mode.UNAVAILABLE,
                    7,
                    false, false, 0L, 0L, 0L, 0);
        }
        static Result unpowered() {
            return new Result(Status.UNPOWERED,
                    EarthmovingDriveGovernor.Mode.UNPOWERED,
                    7,
                    false, false, 0L, 0L, 0L, 0);
        }
    }

    public static Result tick(ServerLevel level, BulldozerEntity dozer, ServerPlayer driver,
                              LevelingFootprint footprint) {
        // Any failed precondition returns idle, which means OPEN travel rather than a stop.
        // Examples are a disabled blade, a driver not riding this dozer, a driver who is not the
        // owner, or an invalid footprint.
        if (level == null || dozer == null || driver == null || dozer.level() != level
                || driver.serverLevel() != level || dozer.isRemoved() || !driver.isAlive()
                || !dozer.isBladeEnabled()
                || !dozer.hasForwardLevelingIntent()
                || driver.getVehicle() != dozer
                || !dozer.isOwnedBy(driver.getUUID())
                || footprint == null || !footprint.isValid()) return Result.idle();
        // Testing availability before power keeps a missing bridge reported as API_UNAVAILABLE
        // even on an unpowered tick; the source contract test pins this order.
        if (!ObjanimSurfaceNetLevelingBridge.isAvailable()) return Result.unavailable();
        if (!dozer.isEarthmovingPowerAvailableThisTick()) return Result.unpowered();
        SurfaceFragmentCargo cargo = dozer.getFragmentCargo();
        // While quarantined, the cargo is empty and refuses items, so leveling is reported as
        // unavailable until a later load succeeds.
        if (cargo.isQuarantined()) return Result.unavailable();

        ObjanimSurfaceNetLevelingBridge.Result api =
                ObjanimSurfaceNetLevelingBridge.levelToHeight(
                        level, driver, cargo,
                        footprint.centerX(), footprint.centerY(), footprint.centerZ(),
                        footprint.forwardX(), footprint.forwardZ(),
                        footprint.targetHeight(),
                        BulldozerEntity.BLADE_HALF_WIDTH,
                        BulldozerEntity.BLADE_HALF_LENGTH,
                        VERTICAL_RADIUS, MAX_TOUCHED_BLOCKS_PER_TICK);
        // A tick with neither flag set leaves the surface-map cache untouched. For example, with
        // reach r, the invalidated box spans X and Z from centre - r to centre + r.
        if (api.changed() || api.partial()) {
            // The box is axis-aligned at a single Y from center ± (half width + half length) on
            // both X and Z, which contains the footprint at any forward rotation.
            double reach = BulldozerEntity.BLADE_HALF_WIDTH + BulldozerEntity.BLADE_HALF_LENGTH;
            SurfaceMapRegistry.get(level).invalidateColumns(level,
                    BlockPos.containing(
                            footprint.centerX() - reach,
                            footprint.centerY(),
                            footprint.centerZ() - reach),
                    BlockPos.containing(
                            footprint.centerX() + reach,
                            footprint.centerY(),
                            footprint.centerZ() + reach));
        }
        EarthmovingDriveGovernor.Mode mode = EarthmovingDriveGovernor.forResult(
                api.status(), api.changed(), api.partial());
        // Each governor mode maps to exactly one Status, so the returned status and drive mode
        // always agree.
        Status status = switch (mode) {
            case OPEN -> Status.CLEAR;
            case WORKING -> Status.PROGRESS;
            case DEFERRED -> Status.DEFERRED;
            case BLOCKED -> Status.BLOCKED;
            case UNPOWERED -> Status.UNPOWERED;
            case UNAVAILABLE -> Status.API_UNAVAILABLE;
        };
        return new Result(status, mode, api.status(), api.changed(), api.partial(),
                api.cutMassUnits(), api.filledMassUnits(), api.cargoDeltaMassUnits(),
                api.touchedBlocks());
    }
}
