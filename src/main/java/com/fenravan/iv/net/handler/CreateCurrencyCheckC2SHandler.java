/*
 * Turns part of a player's balance into a currency check item, inside the enqueued server task.
 * The flow has an order: the online economy mode must be off, the amount must be positive and
 * covered by the balance, and a non-public check needs its recipient to be online. Only after
 * these checks is the amount removed and the updated balance sent to the client. The filled check
 * is then created, one blank check in the main hand is consumed if present, and the new item goes
 * to the inventory or is dropped.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.CreateCurrencyCheckC2S;
import com.fenravan.iv.world.item.CurrencyCheckItem;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class CreateCurrencyCheckC2SHandler {
    /**
     * Upper bound on the recipient name in characters; longer input is cut to this length before
     * it is used.
     */
    private static final int MAX_RECIPIENT_NAME = 32;

    public static void handlePacket(final CreateCurrencyCheckC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            Player ctxPlayer = context.player();
            if (!(ctxPlayer instanceof ServerPlayer)) return;
            final ServerPlayer player = (ServerPlayer) ctxPlayer;

            // With the online economy enabled, checks cannot be created at all, and the request
            // ends before any input is read.
            if (OnlineModeManager.isOnlineEconomyEnabled(player.serverLevel())) {
                player.displayClientMessage(Component.literal("§cOnline Mode: Currency Checks sind deaktiviert. Nutze serverseitige Transfers/Market-Funktionen."), true);
                return;
            }

            final long amount = packet.amount();
            String rawName = packet.recipientName();
            if (rawName == null) rawName = "";
            // Truncating comes before the lookup below, so a longer name is searched in its cut
            // form.
            if (rawName.length() > MAX_RECIPIENT_NAME) rawName = rawName.substring(0, MAX_RECIPIENT_NAME);
            // Section signs and line breaks are replaced with spaces, so the name stored on the
            // item cannot carry formatting codes or extra lines.
            final String recipientName = rawName.replace('§', ' ').replace('\n', ' ').replace('\r', ' ');
            final boolean isPublic = packet.isPublic();

            // Zero and negative amounts are rejected before the balance is queried.
            if (amount <= 0) {
                player.displayClientMessage(Component.translatable("item.intelligentvillagers.currency_check.invalid_amount"), true);
                return;
            }

            if (!OnlineSafeCurrencyV39.hasBalance(player, amount)) {
                player.displayClientMessage(Component.translatable("item.intelligentvillagers.currency_check.insufficient_funds", OnlineSafeCurrencyV39.format(amount)), true);
                return;
            }

            UUID recipientUuid = null;
            // Public checks skip the lookup and keep a null recipient UUID; private checks need an
            // exact online name match.
            if (!isPublic) {
                final ServerPlayer recipientPlayer = player.getServer().getPlayerList().getPlayerByName(recipientName);
                if (recipientPlayer == null) {
                    player.displayClientMessage(Component.translatable("item.intelligentvillagers.currency_check.player_not_found", recipientName), true);
                    return;
                }
                recipientUuid = recipientPlayer.getUUID();
            }

            // The balance is taken only after every check has passed, so a rejected request never
            // charges the player.
            OnlineSafeCurrencyV39.removeBalance(player, amount);
            OnlineSafeCurrencyV39.sendBalanceUpdate(player);

            ItemStack check = CurrencyCheckItem.createFilledCheck(player, recipientName, recipientUuid, amount, isPublic);

            ItemStack heldItem = player.getMainHandItem();
            // Only an unfilled check in the main hand is consumed; if none is held, the filled
            // check is still created.
            if (heldItem.getItem() instanceof CurrencyCheckItem && !CurrencyCheckItem.isFilled(heldItem)) {
                heldItem.shrink(1);
            }

            // A full inventory does not lose the check; it is dropped at the player instead.
            if (!player.getInventory().add(check)) {
                player.drop(check, false);
            }

            player.displayClientMessage(Component.translatable("item.intelligentvillagers.currency_check.created", OnlineSafeCurrencyV39.format(amount)), false);
        });
    }
}
