/*
 * Server-side handler that answers a client's request for an auto-sorter's state with an
 * AutoSorterSyncS2C carrying its active flag and stored warehouse position. validate needs the
 * entity id to be an AutoSorterEntity within 64 blocks; execute looks the entity up again and
 * sends the reply only to the requesting player.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.autosorter.AutoSorterRequestSyncC2S;
import com.fenravan.iv.net.s2c.autosorter.AutoSorterSyncS2C;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.AutoSorterEntity;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.world.entity.Entity;

public class AutoSorterRequestSyncC2SHandler extends PacketHandlerBase<AutoSorterRequestSyncC2S> {
    @Override
    protected String getHandlerName() {
        return "AutoSorterRequestSyncC2S";
    }

    @Override
    protected boolean validate(AutoSorterRequestSyncC2S msg) {
        // An unknown entity sends a not-found message, but an out-of-range sorter is refused
        // without one.
        return new ValidationPipeline(this.player)
            .custom(() -> {
                Entity entity = this.level.getEntity(msg.id());
                if (entity instanceof AutoSorterEntity sorter) {
                    // 64-block range check
                    if (this.player.distanceToSqr(sorter) > 64 * 64) return false;
                    return true;
                }
                MessageUtil.sendEntityNotFound(this.player, "AutoSorter");
                return false;
            })
            .validate();
    }

    @Override
    protected void execute(AutoSorterRequestSyncC2S msg) throws Exception {
        Entity entity = this.level.getEntity(msg.id());
        if (entity instanceof AutoSorterEntity sorter) {
            // Reads the warehouse position from the entity's persistent data; CompoundTag.getLong
            // returns 0 when the key is absent.
            long warehouseBlock = sorter.getPersistentData().getLong("iv_warehouse_block");
            this.player.connection.send(new ClientboundCustomPayloadPacket(
                new AutoSorterSyncS2C(msg.id(), sorter.isActive(), warehouseBlock)
            ));
        } else {
            // Reached when the entity is gone or no longer an AutoSorterEntity at execute time.
            throw new IllegalStateException("AutoSorter entity not found");
        }
    }
}
