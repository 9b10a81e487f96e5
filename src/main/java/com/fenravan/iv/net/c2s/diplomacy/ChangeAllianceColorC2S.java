/*
 * Carries a new alliance colour as three separate ints, each sent as a fixed-width INT, and offers
 * getRGB to pack them into one value.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ChangeAllianceColorC2S(int red, int green, int blue) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ChangeAllianceColorC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "change_alliance_color"));
    public static final StreamCodec<ByteBuf, ChangeAllianceColorC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.INT, ChangeAllianceColorC2S::red, ByteBufCodecs.INT, ChangeAllianceColorC2S::green, ByteBufCodecs.INT, ChangeAllianceColorC2S::blue, ChangeAllianceColorC2S::new);

    public CustomPacketPayload.Type<ChangeAllianceColorC2S> type() {
        return TYPE;
    }

    /**
     * Shifts red into bits 16–23 and green into bits 8–15 without masking, so each component
     * should be 0–255. Red 255, green 128, blue 0 gives 0xFF8000, which is 16744448.
     */
    public int getRGB() {
        return this.red << 16 | this.green << 8 | this.blue;
    }
}
