/*
 * Opens a display screen on the client by sending the display block position, its grid size, an
 * optional linked camera position and a list of camera entries. A hand-written codec writes these
 * in a fixed order, and decode reads them back in that order. Each camera is rebuilt from its
 * position, name, yaw and pitch.
 */
package com.fenravan.iv.net.s2c;

import com.fenravan.iv.world.level.block.entity.CameraManager;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenDisplayScreenS2C(
        BlockPos displayPos, int gridWidth, int gridHeight,
        BlockPos linkedCameraPos, List<CameraManager.CameraInfo> cameras
) implements CustomPacketPayload {
    public static final Type<OpenDisplayScreenS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_display_screen_s2c"));
    public static final StreamCodec<ByteBuf, OpenDisplayScreenS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override public OpenDisplayScreenS2C decode(ByteBuf buf) {
            BlockPos displayPos = BlockPos.STREAM_CODEC.decode(buf); int gridWidth = ByteBufCodecs.VAR_INT.decode(buf), gridHeight = ByteBufCodecs.VAR_INT.decode(buf);
            // A boolean flag marks whether a linked camera position follows, so a null link
            // round-trips as null.
            BlockPos linked = buf.readBoolean() ? BlockPos.STREAM_CODEC.decode(buf) : null; int count = ByteBufCodecs.VAR_INT.decode(buf); List<CameraManager.CameraInfo> cameras = new ArrayList<>();
            // Each camera's fields are read in the order encode writes them: position, name, yaw,
            // pitch. Java evaluates constructor arguments left to right, which keeps that order.
            for (int i = 0; i < count; i++) cameras.add(new CameraManager.CameraInfo(BlockPos.STREAM_CODEC.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf), buf.readFloat(), buf.readFloat()));
            return new OpenDisplayScreenS2C(displayPos, gridWidth, gridHeight, linked, cameras);
        }
        @Override public void encode(ByteBuf buf, OpenDisplayScreenS2C packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.displayPos); ByteBufCodecs.VAR_INT.encode(buf, packet.gridWidth); ByteBufCodecs.VAR_INT.encode(buf, packet.gridHeight);
            // The camera count is written after the optional link, which matches decode reading it
            // just before the loop.
            buf.writeBoolean(packet.linkedCameraPos != null); if (packet.linkedCameraPos != null) BlockPos.STREAM_CODEC.encode(buf, packet.linkedCameraPos); ByteBufCodecs.VAR_INT.encode(buf, packet.cameras.size());
            for (CameraManager.CameraInfo camera : packet.cameras) { BlockPos.STREAM_CODEC.encode(buf, camera.pos()); ByteBufCodecs.STRING_UTF8.encode(buf, camera.name()); buf.writeFloat(camera.yaw()); buf.writeFloat(camera.pitch()); }
        }
    };
    @Override public Type<OpenDisplayScreenS2C> type() { return TYPE; }
}
