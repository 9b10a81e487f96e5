/*
 * Defines a custom payload, id intelligentvillagers:open_law_book_screen, holding an alliance
 * name, two flags and a list of LawData entries taken from OpenAllianceCourtScreenS2C. Its codec
 * is written by hand as an anonymous StreamCodec rather than composed.
 */
package com.fenravan.iv.net.s2c.court;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet to open the Law Book management screen.
 */
public record OpenLawBookScreenS2C(
        String allianceName,
        boolean canEdit,
        boolean enabled,
        List<OpenAllianceCourtScreenS2C.LawData> paragraphs
) implements CustomPacketPayload {

    public static final Type<OpenLawBookScreenS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_law_book_screen"));

    public static final StreamCodec<ByteBuf, OpenLawBookScreenS2C> STREAM_CODEC = new StreamCodec<>() {
        // Built once per codec instance from LawData's own codec, so the list goes out as a
        // var-int count followed by each entry in LawData's format.
        private final StreamCodec<ByteBuf, List<OpenAllianceCourtScreenS2C.LawData>> LAW_LIST =
                OpenAllianceCourtScreenS2C.LawData.STREAM_CODEC.apply(ByteBufCodecs.list());

        @Override
        public OpenLawBookScreenS2C decode(ByteBuf buf) {
            // decode must read exactly what encode writes: name, canEdit, enabled, then the list.
            // Swapping the two booleans on one side only would silently exchange them.
            String name = ByteBufCodecs.STRING_UTF8.decode(buf);
            boolean canEdit = ByteBufCodecs.BOOL.decode(buf);
            boolean enabled = ByteBufCodecs.BOOL.decode(buf);
            List<OpenAllianceCourtScreenS2C.LawData> laws = LAW_LIST.decode(buf);
            return new OpenLawBookScreenS2C(name, canEdit, enabled, laws);
        }

        @Override
        public void encode(ByteBuf buf, OpenLawBookScreenS2C msg) {
            ByteBufCodecs.STRING_UTF8.encode(buf, msg.allianceName);
            ByteBufCodecs.BOOL.encode(buf, msg.canEdit);
            ByteBufCodecs.BOOL.encode(buf, msg.enabled);
            LAW_LIST.encode(buf, msg.paragraphs);
        }
    };

    @Override
    public Type<OpenLawBookScreenS2C> type() {
        return TYPE;
    }
}
