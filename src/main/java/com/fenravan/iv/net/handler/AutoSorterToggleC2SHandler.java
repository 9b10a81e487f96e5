/*
 * Server-side handler that flips an auto-sorter's active state for a player within 64 blocks and
 * sends that player an AutoSorterSyncS2C with the new state. Unlike the sync request, an
 * out-of-range sorter here gets a translatable too-far message, and a missing entity gets a
 * not-found message.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.autosorter.AutoSorterToggleC2S;
import com.fenravan.iv.net.s2c.autosorter.AutoSorterSyncS2C;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.AutoSorterEntity;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.world.entity.Entity;

public class AutoSorterToggleC2SHandler extends PacketHandlerBase<AutoSorterToggleC2S> {
    @Override
    protected String getHandlerName() {
        return "AutoSorterToggleC2S";
    }

    @Override
    protected boolean validate(AutoSorterToggleC2S msg) {
        return new ValidationPipeline(this.player)
            .custom(() -> {
                Entity entity = this.level.getEntity(msg.id());
                if (entity instanceof AutoSorterEntity sorter) {
                    // 64-block range check (64 * 64 = 4096 blocks squared)
                    if (this.player.distanceToSqr(sorter) > 64 * 64) {
                        MessageUtil.sendTranslatableError(this.player, "message.intelligentvillagers.autosorter.too_far");
                        return false;
                    }
                    return true;
                }
                MessageUtil.sendEntityNotFound(this.player, "AutoSorter");
                return false;
            })
            .validate();
    }

    @Override
    protected void execute(AutoSorterToggleC2S msg) throws Exception {
        Entity entity = this.level.getEntity(msg.id());
        if (entity instanceof AutoSorterEntity sorter) {
            // Toggling comes first so the isActive value in the sync packet is the new state.
            sorter.toggle();

            // Read from the same persistent-data key as the sync request; CompoundTag.getLong
            // gives 0 when no warehouse is stored.
            long warehouseBlock = sorter.getPersistentData().getLong("iv_warehouse_block");

            this.player.connection.send(new ClientboundCustomPayloadPacket(
                new AutoSorterSyncS2C(sorter.getId(), sorter.isActive(), warehouseBlock)
            ));
        } else {
            // Reached when the entity is gone or no longer an AutoSorterEntity at execute time.
            throw new IllegalStateException("AutoSorter entity not found");
        }
    }
}
