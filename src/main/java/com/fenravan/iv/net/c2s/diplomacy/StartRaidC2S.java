/*
 * Carries a raid request against one player at one block position and starts the raid on the
 * server. handle runs on the server's work queue and first asks the shared raiding system from
 * DiplomacyManager whether the sender is on cooldown at the current game time. If so, it refuses
 * and reports the remaining seconds. Otherwise it calls startRaid and tells the sender whether the
 * raid started, depending on whether a raid id came back.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.ResourceRaidingSystem;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet sent from client to server to start a raid
 */
public record StartRaidC2S(UUID targetPlayer, BlockPos targetPos) implements CustomPacketPayload {

    public static final Type<StartRaidC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "start_resource_raid")
    );

    /**
     * The target UUID goes first as capped UTF-8 text, then the position through the standard
     * BlockPos codec.
     */
    public static final StreamCodec<ByteBuf, StartRaidC2S> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString),
        StartRaidC2S::targetPlayer,
        BlockPos.STREAM_CODEC,
        StartRaidC2S::targetPos,
        StartRaidC2S::new
    );

    @Override
    public Type<StartRaidC2S> type() {
        return TYPE;
    }

    /**
     * Server-side packet handler
     */
    public static void handle(final StartRaidC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Senders that are not server players are ignored without reply.
            if (context.player() instanceof ServerPlayer player) {
                ServerLevel level = (ServerLevel)player.level();
                ResourceRaidingSystem raidingSystem =
                    DiplomacyManager.getRaidingSystem();

                // Check cooldown
                if (raidingSystem.isOnCooldown(player.getUUID(), level.getGameTime())) {
                    int remaining = raidingSystem.getRemainingCooldown(player.getUUID(), level.getGameTime());
                    // Integer division truncates: 150 remaining ticks show as 7 seconds, and
                    // anything under 20 ticks shows as 0.
                    int seconds = remaining / 20; // 20 ticks/sec
                    player.sendSystemMessage(Component.literal(
                        "§cRaid-Cooldown: " + seconds + " Sekunden verbleibend!"
                    ));
                    return;
                }

                // Start raid
                UUID raidId = raidingSystem.startRaid(
                    player.getUUID(),
                    packet.targetPlayer(),
                    packet.targetPos(),
                    level
                );

                // A null id is the only failure signal, and the player gets a generic message
                // without a reason.
                if (raidId != null) {
                    player.sendSystemMessage(Component.literal(
                        "§aRaid gestartet! Plünderung läuft..."
                    ));
                } else {
                    player.sendSystemMessage(Component.literal(
                        "§cRaid konnte nicht gestartet werden!"
                    ));
                }
            }
        });
    }
}
