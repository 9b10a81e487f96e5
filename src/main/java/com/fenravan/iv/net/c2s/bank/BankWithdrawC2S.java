/*
 * Handles a player's request to take currency out of a bank block into their carried balance. It
 * runs on the server thread for a server-side player and requires a BankBlockEntity at the sent
 * position and a positive amount. When the online economy is enabled it delegates to
 * EconomyServices. Otherwise it works against the bank's per-player ledger and
 * OnlineSafeCurrencyV39, checking the bank balance and a carry limit of 10,000,000 before moving
 * anything.
 */
package com.fenravan.iv.net.c2s.bank;

import com.google.gson.JsonObject;
import com.fenravan.iv.globalmarket.EconomyServices;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.level.block.entity.BankBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Player withdraws currency from their account at a bank. */
public record BankWithdrawC2S(BlockPos blockPos, long amount) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BankWithdrawC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "bank_withdraw"));

    /**
     * Same wire layout as the deposit payload, position then VarLong amount, but a distinct TYPE
     * keeps the two apart.
     */
    public static final StreamCodec<ByteBuf, BankWithdrawC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, BankWithdrawC2S::blockPos,
                    ByteBufCodecs.VAR_LONG, BankWithdrawC2S::amount,
                    BankWithdrawC2S::new
            );

    @Override public Type<BankWithdrawC2S> type() { return TYPE; }

    public static void handle(BankWithdrawC2S msg, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            ServerLevel level = player.serverLevel();
            BlockEntity be = level.getBlockEntity(msg.blockPos());
            if (!(be instanceof BankBlockEntity bank)) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.bank.not_found")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // Non-positive amounts would reverse the direction of the transfer, so they are
            // rejected before either path.
            if (msg.amount() <= 0) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.bank.invalid_amount")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // In online mode the local bank ledger and carried balance are not touched.
            // EconomyServices decides acceptance, and its reply is posted back to the server
            // thread.
            if (OnlineModeManager.isOnlineEconomyEnabled(level)) {
                JsonObject meta = new JsonObject();
                meta.addProperty("source", "BankWithdrawC2S");
                meta.addProperty("bankPos", msg.blockPos().toShortString());
                EconomyServices.current().bankWithdraw(player, msg.amount(), meta)
                        .thenAccept(result -> player.server.execute(() -> {
                            if (result.ok()) {
                                player.sendSystemMessage(Component.literal("§aOnline-Bank: " + msg.amount() + " V ausgezahlt. Cash=" + result.cashBalance() + " Bank=" + result.bankBalance()));
                            } else {
                                player.sendSystemMessage(Component.literal("§cOnline-Bank Auszahlung abgelehnt: " + result.message()));
                            }
                        }));
                return;
            }

            long bankBalance = bank.getPlayerBalance(player.getUUID());
            // Example: a bank balance of 300 and a request of 400 stop here, and the message
            // reports 300.
            if (bankBalance < msg.amount()) {
                player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.bank.insufficient_balance", bankBalance)
                        .withStyle(ChatFormatting.RED));
                return;
            }

            long playerMoney = OnlineSafeCurrencyV39.getBalance(player.getUUID());
            // Carry cap example: holding 9,500,000 and withdrawing 600,000 gives 10,100,000, which
            // is above the limit, so the whole withdrawal is refused rather than reduced.
            if (playerMoney + msg.amount() > 10_000_000L) {
                player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.bank.max_carry", 10_000_000L)
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // Both checks pass before either balance changes. The bank is debited first, then the
            // carried balance is credited, and the reply reads the bank's balance afterwards.
            bank.withdraw(player.getUUID(), msg.amount());
            OnlineSafeCurrencyV39.addBalance(player.getUUID(), msg.amount());
            player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.bank.withdrawn", msg.amount(), bank.getPlayerBalance(player.getUUID()))
                    .withStyle(ChatFormatting.GREEN));
        });
    }
}
