/*
 * Sends one rancher block's position, a list of ranchers with their name and active flag, and four
 * animal counts from server to client. StreamCodec.composite writes the fields in the order listed
 * and rebuilds the record through its canonical constructor on decode, and RancherInfo's own codec
 * is reused for each list element.
 */
package com.fenravan.iv.net.s2c.rancherblock;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record RancherBlockSyncS2C(
        BlockPos rancherPos,
        List<RancherInfo> ranchers,
        int cowCount,
        int sheepCount,
        int pigCount,
        int chickenCount
) implements CustomPacketPayload {

    public static final Type<RancherBlockSyncS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancherblock_sync")
    );

    /**
     * Field order here defines the wire layout, so encode and decode share it; the four counts use
     * fixed four-byte INT rather than VarInt.
     */
    public static final StreamCodec<ByteBuf, RancherBlockSyncS2C> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, RancherBlockSyncS2C::rancherPos,
            RancherInfo.STREAM_CODEC.apply(ByteBufCodecs.list()), RancherBlockSyncS2C::ranchers,
            ByteBufCodecs.INT, RancherBlockSyncS2C::cowCount,
            ByteBufCodecs.INT, RancherBlockSyncS2C::sheepCount,
            ByteBufCodecs.INT, RancherBlockSyncS2C::pigCount,
            ByteBufCodecs.INT, RancherBlockSyncS2C::chickenCount,
            RancherBlockSyncS2C::new
    );

    @Override
    public @NotNull Type<RancherBlockSyncS2C> type() {
        return TYPE;
    }

    public record RancherInfo(String name, boolean isActive) {
        /**
         * Each entry is encoded as a UTF-8 name followed by one boolean byte, and decoded in that
         * same order.
         */
        public static final StreamCodec<ByteBuf, RancherInfo> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, RancherInfo::name,
                ByteBufCodecs.BOOL, RancherInfo::isActive,
                RancherInfo::new
        );
    }
}
