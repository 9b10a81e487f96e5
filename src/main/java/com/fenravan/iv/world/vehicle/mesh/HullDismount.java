package com.fenravan.iv.world.vehicle.mesh;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Where a driver or passenger steps out of a hull-based vehicle (always beside the body). Examines
 * ground points around the oriented hull footprint and chooses the first walkable surface with
 * clearance, trying the passenger's own side first and moving further out on each pass.
 */
public final class HullDismount {

    private HullDismount() {
    }

    /**
     * Extra gap kept between the hull and the passenger's box; half the passenger width is added
     * on top, so a 0.6-wide passenger stands 0.65 beyond the hull's half extent.
     */
    private static final double CLEARANCE = 0.35;
    /**
     * Outward steps tried in turn; every side is tried at one distance before any side moves
     * further out.
     */
    private static final double[] EXTRA_DISTANCE = {0.0, 0.75, 1.5};
    /**
     * Search band around the hull ground level: two blocks up and three down, so small slopes and
     * steps are covered.
     */
    private static final int SEARCH_UP = 2;
    private static final int SEARCH_DOWN = 3;

    /** Dismount point beside {@code hull}, or null when no safe standing spot exists nearby. */
    public static Vec3 beside(Entity vehicle, HullVehicle hull, LivingEntity passenger) {
        if (vehicle == null || hull == null || passenger == null) {
            return null;
        }
        VehicleHull shape = hull.collisionHull();
        if (shape == null) {
            return null;
        }
        Level level = vehicle.level();
        double[] half = shape.worldHalfExtents(vehicle.getYRot());
        double margin = CLEARANCE + passenger.getBbWidth() / 2.0;
        double outX = half[0] + margin;
        double outZ = half[1] + margin;
        double baseY = vehicle.getY() + hull.hullGroundOffset();
        // Ties count as the positive side, so a passenger exactly level with the vehicle gets +X
        // and +Z first.
        boolean passengerPlusX = passenger.getX() >= vehicle.getX();
        boolean passengerPlusZ = passenger.getZ() >= vehicle.getZ();
        // Order of the candidates: the passenger's own X side, then their Z side, then the
        // opposite X side, then the opposite Z side.
        double[][] sides = {
                {passengerPlusX ? outX : -outX, 0.0},
                {0.0, passengerPlusZ ? outZ : -outZ},
                {passengerPlusX ? -outX : outX, 0.0},
                {0.0, passengerPlusZ ? -outZ : outZ}
        };
        for (double extra : EXTRA_DISTANCE) {
            for (double[] side : sides) {
                // The extra distance only pushes along the side's own axis; the other axis keeps
                // the vehicle's centre.
                double dx = side[0] == 0.0 ? 0.0 : Math.signum(side[0]) * extra;
                double dz = side[1] == 0.0 ? 0.0 : Math.signum(side[1]) * extra;
                double sx = vehicle.getX() + side[0] + dx;
                double sz = vehicle.getZ() + side[1] + dz;
                Vec3 ground = surfaceAt(level, passenger, sx, baseY, sz);
                if (ground != null) {
                    return ground;
                }
            }
        }
        return null;
    }

    /** Walkable surface near {@code baseY} at (x,z) with room for the passenger, else null. */
    private static Vec3 surfaceAt(Level level, LivingEntity passenger, double x, double baseY, double z) {
        // Scans downward, so the highest solid block in the band wins; the first solid block found
        // ends the search for this column.
        for (int y = (int) Math.floor(baseY) + SEARCH_UP; y >= (int) Math.floor(baseY) - SEARCH_DOWN; y--) {
            BlockPos below = BlockPos.containing(x, y, z);
            // Unloaded positions are skipped rather than read, so a spot in an unloaded chunk is
            // never chosen.
            if (!level.isLoaded(below)) {
                continue;
            }
            VoxelShape shape = level.getBlockState(below).getCollisionShape(level, below);
            if (shape.isEmpty()) {
                continue;
            }
            Vec3 standing = new Vec3(x, y + groundHeight(level, below), z);
            AABB box = passenger.getDimensions(passenger.getPose())
                    .makeBoundingBox(standing);
            if (level.noCollision(passenger, box)) {
                return standing;
            }
            // A solid block whose top has no room for the passenger rejects the whole column;
            // blocks lower down are not tried.
            return null;
        }
        return null;
    }

    /** Walking height on the top of a collision column (full block 1.0, slabs lower). */
    private static double groundHeight(Level level, BlockPos ground) {
        VoxelShape shape = level.getBlockState(ground).getCollisionShape(level, ground);
        // The empty case gives a full-block height; the only caller passes non-empty shapes.
        return shape.isEmpty() ? 1.0 : shape.max(Direction.Axis.Y);
    }
}
