/*
 * Registers, on the server, the chest the sending player is looking at with the warehouse at the
 * position carried in the packet. The client sends only the warehouse position; the chest is found
 * by casting a ray from the player's eyes, so the client never names the chest itself.
 * WarehousePacketGuard checks the player's distance to the warehouse and the chest's distance from
 * it before the block entity is changed.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.Raytraces;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarehouseAddChestFromLookC2S(BlockPos pos) implements CustomPacketPayload {
    public static final Type<WarehouseAddChestFromLookC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_add_chest_from_look"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WarehouseAddChestFromLookC2S> STREAM_CODEC =
        StreamCodec.of((buf, v) -> buf.writeBlockPos(v.pos()), buf -> new WarehouseAddChestFromLookC2S(buf.readBlockPos()));

    @Override public Type<WarehouseAddChestFromLookC2S> type() { return TYPE; }

    /**
     * Work is queued with enqueueWork so that the level reads and the block entity change run on
     * the server's main thread.
     */
    public static void handle(WarehouseAddChestFromLookC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            Vec3 eye = sp.getEyePosition();
            Vec3 dir = sp.getViewVector(1f);
            // The ray reaches 8 blocks along the view direction, the same value as
            // INTERACT_DISTANCE in WarehousePacketGuard.
            Vec3 end = eye.add(dir.scale(8.0));
            BlockHitResult hit = Raytraces.rayBlock(sp, eye, end);
            if (hit == null) return;
            BlockPos chest = hit.getBlockPos();
            // The warehouse is looked up only once a block was hit; when getNearbyWarehouse
            // returns null it has already messaged the player.
            WarehouseBlockEntity w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.pos());
            if (w == null) return;
            if (!WarehousePacketGuard.validateChest(sp, msg.pos(), chest)) return;
            // A false from addChest is reported as the chest being registered already.
            if (w.addChest(chest)) MessageUtil.sendActionSuccess(sp, "Kiste hinzugefuegt."); else MessageUtil.sendError(sp, "Kiste ist bereits registriert.");
        });
    }
}
