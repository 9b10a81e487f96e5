/*
 * Lets a client ask the server to scan the whole level for citizens available for a job at a given
 * block. The server replies with a JobScreenCitizensS2C payload and a chat summary. The handler
 * runs its work on the server thread through enqueueWork and ignores senders that are not server
 * players. It throttles each player through the shared LAST_SCAN_TICK map, then calls
 * CitizenScanner with an unbounded radius. An exception raised by the scan or the reply is turned
 * into a chat message for that player instead of propagating.
 */
package com.fenravan.iv.net.c2s.job;

import com.fenravan.iv.citizen.job.CitizenScanner;
import com.fenravan.iv.net.s2c.job.JobScreenCitizensS2C;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-Server packet requesting available citizens for job assignment.
 */
public record RequestJobScreenCitizensC2S(BlockPos blockPos, String jobType) implements CustomPacketPayload {
    // Rate limit: Track last scan time per player to prevent packet spam
    private static final Map<ServerPlayer, Long> LAST_SCAN_TICK = Collections.synchronizedMap(new WeakHashMap<>());
    public static final CustomPacketPayload.Type<RequestJobScreenCitizensC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_job_screen_citizens"));

    /**
     * Fields are encoded in the order position then job type, and the decoder rebuilds the record
     * in the same order; job types over 512 characters are rejected by the codec.
     */
    public static final StreamCodec<ByteBuf, RequestJobScreenCitizensC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, RequestJobScreenCitizensC2S::blockPos,
            ByteBufCodecs.stringUtf8(512), RequestJobScreenCitizensC2S::jobType,
            RequestJobScreenCitizensC2S::new
    );

    @Override
    public CustomPacketPayload.Type<RequestJobScreenCitizensC2S> type() {
        return TYPE;
    }

    public static void handle(final RequestJobScreenCitizensC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            // A non-server player means the packet did not arrive on the server side, so there is
            // nothing to scan.
            if (!(player instanceof ServerPlayer sp)) return;

            // Rate limit: Prevent rapid packet spam (max 1 scan per 10 game ticks)
            long now = sp.serverLevel().getGameTime();
            Long previousScan = LAST_SCAN_TICK.get(sp);
            // Example: a scan at game tick 1000 stores 1000; a request at tick 1005 gives 5 < 10
            // and is dropped silently, while one at tick 1010 gives 10 and proceeds.
            if (previousScan != null && now - previousScan < 10L) {
                return; // Too many requests, ignore packet
            }
            // The tick is recorded before the scan runs, so a request whose scan then throws still
            // starts the 10-tick cooldown.
            LAST_SCAN_TICK.put(sp, now);

            try {
                // Scan for available citizens
                List<CitizenScanner.AvailableCitizen> citizens = CitizenScanner.scanForAvailableCitizens(
                    sp.serverLevel(),
                    sp,
                    msg.blockPos(),
                    msg.jobType(),
                    Double.POSITIVE_INFINITY // Search entire level
                );

                // Send result back to client
                PacketDistributor.sendToPlayer(sp, new JobScreenCitizensS2C(
                    msg.blockPos(),
                    msg.jobType(),
                    citizens
                ));

                // Sent after the result packet; an empty result list still produces a message,
                // reporting 0 citizens.
                sp.sendSystemMessage(
                    Component.literal(
                        String.format("§a[Job Scanner] Found %d available citizens for %s job",
                            citizens.size(), msg.jobType())
                    )
                );
            } catch (Exception e) {
                // If the exception has no message, string concatenation appends the text "null".
                sp.sendSystemMessage(
                    Component.literal(
                        "§c[Error] Failed to scan citizens: " + e.getMessage()
                    )
                );
            }
        });
    }
}
