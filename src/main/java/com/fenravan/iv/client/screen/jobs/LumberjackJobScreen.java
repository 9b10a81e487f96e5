/*
 * Lumberjack variant of the job screen. The base screen gets the key "lumberjack" and a translated
 * title, and this class adds one training option with its price.
 */
package com.fenravan.iv.client.screen.jobs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class LumberjackJobScreen extends BaseJobScreen {
    
    public LumberjackJobScreen(BlockPos jobBlockPos) {
        super(jobBlockPos, "lumberjack", Component.translatable("screen.intelligentvillagers.job.lumberjack_title"));
    }
    
    @Override
    protected void initJobButtons() {
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_lumberjack").getString(), "lumberjack", 300);
    }
    
    @Override
    protected String getJobDisplayName() {
        return Component.translatable("screen.intelligentvillagers.job.lumberjack_title").getString();
    }
    
    @Override
    protected long getTrainingCost() {
        // The type string and the 300 here must match those passed to addJobButton. Any other
        // trainingType, such as "farmer", falls through to 0.
        if (trainingType.equals("lumberjack")) {
            return 300;
        }
        return 0;
    }
}
