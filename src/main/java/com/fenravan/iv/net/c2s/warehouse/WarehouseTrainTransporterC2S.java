/*
 * Carries a client request to turn one citizen into a transporter working for a warehouse, and
 * carries it out on the server. The record holds the warehouse position and the citizen's runtime
 * entity id, and the codec writes them in that order. The handler runs on the server thread,
 * checks reach, distance, worker capacity and balance, charges the cost, frees the citizen's bed,
 * then registers and spawns the transporter. If registration or spawning fails, the cost is
 * refunded and the new entity discarded. The citizen is removed only after the transporter is both
 * registered and in the level.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.TransporterEntity;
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

public record WarehouseTrainTransporterC2S(BlockPos warehousePos, int citizenId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WarehouseTrainTransporterC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_train_transporter"));
    public static final StreamCodec<ByteBuf, WarehouseTrainTransporterC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public WarehouseTrainTransporterC2S decode(ByteBuf buf) {
            // Read order must mirror encode: block position first, then the entity id as a
            // variable-length int.
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            int citizenId = ByteBufCodecs.VAR_INT.decode(buf);
            return new WarehouseTrainTransporterC2S(pos, citizenId);
        }
        
        @Override
        public void encode(ByteBuf buf, WarehouseTrainTransporterC2S msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.warehousePos());
            ByteBufCodecs.VAR_INT.encode(buf, msg.citizenId());
        }
    };
    
    @Override
    public CustomPacketPayload.Type<WarehouseTrainTransporterC2S> type() {
        return TYPE;
    }
    
    /**
     * Server-side handler: Converts a Citizen into a Transporter
     */
    public static void handle(WarehouseTrainTransporterC2S msg, IPayloadContext ctx) {
        // Queued onto the server thread so that the level and entity access below does not run on
        // the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            ServerLevel level = sp.serverLevel();
            
            WarehouseBlockEntity warehouse = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            // When the guard yields no warehouse, the request ends silently.
            if (warehouse == null) return;
            
            // Find the citizen entity
            Entity entity = level.getEntity(msg.citizenId());
            // The id comes from the client, so it may match nothing or a non-citizen; either way
            // nothing is charged.
            if (!(entity instanceof CitizenEntity citizen)) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Citizen nicht gefunden!"), false);
                return;
            }
            
            // Check if citizen is close enough
            if (!WarehousePacketGuard.isNear(sp, citizen.blockPosition(), 32) || citizen.blockPosition().distSqr(msg.warehousePos()) > 32*32) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Citizen ist zu weit entfernt."), true);
                return;
            }
            
            // Capacity is checked before any money moves, so a full warehouse costs nothing.
            if (!warehouse.canAddWorker()) {
                sp.displayClientMessage(Component.translatable("screen.intelligentvillagers.warehouse.worker_capacity_full"), true);
                return;
            }

            long cost = WarehousePacketGuard.transporterTrainingCost();
            // Only a check; the real charge waits until the entity exists.
            if (!BuildingPayment.hasBalance(sp, cost)) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Nicht genug Guthaben! Benoetigt: " +
                        BuildingPayment.format(cost)), false);
                return;
            }
            
            // Create the new Transporter entity.
            TransporterEntity transporter = ModEntities.TRANSPORTER.get().create(level);
            if (transporter == null) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Transporter konnte nicht gespawnt werden."), false);
                return;
            }
            
            // Deduction can still fail after the balance check; the created transporter is then
            // dropped without entering the level.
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
            
            // Transfer position from Citizen to Transporter
            BlockPos citizenPos = citizen.blockPosition();
            // The citizen is still alive here; its position is copied with +0.5 to centre the
            // transporter on the block.
            transporter.moveTo(citizenPos.getX() + 0.5, citizenPos.getY(), citizenPos.getZ() + 0.5, 0, 0);
            
            // Set warehouse data for the Transporter
            transporter.getPersistentData().putLong("iv_warehouse_block", msg.warehousePos().asLong());
            transporter.getPersistentData().putLong("iv_home_anchor", msg.warehousePos().asLong());
            if (transporter instanceof TransporterEntity te) {
                // Binding and activation happen before registration so the transporter is fully
                // set up when it enters the level.
                te.assignWarehouse(msg.warehousePos());
                te.setActive(true);
            }

            // Spawning is attempted only after registration succeeds, so the transporter never
            // enters the level without being on the worker list.
            boolean registered = warehouse.addWorkerWithCapacityCheck(transporter.getUUID());
            boolean spawned = false;
            if (registered) {
                spawned = level.addFreshEntity(transporter);
            }
            // On either failure the cost is returned and the transporter discarded; the warehouse
            // binding is cleared only when registration failed.
            if (!registered || !spawned) {
                BuildingPayment.refund(sp, cost);
                if (!registered && transporter instanceof TransporterEntity te) {
                    te.assignWarehouse(null);
                }
                transporter.discard();
                warehouse.broadcastSync();
                sp.displayClientMessage(Component.literal("§c[Warehouse] Transporter konnte nicht gespawnt werden — " +
                        BuildingPayment.format(cost) + " erstattet."), false);
                OnlineSafeCurrencyV39.sendBalanceUpdate(sp);
                return;
            }

            // Discarding the citizen last means any failed spawn above leaves the citizen in the
            // world.
            citizen.discard();

            sp.displayClientMessage(Component.literal("§a[Warehouse] Transporter erfolgreich trainiert und gestartet!"), false);
            // Sync and balance update tell clients about the new worker and the deducted cost.
            warehouse.broadcastSync();
            OnlineSafeCurrencyV39.sendBalanceUpdate(sp);
        });
    }
    
    /**
     * Find the VillagersHome block entity that contains this citizen's bed
     */
    private static VillagersHomeBlockEntity findHomeForCitizen(ServerLevel level, UUID citizenUUID, BlockPos nearPos) {
        int searchRadius = 64;
        // Scans a box 129 wide, 17 tall and 129 deep around the warehouse and returns the first
        // home with a bed for this UUID, or null.
        for (BlockPos pos : BlockPos.betweenClosed(nearPos.offset(-searchRadius, -8, -searchRadius), nearPos.offset(searchRadius, 8, searchRadius))) {
            var be = level.getBlockEntity(pos);
            if (be instanceof VillagersHomeBlockEntity home && home.hasBedFor(citizenUUID)) {
                return home;
            }
        }
        return null;
    }
}
