/*
 * Holds the deferred block register for the intelligentvillagers namespace and its one block, a
 * VillagersHomeBlock; BLOCKS must be registered on the mod event bus for the entry to exist.
 */
package com.fenravan.iv.util;

import com.fenravan.iv.world.block.VillagersHomeBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Centralized block registrations.
 */
public final class RegistryHints {
    private RegistryHints() {}

    // Block register for the intelligentvillagers namespace
    public static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(Registries.BLOCK, "intelligentvillagers");

    /**
     * Sets both hardness and blast resistance to 2.0.
     */
    public static final DeferredHolder<Block, Block> VILLAGERS_HOME =
            BLOCKS.register("villagershome_block", () -> new VillagersHomeBlock(BlockBehaviour.Properties.of().strength(2.0f)));
}
