/*
 * Static guard and validation helpers for positions, block entities and list indexes. checkNotNull
 * and checkState throw on failure, the position and index checks return booleans, and
 * validateIndex only messages the player. isInReachDistance calls isValidBlockPos first, so a null
 * or out-of-range Y fails before any distance math.
 */
package com.fenravan.iv.util;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

public class ValidationUtil {
    /**
     * Squared before comparing with squared distance: 256 * 256 = 65536, so a player 200 blocks
     * away (40000) passes and one 300 blocks away (90000) fails.
     */
    private static final int MAX_BLOCK_DISTANCE = 256;
    private static final int MIN_Y = -64;  // Vanilla minimum world height
    private static final int MAX_Y = 320;  // Vanilla maximum world height
    
    public static <T> T checkNotNull(T ref, String message) {
        if (ref == null) {
            throw new NullPointerException(message);
        }
        return ref;
    }
    
    public static void checkState(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
    
    public static boolean isValidBlockPos(BlockPos pos) {
        if (pos == null) return false;
        // Inclusive bounds on Y only: Y = 320 passes, Y = 321 fails, and X and Z are never
        // limited.
        return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y;
    }
    
    public static boolean isInReachDistance(ServerPlayer player, BlockPos pos) {
        if (!isValidBlockPos(pos)) return false;
        double distance = player.distanceToSqr(pos.getCenter());
        return distance <= (MAX_BLOCK_DISTANCE * MAX_BLOCK_DISTANCE);
    }

    /**
     * Generic block entity type check
     */
    public static <T extends BlockEntity> boolean isBlockEntity(BlockEntity be, Class<T> expected) {
        return be != null && expected.isInstance(be);
    }

    /**
     * Generic block entity retrieval with type safety
     */
    public static <T extends BlockEntity> T getBlockEntity(ServerLevel level, BlockPos pos, Class<T> expected) {
        // Returns null when there is no block entity at pos or it is another type, so callers must
        // null-check the result.
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null && expected.isInstance(be)) {
            return expected.cast(be);
        }
        return null;
    }

    public static boolean isValidIndex(int index, int size) {
        return index >= 0 && index < size;
    }

    public static void validateIndex(ServerPlayer player, int index, int size, String itemName) {
        // Sends a translated error and nothing else: it neither throws nor returns, so the caller
        // still has to stop on its own.
        if (!isValidIndex(index, size)) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.invalid_index", itemName, index, size);
        }
    }

    /**
     * An empty call returns true, and any null element returns false.
     */
    public static boolean areAllValid(BlockPos... positions) {
        for (BlockPos pos : positions) {
            if (!isValidBlockPos(pos)) return false;
        }
        return true;
    }
}
