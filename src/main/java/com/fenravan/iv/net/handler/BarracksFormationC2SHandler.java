/*
 * Cycles the formation of every soldier at a barracks that the requesting player owns. validate
 * requires the player to be in range and a barracks block entity at the position. execute reads
 * the current formation from the first owned soldier it finds and advances it once with
 * FormationType.next. It then writes the result to all owned soldiers and to each named group they
 * belong to, so soldiers that had differing formations all end up with the same one.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.barracks.BarracksFormationC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.group.SoldierGroupManager;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;
import com.fenravan.iv.world.soldier.FormationType;

import java.util.UUID;

/**
 * Handler for BarracksFormationC2S packet.
 */
public class BarracksFormationC2SHandler extends PacketHandlerBase<BarracksFormationC2S> {
    @Override protected String getHandlerName() { return "BarracksFormationC2S"; }

    @Override
    protected boolean validate(BarracksFormationC2S msg) {
        return new ValidationPipeline(player)
                .requireInRange(msg.pos(), 512.0)
                .requireBlockEntity(msg.pos(), BarracksBlockEntity.class)
                .validate();
    }

    @Override
    protected void execute(BarracksFormationC2S msg) throws Exception {
        var barracks = (BarracksBlockEntity) level.getBlockEntity(msg.pos());
        if (barracks == null) { MessageUtil.sendBlockNotFound(player); return; }

        // Determine current formation from the first soldier owned by the player
        FormationType currentFormation = FormationType.LINE;
        for (UUID id : barracks.getSoldierIds()) {
            var entity = level.getEntity(id);
            // Ids that resolve to no entity, to another kind of entity, or to another player's
            // soldier are skipped.
            if (entity instanceof BaseSoldierEntity soldier &&
                    player.getUUID().equals(soldier.getOwnerUUID())) {
                currentFormation = soldier.getFormation();
                break;
            }
        }
        FormationType nextFormation = FormationType.next(currentFormation);

        int count = 0;
        for (UUID id : barracks.getSoldierIds()) {
            var entity = level.getEntity(id);
            if (entity instanceof BaseSoldierEntity soldier &&
                    player.getUUID().equals(soldier.getOwnerUUID())) {
                soldier.setFormation(nextFormation);
                // Also update group if set
                String groupName = soldier.getGroupName();
                if (groupName != null && !groupName.isBlank()) {
                    // The group formation is set once for each soldier in that group, each time
                    // with the same value.
                    SoldierGroupManager.setGroupFormation(player.getUUID(), groupName, nextFormation);
                }
                count++;
            }
        }
        // When the player owns no soldiers here, the handler sends an error and logs no success.
        if (count == 0) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.no_soldiers_found");
            return;
        }
        PacketLogger.logPacketSuccess("BarracksFormationC2S", player, "Cycled " + count + " soldiers to formation: " + nextFormation.name());
        MessageUtil.sendTranslatableInfo(player, "message.intelligentvillagers.barracks.formation_changed", nextFormation.name());
    }
}
