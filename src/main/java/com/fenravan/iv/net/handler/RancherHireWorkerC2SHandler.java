/*
 * Hires a rancher worker for a ranch block after a validation pipeline checks that the ranch
 * position is within range 512.0 and holds a RancherBlockEntity.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.net.c2s.rancher.RancherHireWorkerC2S;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;

public class RancherHireWorkerC2SHandler extends PacketHandlerBase<RancherHireWorkerC2S> {

    @Override
    protected String getHandlerName() {
        return "RancherHireWorkerC2S";
    }

    @Override
    protected boolean validate(RancherHireWorkerC2S msg) {
        return new ValidationPipeline(player)
            .requireInRange(msg.ranchPos(), 512.0)
            .requireBlockEntity(msg.ranchPos(), RancherBlockEntity.class)
            .validate();
    }

    @Override
    protected void execute(RancherHireWorkerC2S msg) throws Exception {
        // Hire a rancher and assign them to this ranch block
        RancherBlockEntity ranch = (RancherBlockEntity) level.getBlockEntity(msg.ranchPos());
        // The helper gets the worker kind "rancher" and the ranch position, which links the new
        // worker to this ranch; the last argument is null.
        WorkerRecruitmentHelper.hireWorker(player, level, "rancher", msg.ranchPos(), null);
    }
}
