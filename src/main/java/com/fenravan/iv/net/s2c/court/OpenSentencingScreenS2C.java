/*
 * Defines a custom payload, id intelligentvillagers:open_sentencing_screen, carrying case details
 * plus sentence options: a toggle for each of prison, fine and death, with day and amount ranges
 * for the first two. Two factories take UUIDs and store their string forms; create fills in fixed
 * ranges while createWithRanges passes the caller's values through. The fifteen fields are written
 * and read by a pair of private helpers that StreamCodec.of joins into STREAM_CODEC.
 */
package com.fenravan.iv.net.s2c.court;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet to open the sentencing GUI.
 * Contains case information and configurable sentence options.
 */
public record OpenSentencingScreenS2C(
        BlockPos blockPos,
        String caseId,
        String defendantName,
        String defendantId,
        String plaintiffId,
        String plaintiffName,
        String caseType,
        boolean isAllianceCase,
        // Sentence options
        boolean allowsPrison,
        int minPrisonDays,
        int maxPrisonDays,
        boolean allowsFine,
        long minFine,
        long maxFine,
        boolean allowsDeath
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenSentencingScreenS2C> TYPE = 
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_sentencing_screen"));

    /**
     * StreamCodec.of takes the encoder first and the decoder second. The two helpers must keep one
     * field order, or every field after the first mismatch is read from the wrong bytes.
     */
    public static final StreamCodec<ByteBuf, OpenSentencingScreenS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> encodeSentencingScreen(buf, msg),
            buf -> decodeSentencingScreen(buf)
    );

    @Override
    public Type<OpenSentencingScreenS2C> type() {
        return TYPE;
    }

    /**
     * Create a sentencing screen with the default sentence ranges.
     */
    public static OpenSentencingScreenS2C create(
            BlockPos pos,
            UUID caseId,
            String defendantName,
            UUID defendantId,
            UUID plaintiffId,
            String plaintiffName,
            String caseType,
            boolean isAllianceCase) {

        // Fixed defaults: prison from 1 to 365 days, fines from 0 to 1,000,000, death off. Every
        // UUID argument must be non-null, since toString is called on it.
        return new OpenSentencingScreenS2C(
                pos,
                caseId.toString(),
                defendantName,
                defendantId.toString(),
                plaintiffId.toString(),
                plaintiffName,
                caseType,
                isAllianceCase,
                true,  // allowsPrison
                1,     // minPrisonDays
                365,   // maxPrisonDays (1 year)
                true,  // allowsFine
                0L,    // minFine
                1000000L, // maxFine
                false  // allowsDeath
        );
    }

    /**
     * Create with custom sentence type availability.
     */
    public static OpenSentencingScreenS2C createWithRanges(
            BlockPos pos,
            UUID caseId,
            String defendantName,
            UUID defendantId,
            UUID plaintiffId,
            String plaintiffName,
            String caseType,
            boolean isAllianceCase,
            boolean allowsPrison,
            int minPrisonDays,
            int maxPrisonDays,
            boolean allowsFine,
            long minFine,
            long maxFine,
            boolean allowsDeath) {
        
        // Ranges pass through unchanged. Nothing here checks that a minimum stays at or below its
        // maximum, or that a range is set only when its option is allowed.
        return new OpenSentencingScreenS2C(
            pos, caseId.toString(), defendantName, defendantId.toString(),
            plaintiffId.toString(), plaintiffName, caseType, isAllianceCase,
            allowsPrison, minPrisonDays, maxPrisonDays,
            allowsFine, minFine, maxFine,
            allowsDeath
        );
    }

    private static OpenSentencingScreenS2C decodeSentencingScreen(ByteBuf buf) {
        // Reads in the same order encodeSentencingScreen writes. STRING_UTF8 limits each string to
        // 32767 characters.
        net.minecraft.core.BlockPos blockPos = net.minecraft.core.BlockPos.STREAM_CODEC.decode(buf);
        String caseId = ByteBufCodecs.STRING_UTF8.decode(buf);
        String defendantName = ByteBufCodecs.STRING_UTF8.decode(buf);
        String defendantId = ByteBufCodecs.STRING_UTF8.decode(buf);
        String plaintiffId = ByteBufCodecs.STRING_UTF8.decode(buf);
        String plaintiffName = ByteBufCodecs.STRING_UTF8.decode(buf);
        String caseType = ByteBufCodecs.STRING_UTF8.decode(buf);
        boolean isAllianceCase = ByteBufCodecs.BOOL.decode(buf);
        boolean allowsPrison = ByteBufCodecs.BOOL.decode(buf);
        // Day counts travel as var-ints: 365 needs two bytes since it exceeds 127, while 1 fits in
        // one.
        int minPrison = ByteBufCodecs.VAR_INT.decode(buf);
        int maxPrison = ByteBufCodecs.VAR_INT.decode(buf);
        boolean allowsFine = ByteBufCodecs.BOOL.decode(buf);
        // Fine bounds are var-longs; 1,000,000 lies between 2^14 and 2^21 and so takes three
        // bytes.
        long minFine = ByteBufCodecs.VAR_LONG.decode(buf);
        long maxFine = ByteBufCodecs.VAR_LONG.decode(buf);
        boolean allowsDeath = ByteBufCodecs.BOOL.decode(buf);
        
        return new OpenSentencingScreenS2C(
            blockPos, caseId, defendantName, defendantId, plaintiffId, plaintiffName,
            caseType, isAllianceCase, allowsPrison, minPrison, maxPrison,
            allowsFine, minFine, maxFine, allowsDeath
        );
    }

    private static void encodeSentencingScreen(ByteBuf buf, OpenSentencingScreenS2C msg) {
        // Mirror of decodeSentencingScreen. The ids go out as text, so a 36-character UUID string
        // from the factories costs 37 bytes with its length prefix, rather than sixteen bytes for
        // a raw UUID.
        net.minecraft.core.BlockPos.STREAM_CODEC.encode(buf, msg.blockPos());
        ByteBufCodecs.STRING_UTF8.encode(buf, msg.caseId());
        ByteBufCodecs.STRING_UTF8.encode(buf, msg.defendantName());
        ByteBufCodecs.STRING_UTF8.encode(buf, msg.defendantId());
        ByteBufCodecs.STRING_UTF8.encode(buf, msg.plaintiffId());
        ByteBufCodecs.STRING_UTF8.encode(buf, msg.plaintiffName());
        ByteBufCodecs.STRING_UTF8.encode(buf, msg.caseType());
        ByteBufCodecs.BOOL.encode(buf, msg.isAllianceCase());
        ByteBufCodecs.BOOL.encode(buf, msg.allowsPrison());
        ByteBufCodecs.VAR_INT.encode(buf, msg.minPrisonDays());
        ByteBufCodecs.VAR_INT.encode(buf, msg.maxPrisonDays());
        ByteBufCodecs.BOOL.encode(buf, msg.allowsFine());
        ByteBufCodecs.VAR_LONG.encode(buf, msg.minFine());
        ByteBufCodecs.VAR_LONG.encode(buf, msg.maxFine());
        ByteBufCodecs.BOOL.encode(buf, msg.allowsDeath());
    }
}
