/*
 * Runs one server-side leveling attempt for a roller pulled by its owner. The owner's yaw gives a
 * forward direction, PulledRollerPolicy authorizes the work, and the ObjanimSurface bridge then
 * levels the footprint to the target height. Each result is checked for mass conservation and
 * mapped to an Outcome telling the caller whether to release the pending distance, hold position,
 * mark the roller hard-blocked, and how many ticks to wait before retrying.
 */
package com.fenravan.iv.world.leveling;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetLevelingBridge;
import com.fenravan.iv.world.entity.leveling.PulledLevelingRollerEntity;
import com.fenravan.iv.world.surface.SurfaceMapRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** Thin IV adapter: surface mutation stays in ObjanimSurface, batch authority stays in IV. */
public final class PulledLevelingRollerWorkService {
    /**
     * The self-test requires the literal text of HALF_WIDTH, HALF_LENGTH and MAX_TOUCHED_BLOCKS,
     * so changing how they are written breaks it even if the value stays the same.
     */
    public static final double HALF_WIDTH = 0.92D;
    public static final double HALF_LENGTH = 0.34D;
    public static final int VERTICAL_RADIUS = 2;
    public static final int MAX_TOUCHED_BLOCKS = 32;

    private PulledLevelingRollerWorkService() {
    }

    /**
     * The status codes come from the bridge result, except 7 (gated), 1 without an attempt (not
     * enough pending distance) and 9 (missing result or mass mismatch), which this class sets
     * itself.
     */
    public record Outcome(
        PulledRollerPolicy.WorkGate gate,
        int status,
        boolean attempted,
        boolean releaseDistance,
        boolean holdPosition,
        boolean hardBlocked,
        int retryDelayTicks
    ) {
        /**
         * Gated outcomes keep holding if a held-footprint retry was already running, or for unsafe
         * path or disabled leveling; they use status 7 and a 2-tick retry. A missing leveling bridge
         * (OBJAnim not installed) holds nothing: no retry could level there, so the roller rolls on.
         */
        static Outcome gated(PulledRollerPolicy.WorkGate gate, boolean wasHolding) {
            boolean safetyHold = wasHolding
                || gate == PulledRollerPolicy.WorkGate.PATH_UNSAFE
                || gate == PulledRollerPolicy.WorkGate.LEVELING_DISABLED;
            return new Outcome(gate, 7, false, false, safetyHold, false, 2);
        }
    }

    public static Outcome tick(
        PulledLevelingRollerEntity roller,
        ServerPlayer owner,
        boolean pathSafe,
        boolean retryingHeldFootprint,
        boolean preMoveSurfaceClip,
        LevelingFootprint footprint
    ) {
        // A null roller or owner, or a level that is not a ServerLevel, is gated as OWNER_INVALID
        // and keeps any held retry.
        if (roller == null || owner == null || !(roller.level() instanceof ServerLevel level)) {
            return Outcome.gated(PulledRollerPolicy.WorkGate.OWNER_INVALID, retryingHeldFootprint);
        }
        // Yaw 0 gives forward (0, 1), so +Z. Yaw 90 degrees gives (-1, 0), so -X.
        double yaw = Math.toRadians(owner.getYRot());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        // Forward motion compares the owner's displacement since the previous tick against this
        // forward direction.
        boolean forwardMotion = PulledRollerPolicy.isForwardMotion(
            owner.getX() - owner.xo,
            owner.getZ() - owner.zo,
            forwardX,
            forwardZ
        );
        PulledRollerPolicy.WorkGate gate = PulledRollerPolicy.authorizeWork(
            roller.isAttachedTo(owner),
            owner.isAlive() && !owner.isRemoved() && owner.serverLevel() == level,
            forwardMotion,
            roller.onGround(),
            // A pre-move surface clip bypasses only the movement-speed component of the gate.
            preMoveSurfaceClip ? 0.0D : roller.getLastHorizontalSpeed(),
            pathSafe && footprintLoaded(level, footprint),
            ObjanimSurfaceNetLevelingBridge.isAvailable(),
            roller.isLevelingEnabled()
        );
        if (gate != PulledRollerPolicy.WorkGate.READY) {
            return Outcome.gated(gate, retryingHeldFootprint);
        }
        // Fresh work waits until enough distance has accumulated. Held-footprint retries and
        // pre-move clips skip that wait.
        if (!retryingHeldFootprint
            && !preMoveSurfaceClip
            && !PulledRollerPolicy.readyForWork(roller.getPendingWorkDistance())
        ) {
            return new Outcome(gate, 1, false, false, false, false, 0);
        }
        ObjanimSurfaceNetLevelingBridge.Result result = ObjanimSurfaceNetLevelingBridge.levelToHeight(
            level,
            owner,
            roller.getFragmentCargo(),
            footprint.centerX(),
            footprint.centerY(),
            footprint.centerZ(),
            footprint.forwardX(),
            footprint.forwardZ(),
            footprint.targetHeight(),
            HALF_WIDTH,
            HALF_LENGTH,
            VERTICAL_RADIUS,
            MAX_TOUCHED_BLOCKS
        );
        // A missing result or a cut/fill/cargo mass imbalance becomes status 9, which holds the
        // roller, marks it hard-blocked and retries after 20 ticks.
        if (result == null
            || !PulledRollerPolicy.massConserved(
                result.cutMassUnits(),
                result.filledMassUnits(),
                result.cargoDeltaMassUnits()
            )) {
            return new Outcome(gate, 9, true, false, true, true, 20);
        }
        // Statuses 2 and 3 invalidate the cached surface columns over the footprint.
        if (result.status() == 2 || result.status() == 3) {
            // These bounds are axis-aligned and use the footprint's corner reach on both axes, so
            // they cover the footprint for any forward direction.
            double reach = Math.hypot(HALF_WIDTH, HALF_LENGTH);
            // The reach is about 0.981, so a center X of 10.5 spans 9.519 to 11.481, and
            // BlockPos.containing floors that to block columns 9 through 11.
            SurfaceMapRegistry.get(level).invalidateColumns(
                level,
                BlockPos.containing(
                    footprint.centerX() - reach,
                    footprint.centerY(),
                    footprint.centerZ() - reach
                ),
                BlockPos.containing(
                    footprint.centerX() + reach,
                    footprint.centerY(),
                    footprint.centerZ() + reach
                )
            );
        }
        return switch (result.status()) {
            case 1, 2 -> {
                // Status 2 on a held-footprint retry keeps holding the exact footprint for another try.
                boolean keepExactRetry = retryingHeldFootprint && result.status() == 2;
                // For example, status 2 during a held retry keeps holding, does not release
                // distance and retries after 1 tick. Status 1, or status 2 on fresh work, releases
                // the distance without holding.
                yield new Outcome(gate, result.status(), true, !keepExactRetry, keepExactRetry, false,
                    keepExactRetry ? 1 : 0);
            }
            // Status 3 holds and retries after 2 ticks; statuses 4 and 6 hold and retry after 3.
            case 3 ->
                new Outcome(gate, result.status(), true, false, true, false, 2);
            case 4, 6 ->
                new Outcome(gate, result.status(), true, false, true, false, 3);
            // Status 5, status 8 and any unknown status each hold, mark the roller hard-blocked
            // and retry after 20 ticks.
            case 5 ->
                new Outcome(gate, result.status(), true, false, true, true, 20);
            case 8 ->
                new Outcome(gate, result.status(), true, false, true, true, 20);
            default -> new Outcome(gate, result.status(), true, false, true, true, 20);
        };
    }

    /**
     * The check passes only if the footprint is valid, its bounds lie inside the world border and
     * build height, and every chunk under those bounds is already loaded. Vertically it spans
     * targetHeight - 2 up to targetHeight + 3.
     */
    private static boolean footprintLoaded(ServerLevel level, LevelingFootprint footprint) {
        if (footprint == null || !footprint.isValid()) {
            return false;
        }
        // Generous axis-aligned bounds around the oriented footprint, spanning the vertical radius.
        double radius = 1.51D;
        AABB footprintBounds = new AABB(
            footprint.centerX() - radius,
            footprint.targetHeight() - VERTICAL_RADIUS,
            footprint.centerZ() - radius,
            footprint.centerX() + radius,
            footprint.targetHeight() + VERTICAL_RADIUS + 1.0D,
            footprint.centerZ() + radius
        );
        if (!level.getWorldBorder().isWithinBounds(footprintBounds)) {
            return false;
        }
        BlockPos min = BlockPos.containing(
            footprintBounds.minX,
            footprintBounds.minY,
            footprintBounds.minZ
        );
        BlockPos max = BlockPos.containing(
            footprintBounds.maxX,
            footprintBounds.maxY,
            footprintBounds.maxZ
        );
        if (!level.isInWorldBounds(min) || !level.isInWorldBounds(max)) {
            return false;
        }
        // The arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1. For
        // example, center X 15.2 gives bounds 13.69 to 16.71, blocks 13 to 16, and chunks 0 to 1.
        for (int chunkX = min.getX() >> 4; chunkX <= (max.getX() >> 4); chunkX++) {
            for (int chunkZ = min.getZ() >> 4; chunkZ <= (max.getZ() >> 4); chunkZ++) {
                // getChunkNow returns null for a chunk that is not loaded and does not load it, so
                // this check never triggers chunk loading.
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
