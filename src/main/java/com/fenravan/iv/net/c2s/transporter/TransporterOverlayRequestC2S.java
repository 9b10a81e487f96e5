/*
 * Answers a client request for a transporter's overlay data. After the proximity guard resolves
 * the transporter, the route entries are built by TransporterOverlayS2C.buildOverlay and sent
 * straight to the requesting player, tagged with the transporter's entity id. Unlike the
 * route-editing requests, it neither resolves nor touches the assigned warehouse.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.net.s2c.transporter.TransporterOverlayS2C;
import com.fenravan.iv.net.s2c.transporter.TransporterRoutesS2C;
import com.fenravan.iv.world.entity.TransporterEntity;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransporterOverlayRequestC2S(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TransporterOverlayRequestC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_overlay_request"));

    /**
     * A single VarInt carries the entity id, which the server looks up in the player's own level.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterOverlayRequestC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeVarInt(v.entityId());
                    },
                    buf -> new TransporterOverlayRequestC2S(buf.readVarInt())
            );

    @Override
    public CustomPacketPayload.Type<TransporterOverlayRequestC2S> type() {
        return TYPE;
    }

    public static void handle(TransporterOverlayRequestC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            TransporterEntity t = TransporterPacketGuard.getNearbyTransporter(sp, msg.entityId());
            // An unknown id, an entity that is not a transporter, or one beyond reach ends the
            // request with no reply other than the guard's distance message.
            if (t == null) return;

            // Overlay-Routen bauen und an den Spieler senden
            List<TransporterRoutesS2C.RouteDTO> overlay = TransporterOverlayS2C.buildOverlay(t);
            // Wrapping the payload in ClientboundCustomPayloadPacket sends it on this player's
            // connection only.
            sp.connection.send(new ClientboundCustomPayloadPacket(
                    new TransporterOverlayS2C(t.getId(), overlay)
            ));
        });
    }
}
