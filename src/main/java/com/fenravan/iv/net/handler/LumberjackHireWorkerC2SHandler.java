/*
 * Handles a client request to hire a lumberjack for a hut. validate requires the hut position to
 * be within 512 blocks of the player and to hold a LumberjackHutBlockEntity. execute reads that
 * block entity again and passes the player, the level, the "lumberjack" worker type and the hut
 * position to WorkerRecruitmentHelper.hireWorker.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackHireWorkerC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;

/**
 * Handles hiring a worker for the Lumberjack Hut.
 */
public class LumberjackHireWorkerC2SHandler extends PacketHandlerBase<LumberjackHireWorkerC2S> {
    @Override
    protected String getHandlerName() {
        return "LumberjackHireWorkerC2S";
    }

    @Override
    protected boolean validate(LumberjackHireWorkerC2S msg) {
        return new ValidationPipeline(player)
            .requireInRange(msg.hutPos(), 512.0)
            .requireBlockEntity(msg.hutPos(), LumberjackHutBlockEntity.class)
            .validate();
    }

    @Override
    protected void execute(LumberjackHireWorkerC2S msg) throws Exception {
        LumberjackHutBlockEntity hut = (LumberjackHutBlockEntity) level.getBlockEntity(msg.hutPos());
        // If the block entity is gone when execute runs, the player is told the block was not
        // found and the helper is not called.
        if (hut == null) {
            MessageUtil.sendBlockNotFound(player);
            return;
        }
        
        WorkerRecruitmentHelper.hireWorker(player, level, "lumberjack", msg.hutPos(), null);
    }
}
