/*
 * Sends a balance and a list of aircraft entries to the client, each entry holding three strings,
 * a block position and two ammo counts. Each string goes on the wire as an int byte length
 * followed by its raw bytes, and readLengthPrefixed reads one such string back. Decode and encode
 * must agree field by field. The order is the balance, an int count, then for each aircraft the
 * uuid, type and status strings followed by x, y, z, ammo and maxAmmo as ints.
 */
package com.fenravan.iv.net.s2c.military;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MilitaryTerminalSyncS2C(long balance, List<MilitaryTerminalSyncS2C.AircraftSyncInfo> aircraft) implements CustomPacketPayload {

    public record AircraftSyncInfo(String uuid, String type, String status, BlockPos location, int ammo, int maxAmmo) {}

    /**
     * Rejects a negative length or one larger than the bytes left. A bad length then raises a
     * DecoderException rather than causing a huge allocation or a read past the end.
     */
    private static byte[] readLengthPrefixed(ByteBuf buf) {
        int len = buf.readInt();
        if (len < 0 || len > buf.readableBytes()) {
            throw new DecoderException("Invalid string length: " + len);
        }
        byte[] bytes = new byte[len];
        buf.readBytes(bytes);
        return bytes;
    }

    public static final Type<MilitaryTerminalSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "military_terminal_sync"));

    public static final StreamCodec<ByteBuf, MilitaryTerminalSyncS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public MilitaryTerminalSyncS2C decode(ByteBuf buf) {
            long balance = buf.readLong();
            int count = buf.readInt();
            List<AircraftSyncInfo> list = new ArrayList<>();
            // Entries are decoded in the order they were encoded, so the list keeps the sender's
            // order.
            for (int i = 0; i < count; i++) {
                byte[] uuidBytes = readLengthPrefixed(buf);
                // The bytes become text with the default charset, the same one getBytes uses in
                // encode.
                String uuid = new String(uuidBytes);
                
                byte[] typeBytes = readLengthPrefixed(buf);
                String type = new String(typeBytes);
                
                byte[] statusBytes = readLengthPrefixed(buf);
                String status = new String(statusBytes);
                
                // The position is sent as three plain ints rather than through
                // BlockPos.STREAM_CODEC, taking 12 bytes. Encode writes them in the same x, y, z
                // order.
                int x = buf.readInt();
                int y = buf.readInt();
                int z = buf.readInt();
                int ammo = buf.readInt();
                int maxAmmo = buf.readInt();
                
                list.add(new AircraftSyncInfo(uuid, type, status, new BlockPos(x, y, z), ammo, maxAmmo));
            }
            return new MilitaryTerminalSyncS2C(balance, list);
        }

        @Override
        public void encode(ByteBuf buf, MilitaryTerminalSyncS2C msg) {
            buf.writeLong(msg.balance());
            buf.writeInt(msg.aircraft().size());
            for (AircraftSyncInfo info : msg.aircraft()) {
                // Each string costs 4 bytes of length plus its encoded bytes. For example, a
                // 36-character ASCII uuid encoded at one byte per character adds 40 bytes.
                byte[] uuidBytes = info.uuid().getBytes();
                buf.writeInt(uuidBytes.length);
                buf.writeBytes(uuidBytes);
                
                byte[] typeBytes = info.type().getBytes();
                buf.writeInt(typeBytes.length);
                buf.writeBytes(typeBytes);
                
                byte[] statusBytes = info.status().getBytes();
                buf.writeInt(statusBytes.length);
                buf.writeBytes(statusBytes);
                
                buf.writeInt(info.location().getX());
                buf.writeInt(info.location().getY());
                buf.writeInt(info.location().getZ());
                buf.writeInt(info.ammo());
                buf.writeInt(info.maxAmmo());
            }
        }
    };

    @Override
    public Type<MilitaryTerminalSyncS2C> type() {
        return TYPE;
    }
}
