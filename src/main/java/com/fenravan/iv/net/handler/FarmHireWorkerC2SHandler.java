/*
 * Hires a new farmer for a farm block. validate requires the player to be within the pipeline's
 * 512.0 range of the farm position and the block there to be a FarmBlockEntity. execute fetches
 * the block entity again and then passes the player, level, the "farmer" role and the farm
 * position to WorkerRecruitmentHelper, with null as the final argument.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.net.c2s.farm.FarmHireWorkerC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;

/**
 * Handles requests to hire workers for farm blocks.
 * Uses WorkerRecruitmentHelper and ValidationPipeline.
 */
public class FarmHireWorkerC2SHandler extends PacketHandlerBase<FarmHireWorkerC2S> {

    @Override
    protected String getHandlerName() {
        return "FarmHireWorkerC2S";
    }

    @Override
    protected boolean validate(FarmHireWorkerC2S msg) {
        return new ValidationPipeline(player)
                .requireInRange(msg.farmPos(), 512.0)
                .requireBlockEntity(msg.farmPos(), FarmBlockEntity.class)
                .validate();
    }

    @Override
    protected void execute(FarmHireWorkerC2S msg) throws Exception {
        // Block entity existence verified in validate() via pipeline
        FarmBlockEntity farm = (FarmBlockEntity) level.getBlockEntity(msg.farmPos());
        // The fetched farm is used only for this presence check. When the block entity is missing,
        // the player gets the block-not-found message and no hire is attempted.
        if (farm == null) {
            MessageUtil.sendBlockNotFound(player);
            return;
        }

        // Hire through the recruitment helper
        WorkerRecruitmentHelper.hireWorker(
                player,
                level,
                "farmer",
                msg.farmPos(),
                null
        );
    }
}
