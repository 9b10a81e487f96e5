/*
 * Opens the pharmacy hiring screen on the client with the block position, lists of hireable
 * citizens and current pharmacists, and the pharmacy level. Each list is sent as a count followed
 * by its entries, using the nested records' own codecs. The ids inside those entries travel as
 * strings, which getCitizenUUID turns back into UUIDs.
 */
package com.fenravan.iv.net.s2c.pharmacy;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenPharmacyHireScreenS2C(
        BlockPos blockPos,
        List<CitizenData> availableCitizens,
        List<WorkerData> currentPharmacists,
        int pharmacyLevel
) implements CustomPacketPayload {

    public static final Type<OpenPharmacyHireScreenS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_pharmacy_hire_screen"));

    public static final StreamCodec<ByteBuf, OpenPharmacyHireScreenS2C> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenPharmacyHireScreenS2C::blockPos,
            CitizenData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenPharmacyHireScreenS2C::availableCitizens,
            WorkerData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenPharmacyHireScreenS2C::currentPharmacists,
            ByteBufCodecs.VAR_INT, OpenPharmacyHireScreenS2C::pharmacyLevel,
            OpenPharmacyHireScreenS2C::new
    );

    @Override
    public Type<OpenPharmacyHireScreenS2C> type() {
        return TYPE;
    }

    /**
     * One entry of availableCitizens: an id string, a display name and a level, in that wire
     * order.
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
         * so the sender has to fill it from a real UUID.
         */
        public UUID getCitizenUUID() {
            return UUID.fromString(citizenId);
        }
    }

    /**
     * One entry of currentPharmacists, with onDuty encoded last, after the count of prescriptions
     * filled.
     */
    public record WorkerData(String workerId, String workerName, int prescriptionsFilled, boolean onDuty) {
        public static final StreamCodec<ByteBuf, WorkerData> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, WorkerData::workerId,
                ByteBufCodecs.STRING_UTF8, WorkerData::workerName,
                ByteBufCodecs.VAR_INT, WorkerData::prescriptionsFilled,
                ByteBufCodecs.BOOL, WorkerData::onDuty,
                WorkerData::new
        );
    }
}
