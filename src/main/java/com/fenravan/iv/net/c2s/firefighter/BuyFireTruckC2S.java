/*
 * Handles a client's request to buy a fire truck for the fire department block at the sent
 * position. The payload carries only that BlockPos. On the server thread, the handler checks three
 * things in order: that the block is a fire department, that the department may take another
 * truck, and that the player can pay. Only when all three pass is the cost charged, the truck
 * spawned next to the building and its UUID registered with the department. Each failed check
 * sends a red translated message and returns before any balance or world change.
 */
package com.fenravan.iv.net.c2s.firefighter;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.entity.vehicle.FireTruckEntity;
import com.fenravan.iv.world.level.block.entity.FireDepartmentBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BuyFireTruckC2S(BlockPos blockPos) implements CustomPacketPayload {
    public static final Type<BuyFireTruckC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "buy_fire_truck"));
    /**
     * The wire format is just the block position, so the server reads the cost and the limit from
     * its own block entity and not from the client.
     */
    public static final StreamCodec<ByteBuf, BuyFireTruckC2S> STREAM_CODEC = StreamCodec.composite(BlockPos.STREAM_CODEC, BuyFireTruckC2S::blockPos, BuyFireTruckC2S::new);

    @Override public Type<BuyFireTruckC2S> type() { return TYPE; }

    public static void handle(BuyFireTruckC2S msg, IPayloadContext ctx) {
        // enqueueWork moves the body onto the main server thread, which is where level and block
        // entity access has to happen.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();
                BlockEntity be = level.getBlockEntity(msg.blockPos());

                if (be instanceof FireDepartmentBlockEntity fireDeptBe) {
                    // The limit is checked before the balance, so a department that is already
                    // full never charges the player.
                    if (!fireDeptBe.canBuyFireTruck()) {
                        player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.buy.max_reached", "Fire Dept")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }

                    int cost = fireDeptBe.getFireTruckCost();

                    // The balance is a long and the cost an int, so the comparison widens the
                    // cost. For example, a balance of 499 against a cost of 500 is rejected, and
                    // 500 passes.
                    long balance = OnlineSafeCurrencyV39.getBalance(player);
                    if (balance < cost) {
                        player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.buy.not_enough_money",
                                "Fire Dept", cost)
                                .withStyle(ChatFormatting.RED));
                        return;
                    }

                    // The charge is made only after both guards pass and before the entity exists,
                    // so every spawn below follows a deduction.
                    OnlineSafeCurrencyV39.removeBalance(player, cost);

                    FireTruckEntity firetruck = new FireTruckEntity(level);
                    // The truck spawns 3 blocks toward negative X and 4 toward negative Z from the
                    // department block. A block at (100, 64, 200) gives (97, 64, 196), which the
                    // next line centres to (97.5, 64, 196.5).
                    BlockPos spawnPos = msg.blockPos().offset(-3, 0, -4);
                    firetruck.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                    // A yaw of 180 degrees faces the truck toward negative Z.
                    firetruck.setYRot(180);
                    level.addFreshEntity(firetruck);

                    // The UUID is recorded only after addFreshEntity, so the department tracks an
                    // entity that was actually added to the level.
                    fireDeptBe.addFireTruck(firetruck.getUUID());

                    player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.buy.firetruck")
                            .withStyle(ChatFormatting.GREEN));
                } else {
                    // This branch covers a position that holds no block entity or a different kind
                    // of block entity.
                    player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.buy.invalid_block", "Fire Dept")
                            .withStyle(ChatFormatting.RED));
                }
            }
        });
    }
}
