/*
 * Training screen for a warehouse job block offering transporter, sorter and autosorter at 250,
 * 300 and 400. Its three buttons fill one row of BaseJobScreen's grid, and the cost lookup
 * supplies the price shown in the citizen modal for the clicked type.
 */
package com.fenravan.iv.client.screen.jobs;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Warehouse-specific job screen with transporter, sorter, and autosorter jobs
 */
public class EnhancedWarehouseJobScreen extends BaseJobScreen {

    public EnhancedWarehouseJobScreen(BlockPos jobBlockPos) {
        super(jobBlockPos, "warehouse",
                Component.translatable("screen.intelligentvillagers.job.warehouse_title"));
    }

    @Override
    protected void initJobButtons() {
        // Training options: transporter, sorter, autosorter
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_transporter").getString(), "transporter", 250L);
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_sorter").getString(), "sorter", 300L);
        addJobButton(Component.translatable("screen.intelligentvillagers.job.train_autosorter").getString(), "autosorter", 400L);
    }

    @Override
    protected String getJobDisplayName() {
        return Component.translatable("screen.intelligentvillagers.job.warehouse_title").getString();
    }

    @Override
    protected long getTrainingCost() {
        // Keyed by the internal ids passed to addJobButton; the prices must match there, since the
        // modal reads only this method. Unknown ids cost 0.
        switch (trainingType) {
            case "transporter": return 250L;
            case "sorter": return 300L;
            case "autosorter": return 400L;
            default: return 0L;
        }
    }
}
