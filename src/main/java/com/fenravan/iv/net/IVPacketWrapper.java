/*
 * Carries any IVPacket inside a single NeoForge payload type. The codec writes a VarInt type ID
 * followed by the packet's own fields. On read it asks IVPacketRegistry for an empty packet
 * matching the ID, and that packet fills itself from the buffer.
 */
package com.fenravan.iv.net;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Lightweight wrapper for CustomPacketPayload that carries our IVPacket.
 */
public class IVPacketWrapper implements CustomPacketPayload {
    public static final Type<IVPacketWrapper> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("iv", "packet_wrapper")
    );

    public static final StreamCodec<FriendlyByteBuf, IVPacketWrapper> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public IVPacketWrapper decode(FriendlyByteBuf buf) {
            int packetTypeId = buf.readVarInt();
            // An unknown ID, such as one registered only on the sending side, throws instead of
            // returning null, which fails decoding of the whole payload.
            IVPacket packet = IVPacketRegistry.createPacket(packetTypeId);
            if (packet == null) {
                throw new IllegalStateException("Unknown packet type ID: " + packetTypeId);
            }
            packet.read(buf);
            return new IVPacketWrapper(packet, packetTypeId);
        }

        @Override
        public void encode(FriendlyByteBuf buf, IVPacketWrapper wrapper) {
            // This writes the stored ID rather than looking it up, so whoever constructs the
            // wrapper must pass the ID registered for this packet's class.
            buf.writeVarInt(wrapper.packetTypeId);
            wrapper.packet.write(buf);
        }
    };

    private final IVPacket packet;
    private final int packetTypeId;

    public IVPacketWrapper(IVPacket packet, int packetTypeId) {
        this.packet = packet;
        this.packetTypeId = packetTypeId;
    }

    public IVPacket getPacket() {
        return packet;
    }

    public int getPacketTypeId() {
        return packetTypeId;
    }

    @Override
    public Type<IVPacketWrapper> type() {
        return TYPE;
    }
}
