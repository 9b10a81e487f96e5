package com.fenravan.iv.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Utility class for safely handling BlockPos objects and reducing null checks.
 * Provides null-safe wrapper methods for common BlockPos operations.
 * 
 * This class helps prevent NullPointerExceptions and reduces the need for
 * defensive null checking throughout the codebase.
 */
public class BlockPosValidator {
    
    /**
     * Safely reads a BlockPos from a FriendlyByteBuf with validation.
     * 
     * @param buf The RegistryFriendlyByteBuf to read from
     * @return The BlockPos, or BlockPos.ZERO if invalid/unreadable
     */
    public static BlockPos readBlockPosOrZero(RegistryFriendlyByteBuf buf) {
        // A packed BlockPos is one 8-byte long, so a shorter buffer cannot hold one. With fewer
        // bytes nothing is consumed and ZERO is returned.
        if (buf == null || buf.readableBytes() < 8) {
            return BlockPos.ZERO;
        }
        return buf.readBlockPos();
    }
    
    /**
     * Safely reads a BlockPos from a FriendlyByteBuf with null fallback.
     * 
     * @param buf The RegistryFriendlyByteBuf to read from
     * @return The BlockPos, or null if buffer is invalid or unreadable
     */
    public static BlockPos readBlockPosOrNull(RegistryFriendlyByteBuf buf) {
        // This is the same 8-byte check, but it reports a short buffer as null instead of ZERO.
        if (buf == null || buf.readableBytes() < 8) {
            return null;
        }
        return buf.readBlockPos();
    }
    
    /**
     * Checks if a BlockPos is valid (not null and not ZERO).
     * 
     * @param pos The BlockPos to validate
     * @return true if the BlockPos is valid, false otherwise
     */
    public static boolean isValid(BlockPos pos) {
        // BlockPos.ZERO is treated as "unset", so a real block at 0,0,0 also counts as invalid.
        return pos != null && !pos.equals(BlockPos.ZERO);
    }
    
    /**
     * Checks if a BlockPos is empty (null or ZERO).
     * This is the opposite of isValid().
     * 
     * @param pos The BlockPos to check
     * @return true if the BlockPos is empty (null or ZERO), false otherwise
     */
    public static boolean isEmpty(BlockPos pos) {
        return pos == null || pos.equals(BlockPos.ZERO);
    }
    
    /**
     * Compares two BlockPos objects safely, handling nulls.
     * 
     * @param a First BlockPos
     * @param b Second BlockPos
     * @return true if both are null or both are equal
     */
    public static boolean equals(BlockPos a, BlockPos b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return a.equals(b);
    }
    
    /**
     * Gets a BlockPos or returns the default if null.
     * 
     * @param pos The BlockPos to check
     * @param defaultPos The default to return if pos is null
     * @return pos if not null, otherwise defaultPos
     */
    public static BlockPos getOrDefault(BlockPos pos, BlockPos defaultPos) {
        return pos != null ? pos : defaultPos;
    }
    
    /**
     * Reads a BlockPos from NBT with null safety.
     * 
     * @param tag The NBT tag to read from
     * @param key The key to read (e.g., "pos", "workstation")
     * @param defaultPos Default value if reading fails
     * @return The BlockPos, or defaultPos if reading fails
     */
    public static BlockPos readFromNBT(Tag tag, String key, BlockPos defaultPos) {
        // Convert Tag to CompoundTag if possible
        if (tag == null || !(tag instanceof CompoundTag compound)) {
            // A tag that is null or not a CompoundTag gives the default, and no exception is
            // thrown.
            return defaultPos;
        }
        
        if (!compound.contains(key)) {
            return defaultPos;
        }
        
        try {
            // The position is stored as a single packed long, matching writeToNBT below.
            long posLong = compound.getLong(key);
            return BlockPos.of(posLong);
        } catch (NullPointerException e) {
            return defaultPos;
        } catch (Exception e) {
            // Catch any other exceptions during BlockPos reading
            return defaultPos;
        }
    }
    
    /**
     * Writes a BlockPos to NBT with null handling.
     * 
     * @param tag The NBT tag to write to
     * @param key The key to write (e.g., "pos", "workstation")
     * @param pos The BlockPos to write (can be null, defaults to ZERO)
     */
    public static void writeToNBT(Tag tag, String key, BlockPos pos) {
        // Convert Tag to CompoundTag if possible
        if (tag == null || !(tag instanceof CompoundTag compound)) {
            return;
        }
        
        if (pos == null) {
            // A null position is stored as ZERO. When it is read back, isValid reports it as
            // empty.
            pos = BlockPos.ZERO;
        }
        
        compound.putLong(key, pos.asLong());
    }
    
    /**
     * Checks if a BlockPos is within a certain distance of another.
     * 
     * @param center The center position
     * @param target The position to check
     * @param range Maximum distance
     * @return true if target is within range of center
     */
    public static boolean isWithinRange(BlockPos center, BlockPos target, double range) {
        if (center == null || target == null) return false;
        // The range is compared squared, so no square root is taken. For example, a range of 3
        // accepts a squared distance up to 9.
        return center.distSqr(target) <= range * range;
    }
    
    /**
     * Gets the distance between two BlockPositions safely.
     * 
     * @param a First BlockPos
     * @param b Second BlockPos
     * @return Distance between positions, or 0 if either is null
     */
    public static double distance(BlockPos a, BlockPos b) {
        // A null argument gives 0, which cannot be told apart from two equal positions.
        if (a == null || b == null) return 0;
        return Math.sqrt(a.distSqr(b));
    }
    
    /**
     * Writes a BlockPos to a RegistryFriendlyByteBuf with validation.
     * If the BlockPos is null, writes BlockPos.ZERO.
     * 
     * @param buf The buffer to write to
     * @param pos The BlockPos to write (can be null)
     */
    public static void writeBlockPosToBuffer(RegistryFriendlyByteBuf buf, BlockPos pos) {
        // The buffer itself is not checked for null, unlike the read methods.
        if (pos == null) {
            pos = BlockPos.ZERO;
        }
        buf.writeBlockPos(pos);
    }
    
    /**
     * Checks if two block positions are in the same chunk.
     * Useful for optimization and distance checks.
     * 
     * @param a First BlockPos
     * @param b Second BlockPos
     * @return true if both positions are in the same chunk
     */
    public static boolean inSameChunk(BlockPos a, BlockPos b) {
        if (a == null || b == null) return false;
        // An arithmetic shift by 4 divides by 16 and rounds toward negative infinity, so x = -1
        // falls in chunk -1, not chunk 0.
        return (a.getX() >> 4) == (b.getX() >> 4) && 
               (a.getZ() >> 4) == (b.getZ() >> 4);
    }
    
    /**
     * Creates a formatted string for a BlockPos.
     * Handles null and ZERO gracefully for debugging.
     * 
     * @param pos The BlockPos to format
     * @return A formatted string representation
     */
    public static String format(BlockPos pos) {
        if (pos == null) return "[null]";
        if (pos.equals(BlockPos.ZERO)) return "[ZERO]";
        return pos.toShortString();
    }
}
