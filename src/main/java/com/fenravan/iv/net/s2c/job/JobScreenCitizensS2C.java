/*
 * Sends a job block's position, its job type and the citizens for the job screen, encoding
 * CitizenScanner.AvailableCitizen records directly through their own STREAM_CODEC instead of
 * converting them to a separate info type.
 */
package com.fenravan.iv.net.s2c.job;

import com.fenravan.iv.citizen.job.CitizenScanner;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record JobScreenCitizensS2C(
    BlockPos blockPos,
    String jobType,
    List<CitizenScanner.AvailableCitizen> citizens
) implements CustomPacketPayload {
    
    public static final Type<JobScreenCitizensS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "job_screen_citizens")
    );
    
    /**
     * The composite codec writes the position, the string and the list in this order, and the list
     * codec puts a VarInt count before the elements.
     */
    public static final StreamCodec<ByteBuf, JobScreenCitizensS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,
        JobScreenCitizensS2C::blockPos,
        ByteBufCodecs.STRING_UTF8,
        JobScreenCitizensS2C::jobType,
        CitizenScanner.AvailableCitizen.STREAM_CODEC.apply(ByteBufCodecs.list()),
        JobScreenCitizensS2C::citizens,
        JobScreenCitizensS2C::new
    );
    
    @Override
    public Type<JobScreenCitizensS2C> type() {
        return TYPE;
    }
}
