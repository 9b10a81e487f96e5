/*
 * Carries the new name a player wants for their alliance as a single UTF-8 string that the codec
 * limits to 512 characters. The text is passed on as received, with no trimming or other checks in
 * this record.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChangeAllianceNameC2S(String newName) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ChangeAllianceNameC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "change_alliance_name"));
    public static final StreamCodec<ByteBuf, ChangeAllianceNameC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(512), ChangeAllianceNameC2S::newName, ChangeAllianceNameC2S::new);

    public CustomPacketPayload.Type<ChangeAllianceNameC2S> type() {
        return TYPE;
    }
}
