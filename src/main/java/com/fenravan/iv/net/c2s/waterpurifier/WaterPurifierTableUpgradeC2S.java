/*
 * Raises a water purifier table's upgrade level by one and charges the player a configured cost.
 * On the server thread the checks run in order: the position is loaded, a table exists there, the
 * player can still use it, the level is below 3, the player has enough balance, and the deduction
 * succeeds. A failed check returns early. Some checks show an action-bar message and others return
 * silently. Only after all checks pass is the level stored and the completion message sent.
 */
package com.fenravan.iv.net.c2s.waterpurifier;

import com.fenravan.iv.world.level.block.entity.WaterPurifierTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WaterPurifierTableUpgradeC2S(BlockPos pos) implements CustomPacketPayload {

  public static final CustomPacketPayload.Type<WaterPurifierTableUpgradeC2S> TYPE =
      new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "water_purifier_table_upgrade"));

  public static final StreamCodec<RegistryFriendlyByteBuf, WaterPurifierTableUpgradeC2S> STREAM_CODEC =
      StreamCodec.of(
          (buf, v) -> buf.writeBlockPos(v.pos()),
          buf -> new WaterPurifierTableUpgradeC2S(buf.readBlockPos())
      );

  @Override
  public CustomPacketPayload.Type<WaterPurifierTableUpgradeC2S> type() {
    return TYPE;
  }

  public static void handle(WaterPurifierTableUpgradeC2S msg, IPayloadContext ctx) {
    ctx.enqueueWork(() -> {
      if (!(ctx.player() instanceof ServerPlayer player)) return;
      if (!player.serverLevel().isLoaded(msg.pos())) return;
      BlockEntity be = player.serverLevel().getBlockEntity(msg.pos());
      if (!(be instanceof WaterPurifierTableBlockEntity table)) {
        player.displayClientMessage(Component.translatable("message.intelligentvillagers.water_purifier.not_found"), true);
        return;
      }
      // This runs after the not-found check, so a missing table gets a message but a table out of
      // the player's reach is ignored silently.
      if (!Container.stillValidBlockEntity(table, player)) return;
      int currentLevel = table.getUpgradeLevel();
      // Level 3 is the cap: a table at level 2 is upgraded to 3, and one at 3 is refused with the
      // max-level message.
      if (currentLevel >= 3) {
        player.displayClientMessage(Component.translatable("message.intelligentvillagers.water_purifier.max_level"), true);
        return;
      }

      long cost = com.fenravan.iv.config.BuildingCostConfig.getWaterPurifierCost();
      // The balance check comes first so the shortage message can include the formatted cost. The
      // deduction below can still fail and has its own message.
      if (!com.fenravan.iv.economy.BuildingPayment.hasBalance(player, cost)) {
        player.displayClientMessage(
            Component.translatable("message.intelligentvillagers.upgrade.not_enough_money",
                com.fenravan.iv.economy.BuildingPayment.format(cost)), true);
        return;
      }
      if (!com.fenravan.iv.economy.BuildingPayment.deduct(player, cost)) {
        player.displayClientMessage(
            Component.translatable("message.intelligentvillagers.water_purifier.deduct_failed"), true);
        return;
      }

      // The level is written only after a successful deduction, so a failed payment never grants
      // an upgrade.
      int newLevel = currentLevel + 1;
      table.setUpgradeLevel(newLevel);
      player.sendSystemMessage(
          Component.translatable("message.intelligentvillagers.upgrade.complete",
              "Water Purifier", newLevel));
      // This is called last, after the deduction, so any balance it sends already includes the
      // cost.
      com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
    });
  }
}
