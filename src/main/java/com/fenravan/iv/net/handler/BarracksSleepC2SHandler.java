/*
 * Toggles a sleep order for all of the requesting player's soldiers at a barracks. validate checks
 * range and a barracks block entity. execute first scans for any owned soldier already under a
 * sleep order, then sets every owned soldier to the opposite state. It finishes by reporting which
 * way the toggle went.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.barracks.BarracksSleepC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;

import java.util.UUID;

/**
 * Handler for BarracksSleepC2S packet.
 */
public class BarracksSleepC2SHandler extends PacketHandlerBase<BarracksSleepC2S> {
    @Override protected String getHandlerName() { return "BarracksSleepC2S"; }

    @Override
    protected boolean validate(BarracksSleepC2S msg) {
        return new ValidationPipeline(player)
                .requireInRange(msg.pos(), 512.0)
                .requireBlockEntity(msg.pos(), BarracksBlockEntity.class)
                .validate();
    }

    @Override
    protected void execute(BarracksSleepC2S msg) throws Exception {
        var barracks = (BarracksBlockEntity) level.getBlockEntity(msg.pos());
        if (barracks == null) { MessageUtil.sendBlockNotFound(player); return; }

        // If any owned soldier has a sleep order, wake all; otherwise order all to sleep
        boolean anySleeping = false;
        for (UUID id : barracks.getSoldierIds()) {
            var entity = level.getEntity(id);
            if (entity instanceof BaseSoldierEntity soldier &&
                    player.getUUID().equals(soldier.getOwnerUUID()) &&
                    soldier.isSleepOrder()) {
                anySleeping = true;
                break;
            }
        }
        boolean newSleepState = !anySleeping;
        int count = 0;
        for (UUID id : barracks.getSoldierIds()) {
            var entity = level.getEntity(id);
            // Soldiers owned by other players, and ids with no matching soldier entity, are left
            // unchanged and are not counted.
            if (entity instanceof BaseSoldierEntity soldier &&
                    player.getUUID().equals(soldier.getOwnerUUID())) {
                soldier.setSleepOrder(newSleepState);
                count++;
            }
        }
        // When the player owns no soldiers here, an error is sent instead of a status message.
        if (count == 0) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.no_soldiers_found");
            return;
        }
        String statusKey = newSleepState ? "message.intelligentvillagers.barracks.sleep_on" : "message.intelligentvillagers.barracks.sleep_off";
        MessageUtil.sendTranslatableInfo(player, statusKey);
    }
}
