package com.fenravan.iv.net.handler;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.net.c2s.restaurant.HireRestaurantWorkerC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.RestaurantBlockEntity;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles a client request to hire a chef or waiter for the restaurant at the sent position, each
 * with its own limit.
 */
public class HireRestaurantWorkerC2SHandler extends PacketHandlerBase<HireRestaurantWorkerC2S> {
    private static final Logger LOGGER = LoggerFactory.getLogger(HireRestaurantWorkerC2SHandler.class);

    @Override
    protected String getHandlerName() {
        return "HireRestaurantWorkerC2S";
    }

    @Override
    protected boolean validate(HireRestaurantWorkerC2S msg) {
        LOGGER.info("[HireRestaurantWorker] Validating request for restaurant at {} as {}", msg.blockPos(), msg.workerType());
        // The player must be within 512 blocks and a restaurant block entity must stand there
        // before execute runs.
        var result = new ValidationPipeline(player)
            .requireInRange(msg.blockPos(), 512.0)
            .requireBlockEntity(msg.blockPos(), RestaurantBlockEntity.class)
            .validate();
        LOGGER.info("[HireRestaurantWorker] Validation result: {}", result);
        return result;
    }

    @Override
    protected void execute(HireRestaurantWorkerC2S msg) throws Exception {
        LOGGER.info("[HireRestaurantWorker] Executing hire request for restaurant at {} as {}", msg.blockPos(), msg.workerType());
        RestaurantBlockEntity restaurant = (RestaurantBlockEntity) level.getBlockEntity(msg.blockPos());
        if (restaurant == null) {
            MessageUtil.sendBlockNotFound(player);
            return;
        }

        // The type is lowercased so "Chef" and "CHEF" match; the lowercased value is also the job
        // name passed to the recruiter.
        String jobType = msg.workerType().toLowerCase();

        // Check if restaurant can hire more workers of this type
        if (jobType.equals("chef")) {
            LOGGER.info("[HireRestaurantWorker] Restaurant found. Chefs: {}/{}", restaurant.getChefCount(), restaurant.getMaxChefs());
            // Equal counts mean full: with 3 of 3 chefs the request is refused.
            if (restaurant.getChefCount() >= restaurant.getMaxChefs()) {
                player.sendSystemMessage(Component.literal("§c[Restaurant] Maximale Anzahl Köche erreicht! Upgrade benötigt."));
                return;
            }
        } else if (jobType.equals("waiter")) {
            LOGGER.info("[HireRestaurantWorker] Restaurant found. Waiters: {}/{}", restaurant.getWaiterCount(), restaurant.getMaxWaiters());
            if (restaurant.getWaiterCount() >= restaurant.getMaxWaiters()) {
                player.sendSystemMessage(Component.literal("§c[Restaurant] Maximale Anzahl Kellner erreicht! Upgrade benötigt."));
                return;
            }
        } else {
            player.sendSystemMessage(Component.literal("§cUnbekannter Arbeitertyp: " + jobType));
            return;
        }

        // Start hiring process
        LOGGER.info("[HireRestaurantWorker] Calling WorkerRecruitmentHelper.hireWorker for {}", jobType);
        // A null result means no citizen was hired; it is logged but the player is not told here.
        CitizenEntity worker = WorkerRecruitmentHelper.hireWorker(player, level, jobType, msg.blockPos(), null);
        if (worker != null) {
            LOGGER.info("[HireRestaurantWorker] Successfully hired citizen {} as {}", worker.getId(), jobType);
        } else {
            LOGGER.warn("[HireRestaurantWorker] WorkerRecruitmentHelper returned null - no available citizen found");
        }
    }
}
