/*
 * Sells the sending player an AutoSorter for a fixed price and spawns it bound to the warehouse.
 * The checks run in order: worker capacity, entity creation, balance, then deduction, so no money
 * is taken unless a sorter has been created. After payment the sorter is positioned, tagged and
 * registered as a worker before it joins the level. If registration or spawning fails, the full
 * cost is refunded and the entity discarded; on either outcome the warehouse is synced and the
 * player's balance display updated.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.entity.AutoSorterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarehouseBuySorterC2S(BlockPos warehousePos) implements CustomPacketPayload {
    public static final Type<WarehouseBuySorterC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_buy_sorter"));
    public static final StreamCodec<ByteBuf, WarehouseBuySorterC2S> STREAM_CODEC =
        StreamCodec.composite(BlockPos.STREAM_CODEC, WarehouseBuySorterC2S::warehousePos, WarehouseBuySorterC2S::new);

    @Override public Type<WarehouseBuySorterC2S> type() { return TYPE; }

    public static void handle(WarehouseBuySorterC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            WarehouseBlockEntity warehouse = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (warehouse == null) return;
            // The price is a literal here and is not read from BuildingCostConfig.
            long cost = 2000L;
            // Capacity is checked before anything is created or charged; the later
            // addWorkerWithCapacityCheck can still refuse, and the refund branch handles that
            // case.
            if (!warehouse.canAddWorker()) {
                sp.displayClientMessage(Component.translatable("screen.intelligentvillagers.warehouse.worker_capacity_full"), true);
                return;
            }

            ServerLevel level = sp.serverLevel();
            // create only builds the entity in memory; it joins the world only through
            // addFreshEntity further down.
            AutoSorterEntity autosorter = ModEntities.AUTOSORTER.get().create(level);
            if (autosorter == null) {
                MessageUtil.sendError(sp, "AutoSorter konnte nicht gespawnt werden.");
                return;
            }

            // hasBalance lets the player see the required amount in the message; the result of
            // deduct is still checked, because it can return false on its own.
            if (!BuildingPayment.hasBalance(sp, cost)) {
                sp.displayClientMessage(Component.literal("§cNicht genug Guthaben! Benoetigt: " + BuildingPayment.format(cost)), false);
                return;
            }
            if (!BuildingPayment.deduct(sp, cost)) {
                MessageUtil.sendError(sp, "Kosten konnten nicht abgezogen werden.");
                return;
            }

            // The sorter stands on the centre of the block above the warehouse: a warehouse at
            // (10, 64, -3) puts it at (10.5, 65.0, -2.5).
            autosorter.moveTo(msg.warehousePos().getX() + 0.5, msg.warehousePos().getY() + 1.0, msg.warehousePos().getZ() + 0.5, 0f, 0f);
            autosorter.setAssignedWarehouse(msg.warehousePos());
            autosorter.setActive(true);
            // The warehouse position is also stored as a packed long in the entity's persistent
            // data under iv_home_anchor.
            autosorter.getPersistentData().putLong("iv_home_anchor", msg.warehousePos().asLong());
            // Registration comes before spawning, and spawning is skipped when registration is
            // refused.
            boolean registered = warehouse.addWorkerWithCapacityCheck(autosorter.getUUID());
            boolean spawned = false;
            if (registered) {
                spawned = level.addFreshEntity(autosorter);
            }
            if (registered && spawned) {
                warehouse.broadcastSync();
                sp.displayClientMessage(Component.literal("§aAutoSorter gekauft! §7Kosten: " + BuildingPayment.format(cost)), false);
                OnlineSafeCurrencyV39.sendBalanceUpdate(sp);
            } else {
                BuildingPayment.refund(sp, cost);
                if (!registered) {
                    // When registration was refused, the warehouse binding is cleared before the
                    // unspawned entity is discarded.
                    autosorter.setAssignedWarehouse(null);
                }
                autosorter.discard();
                // The failure branch also syncs, because registration may have succeeded before
                // spawning failed, leaving the worker list changed.
                warehouse.broadcastSync();
                sp.displayClientMessage(Component.literal("§cAutoSorter konnte nicht registriert werden — " + BuildingPayment.format(cost) + " erstattet."), false);
                OnlineSafeCurrencyV39.sendBalanceUpdate(sp);
            }
        });
    }
}
