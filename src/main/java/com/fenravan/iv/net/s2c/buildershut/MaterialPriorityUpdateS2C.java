/*
 * Tells the client that one material row at a given hut has a new priority, identifying the row by
 * the hut position and its index. The composite codec writes the position, then a four-byte int
 * index, then the priority as a UTF-8 string, and rebuilds the record from them in that order.
 */
package com.fenravan.iv.net.s2c.buildershut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MaterialPriorityUpdateS2C(
    BlockPos hutPos,
    int materialIndex,
    String newPriority
) implements CustomPacketPayload {
    
    public static final Type<MaterialPriorityUpdateS2C> TYPE = 
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "material_priority_update"));
    
    public static final StreamCodec<ByteBuf, MaterialPriorityUpdateS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,
        MaterialPriorityUpdateS2C::hutPos,
        ByteBufCodecs.INT,
        MaterialPriorityUpdateS2C::materialIndex,
        ByteBufCodecs.STRING_UTF8,
        MaterialPriorityUpdateS2C::newPriority,
        MaterialPriorityUpdateS2C::new
    );

    @Override
    public Type<MaterialPriorityUpdateS2C> type() {
        return TYPE;
    }
}
