/*
 * Toggles a farmer entity's water setting through the shared packet handler base. Validation
 * confirms the id names a farmer within 64 blocks of the sender and tells the player why it fails.
 * Execution flips the setting.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.farmer.FarmerToggleWaterC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.FarmerEntity;

import net.minecraft.world.entity.Entity;

/**
 * Handle toggle water command from client
 */
public class FarmerToggleWaterC2SHandler extends PacketHandlerBase<FarmerToggleWaterC2S> {

    @Override
    protected String getHandlerName() {
        return "FarmerToggleWaterC2S";
    }

    @Override
    protected boolean validate(FarmerToggleWaterC2S msg) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    Entity entity = level.getEntity(msg.id());
                    if (entity instanceof FarmerEntity farmer) {
                        // Distance check
                        if (player.distanceToSqr(farmer) > 4096.0) { // 64 blocks
                            MessageUtil.sendTranslatableError(player,
                                "message.intelligentvillagers.farmer.too_far");
                            return false;
                        }
                        return true;
                    }
                    MessageUtil.sendEntityNotFound(player, "Farmer");
                    return false;
                })
                .validate();
    }

    @Override
    protected void execute(FarmerToggleWaterC2S msg) throws Exception {
        // The entity is looked up again by id at execution. An id that no longer names a farmer
        // raises IllegalStateException rather than being skipped.
        Entity entity = level.getEntity(msg.id());
        if (entity instanceof FarmerEntity farmer) {
            farmer.toggleWater();
        } else {
            throw new IllegalStateException("Farmer entity not found");
        }
    }
}
