/*
 * Carries the data for a hospital hiring screen: the block position, the citizens offered for
 * hire, the current nurses with treated-patient tallies and duty flags, and four counters for
 * hospital level, ambulances, ambulance limit and ambulance cost. STREAM_CODEC is built with
 * StreamCodec.of from an encoder lambda and a decoder lambda that walk the same field sequence.
 * The nested records provide composite codecs for the list entries, and type() returns the TYPE
 * channel id.
 */
package com.fenravan.iv.net.s2c.hospital;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenHospitalHireScreenS2C(
    BlockPos blockPos,
    List<CitizenData> availableCitizens,
    List<WorkerData> currentNurses,
    int hospitalLevel,
    int ambulanceCount,
    int maxAmbulances,
    int ambulanceCost
) implements CustomPacketPayload {
    public static final Type<OpenHospitalHireScreenS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_hospital_hire_screen")
    );

    /**
     * StreamCodec.of takes the encoder first and the decoder second. Here the level is written
     * before the ambulance counters, while the firefighter payload puts its level after the truck
     * counters, so each codec must keep its own order.
     */
    public static final StreamCodec<ByteBuf, OpenHospitalHireScreenS2C> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> {
            BlockPos.STREAM_CODEC.encode(buf, msg.blockPos);
            // Each list goes out as a VarInt element count followed by that many elements; an
            // empty list costs only the one count byte.
            CitizenData.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list()).encode(buf, msg.availableCitizens);
            WorkerData.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list()).encode(buf, msg.currentNurses);
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, msg.hospitalLevel);
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, msg.ambulanceCount);
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, msg.maxAmbulances);
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, msg.ambulanceCost);
        },
        buf -> {
            BlockPos blockPos = BlockPos.STREAM_CODEC.decode(buf);
            List<CitizenData> citizens = CitizenData.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list()).decode(buf);
            List<WorkerData> nurses = WorkerData.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list()).decode(buf);
            int hospitalLevel = net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf);
            int ambulanceCount = net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf);
            int maxAmbulances = net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf);
            int ambulanceCost = net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf);
            return new OpenHospitalHireScreenS2C(blockPos, citizens, nurses, hospitalLevel, ambulanceCount, maxAmbulances, ambulanceCost);
        }
    );

    @Override
    public Type<OpenHospitalHireScreenS2C> type() {
        return TYPE;
    }

    public record CitizenData(String citizenId, String citizenName, int level) {
        public static final StreamCodec<ByteBuf, CitizenData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CitizenData::citizenId,
            ByteBufCodecs.STRING_UTF8, CitizenData::citizenName,
            ByteBufCodecs.VAR_INT, CitizenData::level,
            CitizenData::new
        );

        /**
         * UUID.fromString throws IllegalArgumentException when citizenId is not a well-formed UUID
         * string.
         */
        public UUID getCitizenUUID() {
            return UUID.fromString(citizenId);
        }
    }

    /**
     * Component order is also the wire order of the composite codec: id, name, patientsTreated as
     * a VarInt, then onDuty as one boolean byte.
     */
    public record WorkerData(String workerId, String workerName, int patientsTreated, boolean onDuty) {
        public static final StreamCodec<ByteBuf, WorkerData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, WorkerData::workerId,
            ByteBufCodecs.STRING_UTF8, WorkerData::workerName,
            ByteBufCodecs.VAR_INT, WorkerData::patientsTreated,
            ByteBufCodecs.BOOL, WorkerData::onDuty,
            WorkerData::new
        );
    }
}
