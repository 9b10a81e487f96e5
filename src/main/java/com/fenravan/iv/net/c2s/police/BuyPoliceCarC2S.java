/*
 * Handles a client request to buy a patrol car for a police station. On the server thread, it
 * requires a loaded position holding a police station and a player within 12 blocks. The player
 * must also be an operator at level 2, or the station must have no owner or be owned by that
 * player. If the station allows another car and the balance covers the cost, the cost is removed
 * first, the car is spawned near the station, and the station records its UUID; a failed spawn
 * refunds the cost.
 */
package com.fenravan.iv.net.c2s.police;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.entity.vehicle.PoliceCarEntity;
import com.fenravan.iv.world.level.block.entity.PoliceStationBlockEntity;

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

public record BuyPoliceCarC2S(BlockPos blockPos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BuyPoliceCarC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "buy_police_car")
    );

    public static final StreamCodec<ByteBuf, BuyPoliceCarC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BuyPoliceCarC2S::blockPos,
            BuyPoliceCarC2S::new
    );

    @Override
    public CustomPacketPayload.Type<BuyPoliceCarC2S> type() {
        return TYPE;
    }

    public static void handle(final BuyPoliceCarC2S message, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player))
                return;

            ServerLevel level = player.serverLevel();
            if (!level.isLoaded(message.blockPos()))
                return;
            BlockEntity be = level.getBlockEntity(message.blockPos());
            if (be instanceof PoliceStationBlockEntity policeStation) {
                if (player.distanceToSqr(message.blockPos().getX() + 0.5, message.blockPos().getY() + 0.5, message.blockPos().getZ() + 0.5) > 144.0)
                    return; // 12 block range check
                // The owner comparison applies only when the station has an owner, so a station
                // with a null owner lets any nearby player buy.
                if (!player.hasPermissions(2) && policeStation.getOwnerUUID() != null
                        && !player.getUUID().equals(policeStation.getOwnerUUID()))
                    return; // only the owner or an operator may buy

                if (policeStation.canBuyPatrolCar()) {
                    int cost = policeStation.getPatrolCarCost();
                    long balance = OnlineSafeCurrencyV39.getBalance(player);
                    // The long balance is compared with the int cost. removeBalance is still
                    // checked afterwards, and a false result aborts without any message.
                    if (balance >= cost) {
                        if (!OnlineSafeCurrencyV39.removeBalance(player, cost)) return;
                        PoliceCarEntity car = new PoliceCarEntity(level);
                        // Spawn it offset from the station
                        BlockPos spawnPos = message.blockPos().offset(-10, 0, -2);
                        car.setPos(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5);
                        car.setYRot(180);

                        // This handler registers the car's UUID with the station only after the
                        // level accepts the entity, so a car that failed to spawn is not recorded.
                        if (level.addFreshEntity(car)) {
                            policeStation.addPatrolCar(car.getUUID());
                            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.buy.police_car").withStyle(ChatFormatting.GREEN));
                        } else {
                            // Returns the cost that was already removed, with a refund tag,
                            // because the money was taken before spawning.
                            OnlineSafeCurrencyV39.addBalance(player, cost, "POLICE_CAR_REFUND");
                        }
                    } else {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.buy.not_enough_money", "Police", cost));
                    }
                } else {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.buy.max_reached", "Police"));
                }
            }
        });
    }
}
