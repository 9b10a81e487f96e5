/*
 * Client-to-server payload that links a display block to a camera, or clears the link when the
 * camera position is null. On the wire it sends the display position, then a presence flag, then
 * the camera position only when the flag is true. On the server thread the handler looks up the
 * display. For a non-null camera it also requires a camera block entity owned by the sender and
 * drops the request without a message otherwise. A null camera skips that check and goes straight
 * to setLinkedCamera.
 */
package com.fenravan.iv.net.c2s.display;

import com.fenravan.iv.world.level.block.entity.CameraBlockEntity;
import com.fenravan.iv.world.level.block.entity.DisplayBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectDisplayCameraC2S(BlockPos displayPos, BlockPos cameraPos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SelectDisplayCameraC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "select_display_camera_c2s"));

    public static final StreamCodec<ByteBuf, SelectDisplayCameraC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public SelectDisplayCameraC2S decode(ByteBuf buf) {
            BlockPos displayPos = BlockPos.STREAM_CODEC.decode(buf);
            // The boolean flag is what lets a null camera position cross the wire; without it,
            // decode would try to read a position that was never written.
            boolean hasCamera = buf.readBoolean();
            BlockPos cameraPos = hasCamera ? BlockPos.STREAM_CODEC.decode(buf) : null;
            return new SelectDisplayCameraC2S(displayPos, cameraPos);
        }
        @Override
        public void encode(ByteBuf buf, SelectDisplayCameraC2S packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.displayPos);
            // The flag is written before the optional position so decode knows whether to read
            // one.
            buf.writeBoolean(packet.cameraPos != null);
            if (packet.cameraPos != null) {
                BlockPos.STREAM_CODEC.encode(buf, packet.cameraPos);
            }
        }
    };

    @Override
    public CustomPacketPayload.Type<SelectDisplayCameraC2S> type() { return TYPE; }

    public static void handle(SelectDisplayCameraC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                var be = player.level().getBlockEntity(packet.displayPos);
                if (be instanceof DisplayBlockEntity display) {
                    // Only a real camera position needs the ownership check; null means unlink.
                    if (packet.cameraPos != null) {
                        var cameraBe = player.level().getBlockEntity(packet.cameraPos);
                        // The checks short-circuit, so the owner is read only after the instanceof
                        // test has bound camera. A missing block entity, a different kind of block
                        // entity, or a foreign or absent owner all reject the request.
                        if (!(cameraBe instanceof CameraBlockEntity camera)
                                || camera.getOwnerUUID() == null
                                || !camera.getOwnerUUID().equals(player.getUUID())) {
                            // This return only leaves the queued lambda, so the display keeps its
                            // current link and the player is told nothing.
                            return;
                        }
                    }
                    display.setLinkedCamera(packet.cameraPos);
                }
            }
        });
    }
}
