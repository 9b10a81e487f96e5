/*
 * Sends a city's law book to the client: the city name, an edit permission flag, an enabled flag
 * and the list of law paragraphs. Server-side CityLawParagraph and CityPenalty objects are
 * flattened into CityLawData and PenaltyData through their from methods, with enums sent as
 * ordinals. toPenalty turns a received PenaltyData back into a CityPenalty. Each codec writes and
 * reads its fields in a fixed shared order, with explicit string length caps and a presence flag
 * in front of the optional player penalty.
 */
package com.fenravan.iv.net.s2c.court;

import com.fenravan.iv.citycourt.CityLawParagraph;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * City court S2C packet that opens the law-book screen with the city's paragraphs.
 */
public record OpenCityLawBookScreenS2C(
    String cityName,
    boolean canEdit,
    boolean enabled,
    List<CityLawData> paragraphs
) implements CustomPacketPayload {

    /**
     * Payload id under which this packet is registered and matched; it is distinct from the
     * alliance court screen's id.
     */
    public static final CustomPacketPayload.Type<OpenCityLawBookScreenS2C> TYPE =
        new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_city_law_book_screen")
        );

    /** Wire form of a city law paragraph. */
    public record CityLawData(
        String paragraphId,
        int paragraphNumber,
        String title,
        String description,
        int scopeOrdinal,
        int procedureOrdinal,
        boolean ownerConfirmsVerdict,
        double severity,
        String mappedNpcCrimeType,
        PenaltyData penalty,
        java.util.Optional<PenaltyData> playerPenalty
    ) {

        /** Returns the player penalty override for the player side if present, otherwise the base penalty. */
        public PenaltyData penaltyFor(boolean playerSide) {
            // With playerSide true and no override, the base penalty comes back. With playerSide
            // false, any override is ignored even when present.
            return playerSide && playerPenalty.isPresent() ? playerPenalty.get() : penalty;
        }

        /**
         * Strings carry explicit caps: 64 for the id and crime type, 128 for the title and 512 for
         * the description. Encode and decode share these caps, so a longer string fails to encode.
         */
        public static final StreamCodec<ByteBuf, CityLawData> STREAM_CODEC = new StreamCodec<>() {
            public CityLawData decode(ByteBuf buf) {
                String paragraphId = ByteBufCodecs.stringUtf8(64).decode(buf);
                int paragraphNumber = ByteBufCodecs.VAR_INT.decode(buf);
                String title = ByteBufCodecs.stringUtf8(128).decode(buf);
                String description = ByteBufCodecs.stringUtf8(512).decode(buf);
                // Scope and procedure arrive as raw ordinals and are not checked against any enum
                // here.
                int scopeOrdinal = ByteBufCodecs.VAR_INT.decode(buf);
                int procedureOrdinal = ByteBufCodecs.VAR_INT.decode(buf);
                boolean ownerConfirmsVerdict = ByteBufCodecs.BOOL.decode(buf);
                // Severity travels as a full eight-byte double, unlike the float conviction chance
                // in PenaltyData.
                double severity = ByteBufCodecs.DOUBLE.decode(buf);
                String mappedNpcCrimeType = ByteBufCodecs.stringUtf8(64).decode(buf);
                PenaltyData penalty = PenaltyData.STREAM_CODEC.decode(buf);
                // A boolean presence flag precedes the optional player penalty, and the body is
                // read only when the flag is true, matching encode's ifPresent.
                java.util.Optional<PenaltyData> playerPenalty = ByteBufCodecs.BOOL.decode(buf)
                    ? java.util.Optional.of(PenaltyData.STREAM_CODEC.decode(buf))
                    : java.util.Optional.empty();
                return new CityLawData(paragraphId, paragraphNumber, title, description, scopeOrdinal,
                    procedureOrdinal, ownerConfirmsVerdict, severity, mappedNpcCrimeType, penalty, playerPenalty);
            }

            public void encode(ByteBuf buf, CityLawData msg) {
                ByteBufCodecs.stringUtf8(64).encode(buf, msg.paragraphId());
                ByteBufCodecs.VAR_INT.encode(buf, msg.paragraphNumber());
                ByteBufCodecs.stringUtf8(128).encode(buf, msg.title());
                ByteBufCodecs.stringUtf8(512).encode(buf, msg.description());
                ByteBufCodecs.VAR_INT.encode(buf, msg.scopeOrdinal());
                ByteBufCodecs.VAR_INT.encode(buf, msg.procedureOrdinal());
                ByteBufCodecs.BOOL.encode(buf, msg.ownerConfirmsVerdict());
                ByteBufCodecs.DOUBLE.encode(buf, msg.severity());
                ByteBufCodecs.stringUtf8(64).encode(buf, msg.mappedNpcCrimeType());
                PenaltyData.STREAM_CODEC.encode(buf, msg.penalty());
                ByteBufCodecs.BOOL.encode(buf, msg.playerPenalty().isPresent());
                // The penalty body is written only when present, so an empty override costs just
                // the flag byte.
                msg.playerPenalty().ifPresent(o -> PenaltyData.STREAM_CODEC.encode(buf, o));
            }
        };

        /** Returns the formatted label (e.g. "§ 12 – Title"). */
        public String getFormattedLabel() {
            return "§ " + paragraphNumber + " – " + title;
        }

        /**
         * Flattens a paragraph: the id goes through toString, and scope and procedure mode become
         * ordinals. A null mapped crime type becomes an empty string, and the player override is
         * wrapped in an Optional only when hasPlayerPenaltyOverride reports one.
         */
        public static CityLawData from(CityLawParagraph p) {
            return new CityLawData(p.getParagraphId().toString(), p.getParagraphNumber(), p.getTitle(),
                p.getDescription(), p.getScope().ordinal(), p.getProcedureMode().ordinal(), p.ownerConfirmsVerdict(),
                p.getSeverity(), p.getMappedNpcCrimeType() == null ? "" : p.getMappedNpcCrimeType().name(),
                PenaltyData.from(p.getPenalty()),
                p.hasPlayerPenaltyOverride()
                    ? java.util.Optional.of(PenaltyData.from(p.getPlayerPenaltyOverride()))
                    : java.util.Optional.empty());
        }
    }

    /** Converts paragraphs into their wire form. */
    public static java.util.List<CityLawData> toWire(java.util.List<CityLawParagraph> paragraphs) {
        // Presized to the input size; the output keeps the input order, one entry per paragraph.
        java.util.List<CityLawData> out = new java.util.ArrayList<>(paragraphs.size());
        for (CityLawParagraph p : paragraphs) {
            out.add(CityLawData.from(p));
        }
        return out;
    }

    /** Wire form of a city penalty. */
    public record PenaltyData(
        int modeOrdinal,
        boolean allowsPrison,
        int minPrisonDays,
        int maxPrisonDays,
        boolean allowsFine,
        long minFine,
        long maxFine,
        boolean allowsDeath,
        int aiDiscretion,
        float baseConvictionChance
    ) {
        /**
         * Relies on Java evaluating constructor arguments left to right, so the argument order
         * here is the wire order and must stay aligned with the statement order in encode.
         */
        public static final StreamCodec<ByteBuf, PenaltyData> STREAM_CODEC = new StreamCodec<>() {
            public PenaltyData decode(ByteBuf buf) {
                return new PenaltyData(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf), ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf), ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.FLOAT.decode(buf));
            }

            public void encode(ByteBuf buf, PenaltyData msg) {
                ByteBufCodecs.VAR_INT.encode(buf, msg.modeOrdinal());
                ByteBufCodecs.BOOL.encode(buf, msg.allowsPrison());
                ByteBufCodecs.VAR_INT.encode(buf, msg.minPrisonDays());
                ByteBufCodecs.VAR_INT.encode(buf, msg.maxPrisonDays());
                ByteBufCodecs.BOOL.encode(buf, msg.allowsFine());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.minFine());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.maxFine());
                ByteBufCodecs.BOOL.encode(buf, msg.allowsDeath());
                ByteBufCodecs.VAR_INT.encode(buf, msg.aiDiscretion());
                ByteBufCodecs.FLOAT.encode(buf, msg.baseConvictionChance());
            }
        };

        /**
         * Copies every penalty field, with the mode sent as its ordinal.
         */
        public static PenaltyData from(com.fenravan.iv.citycourt.CityPenalty p) {
            return new PenaltyData(p.getMode().ordinal(), p.allowsPrison(), p.getMinPrisonDays(), p.getMaxPrisonDays(),
                p.allowsFine(), p.getMinFine(), p.getMaxFine(), p.allowsDeath(), p.getAiDiscretion(),
                p.getBaseConvictionChance());
        }

        /**
         * Builds a new CityPenalty through its setters, mapping the mode ordinal back through
         * PenaltyMode.byOrdinal.
         */
        public com.fenravan.iv.citycourt.CityPenalty toPenalty() {
            com.fenravan.iv.citycourt.CityPenalty p = new com.fenravan.iv.citycourt.CityPenalty();
            p.setMode(com.fenravan.iv.citycourt.CityPenalty.PenaltyMode.byOrdinal(modeOrdinal));
            p.setAllowsPrison(allowsPrison);
            p.setMinPrisonDays(minPrisonDays);
            p.setMaxPrisonDays(maxPrisonDays);
            p.setAllowsFine(allowsFine);
            p.setMinFine(minFine);
            p.setMaxFine(maxFine);
            p.setAllowsDeath(allowsDeath);
            p.setAiDiscretion(aiDiscretion);
            p.setBaseConvictionChance(baseConvictionChance);
            return p;
        }
    }

    public static final StreamCodec<ByteBuf, OpenCityLawBookScreenS2C> STREAM_CODEC =
        new StreamCodec<>() {

        // Paragraph list codec, built once per outer codec; it writes a VarInt count, then each
        // paragraph.
        private final StreamCodec<ByteBuf, List<CityLawData>> LAW_LIST =
            CityLawData.STREAM_CODEC.apply(ByteBufCodecs.list());

        public OpenCityLawBookScreenS2C decode(ByteBuf buf) {
            // The city name is capped at 128 characters on both sides.
            String cityName = ByteBufCodecs.stringUtf8(128).decode(buf);
            boolean canEdit = ByteBufCodecs.BOOL.decode(buf);
            boolean enabled = ByteBufCodecs.BOOL.decode(buf);
            List<CityLawData> laws = LAW_LIST.decode(buf);
            return new OpenCityLawBookScreenS2C(cityName, canEdit, enabled, laws);
        }

        // Writes in decode's order: name, the two flags, then the paragraph list.
        public void encode(ByteBuf buf, OpenCityLawBookScreenS2C msg) {
            ByteBufCodecs.stringUtf8(128).encode(buf, msg.cityName());
            ByteBufCodecs.BOOL.encode(buf, msg.canEdit());
            ByteBufCodecs.BOOL.encode(buf, msg.enabled());
            LAW_LIST.encode(buf, msg.paragraphs());
        }
    };

    @Override
    public CustomPacketPayload.Type<OpenCityLawBookScreenS2C> type() {
        return TYPE;
    }
}
