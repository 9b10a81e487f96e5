/*
 * Names the target of a soldier occupy-position request by entity id, sent as one VarInt. The
 * record checks nothing; the id is only resolved against a level where the payload is handled.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SoldierOccupyPositionC2S(int targetEntityId) implements CustomPacketPayload {
    
    public static final Type<SoldierOccupyPositionC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_occupy_position"));

    public static final StreamCodec<ByteBuf, SoldierOccupyPositionC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,  SoldierOccupyPositionC2S::targetEntityId,
            SoldierOccupyPositionC2S::new
    );

    @Override
    public Type<SoldierOccupyPositionC2S> type() {
        return TYPE;
    }
}
