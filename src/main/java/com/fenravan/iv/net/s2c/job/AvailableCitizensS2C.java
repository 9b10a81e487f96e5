/*
 * Sends the citizens found near a job block, together with the block position and the job type,
 * and passes the received packet to AvailableCitizensS2CHandler. fromScanResults turns
 * CitizenScanner results into CitizenInfo entries and works out for each one whether it can take
 * the given job. toAvailableCitizen turns an entry back into a scanner record. The codec is
 * hand-written against RegistryFriendlyByteBuf: it writes a citizen count and then the seven
 * fields of each citizen.
 */
package com.fenravan.iv.net.s2c.job;

import com.fenravan.iv.citizen.job.CitizenScanner;
import com.fenravan.iv.net.handler.job.AvailableCitizensS2CHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AvailableCitizensS2C(
    BlockPos jobBlockPos,
    String jobType,
    List<CitizenInfo> citizens
) implements CustomPacketPayload {
    
    public static final Type<AvailableCitizensS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "available_citizens")
    );
    
    public static final StreamCodec<RegistryFriendlyByteBuf, AvailableCitizensS2C> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeBlockPos(packet.jobBlockPos());
            buf.writeUtf(packet.jobType());
            // The count goes out as a fixed four-byte int rather than a VarInt, so the decoder
            // must read it with readInt; with 2 citizens the prefix is four bytes, not one.
            buf.writeInt(packet.citizens().size());
            for (CitizenInfo citizen : packet.citizens()) {
                buf.writeUUID(citizen.uuid());
                buf.writeUtf(citizen.name());
                buf.writeUtf(citizen.currentJob());
                buf.writeBlockPos(citizen.position());
                buf.writeDouble(citizen.distance());
                buf.writeBoolean(citizen.isFollowing());
                buf.writeBoolean(citizen.canBecomeJob());
            }
        },
        buf -> {
            final BlockPos jobBlockPos = buf.readBlockPos();
            final String jobType = buf.readUtf();
            // A zero or negative count means the loop never runs, and the packet decodes with an
            // empty list.
            final int citizenCount = buf.readInt();
            final List<CitizenInfo> citizens = new ArrayList<>();
            
            for (int i = 0; i < citizenCount; i++) {
                // Java evaluates constructor arguments left to right, so these reads take from the
                // buffer in the order the encoder wrote: uuid, name, job, position, distance,
                // following, canBecomeJob.
                citizens.add(new CitizenInfo(
                    buf.readUUID(),
                    buf.readUtf(),
                    buf.readUtf(),
                    buf.readBlockPos(),
                    buf.readDouble(),
                    buf.readBoolean(),
                    buf.readBoolean()
                ));
            }
            return new AvailableCitizensS2C(jobBlockPos, jobType, citizens);
        }
    );
    
    @Override
    public Type<AvailableCitizensS2C> type() {
        return TYPE;
    }

    public static void handle(final AvailableCitizensS2C packet, final IPayloadContext ctx) {
        AvailableCitizensS2CHandler.handlePacket(packet, ctx);
    }
    
    public static AvailableCitizensS2C fromScanResults(BlockPos blockPos, String jobType,
                                                      List<CitizenScanner.AvailableCitizen> availableCitizens) {
        // canBecomeJob is computed here for jobType, so each entry holds the result for this one
        // job only; toList() yields an unmodifiable list.
        final List<CitizenInfo> citizenInfos = availableCitizens.stream()
            .map(citizen -> CitizenInfo.fromAvailableCitizen(citizen, jobType))
            .toList();
        
        return new AvailableCitizensS2C(blockPos, jobType, citizenInfos);
    }
    
    public record CitizenInfo(
        UUID uuid,
        String name,
        String currentJob,
        BlockPos position,
        double distance,
        boolean isFollowing,
        boolean canBecomeJob
    ) {
        public static CitizenInfo fromAvailableCitizen(CitizenScanner.AvailableCitizen citizen, String targetJobType) {
            return new CitizenInfo(
                citizen.uuid(),
                citizen.name(),
                citizen.currentJob(),
                citizen.position(),
                citizen.distanceFromBlock(),
                citizen.isFollowing(),
                citizen.canBecomeJob(targetJobType)
            );
        }
        
        /**
         * The scanner record's constructor takes six values, so the canBecomeJob flag is not
         * carried over.
         */
        public CitizenScanner.AvailableCitizen toAvailableCitizen() {
            return new CitizenScanner.AvailableCitizen(uuid, name, currentJob, position, distance, isFollowing);
        }
    }
}
