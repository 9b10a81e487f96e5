/*
 * Rancher variant of the job screen. It sends the key "rancher" and a translated title to the base
 * screen, then adds rancher training priced at 300.
 */
package com.fenravan.iv.client.screen.jobs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class RancherJobScreen extends BaseJobScreen {
    
    public RancherJobScreen(BlockPos jobBlockPos) {
        super(jobBlockPos, "rancher", Component.translatable("screen.intelligentvillagers.job.rancher_title"));
    }
    
    @Override
    protected void initJobButtons() {
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_rancher").getString(), "rancher", 300);
    }
    
    @Override
    protected String getJobDisplayName() {
        return Component.translatable("screen.intelligentvillagers.job.rancher_title").getString();
    }
    
    @Override
    protected long getTrainingCost() {
        // The cost matches the 300 passed to addJobButton. Any other trainingType gives 0, and a
        // null trainingType would throw on equals.
        if (trainingType.equals("rancher")) {
            return 300;
        }
        return 0;
    }
}
