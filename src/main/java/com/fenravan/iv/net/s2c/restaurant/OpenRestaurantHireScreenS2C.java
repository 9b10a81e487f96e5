/*
 * Opens the restaurant hire screen on the client by sending the restaurant's block position, the
 * citizens available to hire, the current workers and the restaurant level. Each nested record
 * defines its own composite codec, and the outer codec wraps them with ByteBufCodecs.list() so
 * each list goes out as a length followed by its encoded elements and is rebuilt in the same
 * order.
 */
package com.fenravan.iv.net.s2c.restaurant;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Packet to open the restaurant hire screen on the client side.
 */
public record OpenRestaurantHireScreenS2C(
        BlockPos blockPos,
        List<CitizenData> availableCitizens,
        List<WorkerData> currentWorkers,
        int restaurantLevel
) implements CustomPacketPayload {

    public static final Type<OpenRestaurantHireScreenS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_restaurant_hire_screen")
    );

    /**
     * The level is sent as a VarInt, so small values such as 1 take one byte.
     */
    public static final StreamCodec<ByteBuf, OpenRestaurantHireScreenS2C> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, OpenRestaurantHireScreenS2C::blockPos,
            CitizenData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenRestaurantHireScreenS2C::availableCitizens,
            WorkerData.STREAM_CODEC.apply(ByteBufCodecs.list()), OpenRestaurantHireScreenS2C::currentWorkers,
            ByteBufCodecs.VAR_INT, OpenRestaurantHireScreenS2C::restaurantLevel,
            OpenRestaurantHireScreenS2C::new
    );

    @Override
    public @NotNull Type<OpenRestaurantHireScreenS2C> type() {
        return TYPE;
    }

    /**
     * Data about a citizen available for hiring.
     */
    public record CitizenData(
            String citizenId,
            String citizenName,
            int level
    ) {
        /**
         * Citizen identifiers travel as strings rather than UUIDs; getCitizenUUID converts them
         * back when needed.
         */
        public static final StreamCodec<ByteBuf, CitizenData> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, CitizenData::citizenId,
                ByteBufCodecs.STRING_UTF8, CitizenData::citizenName,
                ByteBufCodecs.VAR_INT, CitizenData::level,
                CitizenData::new
        );

        /**
         * UUID.fromString throws IllegalArgumentException if citizenId is not in standard UUID
         * text form, so call this only on identifiers that were produced from a UUID.
         */
        public UUID getCitizenUUID() {
            return UUID.fromString(citizenId);
        }
    }

    /**
     * Data about a current worker.
     */
    public record WorkerData(
            String workerId,
            String workerName,
            int taskCount,
            boolean onDuty,
            String workerType
    ) {
        /**
         * Fields are written in declaration order: id, name, task count as VarInt, on-duty byte,
         * then worker type.
         */
        public static final StreamCodec<ByteBuf, WorkerData> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, WorkerData::workerId,
                ByteBufCodecs.STRING_UTF8, WorkerData::workerName,
                ByteBufCodecs.VAR_INT, WorkerData::taskCount,
                ByteBufCodecs.BOOL, WorkerData::onDuty,
                ByteBufCodecs.STRING_UTF8, WorkerData::workerType,
                WorkerData::new
        );
    }
}
