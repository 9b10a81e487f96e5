/*
 * Lets a client flip a transporter between active and inactive. The codec carries only the entity
 * id. On the server thread, handle ignores senders that are not server players and resolves the
 * transporter through TransporterPacketGuard.getNearbyTransporter. If that returns null the
 * request is dropped silently; otherwise the transporter is toggled and its state is sent back to
 * the requesting player.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.net.s2c.transporter.TransporterSyncS2C;
import com.fenravan.iv.world.entity.TransporterEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransporterToggleActiveC2S(int transporterId) implements CustomPacketPayload {

    public static final Type<TransporterToggleActiveC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_toggle_active"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterToggleActiveC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeVarInt(v.transporterId()),
                    buf -> new TransporterToggleActiveC2S(buf.readVarInt())
            );

    @Override
    public Type<TransporterToggleActiveC2S> type() {
        return TYPE;
    }

    public static void handle(TransporterToggleActiveC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            TransporterEntity t = TransporterPacketGuard.getNearbyTransporter(sp, msg.transporterId());
            if (t == null) return;
            // Flips the current state instead of setting a value from the client, so a repeated
            // packet simply toggles the transporter back.
            t.toggle();
            TransporterSyncS2C.send(t, sp);
        });
    }
}
