/*
 * Sends a home position with a list of candidates, each a UUID and a name, and on handling passes
 * both to VillagersHomeScreen.receiveCandidates. The codec writes the position, a VarInt count,
 * then each candidate's UUID and name. Decoding reads the same sequence and rebuilds the list in
 * its original order.
 */
package com.fenravan.iv.net.s2c.villagershome;

import com.fenravan.iv.client.screen.VillagersHomeScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.LoggerFactory;

public record VillagersHomeCandidatesS2C(BlockPos home, List<Candidate> candidates) implements CustomPacketPayload {

    public record Candidate(UUID id, String name) {}

    public static final CustomPacketPayload.Type<VillagersHomeCandidatesS2C> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "villagershome_candidates"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VillagersHomeCandidatesS2C> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeBlockPos(v.home());
                // The count tells the decoder how many UUID and name pairs follow; an empty list
                // sends only a zero.
                buf.writeVarInt(v.candidates().size());
                for (Candidate c : v.candidates()) {
                    buf.writeUUID(c.id());
                    // writeUtf without a limit uses the default maximum string length, so a name
                    // longer than that fails to encode.
                    buf.writeUtf(c.name());
                }
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                int n = buf.readVarInt();
                // The list is presized from the count read off the buffer, before any candidate is
                // read.
                List<Candidate> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(new Candidate(buf.readUUID(), buf.readUtf()));
                }
                return new VillagersHomeCandidatesS2C(pos, list);
            }
    );

    @Override
    public CustomPacketPayload.Type<VillagersHomeCandidatesS2C> type() { return TYPE; }

    public static void handle(VillagersHomeCandidatesS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Any Throwable from the screen update is caught and logged with its stack trace, so
            // it does not escape the queued task.
            try {
                VillagersHomeScreen.receiveCandidates(msg.home(), msg.candidates());
            } catch (Throwable e) {
                LoggerFactory.getLogger("VillagersHomeCandidates")
                        .error("Error handling villagers home candidates packet: {}", e.getMessage(), e);
            }
        });
    }
}
