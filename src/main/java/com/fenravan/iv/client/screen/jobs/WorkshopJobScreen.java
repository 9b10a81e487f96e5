/*
 * Workshop variant of the job screen. The screen key is "workshop", but the one training option it
 * adds uses the type "craftsman" at 350.
 */
package com.fenravan.iv.client.screen.jobs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class WorkshopJobScreen extends BaseJobScreen {
    
    public WorkshopJobScreen(BlockPos jobBlockPos) {
        super(jobBlockPos, "workshop", Component.translatable("screen.intelligentvillagers.job.workshop_title"));
    }
    
    @Override
    protected void initJobButtons() {
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_craftsman").getString(), "craftsman", 350);
    }
    
    @Override
    protected String getJobDisplayName() {
        return Component.translatable("screen.intelligentvillagers.job.workshop_title").getString();
    }
    
    @Override
    protected long getTrainingCost() {
        // The type here is "craftsman", not the screen key "workshop", so checking "workshop"
        // would always return 0.
        if (trainingType.equals("craftsman")) {
            return 350;
        }
        return 0;
    }
}
