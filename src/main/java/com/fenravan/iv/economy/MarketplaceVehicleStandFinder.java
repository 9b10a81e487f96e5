/*
 * Plans on the server where a delivered truck or helicopter should appear near a target block,
 * returning feet positions and a yaw without placing anything. Both public finders read the world
 * through surfaceAir, which gives the air block above a column's top motion-blocking non-leaf
 * surface, and they test footprints with isFlatClearArea. Trucks first try a spot in front of a
 * block with the garage door FACING property, then a ring search scored by distance, height gap,
 * road-like ground and an open sight line. Helicopters try a helipad, then a wider ring search,
 * then fall back to a hover point. No mutable state is shared.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.GarageDoorBlock;
import com.fenravan.iv.world.level.block.entity.HelipadBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Server-only marketplace vehicle placement planning.
 * Plans only return feet/block anchors.
 */
public final class MarketplaceVehicleStandFinder {
    /**
     * The order decides ties: resolveHelipadHeading keeps the first direction with the best score,
     * so NORTH wins an even contest.
     */
    private static final Direction[] HORIZONTAL = {
            Direction.NORTH,
            Direction.EAST,
            Direction.SOUTH,
            Direction.WEST
    };

    private MarketplaceVehicleStandFinder() {
    }

    /**
     * stagingPos is a second clear stand 3 to 5 blocks ahead of feetPos, or feetPos itself when
     * none was found; garageApron is true only for stands planned in front of a door.
     */
    public record TruckStand(BlockPos feetPos, BlockPos stagingPos, float preferredYaw, boolean garageApron) {
        public TruckStand {
            feetPos = feetPos.immutable();
            // A null staging position falls back to the feet position, and the yaw is wrapped into
            // -180..180, so 270 is stored as -90.
            stagingPos = stagingPos == null ? feetPos : stagingPos.immutable();
            preferredYaw = Mth.wrapDegrees(preferredYaw);
        }
    }

    /**
     * grounded is false when feetPos is a hover point rather than a checked landing surface;
     * certifiedHelipad marks sites derived from a helipad target, including that target's hover
     * fallback.
     */
    public record LandingSite(BlockPos feetPos, boolean certifiedHelipad, boolean grounded, float preferredYaw) {
        public LandingSite {
            feetPos = feetPos.immutable();
            preferredYaw = Mth.wrapDegrees(preferredYaw);
        }
    }

    /**
     * Finds a truck stand near a logical anchor. Garage doors are treated as backing targets:
     * the stand is placed outside the apron, 4 to 8 blocks in front of the door.
     */
    @Nullable
    public static TruckStand findTruckServiceStand(ServerLevel level, BlockPos logicalTarget) {
        if (level == null || logicalTarget == null || !level.isLoaded(logicalTarget)) {
            return null;
        }
        BlockState targetState = level.getBlockState(logicalTarget);
        // Any block with this FACING property is treated as a door. The first distance from 4 to 8
        // along its facing whose 7 by 5 footprint is level and clear wins, and the yaw is the
        // facing itself, so the stand points away from the door. If all five distances fail, the
        // general ring search below runs.
        if (targetState.hasProperty(GarageDoorBlock.FACING)) {
            Direction facing = targetState.getValue(GarageDoorBlock.FACING);
            for (int outside = 4; outside <= 8; outside++) {
                BlockPos approximate = logicalTarget.relative(facing, outside);
                // The candidate's height comes from the column heightmap, so it can differ from
                // the door's Y; referenceY only decides whether the column is loaded.
                BlockPos candidate = surfaceAir(level, approximate.getX(), approximate.getZ(),
                        logicalTarget.getY());
                if (candidate != null && isTruckStandClear(level, candidate, facing)) {
                    BlockPos staging = findStagingStand(level, candidate, facing, logicalTarget.getY());
                    return new TruckStand(candidate, staging, facing.toYRot(), true);
                }
            }
        }

        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        // Walks square rings of Chebyshev radius 4 to 18, taking every block up to radius 6 and
        // every second block beyond that; the check below skips inner points, so only each ring's
        // border is tested.
        for (int radius = 4; radius <= 18; radius++) {
            int step = radius <= 6 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx += step) {
                for (int dz = -radius; dz <= radius; dz += step) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    BlockPos candidate = surfaceAir(level, logicalTarget.getX() + dx,
                            logicalTarget.getZ() + dz, logicalTarget.getY());
                    if (candidate == null) {
                        continue;
                    }
                    Direction away = horizontalDirection(logicalTarget, candidate);
                    if (!isTruckStandClear(level, candidate, away)) {
                        continue;
                    }
                    // Lower scores are better: squared distance, plus 5 per block of height
                    // difference, minus 24 for road-like ground and 8 for an open line at cab
                    // height. A stand 4 blocks east on gray concrete at the same height with an
                    // open line scores 16 - 24 - 8 = -16 and beats a grass spot 5 blocks away and
                    // one block higher, which scores 25 + 5 = 30.
                    double score = candidate.distSqr(logicalTarget);
                    score += Math.abs(candidate.getY() - logicalTarget.getY()) * 5.0D;
                    if (isRoadLike(level.getBlockState(candidate.below()).getBlock())) {
                        score -= 24.0D;
                    }
                    if (hasClearLineAtCabHeight(level, candidate, logicalTarget)) {
                        score -= 8.0D;
                    }
                    if (score < bestScore) {
                        bestScore = score;
                        best = candidate;
                    }
                }
            }
            // Rings up to radius 10 are always scanned, so a better stand slightly further out can
            // still win; from radius 10 on, the search stops at the end of the first ring that has
            // any stand.
            if (best != null && radius >= 10) {
                break;
            }
        }
        if (best == null) {
            return null;
        }
        // Staging is looked for on the side away from the target along the dominant axis, and the
        // yaw points from the target toward the stand.
        Direction away = horizontalDirection(logicalTarget, best);
        BlockPos staging = findStagingStand(level, best, away, logicalTarget.getY());
        return new TruckStand(best, staging, yawToward(logicalTarget, best), false);
    }

    /**
     * Finds a helicopter arrival site. A helipad at the target is preferred; otherwise a flat,
     * clear ground site nearby is chosen, and if none is found a hover point above the target
     * is returned.
     */
    public static LandingSite findHelicopterLandingSite(ServerLevel level, BlockPos logicalTarget) {
        // Never returns null: missing input yields a non-grounded site at the origin with yaw 0.
        if (level == null || logicalTarget == null) {
            return new LandingSite(BlockPos.ZERO, false, false, 0.0F);
        }
        if (level.isLoaded(logicalTarget)
                && (level.getBlockEntity(logicalTarget) instanceof HelipadBlockEntity
                || level.getBlockState(logicalTarget).is(ModBlocks.HELIPAD.get()))) {
            float heading = resolveHelipadHeading(level, logicalTarget);
            BlockPos padFeet = logicalTarget.above();
            // The 17 by 17 area above the pad must be level with the pad top and open 8 blocks up.
            // Otherwise the pad is still reported, but as a hover point 7 above the column
            // surface, or 10 above the pad when the column has no usable surface.
            if (isFlatClearArea(level, padFeet, 8, 8, 8, 0)) {
                return new LandingSite(padFeet, true, true, heading);
            }
            BlockPos hoverSurface = surfaceAir(level, logicalTarget.getX(), logicalTarget.getZ(), logicalTarget.getY());
            BlockPos hover = hoverSurface == null ? logicalTarget.above(10) : hoverSurface.above(7);
            return new LandingSite(hover, true, false, heading);
        }

        if (level.isLoaded(logicalTarget)) {
            BlockPos best = null;
            double bestScore = Double.MAX_VALUE;
            // Rings of radius 9 to 24 are sampled every 2 blocks below radius 15 and every 3
            // blocks from there on; once any site exists, the search stops at the end of ring 15
            // or at the end of any later ring.
            for (int radius = 9; radius <= 24; radius++) {
                int step = radius < 15 ? 2 : 3;
                for (int dx = -radius; dx <= radius; dx += step) {
                    for (int dz = -radius; dz <= radius; dz += step) {
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        BlockPos site = surfaceAir(level, logicalTarget.getX() + dx,
                                logicalTarget.getZ() + dz, logicalTarget.getY());
                        // The 25-column sample in isPotentialLandingArea rejects most sites before
                        // the full 19 by 19 check of 361 columns runs.
                        if (site == null || !isPotentialLandingArea(level, site, 9)
                                || !isFlatClearArea(level, site, 9, 9, 8, 0)) {
                            continue;
                        }
                        // Scores like the truck search, but with 7 per block of height difference,
                        // 12 off for road-like ground and 20 off when any side has an open glide
                        // path.
                        double score = site.distSqr(logicalTarget);
                        score += Math.abs(site.getY() - logicalTarget.getY()) * 7.0D;
                        if (isRoadLike(level.getBlockState(site.below()).getBlock())) {
                            score -= 12.0D;
                        }
                        if (hasClearApproach(level, site)) {
                            score -= 20.0D;
                        }
                        if (score < bestScore) {
                            bestScore = score;
                            best = site;
                        }
                    }
                }
                if (best != null && radius >= 15) {
                    break;
                }
            }
            if (best != null) {
                return new LandingSite(best, false, true, yawToward(logicalTarget, best));
            }
        }

        // An unloaded target skips the surface lookup and hovers 10 above the target itself.
        BlockPos hoverSurface = level.isLoaded(logicalTarget)
                ? surfaceAir(level, logicalTarget.getX(), logicalTarget.getZ(), logicalTarget.getY())
                : null;
        BlockPos hover = hoverSurface == null ? logicalTarget.above(10) : hoverSurface.above(7);
        return new LandingSite(hover, false, false, 0.0F);
    }

    @Nullable
    public static BlockPos surfaceAir(ServerLevel level, int x, int z, int referenceY) {
        BlockPos probe = new BlockPos(x, referenceY, z);
        if (!level.isLoaded(probe)) {
            return null;
        }
        // The heightmap gives the first Y above the top motion-blocking non-leaf block, so the
        // result is the air block a vehicle would stand in; empty columns and surfaces within 8 of
        // the build limit are rejected.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        if (y <= level.getMinBuildHeight() || y >= level.getMaxBuildHeight() - 8) {
            return null;
        }
        return new BlockPos(x, y, z);
    }

    public static float resolveHelipadHeading(ServerLevel level, BlockPos pad) {
        Direction best = Direction.NORTH;
        int bestScore = Integer.MIN_VALUE;
        for (Direction direction : HORIZONTAL) {
            int score = 0;
            // Scores the 17 blocks at distances 2 to 18 on the pad's own level, stopping at an
            // unloaded block. A row of 17 white concrete to the east scores 102, and the returned
            // yaw is that of the opposite direction, WEST, which is 90.
            for (int distance = 2; distance <= 18; distance++) {
                BlockPos pos = pad.relative(direction, distance);
                if (!level.isLoaded(pos)) {
                    break;
                }
                Block block = level.getBlockState(pos).getBlock();
                if (block == Blocks.YELLOW_CONCRETE || block == Blocks.WHITE_CONCRETE) {
                    score += 6;
                } else if (block == ModBlocks.APRON.get() || block == ModBlocks.TAXIWAY.get()
                        || block == Blocks.GRAY_CONCRETE || block == Blocks.LIGHT_GRAY_CONCRETE) {
                    score += 3;
                } else if (level.getBlockState(pos).isAir()) {
                    score += 1;
                } else {
                    score -= 2;
                }
            }
            if (score > bestScore) {
                bestScore = score;
                best = direction;
            }
        }
        return best.getOpposite().toYRot();
    }

    private static boolean isFlatClearArea(ServerLevel level, BlockPos center, int halfX, int halfZ,
                                           int clearance, int allowedHeightDelta) {
        // Checks (2*halfX+1) by (2*halfZ+1) columns and stops at the first failure. Each surface
        // must be within allowedHeightDelta of center and rest on solid, dry ground that is not
        // leaves, cactus, magma or a campfire. Each column also needs clearance blocks free of
        // collision and fluid, counted up from center's Y.
        int centerY = center.getY();
        for (int dx = -halfX; dx <= halfX; dx++) {
            for (int dz = -halfZ; dz <= halfZ; dz++) {
                BlockPos column = surfaceAir(level, center.getX() + dx, center.getZ() + dz, centerY);
                if (column == null || Math.abs(column.getY() - centerY) > allowedHeightDelta) {
                    return false;
                }
                BlockPos groundPos = column.below();
                BlockState ground = level.getBlockState(groundPos);
                if (ground.getCollisionShape(level, groundPos).isEmpty()
                        || !ground.getFluidState().isEmpty()
                        || ground.is(BlockTags.LEAVES)
                        || ground.is(Blocks.CACTUS)
                        || ground.is(Blocks.MAGMA_BLOCK)
                        || ground.is(Blocks.CAMPFIRE)
                        || ground.is(Blocks.SOUL_CAMPFIRE)) {
                    return false;
                }
                for (int dy = 0; dy < clearance; dy++) {
                    BlockPos airPos = new BlockPos(column.getX(), centerY + dy, column.getZ());
                    BlockState state = level.getBlockState(airPos);
                    if (!state.getCollisionShape(level, airPos).isEmpty()
                            || !state.getFluidState().isEmpty()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean isPotentialLandingArea(ServerLevel level, BlockPos center, int halfSize) {
        // Samples only a 5 by 5 grid; with halfSize 9 the offsets are -9, -4, 0, 4 and 9, and
        // every sampled surface must match center's height exactly.
        int[] offsets = {-halfSize, -halfSize / 2, 0, halfSize / 2, halfSize};
        int centerY = center.getY();
        for (int dx : offsets) {
            for (int dz : offsets) {
                BlockPos column = surfaceAir(level, center.getX() + dx, center.getZ() + dz, centerY);
                if (column == null || column.getY() != centerY) {
                    return false;
                }
                BlockPos groundPos = column.below();
                BlockState ground = level.getBlockState(groundPos);
                if (ground.getCollisionShape(level, groundPos).isEmpty()
                        || !ground.getFluidState().isEmpty()
                        || ground.is(BlockTags.LEAVES)
                        || ground.is(Blocks.CACTUS)
                        || ground.is(Blocks.MAGMA_BLOCK)
                        || ground.is(Blocks.CAMPFIRE)
                        || ground.is(Blocks.SOUL_CAMPFIRE)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isTruckStandClear(ServerLevel level, BlockPos stand, Direction forward) {
        // The footprint is 7 blocks long along forward and 5 wide across it, with 4 blocks of
        // headroom.
        boolean longitudinalX = forward.getAxis() == Direction.Axis.X;
        return isFlatClearArea(level, stand, longitudinalX ? 3 : 2, longitudinalX ? 2 : 3, 4, 0);
    }

    private static BlockPos findStagingStand(ServerLevel level, BlockPos stand, Direction forward, int referenceY) {
        // Tries 5, then 4, then 3 blocks ahead, so the farthest clear spot is preferred.
        for (int distance = 5; distance >= 3; distance--) {
            BlockPos projected = stand.relative(forward, distance);
            BlockPos candidate = surfaceAir(level, projected.getX(), projected.getZ(), referenceY);
            if (candidate != null && isTruckStandClear(level, candidate, forward)) {
                return candidate;
            }
        }
        return stand;
    }

    private static Direction horizontalDirection(BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        // Picks the dominant horizontal axis, with ties and a zero offset going to X, so an offset
        // of (3, 3) gives EAST.
        if (Math.abs(dx) >= Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static boolean hasClearLineAtCabHeight(ServerLevel level, BlockPos from, BlockPos to) {
        int steps = Math.max(Math.abs(to.getX() - from.getX()), Math.abs(to.getZ() - from.getZ()));
        if (steps <= 1) {
            return true;
        }
        // Samples each intermediate point one block above the interpolated height; from (0,64,0)
        // to (4,64,2) it tests (1,65,0), (2,65,1) and (3,65,1). An unloaded sample counts as
        // blocked.
        for (int i = 1; i < steps; i++) {
            double t = (double) i / (double) steps;
            int x = Mth.floor(Mth.lerp(t, from.getX(), to.getX()));
            int z = Mth.floor(Mth.lerp(t, from.getZ(), to.getZ()));
            int y = Mth.floor(Mth.lerp(t, from.getY(), to.getY())) + 1;
            BlockPos pos = new BlockPos(x, y, z);
            if (!level.isLoaded(pos)
                    || !level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasClearApproach(ServerLevel level, BlockPos site) {
        for (Direction direction : HORIZONTAL) {
            boolean clear = true;
            // Checks six points at distances 5 to 15 in steps of 2, at heights 7, 8, 9, 9, 10 and
            // 11 above the site, tracing a rising path; one fully open direction is enough.
            for (int distance = 5; distance <= 15; distance += 2) {
                BlockPos sample = site.relative(direction, distance).above(6 + (distance / 3));
                if (!level.isLoaded(sample)
                        || !level.getBlockState(sample).getCollisionShape(level, sample).isEmpty()) {
                    clear = false;
                    break;
                }
            }
            if (clear) {
                return true;
            }
        }
        return false;
    }

    private static boolean isRoadLike(Block block) {
        return block == Blocks.GRAY_CONCRETE
                || block == Blocks.LIGHT_GRAY_CONCRETE
                || block == Blocks.BLACK_CONCRETE
                || block == Blocks.SMOOTH_STONE
                || block == Blocks.STONE
                || block == Blocks.GRAVEL
                || block == ModBlocks.APRON.get()
                || block == ModBlocks.TAXIWAY.get();
    }

    private static float yawToward(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        if (dx * dx + dz * dz < 0.001D) {
            return 0.0F;
        }
        // Converts the offset angle to Minecraft yaw, where 0 faces south, so a point due east of
        // from gives -90.
        return (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
    }
}
