/*
 * Offers three training choices at a job block: soldier, archer and crossbow, priced 500, 750 and
 * 1000. It feeds them into BaseJobScreen's grid and gives the modal the matching cost for
 * whichever choice was clicked.
 */
package com.fenravan.iv.client.screen.jobs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Barracks-specific job screen for soldier training
 */
public class BarracksJobScreen extends BaseJobScreen {

    public BarracksJobScreen(BlockPos jobBlockPos) {
        super(jobBlockPos, "barracks",
                Component.translatable("screen.intelligentvillagers.job.barracks_title"));
    }

    @Override
    protected void initJobButtons() {
        // Training options: soldier, archer, crossbow
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_soldier").getString(), "soldier", 500L);
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_archer").getString(), "archer", 750L);
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_crossbow").getString(), "crossbow", 1000L);
    }

    @Override
    protected String getJobDisplayName() {
        return Component.translatable("screen.intelligentvillagers.job.barracks_title").getString();
    }

    @Override
    protected long getTrainingCost() {
        // The modal reads its cost here rather than from the stored button cost, so these numbers
        // must match initJobButtons. An unknown type yields 0.
        switch (trainingType) {
            case "soldier": return 500L;
            case "archer": return 750L;
            case "crossbow": return 1000L;
            default: return 0L;
        }
    }
}
