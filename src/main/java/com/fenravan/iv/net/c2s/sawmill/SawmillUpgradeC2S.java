/*
 * Handles a client request to upgrade one sawmill. On the server thread it checks distance and
 * that a sawmill below its maximum level stands at the position, then charges the configured
 * price. It then raises the level by one and pushes the new balance to the client.
 */
package com.fenravan.iv.net.c2s.sawmill;

import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.SawmillBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: raises the sawmill at sawmillPos one upgrade level, for the sawmill price.
 */
public record SawmillUpgradeC2S(BlockPos sawmillPos) implements CustomPacketPayload {

    public static final Type<SawmillUpgradeC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "sawmill_upgrade"));

    public static final StreamCodec<ByteBuf, SawmillUpgradeC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SawmillUpgradeC2S::sawmillPos,
            SawmillUpgradeC2S::new);

    @Override
    public Type<SawmillUpgradeC2S> type() { return TYPE; }

    public static void handle(SawmillUpgradeC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // The squared distance is compared with the squared radius, so the limit is 512
            // blocks; a sawmill 600 blocks away is ignored without any message.
            if (sp.blockPosition().distSqr(msg.sawmillPos()) > 512.0 * 512.0) return;
            if (!(sp.serverLevel().getBlockEntity(msg.sawmillPos()) instanceof SawmillBlockEntity sawmill)) {
                MessageUtil.sendBlockNotFound(sp);
                return;
            }
            int level = sawmill.getUpgradeLevel();
            if (level >= sawmill.getMaxUpgradeLevel()) {
                sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.max_level"));
                return;
            }
            long cost = BuildingCostConfig.getSawmillCost();
            // deduct is only called when hasBalance passes; a deduct that still returns false is
            // reported as not enough money as well.
            if (!BuildingPayment.hasBalance(sp, cost) || !BuildingPayment.deduct(sp, cost)) {
                sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money",
                        BuildingPayment.format(cost)));
                return;
            }
            // The level changes only after payment succeeded, so a failed charge leaves the
            // sawmill untouched.
            sawmill.setUpgradeLevel(level + 1);
            sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.complete", "Sawmill", level + 1));
            // Sent last, so the client sees the balance after the deduction.
            OnlineSafeCurrencyV39.sendBalanceUpdate(sp);
        });
    }
}
