/*
 * Gives workstation block entities a fixed save and load order: saveAdditional and loadAdditional
 * are final, call the base entity first and then hand the same tag to the subclass hooks.
 * Subclasses therefore write and read only their own fields. The BlockPos helpers store a position
 * under one key as a single packed long.
 */
package com.fenravan.iv.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Basisklasse für einfache Arbeitsstationen.
 * Subklassen speichern ihre eigenen Felder über saveWorkstationData/loadWorkstationData.
 */
public abstract class AbstractSimpleWorkstationBlockEntity extends BlockEntity implements MenuProvider {

    protected AbstractSimpleWorkstationBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    // ── Abstract hooks ────────────────────────────────────────────────────────

    /** Subklasse speichert alle spezifischen Felder in den Tag. */
    protected abstract void saveWorkstationData(CompoundTag tag, HolderLookup.Provider registries);

    /** Subklasse liest alle spezifischen Felder aus dem Tag. */
    protected abstract void loadWorkstationData(CompoundTag tag, HolderLookup.Provider registries);

    // ── Shared BlockPos serialization ─────────────────────────────────────────

    protected final void saveBlockPos(CompoundTag tag, String key, BlockPos pos) {
        // A null position writes no key at all, so a later loadBlockPos for that key returns null
        // again rather than a default position.
        if (pos != null) tag.putLong(key, pos.asLong());
    }

    protected final BlockPos loadBlockPos(CompoundTag tag, String key) {
        // A missing key yields null, so callers must handle an unset position instead of getting
        // the origin.
        if (tag.contains(key)) return BlockPos.of(tag.getLong(key));
        return null;
    }

    // ── Serialization ─────────────────────────────────────────────────────────

    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The base data is written before the subclass fields so that both share one tag; the
        // subclass hook runs last and could overwrite base keys if it reused their names.
        super.saveAdditional(tag, registries);
        saveWorkstationData(tag, registries);
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        loadWorkstationData(tag, registries);
    }
}
