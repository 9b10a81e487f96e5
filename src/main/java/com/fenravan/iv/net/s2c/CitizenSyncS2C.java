/*
 * Pushes a citizen entity's role and status text to the client and stores them in that entity's
 * persistent data there. The codec writes a var-int id and then two strings capped at 64
 * characters each. The handle method runs when the packet arrives and queues the lookup and the
 * writes instead of running them immediately.
 */
package com.fenravan.iv.net.s2c;

import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CitizenSyncS2C(int entityId, String role, String status) implements CustomPacketPayload {

    public static final Type<CitizenSyncS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "citizen_sync"));

    private static final int MAX_ROLE_LEN   = 64;
    private static final int MAX_STATUS_LEN = 64;

    public static final StreamCodec<RegistryFriendlyByteBuf, CitizenSyncS2C> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CitizenSyncS2C decode(RegistryFriendlyByteBuf buf) {
                    // Constructor arguments are evaluated left to right, which matches the encode
                    // order of id, role and then status.
                    return new CitizenSyncS2C(buf.readVarInt(), buf.readUtf(MAX_ROLE_LEN), buf.readUtf(MAX_STATUS_LEN));
                }
                @Override
                public void encode(RegistryFriendlyByteBuf buf, CitizenSyncS2C v) {
                    buf.writeVarInt(v.entityId());
                    buf.writeUtf(v.role(), MAX_ROLE_LEN);
                    buf.writeUtf(v.status(), MAX_STATUS_LEN);
                }
            };

    @Override
    public Type<CitizenSyncS2C> type() { return TYPE; }

    public static void handle(CitizenSyncS2C payload, IPayloadContext context) {
        // enqueueWork defers the work so the level is read and the NBT is written on the game
        // thread rather than the network thread.
        context.enqueueWork(() -> {
            Level level = context.player().level();
            Entity entity = level.getEntity(payload.entityId());
            // If the id is unknown on the client, or it belongs to an entity that is not a
            // CitizenEntity, the packet is dropped silently.
            if (entity instanceof CitizenEntity citizen) {
                citizen.getPersistentData().putString("iv_synced_role",   payload.role());
                citizen.getPersistentData().putString("iv_synced_status", payload.status());
            }
        });
    }
}
