/*
 * Carries the data for a firefighter hiring screen: the block position, the citizens offered for
 * hire, the current firefighters with their fire tallies and duty flags, and four counters for
 * trucks, truck limit, station level and truck cost. The hand-written STREAM_CODEC writes these
 * fields in one fixed order and reads them back in that same order. The nested records supply
 * composite codecs for the list elements. TYPE ties the payload to its channel id, and type()
 * hands that id to the networking layer.
 */
package com.fenravan.iv.net.s2c.firefighter;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenFirefighterHireScreenS2C(
    BlockPos blockPos,
    List<CitizenData> availableCitizens,
    List<WorkerData> currentFirefighters,
    int fireTruckCount,
    int maxFireTrucks,
    int stationLevel,
    int truckCost
) implements CustomPacketPayload {

    public static final Type<OpenFirefighterHireScreenS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_firefighter_hire_screen")
    );

    /**
     * Decode and encode must step through the fields in exactly the same sequence, because the
     * wire carries no field tags; swapping two VAR_INT lines on one side only would shift every
     * later value without any error.
     */
    public static final StreamCodec<ByteBuf, OpenFirefighterHireScreenS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OpenFirefighterHireScreenS2C decode(ByteBuf buf) {
            BlockPos blockPos = BlockPos.STREAM_CODEC.decode(buf);
            List<CitizenData> citizens = CitizenData.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list()).decode(buf);
            List<WorkerData> workers = WorkerData.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list()).decode(buf);
            // VAR_INT spends fewer bytes on small values: 3 fits in one byte and 300 needs two,
            // while a negative number always takes five.
            int truckCount = net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf);
            int maxTrucks = net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf);
            int level = net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf);
            int cost = net.minecraft.network.codec.ByteBufCodecs.VAR_INT.decode(buf);
            return new OpenFirefighterHireScreenS2C(blockPos, citizens, workers, truckCount, maxTrucks, level, cost);
        }

        @Override
        public void encode(ByteBuf buf, OpenFirefighterHireScreenS2C msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.blockPos);
            CitizenData.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list()).encode(buf, msg.availableCitizens);
            WorkerData.STREAM_CODEC.apply(net.minecraft.network.codec.ByteBufCodecs.list()).encode(buf, msg.currentFirefighters);
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, msg.fireTruckCount);
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, msg.maxFireTrucks);
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, msg.stationLevel);
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT.encode(buf, msg.truckCost);
        }
    };

    @Override
    public Type<OpenFirefighterHireScreenS2C> type() {
        return TYPE;
    }

    public record CitizenData(
        String citizenId,
        String citizenName,
        int level
    ) {
        public static final StreamCodec<ByteBuf, CitizenData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CitizenData::citizenId,
            ByteBufCodecs.STRING_UTF8, CitizenData::citizenName,
            ByteBufCodecs.VAR_INT, CitizenData::level,
            CitizenData::new
        );

        /**
         * Parses the string id on each call; a citizenId that is not in standard UUID text form
         * makes UUID.fromString throw IllegalArgumentException.
         */
        public UUID getCitizenUUID() {
            return UUID.fromString(citizenId);
        }
    }

    public record WorkerData(
        String workerId,
        String workerName,
        int firesExtinguished,
        boolean onDuty
    ) {
        /**
         * A composite codec encodes the components in the listed order and rebuilds the record
         * through the given constructor, so this list must match the constructor's parameter
         * order.
         */
        public static final StreamCodec<ByteBuf, WorkerData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, WorkerData::workerId,
            ByteBufCodecs.STRING_UTF8, WorkerData::workerName,
            ByteBufCodecs.VAR_INT, WorkerData::firesExtinguished,
            ByteBufCodecs.BOOL, WorkerData::onDuty,
            WorkerData::new
        );
    }
}
