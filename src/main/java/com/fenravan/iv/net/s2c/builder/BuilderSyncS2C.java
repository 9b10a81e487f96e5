/*
 * Carries a snapshot of one builder entity from the server to one client and applies it there.
 * send reads the entity, the stream codec writes the id as a VarInt, four fixed eight-byte longs
 * and two one-byte flags, and handle queues the update onto the client's main thread before
 * passing it to BuilderScreen.handleSync.
 */
package com.fenravan.iv.net.s2c.builder;

import com.fenravan.iv.client.screen.BuilderScreen;
import com.fenravan.iv.world.entity.BuilderEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * a, b, t and h hold whatever asLong() returns for the entity's getA, getB, getT and getH values,
 * or 0L when that getter returned null.
 */
public record BuilderSyncS2C(int id, long a, long b, long t, long h, boolean active, boolean follow) implements CustomPacketPayload {
    public static final Type<BuilderSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "builder_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BuilderSyncS2C> STREAM_CODEC =
            StreamCodec.of(
                    (RegistryFriendlyByteBuf buf, BuilderSyncS2C v) -> {
                        // Write order must match the reader below field for field; swapping two of
                        // the longs would still decode without error but put each value in the
                        // wrong component.
                        buf.writeVarInt(v.id());
                        buf.writeLong(v.a());
                        buf.writeLong(v.b());
                        buf.writeLong(v.t());
                        buf.writeLong(v.h());
                        buf.writeBoolean(v.active());
                        buf.writeBoolean(v.follow());
                    },
                    (RegistryFriendlyByteBuf buf) -> new BuilderSyncS2C(
                            buf.readVarInt(),
                            buf.readLong(),
                            buf.readLong(),
                            buf.readLong(),
                            buf.readLong(),
                            buf.readBoolean(),
                            buf.readBoolean()
                    )
            );

    @Override
    public Type<BuilderSyncS2C> type() {
        return TYPE;
    }

    // NOTE: hop thread explicitly via ctx.enqueueWork(...)
    public static void handle(final BuilderSyncS2C msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            BuilderScreen.handleSync(
                    msg.id(), msg.a(), msg.b(), msg.t(), msg.active(), msg.follow()
            );
        });
    }

    public static void send(BuilderEntity b, ServerPlayer sp) {
        // Returns without sending anything when either the builder or the player is null.
        if (b == null || sp == null) return;
        // A null value is sent as 0L, so the client receives the same 0L for a missing value as
        // for one whose packed long is 0.
        long a = b.getA() == null ? 0L : b.getA().asLong();
        long c = b.getB() == null ? 0L : b.getB().asLong();
        long t = b.getT() == null ? 0L : b.getT().asLong();
        long h = b.getH() == null ? 0L : b.getH().asLong();
        // Goes to this one player's connection only; each player who should see the update needs
        // its own call.
        sp.connection.send(new ClientboundCustomPayloadPacket(
                new BuilderSyncS2C(b.getId(), a, c, t, h, b.isActive(), b.isFollowMode())
        ));
    }
}
