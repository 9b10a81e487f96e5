/*
 * Toggles a farmer's active state at a client's request and then sends that player a sync packet
 * with the farmer's corners and flags. The owner and distance checks run before the toggle, so a
 * refused request changes nothing and gets no reply.
 */
package com.fenravan.iv.net.c2s.farmer;

import com.fenravan.iv.net.s2c.farmer.FarmerSyncS2C;
import com.fenravan.iv.world.entity.FarmerEntity;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FarmerToggleActiveC2S(int farmerId) implements CustomPacketPayload {
    public static final Type<FarmerToggleActiveC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farmer_toggle_active")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, FarmerToggleActiveC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeVarInt(v.farmerId()),
                    buf -> new FarmerToggleActiveC2S(buf.readVarInt())
            );

    @Override
    public Type<FarmerToggleActiveC2S> type() {
        return TYPE;
    }

    public static void handle(FarmerToggleActiveC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            Entity e = sp.level().getEntity(msg.farmerId());
            if (e instanceof FarmerEntity farmer) {
                UUID ownerUuid = farmer.getOwnerUUID();
                // An owned farmer may be toggled only by its owner, with no permission-level
                // exception. An unowned farmer may be toggled by any player within range.
                if (ownerUuid != null && !ownerUuid.equals(sp.getUUID())) {
                    return;
                }
                // 64 * 64 = 4096 is compared with the squared distance, so the limit is 64 blocks.
                if (sp.distanceToSqr(farmer) > 64 * 64) {
                    return;
                }

                farmer.toggle();
                // The reply is built after toggle(), so isActive() already reports the new value.
                // Unset corners are sent as 0L.
                long a = farmer.getA() == null ? 0L : farmer.getA().asLong();
                long b = farmer.getB() == null ? 0L : farmer.getB().asLong();
                sp.connection.send(new ClientboundCustomPayloadPacket(
                        new FarmerSyncS2C(farmer.getId(), a, b, farmer.isWater(), farmer.isActive())
                ));
            }
        });
    }
}
