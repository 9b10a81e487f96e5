/*
 * Handles a player's request to fire a chef or waiter from a restaurant, on the server. The
 * handler validates the restaurant block and the worker id, then checks whether the id is on the
 * chef list, the waiter list or both. It discards the matching worker entity, removes the id from
 * whichever lists held it, and respawns the worker as a plain citizen owned by the requesting
 * player.
 */
package com.fenravan.iv.net.c2s.restaurant;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;
import com.fenravan.iv.world.level.block.entity.RestaurantBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FireRestaurantWorkerC2S(BlockPos blockPos, String workerId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FireRestaurantWorkerC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "fire_restaurant_worker"));

    /**
     * Wire order is the restaurant position, then the worker id as a UTF-8 string of at most 512
     * characters.
     */
    public static final StreamCodec<ByteBuf, FireRestaurantWorkerC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, FireRestaurantWorkerC2S::blockPos,
            ByteBufCodecs.stringUtf8(512), FireRestaurantWorkerC2S::workerId,
            FireRestaurantWorkerC2S::new
    );

    @Override
    public CustomPacketPayload.Type<FireRestaurantWorkerC2S> type() {
        return TYPE;
    }

    public static void handle(FireRestaurantWorkerC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            ServerLevel level = player.serverLevel();
            // No isLoaded check is made before reading the block entity here.
            BlockEntity blockEntity = level.getBlockEntity(msg.blockPos());

            // The request is ignored unless the block is a restaurant the player can still
            // interact with.
            if (blockEntity instanceof RestaurantBlockEntity restaurant && Container.stillValidBlockEntity(blockEntity, player)) {
                // Get worker UUID from string
                UUID workerUUID;
                // A malformed id ends the request silently, with no message to the player.
                try {
                    workerUUID = UUID.fromString(msg.workerId());
                } catch (IllegalArgumentException e) {
                    return;
                }

                // Prüfe ob Chef oder Waiter und hole Namen
                String workerName = null;
                boolean wasChef = false;
                boolean wasWaiter = false;

                // Both lists are checked independently, so an id on both lists is removed from
                // both below.
                if (restaurant.getChefIds().contains(workerUUID)) {
                    wasChef = true;
                }
                if (restaurant.getWaiterIds().contains(workerUUID)) {
                    wasWaiter = true;
                }

                // The registry is only consulted for ids this restaurant lists, so entities not
                // employed here cannot be fired through it.
                BaseWorkerEntity worker = (wasChef || wasWaiter) ? WorkerRegistry.getInstance().getWorker(level, workerUUID) : null;
                // The name is read before discard so it can be given to the replacement citizen.
                if (worker instanceof ChefEntity chef) {
                    workerName = chef.getChefName();
                    chef.discard(); // Remove the worker entity
                } else if (worker instanceof WaiterEntity waiter) {
                    workerName = waiter.getWaiterName();
                    waiter.discard(); // Remove the worker entity
                }

                // Entferne von Listen
                if (wasChef) {
                    restaurant.removeChef(workerUUID);
                }
                if (wasWaiter) {
                    restaurant.removeWaiter(workerUUID);
                }

                // Spawn normal citizen
                if (workerName != null) {
                    CitizenEntity citizen = new CitizenEntity(ModEntities.CITIZEN.get(), level);
                    // The citizen is placed one block above the restaurant, centred: restaurant at
                    // (4, 70, 8) gives (4.5, 71, 8.5).
                    citizen.setPos(msg.blockPos().getX() + 0.5, msg.blockPos().getY() + 1, msg.blockPos().getZ() + 0.5);
                    citizen.setCitizenName(workerName);
                    citizen.setOwnerUUID(player.getUUID());
                    level.addFreshEntity(citizen);
                }
            }
        });
    }
}
