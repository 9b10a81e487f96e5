/*
 * Carries a client request to turn one citizen into an auto-sorter worker for a warehouse, and
 * carries it out on the server. The record holds the warehouse position and the citizen's runtime
 * entity id, and the codec writes them in that order. The handler runs on the server thread and
 * checks the player's reach to the warehouse, the citizen's distance, worker capacity and balance.
 * It then charges the training cost, frees the citizen's bed found by the nearby-home search, and
 * replaces the citizen with a new auto-sorter registered as a worker of that warehouse.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.AutoSorterEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarehouseTrainAutoSorterC2S(BlockPos warehousePos, int citizenId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WarehouseTrainAutoSorterC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_train_autosorter"));
    public static final StreamCodec<ByteBuf, WarehouseTrainAutoSorterC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public WarehouseTrainAutoSorterC2S decode(ByteBuf buf) {
            // Read order must mirror encode: block position first, then the entity id as a
            // variable-length int, so small ids take fewer bytes.
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            int citizenId = ByteBufCodecs.VAR_INT.decode(buf);
            return new WarehouseTrainAutoSorterC2S(pos, citizenId);
        }
        
        @Override
        public void encode(ByteBuf buf, WarehouseTrainAutoSorterC2S msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.warehousePos());
            ByteBufCodecs.VAR_INT.encode(buf, msg.citizenId());
        }
    };
    
    @Override
    public CustomPacketPayload.Type<WarehouseTrainAutoSorterC2S> type() {
        return TYPE;
    }
    
    /**
     * Server-side handler: Converts a Citizen into an AutoSorter
     */
    public static void handle(WarehouseTrainAutoSorterC2S msg, IPayloadContext ctx) {
        // Queued onto the server thread so that the level, entity and block-entity access below
        // does not run on the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            ServerLevel level = sp.serverLevel();
            
            WarehouseBlockEntity warehouse = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            // When the guard yields no warehouse, the request ends silently with no message to the
            // player.
            if (warehouse == null) return;
            
            // Find the citizen entity
            Entity entity = level.getEntity(msg.citizenId());
            // The id comes from the client, so it may match no entity or a non-citizen entity;
            // both cases stop here before anything is charged.
            if (!(entity instanceof CitizenEntity citizen)) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Citizen nicht gefunden!"), false);
                return;
            }
            
            // Check if citizen is close enough
            if (!WarehousePacketGuard.isNear(sp, citizen.blockPosition(), 32) || citizen.blockPosition().distSqr(msg.warehousePos()) > 32*32) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Citizen ist zu weit entfernt."), true);
                return;
            }
            
            if (!warehouse.canAddWorker()) {
                sp.displayClientMessage(Component.translatable("screen.intelligentvillagers.warehouse.worker_capacity_full"), true);
                return;
            }

            long cost = WarehousePacketGuard.autoSorterTrainingCost();
            // Balance is only checked here; the charge waits until the entity has been created, so
            // a failed creation costs the player nothing.
            if (!BuildingPayment.hasBalance(sp, cost)) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Nicht genug Guthaben! Benoetigt: " +
                        BuildingPayment.format(cost)), false);
                return;
            }
            
            // Create the new AutoSorter entity.
            AutoSorterEntity autosorter = ModEntities.AUTOSORTER.get().create(level);
            if (autosorter == null) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] AutoSorter konnte nicht gespawnt werden."), false);
                return;
            }
            
            // Deduction can still fail after the check; the created entity is then dropped without
            // ever entering the level.
            if (!BuildingPayment.deduct(sp, cost)) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Kosten konnten nicht abgezogen werden."), false);
                return;
            }

            UUID citizenUUID = citizen.getUUID();
            
            // Release the citizen's home bed
            VillagersHomeBlockEntity home = findHomeForCitizen(level, citizenUUID, msg.warehousePos());
            if (home != null) {
                home.removeBed(citizenUUID);
            }
            
            // Transfer position from Citizen to AutoSorter
            BlockPos citizenPos = citizen.blockPosition();
            citizen.discard();
            
            // The +0.5 offsets centre the entity on the block; yaw and pitch start at 0.
            autosorter.moveTo(citizenPos.getX() + 0.5, citizenPos.getY(), citizenPos.getZ() + 0.5, 0, 0);
            autosorter.setAssignedWarehouse(msg.warehousePos());
            autosorter.setActive(true);
            
            // Set home anchor for the AutoSorter (inherit from warehouse position)
            autosorter.getPersistentData().putLong("iv_home_anchor", msg.warehousePos().asLong());
            
            // The new UUID is put on the warehouse's worker list before the entity is added to the
            // level.
            warehouse.addWorkerWithCapacityCheck(autosorter.getUUID());
            
            // Spawn the AutoSorter
            level.addFreshEntity(autosorter);
            
            sp.displayClientMessage(Component.literal("§a[Warehouse] AutoSorter erfolgreich trainiert und gestartet!"), false);
            // Sync follows the worker-list change so clients see the new worker, and the balance
            // update shows the deducted cost.
            warehouse.broadcastSync();
            OnlineSafeCurrencyV39.sendBalanceUpdate(sp);
        });
    }
    
    /**
     * Find the VillagersHome block entity that contains this citizen's bed
     */
    private static VillagersHomeBlockEntity findHomeForCitizen(ServerLevel level, UUID citizenUUID, BlockPos nearPos) {
        int searchRadius = 64;
        // Scans a box 129 wide, 17 tall and 129 deep around the warehouse, about 283,000
        // positions, and returns the first home holding a bed for this UUID; homes outside the box
        // are not found and null is returned.
        for (BlockPos pos : BlockPos.betweenClosed(nearPos.offset(-searchRadius, -8, -searchRadius), nearPos.offset(searchRadius, 8, searchRadius))) {
            var be = level.getBlockEntity(pos);
            if (be instanceof VillagersHomeBlockEntity home && home.hasBedFor(citizenUUID)) {
                return home;
            }
        }
        return null;
    }
}
