/*
 * Hires a miner for a mine block entity and logs the outcome. validate requires the player to be
 * in range of the position and a MineBlockEntity to be there. execute reads the block entity
 * again, calls WorkerRecruitmentHelper.hireWorker and treats a null citizen as a failed hire.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.net.c2s.mine.MineHireWorkerC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

/**
 * Server handler for Mine worker hire requests.
 * Validates player in range of mine block entity,
 * recruits a citizen from VillagersHome,
 * and sets them to walk to the mine building.
 */
public class MineHireWorkerC2SHandler extends PacketHandlerBase<MineHireWorkerC2S> {

    @Override
    protected String getHandlerName() {
        return "MineHireWorkerC2S";
    }

    @Override
    protected boolean validate(MineHireWorkerC2S msg) {
        return new ValidationPipeline(player)
            .requireInRange(msg.minePos(), 512.0)
            .requireBlockEntity(msg.minePos(), MineBlockEntity.class)
            .validate();
    }

    @Override
    protected void execute(MineHireWorkerC2S msg) throws Exception {
        // Verify block entity still exists
        MineBlockEntity mine = (MineBlockEntity) level.getBlockEntity(msg.minePos());
        // The cast depends on validate having found a MineBlockEntity at this position. The null
        // check covers the block entity being gone by the time execute runs, which is reported to
        // the player and logged.
        if (mine == null) {
            MessageUtil.sendBlockNotFound(player);
            PacketLogger.logValidationError(getHandlerName(), player.getName().getString(),
                "Mine block entity not found at " + msg.minePos());
            return;
        }

        PacketLogger.logPacketSuccess(getHandlerName(), player, "Hiring miner for mine at " + msg.minePos());

        CitizenEntity citizen = WorkerRecruitmentHelper.hireWorker(player, level, "miner", msg.minePos(), null);
        // A null citizen means no one was hired. That case is only logged with a hint about
        // VillagersHome, and the player gets no message from this handler.
        if (citizen != null) {
            PacketLogger.logPacketSuccess(getHandlerName(), player,
                "Citizen " + citizen.getId() + " walking to mine at " + msg.minePos());
        } else {
            PacketLogger.logValidationError(getHandlerName(), player.getName().getString(),
                "Failed to hire citizen for mine at " + msg.minePos() + " - check VillagersHome availability");
        }
    }
}
