/*
 * Gives the client what it needs to open a bank screen: the bank's position, citizens that can be
 * hired, current bankers, bank level, the player's balance and an interest rate. Two nested
 * records describe the list entries, and each has its own codec. The outer codec wraps those with
 * list(), so each list travels as a count followed by that many entries. All fields are decoded
 * back in declaration order.
 */
package com.fenravan.iv.net.s2c.bank;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenBankScreenS2C(BlockPos blockPos, List<CitizenData> availableCitizens, List<WorkerData> currentBankers, int bankLevel, long playerBalance, long interestRate) implements CustomPacketPayload {
    public static final Type<OpenBankScreenS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_bank_screen"));
    /**
     * The six codec and getter pairs match the record components in order. Adding a component
     * means adding a pair in the same position, or the constructor arguments shift.
     */
    public static final StreamCodec<ByteBuf, OpenBankScreenS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, OpenBankScreenS2C::blockPos,
        CitizenData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenBankScreenS2C::availableCitizens,
        WorkerData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenBankScreenS2C::currentBankers,
        ByteBufCodecs.VAR_INT, OpenBankScreenS2C::bankLevel,
        ByteBufCodecs.VAR_LONG, OpenBankScreenS2C::playerBalance,
        ByteBufCodecs.VAR_LONG, OpenBankScreenS2C::interestRate,
        OpenBankScreenS2C::new
    );

    @Override public Type<OpenBankScreenS2C> type() { return TYPE; }

    /**
     * The citizen id travels as a plain UTF string rather than a UUID type, and getCitizenUUID
     * converts it back.
     */
    public record CitizenData(String citizenId, String citizenName, int level) {
        public static final StreamCodec<ByteBuf, CitizenData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CitizenData::citizenId,
            ByteBufCodecs.STRING_UTF8, CitizenData::citizenName,
            ByteBufCodecs.VAR_INT, CitizenData::level,
            CitizenData::new
        );

        /**
         * UUID.fromString throws IllegalArgumentException when citizenId is not in UUID text form,
         * so a malformed id raises an exception instead of returning null.
         */
        public UUID getCitizenUUID() {
            return UUID.fromString(citizenId);
        }
    }

    /**
     * onDuty is sent as a single byte through BOOL, and transactionsProcessed as a varint, so
     * small counts stay compact.
     */
    public record WorkerData(String workerId, String workerName, int transactionsProcessed, boolean onDuty) {
        public static final StreamCodec<ByteBuf, WorkerData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, WorkerData::workerId,
            ByteBufCodecs.STRING_UTF8, WorkerData::workerName,
            ByteBufCodecs.VAR_INT, WorkerData::transactionsProcessed,
            ByteBufCodecs.BOOL, WorkerData::onDuty,
            WorkerData::new
        );
    }
}
