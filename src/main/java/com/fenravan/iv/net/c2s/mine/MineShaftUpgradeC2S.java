/*
 * Client-to-server payload for actions on one mine shaft. It holds a mine position, a shaft id, an
 * action code from the constants below, an int value and an optional miner UUID stored as two
 * longs. Each of the two convenience constructors fills either the value or the UUID and zeroes
 * the other. getMinerUUID treats an all-zero pair as no miner.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineShaftUpgradeC2S(BlockPos minePos, String shaftId, int upgradeType, int value, long minerUUIDMost, long minerUUIDLeast) implements CustomPacketPayload {
    /**
     * These are action codes carried in upgradeType. The codec does not check them, so any int
     * reaches the receiver, and the receiver must use the same numbering.
     */
    public static final int UPGRADE_CONTAINER_SIZE = 0;
    public static final int UPGRADE_UNLOAD_LEVEL = 1;
    public static final int UPGRADE_TRANSPORT_LEVEL = 2;
    public static final int ASSIGN_CART_DRIVER = 3;
    public static final int ASSIGN_UNLOAD_CRANE = 4;
    public static final int CLEAR_CART_DRIVER = 5;
    public static final int CLEAR_UNLOAD_CRANE = 6;
    /** Set container X dimension (value = new sizeX) */
    public static final int UPGRADE_CONTAINER_SIZE_X = 7;
    /** Set container Z dimension (value = new sizeZ) */
    public static final int UPGRADE_CONTAINER_SIZE_Z = 8;
    /** Buy a dixi_klo for the shaft given by shaftId */
    public static final int BUY_DIXI_KLO = 9;

    public static final Type<MineShaftUpgradeC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_shaft_upgrade"));

    /**
     * Wire order: position, shaft id of at most 512 characters, type and value as VarInts, then
     * the two UUID halves as raw longs. Decode reads them into locals in that same order before
     * building the record.
     */
    public static final StreamCodec<ByteBuf, MineShaftUpgradeC2S> STREAM_CODEC = new StreamCodec<ByteBuf, MineShaftUpgradeC2S>() {
        @Override
        public void encode(ByteBuf buf, MineShaftUpgradeC2S packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.minePos);
            ByteBufCodecs.stringUtf8(512).encode(buf, packet.shaftId);
            ByteBufCodecs.VAR_INT.encode(buf, packet.upgradeType);
            ByteBufCodecs.VAR_INT.encode(buf, packet.value);
            buf.writeLong(packet.minerUUIDMost);
            buf.writeLong(packet.minerUUIDLeast);
        }

        @Override
        public MineShaftUpgradeC2S decode(ByteBuf buf) {
            BlockPos minePos = BlockPos.STREAM_CODEC.decode(buf);
            String shaftId = ByteBufCodecs.stringUtf8(512).decode(buf);
            int upgradeType = ByteBufCodecs.VAR_INT.decode(buf);
            int value = ByteBufCodecs.VAR_INT.decode(buf);
            long minerUUIDMost = buf.readLong();
            long minerUUIDLeast = buf.readLong();
            return new MineShaftUpgradeC2S(minePos, shaftId, upgradeType, value, minerUUIDMost, minerUUIDLeast);
        }
    };

    @Override
    public Type<MineShaftUpgradeC2S> type() {
        return TYPE;
    }

    // Constructor for upgrade without driver
    public MineShaftUpgradeC2S(BlockPos minePos, String shaftId, int upgradeType, int value) {
        // Zero halves mark that no miner is attached, and getMinerUUID reads this pair back as
        // null.
        this(minePos, shaftId, upgradeType, value, 0L, 0L);
    }

    // Constructor for upgrade with driver UUID
    public MineShaftUpgradeC2S(BlockPos minePos, String shaftId, int upgradeType, UUID minerUUID) {
        // A null UUID also becomes the zero pair. This constructor always sends value as 0, so
        // actions that need a value must use the other constructor.
        this(minePos, shaftId, upgradeType, 0, minerUUID != null ? minerUUID.getMostSignificantBits() : 0L, minerUUID != null ? minerUUID.getLeastSignificantBits() : 0L);
    }

    public UUID getMinerUUID() {
        // The pair counts as absent only when both halves are zero. For example, minerUUIDMost 0
        // with minerUUIDLeast 7 still gives a real UUID, while a UUID whose bits are all zero
        // comes back as null.
        if (minerUUIDMost == 0L && minerUUIDLeast == 0L) {
            return null;
        }
        return new UUID(minerUUIDMost, minerUUIDLeast);
    }
}
