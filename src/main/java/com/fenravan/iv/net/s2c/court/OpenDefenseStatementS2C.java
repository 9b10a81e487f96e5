/*
 * Defines a custom payload, registered as intelligentvillagers:open_defense_statement, that
 * carries a case UUID and a short charge label.
 */
package com.fenravan.iv.net.s2c.court;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Opens the defense-statement screen for a case.
 */
public record OpenDefenseStatementS2C(UUID caseId, String chargeLabel) implements CustomPacketPayload {

    public static final Type<OpenDefenseStatementS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_defense_statement")
    );

    /**
     * The UUID goes out as two longs, sixteen bytes. The label is capped at 160 characters, so a
     * longer label fails to encode and the decoder rejects one too.
     */
    public static final StreamCodec<ByteBuf, OpenDefenseStatementS2C> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    OpenDefenseStatementS2C::caseId,
                    ByteBufCodecs.stringUtf8(160),
                    OpenDefenseStatementS2C::chargeLabel,
                    OpenDefenseStatementS2C::new
            );

    @Override
    public Type<OpenDefenseStatementS2C> type() {
        return TYPE;
    }
}
