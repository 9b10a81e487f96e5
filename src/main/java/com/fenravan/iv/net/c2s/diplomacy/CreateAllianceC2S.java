/*
 * Carries the name for a new alliance as one UTF-8 string limited by the codec to 512 characters,
 * decoded straight into the record with no further checks. type() returns the create_alliance id
 * under the intelligentvillagers namespace.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CreateAllianceC2S(String allianceName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<CreateAllianceC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "create_alliance"));
    public static final StreamCodec<ByteBuf, CreateAllianceC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(512), CreateAllianceC2S::allianceName, CreateAllianceC2S::new);

    public CustomPacketPayload.Type<CreateAllianceC2S> type() {
        return TYPE;
    }
}
