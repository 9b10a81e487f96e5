/*
 * Handles a player's answer to a peace request they received, looking up the pending request from
 * the named sender among the requests addressed to them. On accept it collects any one-time
 * payment, marks the request accepted, schedules daily payments, clears the enemy link both ways,
 * notifies both players and saves. On reject it marks the request rejected, notifies both sides
 * and saves. validate and execute each run the same lookup, and a one-time payment is sent back if
 * the acceptance then returns null.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.MessageManager;
import com.fenravan.iv.diplomacy.WarManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.diplomacy.RespondToPeaceRequestC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.validation.ValidationPipeline;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.LoggerFactory;

public class RespondToPeaceRequestC2SHandler extends PacketHandlerBase<RespondToPeaceRequestC2S> {

    /**
     * Creates a new handler for every packet and passes the message and context to handle.
     */
    public static void handlePacket(RespondToPeaceRequestC2S msg, IPayloadContext ctx) {
        new RespondToPeaceRequestC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() {
        return "RespondToPeaceRequestC2S";
    }

    @Override
    protected boolean validate(RespondToPeaceRequestC2S msg) {
        return new ValidationPipeline(player)
                .custom(() -> {
                    // Only requests addressed to the responding player are searched, matched by
                    // sender UUID; if that sender has several, findFirst takes whichever the list
                    // yields first.
                    Optional<WarManager.PeaceRequest> peaceRequest = DiplomacyManager.getWarManager()
                            .getPeaceRequests(player.getUUID()).stream()
                            .filter(r -> r.getFrom().equals(msg.fromPlayer()))
                            .findFirst();

                    if (peaceRequest.isEmpty()) {
                        MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.no_request");
                        return false;
                    }
                    return true;
                })
                .validate();
    }

    @Override
    protected void execute(RespondToPeaceRequestC2S msg) throws Exception {
        // The same lookup is run again instead of reusing the one from validate, so a request that
        // is gone by now still ends with an error message rather than a failed get().
        Optional<WarManager.PeaceRequest> optionalRequest = DiplomacyManager.getWarManager()
                .getPeaceRequests(player.getUUID()).stream()
                .filter(r -> r.getFrom().equals(msg.fromPlayer()))
                .findFirst();

        if (optionalRequest.isEmpty()) {
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.accept_failed");
            return;
        }

        WarManager.PeaceRequest request = optionalRequest.get();

        // The request's sender is the payer and the responder is the payee, both for the one-time
        // and the daily payments below.
        if (msg.accept()) {
            // The payment is taken before acceptance, so a failed transfer returns early and
            // leaves the request pending; zero or negative amounts skip the transfer entirely.
            if (request.getOneTimePayment() > 0) {
                boolean paid = OnlineSafeCurrencyV39.transferBalance(
                        request.getFrom(), request.getTo(), request.getOneTimePayment(), "PEACE_TREATY_PAYMENT");
                if (!paid) {
                    MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.accept_failed");
                    return;
                }
            }

            // Acceptance goes by request id; a null result means nothing was accepted, and the
            // else branch then undoes the payment made just above.
            WarManager.PeaceRequest acceptedRequest = DiplomacyManager.getWarManager().acceptPeaceRequest(request.getId());

            if (acceptedRequest != null) {
                // Daily payments need both a positive amount and a positive duration, so 50 per
                // day for 0 days creates no payment.
                if (acceptedRequest.getDailyPayment() > 0 && acceptedRequest.getDurationDays() > 0) {
                    DiplomacyManager.getPaymentManager().createPayment(
                            acceptedRequest.getFrom(),
                            acceptedRequest.getTo(),
                            acceptedRequest.getDailyPayment(),
                            acceptedRequest.getDurationDays(),
                            "Peace Treaty");
                }

                // Both orderings are removed so neither player keeps the other as an enemy.
                DiplomacyManager.removeEnemy(acceptedRequest.getFrom(), acceptedRequest.getTo());
                DiplomacyManager.removeEnemy(acceptedRequest.getTo(), acceptedRequest.getFrom());

                String fromName = DiplomacyManager.getPlayerName(acceptedRequest.getFrom());
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.peace.accepted", fromName), false);

                // The mailbox message goes from the responder to the original sender; its body is
                // the responder's name followed by a marker tag.
                DiplomacyManager.getMessageManager().sendMessage(
                        player.getUUID(),
                        acceptedRequest.getFrom(),
                        "Peace Accepted",
                        player.getName().getString() + " [PEACE_ACCEPTED]",
                        MessageManager.MessageType.PEACE_ACCEPTED);

                // Saved only after a successful acceptance; the failure branch changes no
                // diplomacy state and does not save.
                ServerLevel level = player.serverLevel();
                VRealismSavedData.saveAll(level);
            } else {
                // Sends the one-time amount back from responder to sender; if that transfer fails,
                // only a warning is logged and the money stays with the responder.
                if (request.getOneTimePayment() > 0) {
                    boolean rolledBack = OnlineSafeCurrencyV39.transferBalance(
                            request.getTo(), request.getFrom(), request.getOneTimePayment(), "PEACE_TREATY_PAYMENT_ROLLBACK");
                    if (!rolledBack) {
                        LoggerFactory.getLogger(RespondToPeaceRequestC2SHandler.class)
                                .warn("Peace payment rollback failed for request ID: {} amount: {}", request.getId(), request.getOneTimePayment());
                    }
                }

                MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.accept_failed");
                LoggerFactory.getLogger(RespondToPeaceRequestC2SHandler.class)
                        .warn("Peace request acceptance returned null for request ID: {} from player {}",
                                request.getId(), request.getFrom());
            }
        } else {
            // Rejection moves no money, and the confirmation to the responder is sent through the
            // error-styled message helper.
            DiplomacyManager.getWarManager().rejectPeaceRequest(request.getId());

            String fromName = DiplomacyManager.getPlayerName(request.getFrom());
            MessageUtil.sendTranslatableError(player, "message.intelligentvillagers.peace.rejected", fromName);

            DiplomacyManager.getMessageManager().sendMessage(
                    player.getUUID(),
                    request.getFrom(),
                    "Peace Rejected",
                    player.getName().getString() + " [PEACE_REJECTED]",
                    MessageManager.MessageType.PEACE_REJECTED);

            ServerLevel level = player.serverLevel();
            VRealismSavedData.saveAll(level);
        }
    }

}
