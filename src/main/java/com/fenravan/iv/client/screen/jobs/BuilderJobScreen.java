/*
 * Training screen for a builder job block with a single option, builder, costing 350, which
 * BaseJobScreen draws as a one-cell grid.
 */
package com.fenravan.iv.client.screen.jobs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Builder-specific job screen (single job type)
 */
public class BuilderJobScreen extends BaseJobScreen {

    public BuilderJobScreen(BlockPos jobBlockPos) {
        super(jobBlockPos, "builder",
                Component.translatable("screen.intelligentvillagers.job.builder_title"));
    }

    @Override
    protected void initJobButtons() {
        // Training option: builder
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_builder").getString(), "builder", 350L);
    }

    @Override
    protected String getJobDisplayName() {
        return Component.translatable("screen.intelligentvillagers.job.builder_title").getString();
    }

    @Override
    protected long getTrainingCost() {
        // Must match the 350 passed to addJobButton, since the modal shows this value; any other
        // type yields 0.
        if (trainingType.equals("builder")) return 350L;
        return 0L;
    }
}
