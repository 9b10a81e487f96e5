/*
 * Creates a peace offer from the sending player to a player they are at war with. validate
 * requires an active war, non-negative payments and duration, a duration of at most 365 days, and
 * enough balance to cover the one-time payment. execute stores the request with these terms,
 * confirms to the sender, sends the target a mailbox message summarizing the terms and saves all
 * data. No money moves here; the one-time amount is only checked against the balance.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.MessageManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.diplomacy.SendPeaceRequestC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SendPeaceRequestC2SHandler extends PacketHandlerBase<SendPeaceRequestC2S> {

    public static void handlePacket(SendPeaceRequestC2S msg, IPayloadContext ctx) {
        new SendPeaceRequestC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "SendPeaceRequestC2S";
    }

    @Override
    protected boolean validate(SendPeaceRequestC2S msg) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    if (!DiplomacyManager.getWarManager().isAtWar(player.getUUID(), msg.targetPlayer())) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.not_at_war");
                        return false;
                    }
                    return true;
                })
                .custom(() -> {
                    // Zero is allowed for every term, and 365 days is still accepted because only
                    // values above it fail.
                    if (msg.oneTimePayment() < 0 || msg.dailyPayment() < 0 || msg.durationDays() < 0) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.invalid_amounts");
                        return false;
                    }

                    if (msg.durationDays() > 365) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.duration_too_long");
                        return false;
                    }

                    // The balance is checked only when the offer is sent and is not reserved, so
                    // it can be spent before the offer is accepted.
                    if (msg.oneTimePayment() > 0 && !OnlineSafeCurrencyV39.hasBalance(player, msg.oneTimePayment())) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.not_enough_payment",
                                OnlineSafeCurrencyV39.format(msg.oneTimePayment()));
                        return false;
                    }

                    return true;
                })
                .validate();
    }

    @Override
    protected void execute(SendPeaceRequestC2S msg) throws Exception {
        // Argument order is sender, target, one-time payment, daily payment, duration in days, so
        // the sender is the one who pays.
        DiplomacyManager.getWarManager().createPeaceRequest(
                player.getUUID(),
                msg.targetPlayer(),
                msg.oneTimePayment(),
                msg.dailyPayment(),
                msg.durationDays());

        String targetName = DiplomacyManager.getPlayerName(msg.targetPlayer());
        MessageUtil.sendTranslatableSuccess(player, "message.intelligentvillagers.peace.request_sent_to", targetName);

        // Builds the terms summary: a one-time payment of 100 plus 10 daily for 7 days gives
        // "Einmalig: …, Täglich: … für 7 Tage", and with no payments the text is "Keine
        // Zahlungen". A daily payment is listed even when the duration is 0.
        String paymentInfo = "";
        if (msg.oneTimePayment() > 0) {
            paymentInfo += "Einmalig: " + OnlineSafeCurrencyV39.format(msg.oneTimePayment());
        }
        if (msg.dailyPayment() > 0) {
            if (!paymentInfo.isEmpty()) paymentInfo += ", ";
            paymentInfo += "Täglich: " + OnlineSafeCurrencyV39.format(msg.dailyPayment()) + " für " + msg.durationDays() + " Tage";
        }
        if (paymentInfo.isEmpty()) {
            paymentInfo = "Keine Zahlungen";
        }

        DiplomacyManager.getMessageManager().sendMessage(
                player.getUUID(),
                msg.targetPlayer(),
                "Friedensanfrage",
                player.getName().getString() + " bietet Frieden an. Bedingungen: " + paymentInfo,
                MessageManager.MessageType.PEACE_REQUEST);

        ServerLevel level = player.serverLevel();
        VRealismSavedData.saveAll(level);
    }

}
