/*
 * Mine variant of the job screen. It gives the base screen the key "mine" and a translated title,
 * and offers miner training at a higher price than the farm screen.
 */
package com.fenravan.iv.client.screen.jobs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class MineJobScreen extends BaseJobScreen {
    
    public MineJobScreen(BlockPos jobBlockPos) {
        super(jobBlockPos, "mine", Component.translatable("screen.intelligentvillagers.job.mine_title"));
    }
    
    @Override
    protected void initJobButtons() {
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_miner").getString(), "miner", 400);
    }
    
    @Override
    protected String getJobDisplayName() {
        return Component.translatable("screen.intelligentvillagers.job.mine_title").getString();
    }
    
    @Override
    protected long getTrainingCost() {
        // The 400 must stay in step with the button's cost. A non-"miner" trainingType yields 0,
        // and trainingType must be non-null.
        if (trainingType.equals("miner")) {
            return 400;
        }
        return 0;
    }
}
