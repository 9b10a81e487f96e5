/*
 * Boots one game in a temporary world, shared by both tests. Each test builds a client-to-server
 * request and runs it through the codec registered under the payload's type id. It sends the
 * decoded copy to the server and checks the chat lines that come back within one tick. A request
 * therefore passes only if it is registered server-bound, its codec writes and reads the same
 * bytes, and its handler answers in chat.
 */
package com.fenravan.iv.net;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.net.c2s.ChunkPurchaseC2S;
import com.fenravan.iv.net.c2s.job.RequestAvailableCitizensC2S;

import io.netty.buffer.Unpooled;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The chunk purchase and available-citizens requests are registered server-bound: their codecs carry them and their
 * handlers answer the player who sent them.
 */
class ChunkAndCitizenRequestPayloadsTest {
    /**
     * JUnit fills this static field once for the class, so both tests play in the same world.
     */
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /** Encodes and decodes the payload with the codec registered for its type, then sends it to the server. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> List<String> send(T payload) {
        // Registrations are keyed by the payload type's id, so a payload missing from the table
        // fails the assertion below rather than the cast.
        PayloadRegistrar.Registration<?> reg = PayloadRegistrar.registrations().get(payload.type().id());
        assertTrue(reg != null && reg.toServer(), payload.type().id() + " is registered server-bound");
        StreamCodec<RegistryFriendlyByteBuf, T> codec = (StreamCodec<RegistryFriendlyByteBuf, T>) reg.codec();
        // Uses the running server's registry access, so codecs that write registry entries can
        // encode.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), game.server().registryAccess());
        codec.encode(buf, payload);
        T received = codec.decode(buf);
        // Zero leftover bytes shows the decoder read exactly what the encoder wrote.
        assertEquals(0, buf.readableBytes());
        // Sends the decoded copy, so the handler sees only what survived the codec.
        PacketDistributor.sendToServer(received);
        // The handler's reply shows up in the lines returned by this tick.
        return game.run(".tick");
    }

    @Test
    void availableCitizensRequestIsAnsweredWithTheScan() {
        List<String> out = send(new RequestAvailableCitizensC2S(new BlockPos(5, 64, 5), "farmer"));
        assertTrue(out.stream().anyMatch(l -> l.contains("[Job Scanner] §eFound 0 available citizens for farmer job")), out.toString());
    }

    @Test
    void chunkPurchaseRefusesAFarChunkAndOneWithoutATownHall() {
        // Chunk 40,40 begins at block 640,640 (40 times 16), so the request is refused as too far
        // away.
        List<String> far = send(new ChunkPurchaseC2S(new ChunkPos(40, 40).toLong()));
        assertTrue(far.stream().anyMatch(l -> l.contains("[Chunk-Kauf] Dieser Chunk ist zu weit entfernt.")), far.toString());
        // Chunk 1,0 is near enough, but this test builds no town hall, so it is refused for that
        // reason instead.
        List<String> near = send(new ChunkPurchaseC2S(new ChunkPos(1, 0).toLong()));
        assertTrue(near.stream().anyMatch(l -> l.contains("[Chunk-Kauf] Du benötigst ein Rathaus (Stufe 2) in der Nähe.")), near.toString());
    }
}
