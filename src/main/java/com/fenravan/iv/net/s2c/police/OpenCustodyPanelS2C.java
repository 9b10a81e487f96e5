/*
 * Opens the custody panel for a police station, sending its position, a city name and a list of
 * per-charge entries. Both codecs are written by hand: encode writes each field and decode reads
 * it back in the same sequence. Every string has its own length cap, so a field that is added,
 * removed or reordered must change both methods together.
 */
package com.fenravan.iv.net.s2c.police;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenCustodyPanelS2C(BlockPos stationPos,
                                    String cityName,
                                    List<CustodyEntry> entries) implements CustomPacketPayload {

    public static final Type<OpenCustodyPanelS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_custody_panel"));

    /** Per-charge entry. */
    public record CustodyEntry(String playerUuid,
                                 String playerName,
                                 String caseId,
                                 String chargeLabel,
                                 int priorConvictions,
                                 long remainingTicks,
                                 boolean canTrial,
                                 boolean canImprison,
                                 boolean canFine,
                                 boolean canExecute,
                                 int minPrisonDays,
                                 int maxPrisonDays,
                                 long minFine,
                                 long maxFine,
                                 boolean fixedPenalty,
                                 boolean awaitingConfirmation,
                                 String pendingVerdictLabel) {

        /**
         * Java evaluates the constructor arguments left to right, so each decode call consumes the
         * next field in exactly the order encode writes them.
         */
        public static final StreamCodec<ByteBuf, CustodyEntry> STREAM_CODEC = new StreamCodec<>() {
            @Override public CustodyEntry decode(ByteBuf buf) {
                return new CustodyEntry(
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        ByteBufCodecs.stringUtf8(160).decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_INT.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.VAR_LONG.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.BOOL.decode(buf),
                        ByteBufCodecs.stringUtf8(160).decode(buf));
            }
            // Writes the fields in record declaration order, which is the constructor argument
            // order that decode relies on.
            @Override public void encode(ByteBuf buf, CustodyEntry m) {
                ByteBufCodecs.stringUtf8(64).encode(buf, m.playerUuid);
                ByteBufCodecs.stringUtf8(64).encode(buf, m.playerName);
                ByteBufCodecs.stringUtf8(64).encode(buf, m.caseId);
                ByteBufCodecs.stringUtf8(160).encode(buf, m.chargeLabel);
                ByteBufCodecs.VAR_INT.encode(buf, m.priorConvictions);
                ByteBufCodecs.VAR_LONG.encode(buf, m.remainingTicks);
                ByteBufCodecs.BOOL.encode(buf, m.canTrial);
                ByteBufCodecs.BOOL.encode(buf, m.canImprison);
                ByteBufCodecs.BOOL.encode(buf, m.canFine);
                ByteBufCodecs.BOOL.encode(buf, m.canExecute);
                ByteBufCodecs.VAR_INT.encode(buf, m.minPrisonDays);
                ByteBufCodecs.VAR_INT.encode(buf, m.maxPrisonDays);
                ByteBufCodecs.VAR_LONG.encode(buf, m.minFine);
                ByteBufCodecs.VAR_LONG.encode(buf, m.maxFine);
                ByteBufCodecs.BOOL.encode(buf, m.fixedPenalty);
                ByteBufCodecs.BOOL.encode(buf, m.awaitingConfirmation);
                ByteBufCodecs.stringUtf8(160).encode(buf, m.pendingVerdictLabel);
            }
        };
    }

    public static final StreamCodec<ByteBuf, OpenCustodyPanelS2C> STREAM_CODEC = new StreamCodec<>() {
        // The list codec is built once for this codec instance and used in both directions. It
        // writes a VarInt entry count before the entries.
        private final StreamCodec<ByteBuf, List<CustodyEntry>> LIST =
                CustodyEntry.STREAM_CODEC.apply(ByteBufCodecs.list());
        // Reads the position, then the city name (at most 128 characters), then the entries. A
        // zero count decodes as an empty list.
        @Override public OpenCustodyPanelS2C decode(ByteBuf buf) {
            return new OpenCustodyPanelS2C(
                    BlockPos.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.stringUtf8(128).decode(buf),
                    LIST.decode(buf));
        }
        @Override public void encode(ByteBuf buf, OpenCustodyPanelS2C msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.stationPos);
            ByteBufCodecs.stringUtf8(128).encode(buf, msg.cityName);
            LIST.encode(buf, msg.entries);
        }
    };

    @Override public Type<OpenCustodyPanelS2C> type() { return TYPE; }
}
