/*
 * Lets a player bind the transporter entity they are looking at to a warehouse whose position the
 * client sends. On the server thread the handler ray-traces from the player's eyes to find the
 * entity and checks the warehouse and its worker capacity. It then updates the transporter, the
 * warehouse's worker list and the binding state, in that order. Any failed check ends the handler,
 * and only a full warehouse tells the player why.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.world.binding.BindingApi;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BindWarehouseToLookedTransporterC2S(BlockPos warehousePos) implements CustomPacketPayload {
    public static final Type<BindWarehouseToLookedTransporterC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "bind_warehouse_to_looked_transporter"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BindWarehouseToLookedTransporterC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public BindWarehouseToLookedTransporterC2S decode(RegistryFriendlyByteBuf buf) {
            return new BindWarehouseToLookedTransporterC2S(buf.readBlockPos());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, BindWarehouseToLookedTransporterC2S v) {
            buf.writeBlockPos(v.warehousePos());
        }
    };

    public Type<BindWarehouseToLookedTransporterC2S> type() { return TYPE; }

    public static void handle(BindWarehouseToLookedTransporterC2S msg, IPayloadContext ctx) {
        // The work is queued to run on the main server thread, where entity and block-entity state
        // may be touched. A sender that is not a ServerPlayer is ignored.
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer sp)) return;

            // Transporter im Blickfeld des Spielers suchen
            HitResult blockHit = sp.pick(6.0D, 0.0F, false);
            // The block hit within 6 blocks sets the end of the entity search, so a transporter
            // behind a wall, or farther than that block, is not found. With no block hit, the end
            // is simply 6 blocks along the view.
            Vec3 eye = sp.getEyePosition();
            Vec3 end = blockHit.getLocation();
            // The search box is the player's box stretched along the view ray and grown by 1
            // block. Only non-spectator, pickable entities whose hit lies within the squared
            // eye-to-end distance count.
            AABB box = sp.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0D);
            HitResult hr = ProjectileUtil.getEntityHitResult(sp, eye, end, box,
                    c -> !c.isSpectator() && c.isPickable(), eye.distanceToSqr(end));
            if (!(hr instanceof EntityHitResult ehr)) return;
            Entity e = ehr.getEntity();
            if (!(e instanceof TransporterEntity te)) return;

            WarehouseBlockEntity warehouse = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (warehouse == null) return;
            // A full warehouse still accepts a transporter that is already one of its workers, so
            // rebinding does not fail on capacity.
            if (!warehouse.canAddWorker() && !warehouse.getWorkerIds().contains(te.getUUID())) {
                sp.displayClientMessage(Component.translatable("screen.intelligentvillagers.warehouse.worker_capacity_full"), true);
                return;
            }

            // Warehouse am Transporter setzen
            te.assignWarehouse(msg.warehousePos());
            // Warehouse als Arbeitsplatz registrieren (mit Kapazitätsprüfung)
            warehouse.addWorkerWithCapacityCheck(te.getUUID());
            warehouse.broadcastSync();

            // Bind-State ergänzen
            BindingApi.bindWarehouse(te, sp.level(), msg.warehousePos());
        });
    }
}
