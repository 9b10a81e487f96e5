/*
 * Hires a builder worker for a builder's hut after checking the player is within 512 blocks and
 * the position holds a BuildersHutBlockEntity. The hire itself is handed to
 * WorkerRecruitmentHelper with the role "builder", the hut position, and null as the last
 * argument.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.net.c2s.builder.BuilderHireWorkerC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

/**
 * Handler for BuilderHireWorkerC2S packet.
 */
public class BuilderHireWorkerC2SHandler extends PacketHandlerBase<BuilderHireWorkerC2S> {
    @Override protected String getHandlerName() { return "BuilderHireWorkerC2S"; }

    @Override
    protected boolean validate(BuilderHireWorkerC2S msg) {
        return new ValidationPipeline(player)
                .requireInRange(msg.hutPos(), 512.0)
                .requireBlockEntity(msg.hutPos(), BuildersHutBlockEntity.class)
                .validate();
    }

    @Override
    protected void execute(BuilderHireWorkerC2S msg) throws Exception {
        var hut = (BuildersHutBlockEntity) level.getBlockEntity(msg.hutPos());
        // The hut is fetched only to abort with a not-found message if it is gone; it is not
        // passed on.
        if (hut == null) { MessageUtil.sendBlockNotFound(player); return; }
        WorkerRecruitmentHelper.hireWorker(player, level, "builder", msg.hutPos(), null);
    }
}
