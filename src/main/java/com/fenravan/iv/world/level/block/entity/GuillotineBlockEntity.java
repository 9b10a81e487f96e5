/*
 * Guillotine variant of the shared execution site block entity; it only supplies the execution
 * method constant, the prisoner's vertical offset and pitch, and the name shown for it.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GuillotineBlockEntity extends AbstractExecutionSiteBlockEntity {

    public GuillotineBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.GUILLOTINE.get(), pos, blockState);
    }

    @Override
    public Sentence.ExecutionMethod getExecutionMethod() {
        return Sentence.ExecutionMethod.GUILLOTINE;
    }

    @Override
    protected double getPrisonerOffsetY() {
        return 0.65;
    }

    @Override
    protected float getPrisonerPitch() {
        return 75.0F;
    }

    @Override
    protected String getDisplayName() {
        // Plain text, not a translation key like the grinding stone's name.
        return "Guillotine";
    }

}
