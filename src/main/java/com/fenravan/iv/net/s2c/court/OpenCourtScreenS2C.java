/*
 * Defines a custom payload, registered under the intelligentvillagers:open_court_screen id, that
 * carries a block position, three lists of nested records and an integer level. Its STREAM_CODEC
 * is composed from BlockPos's codec, the nested records' own codecs wrapped as lists, and a
 * var-int, so encoding and decoding both walk the fields in declaration order. The nested records
 * keep their ids as strings and parse them into UUIDs only when asked.
 */
package com.fenravan.iv.net.s2c.court;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S2C packet to open the court management GUI.
 * Contains all data needed to display court information.
 */
public record OpenCourtScreenS2C(
        BlockPos blockPos,
        List<CitizenData> availableCitizens,
        List<CaseData> activeCases,
        List<WorkerData> currentStaff,
        int courtLevel
) implements CustomPacketPayload {

    /**
     * The namespace and path make up the id that tells this payload apart from other payloads;
     * type() hands back this same instance.
     */
    public static final CustomPacketPayload.Type<OpenCourtScreenS2C> TYPE = 
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_court_screen"));

    /**
     * The argument order here fixes the wire layout, and decoding reads it back in the same order,
     * so adding or reordering a field changes the format on both sides. Each list goes out as a
     * var-int count followed by its elements, so an empty list costs one byte.
     */
    public static final StreamCodec<ByteBuf, OpenCourtScreenS2C> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, OpenCourtScreenS2C::blockPos,
                    CitizenData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenCourtScreenS2C::availableCitizens,
                    CaseData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenCourtScreenS2C::activeCases,
                    WorkerData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenCourtScreenS2C::currentStaff,
                    ByteBufCodecs.VAR_INT, OpenCourtScreenS2C::courtLevel,
                    OpenCourtScreenS2C::new
            );

    @Override
    public Type<OpenCourtScreenS2C> type() {
        return TYPE;
    }

    /**
     * Data about an available citizen.
     */
    public record CitizenData(
            String citizenId,
            String citizenName,
            int level
    ) {
        /**
         * Writes id, name, then level; STRING_UTF8 limits each string to 32767 characters, and a
         * longer value fails to encode.
         */
        public static final StreamCodec<ByteBuf, CitizenData> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, CitizenData::citizenId,
                        ByteBufCodecs.STRING_UTF8, CitizenData::citizenName,
                        ByteBufCodecs.VAR_INT, CitizenData::level,
                        CitizenData::new
                );

        /**
         * Parses on every call and throws IllegalArgumentException when citizenId is not in UUID
         * text form.
         */
        public UUID getCitizenUUID() {
            return UUID.fromString(citizenId);
        }
    }

    /**
     * Data about a court case.
     */
    public record CaseData(
            String caseId,
            String plaintiffName,
            String defendantName,
            String caseType,
            String status,
            long filedTime
    ) {
        /**
         * Five strings then filedTime as a var-long, which takes one byte for 0 to 127 but ten
         * bytes for any negative value.
         */
        public static final StreamCodec<ByteBuf, CaseData> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, CaseData::caseId,
                        ByteBufCodecs.STRING_UTF8, CaseData::plaintiffName,
                        ByteBufCodecs.STRING_UTF8, CaseData::defendantName,
                        ByteBufCodecs.STRING_UTF8, CaseData::caseType,
                        ByteBufCodecs.STRING_UTF8, CaseData::status,
                        ByteBufCodecs.VAR_LONG, CaseData::filedTime,
                        CaseData::new
                );

        /**
         * Same parsing as getCitizenUUID: a caseId that is not UUID text throws
         * IllegalArgumentException.
         */
        public UUID getCaseUUID() {
            return UUID.fromString(caseId);
        }
    }

    /**
     * Data about a worker assigned to the court.
     */
    public record WorkerData(
            String workerId,
            String workerName,
            String role,
            int casesHandled,
            boolean active
    ) {
        public static final StreamCodec<ByteBuf, WorkerData> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, WorkerData::workerId,
                        ByteBufCodecs.STRING_UTF8, WorkerData::workerName,
                        ByteBufCodecs.STRING_UTF8, WorkerData::role,
                        ByteBufCodecs.VAR_INT, WorkerData::casesHandled,
                        ByteBufCodecs.BOOL, WorkerData::active,
                        WorkerData::new
                );
    }
}
