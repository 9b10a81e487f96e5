/*
 * Handles a player's request to pay tribute to another player. A new handler is made per packet
 * and run through the shared pipeline: validate checks that the amount lies between 1 and
 * 1,000,000,000 and that the target is online and not the sender, and execute passes the payment
 * to DiplomacyManager. On success the economy data is saved and the formatted amount is confirmed;
 * on failure a generic error is shown.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.PayTributeC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class PayTributeC2SHandler extends PacketHandlerBase<PayTributeC2S> {

    /**
     * A fresh instance per packet keeps the base class's player and level fields from being shared
     * between requests.
     */
    public static void handlePacket(PayTributeC2S msg, IPayloadContext ctx) {
        new PayTributeC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "PayTributeC2S";
    }

    @Override
    protected boolean validate(PayTributeC2S msg) {
        return new ValidationPipeline(player)
            .custom(() -> {
                // Bounds are inclusive at the top: 0 is rejected, 1,000,000,000 passes, and
                // 1,000,000,001 is rejected.
                if (msg.amount() <= 0) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.tribute.amount_positive");
                    return false;
                }
                if (msg.amount() > 1000000000) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.tribute.amount_too_high", "1,000,000,000");
                    return false;
                }
                return true;
            })
            .custom(() -> {
                // The target is looked up by UUID among online players only, so an offline target
                // is reported as not found.
                ServerPlayer targetPlayer = level.getServer()
                    .getPlayerList().getPlayer(msg.targetPlayer());
                if (targetPlayer == null) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.war.target_not_found");
                    return false;
                }
                // Paying yourself passes the online lookup, since you are online, and is caught
                // here.
                if (msg.targetPlayer().equals(player.getUUID())) {
                    MessageUtil.sendTranslatableError(player,
                        "message.intelligentvillagers.tribute.cannot_pay_self");
                    return false;
                }
                return true;
            })
            .validate();
    }

    @Override
    protected void execute(PayTributeC2S msg) throws Exception {
        // Only a boolean comes back, so the player gets no reason when the payment fails.
        boolean success = DiplomacyManager.payTribute(player, msg.targetPlayer(), msg.amount());

        if (success) {
            ServerLevel level = player.serverLevel();
            // Economy data is saved only after a successful payment.
            com.fenravan.iv.economy.VRealismSavedData.saveAll(level);

            MessageUtil.sendTranslatableSuccess(player,
                "message.intelligentvillagers.tribute.paid",
                com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.format(msg.amount()));
        } else {
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.tribute.payment_failed");
        }
    }
}
