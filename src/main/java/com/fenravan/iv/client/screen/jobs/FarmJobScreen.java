/*
 * Farm variant of the job screen. It passes the block position, the key "farm" and a translated
 * title to the base screen, then adds one farmer training option and prices it.
 */
package com.fenravan.iv.client.screen.jobs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class FarmJobScreen extends BaseJobScreen {
    
    public FarmJobScreen(BlockPos jobBlockPos) {
        super(jobBlockPos, "farm", Component.translatable("screen.intelligentvillagers.job.farm_title"));
    }
    
    @Override
    protected void initJobButtons() {
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_farmer").getString(), "farmer", 300);
    }
    
    @Override
    protected String getJobDisplayName() {
        return Component.translatable("screen.intelligentvillagers.job.farm_title").getString();
    }
    
    @Override
    protected long getTrainingCost() {
        // Only "farmer" costs 300, matching the figure given to the button above. trainingType
        // must be non-null here, and any other value costs 0.
        if (trainingType.equals("farmer")) {
            return 300;
        }
        return 0;
    }
}
