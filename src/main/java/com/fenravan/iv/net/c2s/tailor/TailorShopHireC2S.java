/*
 * Lets a client ask the server to recruit a tailor for the Tailor's Shop table at a block
 * position. The payload carries only that position, which the codec writes and reads as a
 * BlockPos. The handler runs on the game thread and checks, in order, that the sender is a server
 * player in a server level, is within 512 blocks, the position is loaded, the block there is a
 * tailor shop table, and the table has room. It then hands off to WorkerRecruitmentHelper with the
 * "tailor" role. Later checks send the player a red message when they fail.
 */
package com.fenravan.iv.net.c2s.tailor;

import com.fenravan.iv.logic.WorkerRecruitmentHelper;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: Hire a tailor for the Tailor's Shop at the given position. */
public record TailorShopHireC2S(BlockPos pos) implements CustomPacketPayload {

    /**
     * Identifier in the intelligentvillagers namespace that tells this payload apart from the
     * other custom payloads.
     */
    public static final Type<TailorShopHireC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "tailor_shop_hire"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TailorShopHireC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, value) -> buf.writeBlockPos(value.pos()),
                    buf -> new TailorShopHireC2S(buf.readBlockPos())
            );

    @Override
    public Type<TailorShopHireC2S> type() {
        return TYPE;
    }

    public static void handle(TailorShopHireC2S msg, IPayloadContext ctx) {
        // enqueueWork moves the checks onto the server's main thread, so the world and
        // block-entity reads below run there rather than on the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            if (!(player.level() instanceof ServerLevel serverLevel)) return;

            // Compares squared distances, so no square root is needed: 512 * 512 = 262144, and a
            // player 600 blocks away gives 360000, which is refused.
            if (player.blockPosition().distSqr(msg.pos()) > (double) 512 * 512) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.worker.too_far")
                    .withStyle(ChatFormatting.RED));
                return;
            }

            // Unloaded positions are rejected before the block-entity lookup and get the same
            // not-found message as a position holding the wrong block.
            if (!serverLevel.isLoaded(msg.pos())) {
                MessageUtil.sendBlockNotFound(player);
                return;
            }

            var be = serverLevel.getBlockEntity(msg.pos());
            if (!(be instanceof TailorShopTableBlockEntity table)) {
                MessageUtil.sendBlockNotFound(player);
                return;
            }

            // The refusal message passes the table's current tailor count and its capacity as
            // translation arguments.
            if (!table.canHireTailor()) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.tailor.capacity_full",
                        table.getTailorCount(), table.getTailorCapacity()).withStyle(ChatFormatting.RED));
                return;
            }

            // Recruiting, and any message on success, is left to the helper; the last argument is
            // passed as null.
            WorkerRecruitmentHelper.hireWorker(player, serverLevel, "tailor", msg.pos(), null);
        });
    }
}
