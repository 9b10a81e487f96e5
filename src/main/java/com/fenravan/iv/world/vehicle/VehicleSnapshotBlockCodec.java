/*
 * Serializes a vehicle's block map to a fixed-layout byte array and restores it. The layout is a
 * 4-byte block count followed by one 12-byte record per block: a packed 8-byte position, then a
 * 4-byte block-state id. Both directions size the array with
 * VehicleSnapshotLimits.encodedBytesForBlocks. The caller must pass decode the block count it
 * expects, and any disagreement in length or count is rejected.
 */
package com.fenravan.iv.world.vehicle;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class VehicleSnapshotBlockCodec {
    private VehicleSnapshotBlockCodec() {}

    public static byte[] encode(Map<BlockPos, BlockState> blocks) {
        if (blocks == null) {
            throw new IllegalArgumentException("vehicle blocks are null");
        }
        // Sizing throws through encodedBytesForBlocks when the map holds more than MAX_BLOCKS
        // entries; three blocks give 4 + 3 × 12 = 40 bytes, which the loop fills exactly.
        ByteBuffer buffer = ByteBuffer.allocate(VehicleSnapshotLimits.encodedBytesForBlocks(blocks.size()));
        buffer.putInt(blocks.size());
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos position = entry.getKey();
            BlockState state = entry.getValue();
            if (position == null || state == null) {
                throw new IllegalArgumentException("vehicle snapshot contains a null block entry");
            }
            buffer.putLong(position.asLong());
            buffer.putInt(Block.getId(state));
        }
        return buffer.array();
    }

    public static Map<BlockPos, BlockState> decode(byte[] encoded, int expectedBlockCount) {
        if (encoded == null) {
            throw new IllegalArgumentException("vehicle snapshot bytes are null");
        }
        int expectedBytes = VehicleSnapshotLimits.encodedBytesForBlocks(expectedBlockCount);
        // Checking the exact length before reading guarantees that every getInt and getLong below
        // stays inside the array.
        if (encoded.length != expectedBytes) {
            throw new IllegalArgumentException("vehicle snapshot length mismatch: expected "
                    + expectedBytes + ", got " + encoded.length);
        }
        ByteBuffer buffer = ByteBuffer.wrap(encoded);
        int blockCount = buffer.getInt();
        if (blockCount != expectedBlockCount) {
            throw new IllegalArgumentException("vehicle snapshot block count mismatch: expected "
                    + expectedBlockCount + ", got " + blockCount);
        }
        // A capacity of count / 0.75 + 1 avoids rehashing under the default load factor; 100
        // blocks give 134.
        Map<BlockPos, BlockState> blocks = new HashMap<>(Math.max(16, (int) (blockCount / 0.75f) + 1));
        for (int index = 0; index < blockCount; index++) {
            BlockPos position = BlockPos.of(buffer.getLong());
            BlockState state = Block.stateById(buffer.getInt());
            // An id whose lookup returns null is stored as air rather than as a null value.
            blocks.put(position, state != null ? state : Blocks.AIR.defaultBlockState());
        }
        // A repeated position overwrites the earlier entry, so a map smaller than the count means
        // duplicates.
        if (blocks.size() != blockCount) {
            throw new IllegalArgumentException("vehicle snapshot contains duplicate block positions");
        }
        return blocks;
    }
}
