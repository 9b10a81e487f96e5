/*
 * Block that sets its own properties instead of taking them: strength 5, metal sounds, and no
 * occlusion, so faces next to it are still drawn.
 */
package com.fenravan.iv.world.level.block.vehicle;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Hebebühne - Wartungs-Station für Fahrzeuge.
 */
public class HebebuehneBlock extends Block {

    public HebebuehneBlock() {
        super(BlockBehaviour.Properties.of()
                .strength(5.0f)
                .sound(SoundType.METAL)
                .noOcclusion());
    }
}
