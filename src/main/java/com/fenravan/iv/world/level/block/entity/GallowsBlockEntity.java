/*
 * A gallows form of the execution site: it reports the GALLOWS execution method, a prisoner Y
 * offset of 1.1 and the display name "Galgen", and takes all other behaviour from
 * AbstractExecutionSiteBlockEntity.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity for the gallows execution site.
 */
public class GallowsBlockEntity extends AbstractExecutionSiteBlockEntity {
    public GallowsBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.GALLOWS.get(), pos, blockState);
    }

    @Override
    public Sentence.ExecutionMethod getExecutionMethod() {
        return Sentence.ExecutionMethod.GALLOWS;
    }

    @Override
    protected double getPrisonerOffsetY() {
        return 1.1;
    }

    @Override
    protected String getDisplayName() {
        return "Galgen";
    }
}
