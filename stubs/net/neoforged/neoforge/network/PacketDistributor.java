// Stand-in for NeoForge's PacketDistributor: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Payloads are not put on a wire here: each send lands in an outbox, addressed to its player or to the server. */
public final class PacketDistributor {
    /**
     * A fixed reach standing in for real tracking, which NeoForge takes from view distance and the
     * entity tracker.
     */
    private static final int TRACKING_CHUNKS = 10;
    private static final List<Sent> OUTBOX = new ArrayList<>();

    private PacketDistributor() {
    }

    /** One sent payload; {@code player} is null for a payload bound to the server. */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    public static List<Sent> drain() {
        synchronized (OUTBOX) {
            List<Sent> sent = new ArrayList<>(OUTBOX);
            OUTBOX.clear();
            return sent;
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        synchronized (OUTBOX) {
            OUTBOX.add(new Sent(player, payload));
            for (CustomPacketPayload p : payloads) {
                OUTBOX.add(new Sent(player, p));
            }
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(null, payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload, payloads);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            send(player, payload, payloads);
        }
    }

    public static void sendToPlayersNear(ServerLevel level, ServerPlayer excluded, double x, double y, double z,
                                         double radius, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            if (player != excluded && player.distanceToSqr(x, y, z) < radius * radius) {
                send(player, payload, payloads);
            }
        }
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                send(player, payload, payloads);
            }
        }
    }

    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunk, CustomPacketPayload payload,
                                                  CustomPacketPayload... payloads) {
        for (ServerPlayer player : level.players()) {
            // A square of chunks around each player's position, not the chunks NeoForge knows the
            // player to be watching.
            if (Math.abs(((int) Math.floor(player.getX()) >> 4) - chunk.x) <= TRACKING_CHUNKS
                    && Math.abs(((int) Math.floor(player.getZ()) >> 4) - chunk.z) <= TRACKING_CHUNKS) {
                send(player, payload, payloads);
            }
        }
    }

    public static void sendToPlayersTrackingEntity(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) {
                // Distance ignores height because the player's own Y is passed; NeoForge sends to
                // players whose tracker holds the entity.
                if (player != entity && player.distanceToSqr(entity.getX(), player.getY(), entity.getZ())
                        <= (TRACKING_CHUNKS * 16.0) * (TRACKING_CHUNKS * 16.0)) {
                    send(player, payload, payloads);
                }
            }
        }
    }
}
