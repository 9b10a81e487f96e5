/*
 * Raises a windmill's upgrade level by one when the player can pay for it. The handler finds the
 * windmill in a loaded chunk and refuses at the maximum level. It then checks and deducts the
 * configured cost, and only after a successful deduction stores the new level and pushes the new
 * balance to the client. Refusals go to the action bar, while the completion notice goes to chat.
 */
package com.fenravan.iv.net.c2s.windmill;

import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.level.block.entity.WindmillBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WindmillUpgradeC2S(BlockPos pos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WindmillUpgradeC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "windmill_upgrade"));
    public static final StreamCodec<ByteBuf, WindmillUpgradeC2S> STREAM_CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, WindmillUpgradeC2S::pos, WindmillUpgradeC2S::new);

    @Override
    public CustomPacketPayload.Type<WindmillUpgradeC2S> type() {
        return TYPE;
    }

    public static void handle(WindmillUpgradeC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                BlockEntity be = player.serverLevel().isLoaded(msg.pos())
                        ? player.serverLevel().getBlockEntity(msg.pos())
                        : null;
                if (be instanceof WindmillBlockEntity windmill) {
                    int currentLevel = windmill.getUpgradeLevel();
                    // A windmill at level 2 with a maximum of 3 is raised to 3. A later request
                    // sees 3 >= 3 and stops here before any money is checked.
                    if (currentLevel >= windmill.getMaxUpgradeLevel()) {
                        player.displayClientMessage(Component.translatable("message.intelligentvillagers.windmill.max_level"), true);
                        return;
                    }

                    // The cost is read without the current level, so each step costs the same
                    // configured amount.
                    long cost = BuildingCostConfig.getWindmillCost();

                    if (!BuildingPayment.hasBalance(player, cost)) {
                        player.displayClientMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money", BuildingPayment.format(cost)), true);
                        return;
                    }

                    // Passing the balance check does not guarantee payment. deduct can still
                    // return false, and in that case the level is left unchanged.
                    if (!BuildingPayment.deduct(player, cost)) {
                        player.displayClientMessage(Component.translatable("message.intelligentvillagers.windmill.deduct_failed"), true);
                        return;
                    }

                    int newLevel = currentLevel + 1;
                    windmill.setUpgradeLevel(newLevel);
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.complete", "Windmill", newLevel));
                    // Push immediate balance update to client
                    OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                } else {
                    // An unloaded position and a position with no windmill both end here with the
                    // same not-found message.
                    player.displayClientMessage(Component.translatable("message.intelligentvillagers.windmill.not_found"), true);
                }
            }
        });
    }
}
