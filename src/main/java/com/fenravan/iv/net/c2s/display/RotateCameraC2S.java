/*
 * Client-to-server payload that turns a camera block by a yaw and pitch change. The codec writes
 * the block position and then two floats, and decode reads them back in the same order. The
 * handler runs on the server thread through enqueueWork. It continues only if the position is
 * loaded or the camera is known to CameraManager. It then applies the change only when the
 * camera's stored owner is the sending player.
 */
package com.fenravan.iv.net.c2s.display;

import com.fenravan.iv.world.level.block.entity.CameraBlockEntity;
import com.fenravan.iv.world.level.block.entity.CameraManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RotateCameraC2S(BlockPos cameraPos, float deltaYaw, float deltaPitch) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RotateCameraC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rotate_camera_c2s"));
    
    /**
     * Field order on the wire is fixed: position, yaw, pitch. Encode and decode must change
     * together.
     */
    public static final StreamCodec<ByteBuf, RotateCameraC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RotateCameraC2S decode(ByteBuf buf) {
            BlockPos cameraPos = BlockPos.STREAM_CODEC.decode(buf);
            // Yaw has to be read before pitch because encode writes it first; swapping these two
            // reads would silently exchange the axes.
            float deltaYaw = buf.readFloat();
            float deltaPitch = buf.readFloat();
            return new RotateCameraC2S(cameraPos, deltaYaw, deltaPitch);
        }
        @Override
        public void encode(ByteBuf buf, RotateCameraC2S packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.cameraPos);
            buf.writeFloat(packet.deltaYaw);
            buf.writeFloat(packet.deltaPitch);
        }
    };

    @Override
    public CustomPacketPayload.Type<RotateCameraC2S> type() { return TYPE; }

    public static void handle(RotateCameraC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // An unloaded chunk is only loaded for a registered camera, so a distant camera the
            // display lists can still be turned.
            if (ctx.player() instanceof ServerPlayer player && (player.level().isLoaded(packet.cameraPos)
                    || CameraManager.getCamera(player.serverLevel(), packet.cameraPos) != null)) {
                var be = player.level().getBlockEntity(packet.cameraPos);
                if (be instanceof CameraBlockEntity camera) {
                    // A camera with no owner can't be turned by anyone, because a null owner fails
                    // this check before equals is called.
                    if (camera.getOwnerUUID() != null && camera.getOwnerUUID().equals(player.getUUID())) {
                        // The deltas are passed on exactly as received, with no range check in
                        // this handler.
                        camera.adjustRotation(packet.deltaYaw, packet.deltaPitch);
                    }
                }
            }
        });
    }
}
