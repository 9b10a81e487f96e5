/*
 * Client-to-server payload that sets a pallet area for a mine: an optional corner position and an
 * X by Z size. The hand-written codec writes a presence flag so that palletStart may be null.
 */
package com.fenravan.iv.net.c2s.mine;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MineSetPalletAreaC2S(BlockPos minePos, BlockPos palletStart, int sizeX, int sizeZ) implements CustomPacketPayload {
    public static final Type<MineSetPalletAreaC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_set_pallet_area"));

    public static final StreamCodec<ByteBuf, MineSetPalletAreaC2S> STREAM_CODEC = new StreamCodec<ByteBuf, MineSetPalletAreaC2S>() {
        @Override
        public void encode(ByteBuf buf, MineSetPalletAreaC2S packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.minePos);
            // A boolean flag comes before the optional corner. When it is false, no position bytes
            // follow.
            buf.writeBoolean(packet.palletStart != null);
            if (packet.palletStart != null) {
                BlockPos.STREAM_CODEC.encode(buf, packet.palletStart);
            }
            // Both sizes follow the optional corner as VarInts, X first. For example, a null start
            // with sizes 3 and 5 is written as position, false, 3, 5.
            ByteBufCodecs.VAR_INT.encode(buf, packet.sizeX);
            ByteBufCodecs.VAR_INT.encode(buf, packet.sizeZ);
        }

        @Override
        public MineSetPalletAreaC2S decode(ByteBuf buf) {
            BlockPos minePos = BlockPos.STREAM_CODEC.decode(buf);
            BlockPos palletStart = null;
            // The corner is read only when the flag is true, and palletStart stays null otherwise.
            // This keeps the decoder aligned with the bytes the encoder wrote.
            if (buf.readBoolean()) {
                palletStart = BlockPos.STREAM_CODEC.decode(buf);
            }
            int sizeX = ByteBufCodecs.VAR_INT.decode(buf);
            int sizeZ = ByteBufCodecs.VAR_INT.decode(buf);
            return new MineSetPalletAreaC2S(minePos, palletStart, sizeX, sizeZ);
        }
    };

    @Override
    public Type<MineSetPalletAreaC2S> type() {
        return TYPE;
    }
}
