package com.fenravan.iv.net.handler;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.net.c2s.bank.HireBankerC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.BankBlockEntity;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a client request to hire a banker for the bank at the sent position; the bank's capacity
 * is checked before a citizen is recruited.
 */
public class HireBankerC2SHandler extends PacketHandlerBase<HireBankerC2S> {
    private static final Logger LOGGER = LoggerFactory.getLogger(HireBankerC2SHandler.class);

    @Override
    protected String getHandlerName() {
        return "HireBankerC2S";
    }

    @Override
    protected boolean validate(HireBankerC2S msg) {
        LOGGER.info("[HireBanker] Validating request for bank at {}", msg.bankPos());
        // The player must be within 512 blocks of the position and a bank block entity must stand
        // there; otherwise execute is not reached.
        var result = new ValidationPipeline(player)
            .requireInRange(msg.bankPos(), 512.0)
            .requireBlockEntity(msg.bankPos(), BankBlockEntity.class)
            .validate();
        LOGGER.info("[HireBanker] Validation result: {}", result);
        return result;
    }

    @Override
    protected void execute(HireBankerC2S msg) throws Exception {
        LOGGER.info("[HireBanker] Executing hire request for bank at {}", msg.bankPos());
        // The cast relies on validate having confirmed the block entity type, so it can still fail
        // only if the block changed between the two steps.
        BankBlockEntity bank = (BankBlockEntity) level.getBlockEntity(msg.bankPos());
        if (bank == null) {
            LOGGER.warn("[HireBanker] Bank block entity not found at {}", msg.bankPos());
            MessageUtil.sendBlockNotFound(player);
            return;
        }

        LOGGER.info("[HireBanker] Bank found. Bankers: {}/{}", bank.getBankerCount(), bank.getCapacity());

        // Check if bank can hire more bankers
        if (bank.getBankerCount() >= bank.getCapacity()) {
            LOGGER.info("[HireBanker] Bank at capacity, cannot hire more");
            player.sendSystemMessage(Component.literal("§c[Bank] Maximale Anzahl Banker erreicht! Upgrade benötigt."));
            return;
        }

        // Start hiring process
        LOGGER.info("[HireBanker] Calling WorkerRecruitmentHelper.hireWorker for banker");
        // A null result means no citizen was hired; only a log line records it and the player gets
        // no message here.
        CitizenEntity worker = WorkerRecruitmentHelper.hireWorker(player, level, "banker", msg.bankPos(), null);
        if (worker != null) {
            LOGGER.info("[HireBanker] Successfully hired citizen {} as banker", worker.getId());
        } else {
            LOGGER.warn("[HireBanker] WorkerRecruitmentHelper returned null - no available citizen found");
        }
    }
}
