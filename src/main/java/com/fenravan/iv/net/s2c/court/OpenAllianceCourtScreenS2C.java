/*
 * Carries what an alliance court screen needs from server to client: the court block position,
 * active cases, the viewer's prosecutor and judge flags, the alliance name, role holders, all
 * members, a role-assignment flag, a law-book flag and the law paragraphs. The outer codec hands
 * each list to a nested record's element codec wrapped by ByteBufCodecs.list(). Encode and decode
 * walk the fields in one matching order. The nested records keep UUIDs as strings and parse them
 * only when asked.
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

public record OpenAllianceCourtScreenS2C(
        BlockPos blockPos,
        List<OpenAllianceCourtScreenS2C.CaseData> activeCases,
        boolean isProsecutor,
        boolean isJudge,
        String allianceName,
        List<OpenAllianceCourtScreenS2C.RoleHolderData> roleHolders,
        List<OpenAllianceCourtScreenS2C.AllianceMemberData> allMembers,
        boolean canAssignRoles,
        boolean lawBookEnabled,
        List<OpenAllianceCourtScreenS2C.LawData> paragraphs
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenAllianceCourtScreenS2C> TYPE =
            new CustomPacketPayload.Type<>(
                    ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_alliance_court_screen"));

    public static final StreamCodec<ByteBuf, OpenAllianceCourtScreenS2C> STREAM_CODEC =
            new StreamCodec<>() {

                // These list codecs are built once per outer codec instance from the nested
                // records' element codecs, and each writes a VarInt count followed by that many
                // elements.
                private final StreamCodec<ByteBuf, List<CaseData>> CASE_LIST =
                        CaseData.STREAM_CODEC.apply(ByteBufCodecs.list());

                private final StreamCodec<ByteBuf, List<RoleHolderData>> ROLE_LIST =
                        RoleHolderData.STREAM_CODEC.apply(ByteBufCodecs.list());

                private final StreamCodec<ByteBuf, List<AllianceMemberData>> MEMBER_LIST =
                        AllianceMemberData.STREAM_CODEC.apply(ByteBufCodecs.list());

                private final StreamCodec<ByteBuf, List<LawData>> LAW_LIST =
                        LawData.STREAM_CODEC.apply(ByteBufCodecs.list());

                @Override
                public OpenAllianceCourtScreenS2C decode(ByteBuf buf) {
                    // Reads must mirror encode's order exactly. For example, swapping the role
                    // holder and member lists would still parse, because both element types share
                    // the same three-string layout, but each list would land in the other's field.
                    BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                    List<CaseData> cases = CASE_LIST.decode(buf);
                    boolean isProsecutor = ByteBufCodecs.BOOL.decode(buf);
                    boolean isJudge = ByteBufCodecs.BOOL.decode(buf);
                    // The alliance name uses the library's default string limit rather than an
                    // explicit cap.
                    String name = ByteBufCodecs.STRING_UTF8.decode(buf);
                    List<RoleHolderData> holders = ROLE_LIST.decode(buf);
                    List<AllianceMemberData> members = MEMBER_LIST.decode(buf);
                    boolean canAssign = ByteBufCodecs.BOOL.decode(buf);
                    boolean lawEnabled = ByteBufCodecs.BOOL.decode(buf);
                    List<LawData> laws = LAW_LIST.decode(buf);
                    return new OpenAllianceCourtScreenS2C(
                            pos, cases, isProsecutor, isJudge, name, holders, members, canAssign, lawEnabled, laws);
                }

                @Override
                public void encode(ByteBuf buf, OpenAllianceCourtScreenS2C msg) {
                    // Writes in the same order decode reads. Every list is written count first, so
                    // an empty list costs one byte.
                    BlockPos.STREAM_CODEC.encode(buf, msg.blockPos());
                    CASE_LIST.encode(buf, msg.activeCases());
                    ByteBufCodecs.BOOL.encode(buf, msg.isProsecutor());
                    ByteBufCodecs.BOOL.encode(buf, msg.isJudge());
                    ByteBufCodecs.STRING_UTF8.encode(buf, msg.allianceName());
                    ROLE_LIST.encode(buf, msg.roleHolders());
                    MEMBER_LIST.encode(buf, msg.allMembers());
                    ByteBufCodecs.BOOL.encode(buf, msg.canAssignRoles());
                    ByteBufCodecs.BOOL.encode(buf, msg.lawBookEnabled());
                    LAW_LIST.encode(buf, msg.paragraphs());
                }
            };

    /**
     * Returns the shared TYPE so the network layer can route this payload by its id.
     */
    @Override
    public CustomPacketPayload.Type<OpenAllianceCourtScreenS2C> type() {
        return TYPE;
    }

    /**
     * One case row for the screen. caseType and status travel as free text, so the client shows
     * whatever string the server supplied.
     */
    public record CaseData(
            String caseId,
            String plaintiffName,
            String defendantName,
            String caseType,
            String status,
            long filedTime,
            boolean hasArrestWarrant
    ) {
        public static final StreamCodec<ByteBuf, CaseData> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public CaseData decode(ByteBuf buf) {
                String caseId = ByteBufCodecs.STRING_UTF8.decode(buf);
                String plaintiff = ByteBufCodecs.STRING_UTF8.decode(buf);
                String defendant = ByteBufCodecs.STRING_UTF8.decode(buf);
                String type = ByteBufCodecs.STRING_UTF8.decode(buf);
                String status = ByteBufCodecs.STRING_UTF8.decode(buf);
                // Filed time is a VarLong, so small non-negative values take fewer bytes than a
                // fixed eight-byte long.
                long filedTime = ByteBufCodecs.VAR_LONG.decode(buf);
                boolean hasWarrant = ByteBufCodecs.BOOL.decode(buf);
                return new CaseData(caseId, plaintiff, defendant, type, status, filedTime, hasWarrant);
            }

            @Override
            public void encode(ByteBuf buf, CaseData msg) {
                ByteBufCodecs.STRING_UTF8.encode(buf, msg.caseId());
                ByteBufCodecs.STRING_UTF8.encode(buf, msg.plaintiffName());
                ByteBufCodecs.STRING_UTF8.encode(buf, msg.defendantName());
                ByteBufCodecs.STRING_UTF8.encode(buf, msg.caseType());
                ByteBufCodecs.STRING_UTF8.encode(buf, msg.status());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.filedTime());
                ByteBufCodecs.BOOL.encode(buf, msg.hasArrestWarrant());
            }
        };

        /**
         * Parses caseId back into a UUID. UUID.fromString throws IllegalArgumentException when the
         * string is not in UUID form, so this works only for ids the server wrote from a UUID.
         */
        public UUID getCaseUUID() {
            return UUID.fromString(caseId);
        }
    }

    public record RoleHolderData(
            String memberUuid,
            String memberName,
            String rankName
    ) {
        /**
         * The composite codec writes the three strings in the listed accessor order and rebuilds
         * through the canonical constructor, so reordering the accessors changes the wire layout.
         */
        public static final StreamCodec<ByteBuf, RoleHolderData> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, RoleHolderData::memberUuid,
                        ByteBufCodecs.STRING_UTF8, RoleHolderData::memberName,
                        ByteBufCodecs.STRING_UTF8, RoleHolderData::rankName,
                        RoleHolderData::new
                );

        /**
         * Parses memberUuid on every call and throws IllegalArgumentException for a non-UUID
         * string.
         */
        public UUID getMemberUUID() {
            return UUID.fromString(memberUuid);
        }
    }
    /**
     * Same three-string wire layout as RoleHolderData. Because the two are separate types, the
     * compiler keeps the role holder and member lists apart.
     */
    public record AllianceMemberData(
            String memberUuid,
            String memberName,
            String rankName
    ) {
        public static final StreamCodec<ByteBuf, AllianceMemberData> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.STRING_UTF8, AllianceMemberData::memberUuid,
                        ByteBufCodecs.STRING_UTF8, AllianceMemberData::memberName,
                        ByteBufCodecs.STRING_UTF8, AllianceMemberData::rankName,
                        AllianceMemberData::new
                );

        /**
         * Same parsing and failure case as RoleHolderData.getMemberUUID.
         */
        public UUID getMemberUUID() {
            return UUID.fromString(memberUuid);
        }
    }

    /**
     * One law paragraph: prison days go as VarInts and fines as VarLongs, with a separate allow
     * flag for each penalty kind next to its range.
     */
    public record LawData(
            String paragraphId,
            int paragraphNumber,
            String title,
            String description,
            boolean allowsPrison,
            int minPrisonDays,
            int maxPrisonDays,
            boolean allowsFine,
            long minFine,
            long maxFine,
            boolean allowsDeath
    ) {
        public static final StreamCodec<ByteBuf, LawData> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public LawData decode(ByteBuf buf) {
                // Eleven fields are read in declaration order, matching encode below.
                String id = ByteBufCodecs.STRING_UTF8.decode(buf);
                int num = ByteBufCodecs.VAR_INT.decode(buf);
                String title = ByteBufCodecs.STRING_UTF8.decode(buf);
                String desc = ByteBufCodecs.STRING_UTF8.decode(buf);
                boolean allowsPrison = ByteBufCodecs.BOOL.decode(buf);
                int minPrison = ByteBufCodecs.VAR_INT.decode(buf);
                int maxPrison = ByteBufCodecs.VAR_INT.decode(buf);
                boolean allowsFine = ByteBufCodecs.BOOL.decode(buf);
                long minFine = ByteBufCodecs.VAR_LONG.decode(buf);
                long maxFine = ByteBufCodecs.VAR_LONG.decode(buf);
                boolean allowsDeath = ByteBufCodecs.BOOL.decode(buf);
                return new LawData(id, num, title, desc, allowsPrison, minPrison, maxPrison, allowsFine, minFine, maxFine, allowsDeath);
            }

            @Override
            public void encode(ByteBuf buf, LawData msg) {
                ByteBufCodecs.STRING_UTF8.encode(buf, msg.paragraphId());
                ByteBufCodecs.VAR_INT.encode(buf, msg.paragraphNumber());
                ByteBufCodecs.STRING_UTF8.encode(buf, msg.title());
                ByteBufCodecs.STRING_UTF8.encode(buf, msg.description());
                ByteBufCodecs.BOOL.encode(buf, msg.allowsPrison());
                ByteBufCodecs.VAR_INT.encode(buf, msg.minPrisonDays());
                ByteBufCodecs.VAR_INT.encode(buf, msg.maxPrisonDays());
                ByteBufCodecs.BOOL.encode(buf, msg.allowsFine());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.minFine());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.maxFine());
                ByteBufCodecs.BOOL.encode(buf, msg.allowsDeath());
            }
        };

        /**
         * Builds the display label from number and title; for example, paragraph 12 titled Theft
         * gives "§ 12 – Theft".
         */
        public String getFormattedLabel() {
            return "§ " + paragraphNumber + " – " + title;
        }
    }
}
