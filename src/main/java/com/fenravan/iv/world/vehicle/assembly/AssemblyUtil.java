package com.fenravan.iv.world.vehicle.assembly;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Source-block steps of vehicle assembly: snapshot a block with its block entity data, check it is
 * unchanged, remove it without drops, and put it back on rollback.
 */
final class AssemblyUtil {
    /**
     * Clients are told, neighbour shapes are left alone and nothing drops: the same flags
     * disassembly uses, so removal and restore mirror each other.
     */
    private static final int FLAGS = 50;

    private AssemblyUtil() {}

    record BlockSnapshot(BlockPos position, BlockState state, @Nullable CompoundTag blockEntityData) {}

    static BlockSnapshot snapshot(ServerLevel level, BlockPos position) {
        BlockPos pos = position.immutable();
        BlockEntity entity = level.getBlockEntity(pos);
        return new BlockSnapshot(pos, level.getBlockState(pos),
                entity == null ? null : entity.saveWithFullMetadata(level.registryAccess()));
    }

    static void requireUnchanged(ServerLevel level, BlockSnapshot snapshot) {
        if (level.getBlockState(snapshot.position()) != snapshot.state()) {
            throw new IllegalStateException("Structure changed since scan at " + snapshot.position());
        }
    }

    static void remove(ServerLevel level, BlockSnapshot snapshot) {
        // The block entity goes first, so its contents are not dropped with the block.
        level.removeBlockEntity(snapshot.position());
        if (!level.setBlock(snapshot.position(), Blocks.AIR.defaultBlockState(), FLAGS)
                && !level.getBlockState(snapshot.position()).isAir()) {
            throw new IllegalStateException("Could not remove vehicle source " + snapshot.position());
        }
    }

    static void restore(ServerLevel level, BlockSnapshot snapshot) {
        if (!level.setBlock(snapshot.position(), snapshot.state(), FLAGS)
                && level.getBlockState(snapshot.position()) != snapshot.state()) {
            throw new IllegalStateException("Could not restore vehicle source " + snapshot.position());
        }
        if (snapshot.blockEntityData() != null) {
            BlockEntity entity = level.getBlockEntity(snapshot.position());
            if (entity != null) {
                entity.loadWithComponents(snapshot.blockEntityData(), level.registryAccess());
                entity.setChanged();
            }
        }
    }
}
