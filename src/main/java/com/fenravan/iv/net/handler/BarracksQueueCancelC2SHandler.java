/*
 * Cancels one queued unit at a barracks and refunds the player. validate checks range and the
 * block entity. execute asks the barracks to remove the entry at the sent index, then credits the
 * configured cost of the unit name it returns.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.config.GameConfig;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.barracks.BarracksQueueCancelC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;

/**
 * Handler for BarracksQueueCancelC2S packet.
 */
public class BarracksQueueCancelC2SHandler extends PacketHandlerBase<BarracksQueueCancelC2S> {
    @Override protected String getHandlerName() { return "BarracksQueueCancelC2S"; }

    @Override
    protected boolean validate(BarracksQueueCancelC2S msg) {
        if (!new ValidationPipeline(player)
                .requireInRange(msg.pos(), 512.0)
                .requireBlockEntity(msg.pos(), BarracksBlockEntity.class)
                .validate()) return false;
        var be = (BarracksBlockEntity) level.getBlockEntity(msg.pos());
        if (be == null) { MessageUtil.sendBlockNotFound(player); return false; }
        return true;
    }

    @Override
    protected void execute(BarracksQueueCancelC2S msg) throws Exception {
        var be = (BarracksBlockEntity) level.getBlockEntity(msg.pos());
        if (be == null) { MessageUtil.sendBlockNotFound(player); return; }
        // cancelAt returns the removed unit's name, or null when nothing was cancelled; in that
        // case nothing is refunded.
        String unit = be.cancelAt(msg.index());
        if (unit == null) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.barracks.cancel_error");
            return;
        }
        // The refund is the unit's configured cost read at cancel time, not a stored purchase
        // price, so a changed config changes the amount returned.
        long refund = GameConfig.UnitCosts.getCost(unit);
        OnlineSafeCurrencyV39.addBalance(player, refund);
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.barracks.cancelled_refund", OnlineSafeCurrencyV39.format(refund));
    }
}
