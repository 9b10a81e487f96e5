/*
 * Opens the police hiring screen with the station position, hireable citizens, current officers
 * and four station figures: patrol car count, car limit, station level and car cost. The codec is
 * hand-written and reads fields back in the order encode writes them, so both methods must change
 * together. The nested CitizenData and WorkerData match the pharmacy packet's shapes but are
 * separate types with their own codecs, and this WorkerData counts arrests instead of
 * prescriptions.
 */
package com.fenravan.iv.net.s2c.police;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenPoliceHireScreenS2C(
        BlockPos blockPos,
        List<CitizenData> availableCitizens,
        List<WorkerData> currentOfficers,
        int patrolCarCount,
        int maxPatrolCars,
        int stationLevel,
        int carCost
) implements CustomPacketPayload {

    public static final Type<OpenPoliceHireScreenS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_police_hire_screen"));

    public static final StreamCodec<ByteBuf, OpenPoliceHireScreenS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OpenPoliceHireScreenS2C decode(ByteBuf buf) {
            // A new list codec is created from the nested record's codec on every call. Each list
            // is framed by a VarInt count, so decode reaches the four integers only after
            // consuming both lists completely.
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            List<CitizenData> citizens = CitizenData.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf);
            List<WorkerData> officers = WorkerData.STREAM_CODEC.apply(ByteBufCodecs.list()).decode(buf);
            // The four VarInts follow the lists in record order: car count, car maximum, level,
            // cost.
            int carCount = ByteBufCodecs.VAR_INT.decode(buf);
            int maxCars = ByteBufCodecs.VAR_INT.decode(buf);
            int level = ByteBufCodecs.VAR_INT.decode(buf);
            int cost = ByteBufCodecs.VAR_INT.decode(buf);
            return new OpenPoliceHireScreenS2C(pos, citizens, officers, carCount, maxCars, level, cost);
        }

        @Override
        public void encode(ByteBuf buf, OpenPoliceHireScreenS2C msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.blockPos());
            CitizenData.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, msg.availableCitizens());
            WorkerData.STREAM_CODEC.apply(ByteBufCodecs.list()).encode(buf, msg.currentOfficers());
            ByteBufCodecs.VAR_INT.encode(buf, msg.patrolCarCount());
            ByteBufCodecs.VAR_INT.encode(buf, msg.maxPatrolCars());
            ByteBufCodecs.VAR_INT.encode(buf, msg.stationLevel());
            ByteBufCodecs.VAR_INT.encode(buf, msg.carCost());
        }
    };

    @Override
    public Type<OpenPoliceHireScreenS2C> type() {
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
         * Throws IllegalArgumentException if citizenId is not a UUID string, since UUID.fromString
         * parses it directly.
         */
        public UUID getCitizenUUID() {
            return UUID.fromString(citizenId);
        }
    }

    /**
     * arrestsMade goes as a VarInt, so a negative value would take five bytes. onDuty is a single
     * boolean byte at the end.
     */
    public record WorkerData(String workerId, String workerName, int arrestsMade, boolean onDuty) {
        public static final StreamCodec<ByteBuf, WorkerData> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, WorkerData::workerId,
                ByteBufCodecs.STRING_UTF8, WorkerData::workerName,
                ByteBufCodecs.VAR_INT, WorkerData::arrestsMade,
                ByteBufCodecs.BOOL, WorkerData::onDuty,
                WorkerData::new
        );
    }
}
