/*
 * Lets a client raise a Tailor's Shop table's upgrade level by one. On the game thread, the
 * handler checks that the sender is a server player within 512 blocks and that the block there is
 * a tailor table. It then refuses if the table is already at level 5, and otherwise stores the
 * next level and reports the result. Each failed check, and each success, sends the player a
 * coloured chat message.
 */
package com.fenravan.iv.net.c2s.tailor;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TailorShopUpgradeC2S(BlockPos pos) implements CustomPacketPayload {

    public static final Type<TailorShopUpgradeC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "tailor_shop_upgrade"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TailorShopUpgradeC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> buf.writeBlockPos(value.pos()),
                    buf -> new TailorShopUpgradeC2S(buf.readBlockPos())
            );

    @Override
    public Type<TailorShopUpgradeC2S> type() {
        return TYPE;
    }

    public static void handle(TailorShopUpgradeC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            // Same 512-block radius as the hire packet: a squared-distance test against 262144.
            if (player.blockPosition().distSqr(msg.pos()) > (double) 512 * 512) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.worker.too_far")
                    .withStyle(ChatFormatting.RED));
                return;
            }

            // The lookup uses player.level() directly, without the loaded-position check that the
            // hire handler makes.
            var be = player.level().getBlockEntity(msg.pos());
            if (!(be instanceof TailorShopTableBlockEntity table)) {
                MessageUtil.sendBlockNotFound(player);
                return;
            }

            int level = table.getUpgradeLevel();
            // Level 5 is the ceiling: a table at 4 moves to 5, and a table at 5 gets the yellow
            // max-level message.
            if (level >= 5) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.tailor.max_level")
                    .withStyle(ChatFormatting.YELLOW));
                return;
            }

            table.setUpgradeLevel(level + 1);
            // Level and capacity are read after the change, so the message shows what the table
            // now reports rather than the value computed locally.
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.tailor.upgraded",
                    table.getUpgradeLevel(), table.getTailorCapacity()).withStyle(ChatFormatting.GREEN));
        });
    }
}
