package com.fenravan.iv.pathfinding;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Spatial safety probe for gravity-block exposure.
 *
 * Inspects the actual movement/excavation swath: every column above it is scanned up to the surface for
 * gravity blocks (sand, gravel, ...) until the first solid ceiling, and falling block entities around it
 * are checked against those ceilings.
 *
 * Contiguous sand over a cave floor is a STATIC gravity-material obstruction, not an entity. UNKNOWN is
 * returned only when the region cannot be inspected.
 *
 * Performance contract:
 *   - loaded-chunk-only inspection through getChunkNow();
 *   - direct linear columns only after every chunk is loaded;
 *   - FallingBlockEntity search one block wider than the body horizontally; each entity's path is
 *     extended by two ticks of motion, with one block of vertical slack below each ceiling.
 */
public final class FallingMaterialSafety {

    private FallingMaterialSafety() {}

    public enum Kind {
        CLEAR,
        STATIC_MATERIAL,
        ACTIVE_FALL,
        /** Unloaded, off-thread, invalid, undecidable, or uninspectably long column. */
        UNKNOWN
    }

    public record Result(Kind kind, @Nullable BlockPos obstruction) {
        public boolean clear() { return kind == Kind.CLEAR; }
    }

    private static final Result CLEAR = new Result(Kind.CLEAR, null);
    private static final Result UNKNOWN = new Result(Kind.UNKNOWN, null);

    /** Inspect the swept body of a worker moving to (or standing in) {@code target}. */
    public static Result movement(ServerLevel level, Entity worker, @Nullable BlockPos target) {
        if (target == null) return UNKNOWN;
        AABB body = worker.getBoundingBox();
        // Moves the body so its feet are centred on target's block, keeping the worker's size.
        AABB destination = body.move(target.getX() + 0.5D - worker.getX(),
                target.getY() - worker.getY(), target.getZ() + 0.5D - worker.getZ());
        // The union of start and destination boxes covers the full straight-line swath.
        AABB sweep = body.minmax(destination);
        // Start above the higher floor so the blocks stood on are not taken as ceilings.
        return inspect(level, sweep, Mth.ceil(Math.max(body.minY, destination.minY) - 1.0E-7D));
    }

    /** Inspect the column above a worker's body standing at {@code feet}. */
    public static Result excavation(ServerLevel level, Entity worker, @Nullable BlockPos feet) {
        if (feet == null) return UNKNOWN;
        AABB body = worker.getBoundingBox().move(feet.getX() + 0.5D - worker.getX(),
                feet.getY() - worker.getY(), feet.getZ() + 0.5D - worker.getZ());
        // Start at the first block above the one containing the top of the body.
        return inspect(level, body, Mth.floor(body.maxY - 1.0E-7D) + 1);
    }

    static Result inspect(ServerLevel level, AABB body, int firstY) {
        // Rejects off-thread calls, non-finite or empty boxes, and swaths wider than 8 or taller
        // than 4 blocks, keeping the column scan bounded.
        if (!level.getServer().isSameThread() || !Double.isFinite(body.minX) || !Double.isFinite(body.minY)
                || !Double.isFinite(body.minZ) || !Double.isFinite(body.maxX)
                || !Double.isFinite(body.maxY) || !Double.isFinite(body.maxZ) || body.maxX <= body.minX
                || body.maxZ <= body.minZ || body.maxY <= body.minY
                || body.maxX - body.minX > 8.0D || body.maxZ - body.minZ > 8.0D
                || body.maxY - body.minY > 4.0D || firstY < level.getMinBuildHeight()
                || firstY >= level.getMaxBuildHeight() || !level.getWorldBorder().isWithinBounds(body)) {
            return UNKNOWN;
        }
        // The epsilons keep faces lying exactly on block edges from pulling in the neighbouring
        // column.
        int minX = Mth.floor(body.minX + 1.0E-7D), maxX = Mth.floor(body.maxX - 1.0E-7D);
        int minZ = Mth.floor(body.minZ + 1.0E-7D), maxZ = Mth.floor(body.maxZ - 1.0E-7D);
        for (int x = minX >> 4; x <= maxX >> 4; x++) {
            for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                // Every chunk is checked before any block is read, so a partly loaded swath
                // reports UNKNOWN instead of a partial answer.
                if (level.getChunkSource().getChunkNow(x, z) == null) return UNKNOWN;
            }
        }

        int xCount = maxX - minX + 1, zCount = maxZ - minZ + 1;
        int[] ceilingY = new int[xCount * zCount];
        // Columns with no solid ceiling keep the max build height, so a falling entity anywhere
        // above still counts.
        Arrays.fill(ceilingY, level.getMaxBuildHeight());
        BlockPos staticMaterial = null;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) return UNKNOWN;
            int top = Math.min(level.getMaxBuildHeight() - 1,
                    chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15));
            // A surface far above firstY is treated as uninspectable rather than scanned.
            if ((long) top - firstY > 4096L) return UNKNOWN;
            for (int y = firstY; y <= top; y++) {
                BlockPos cell = new BlockPos(x, y, z);
                BlockState state = level.getBlockState(cell);
                if (state.getBlock() instanceof FallingBlock) {
                    // Keeps the lowest gravity block found across all columns.
                    if (staticMaterial == null || y < staticMaterial.getY()) staticMaterial = cell;
                    break;
                }
                // The first non-free block is the ceiling; gravity material above it cannot fall
                // into the swath.
                if (!FallingBlock.isFree(state)) { ceilingY[(x - minX) * zCount + z - minZ] = y; break; }
            }
        }

        // Falling entities within one block horizontally; their path covers two ticks of motion.
        AABB nearby = new AABB(body.minX - 1.0D, body.minY, body.minZ - 1.0D,
                body.maxX + 1.0D, level.getMaxBuildHeight(), body.maxZ + 1.0D);
        for (var falling : level.getEntitiesOfClass(FallingBlockEntity.class, nearby,
                entity -> entity.isAlive() && !entity.isRemoved())) {
            // Example: an entity falling 0.5 per tick has its box stretched 1 block further down.
            AABB threat = falling.getBoundingBox().minmax(falling.getBoundingBox()
                    .move(falling.getDeltaMovement().scale(2.0D)));
            if (threat.maxY <= body.minY) continue;
            for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++)
                if (threat.maxX > x && threat.minX < x + 1 && threat.maxZ > z && threat.minZ < z + 1
                        && threat.minY < ceilingY[(x - minX) * zCount + z - minZ] + 1.0D) {
                    return new Result(Kind.ACTIVE_FALL, falling.blockPosition());
                }
        }
        // An active fall takes priority over static material found in the same swath.
        return staticMaterial == null ? CLEAR : new Result(Kind.STATIC_MATERIAL, staticMaterial);
    }
}
