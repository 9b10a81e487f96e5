/*
 * Carries a siege request against one player at one block position and starts the siege on the
 * server through the shared siege system from DiplomacyManager. handle runs on the server's work
 * queue and passes sender, target, position and level to startSiege. It then tells the sender
 * whether a siege id came back. Unlike the raid packet, this handler checks no cooldown before
 * calling startSiege.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.SiegeSystem;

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

public record StartSiegeC2S(UUID targetPlayer, BlockPos targetPos) implements CustomPacketPayload {

    public static final Type<StartSiegeC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "start_siege")
    );

    /**
     * Same layout as the raid packet: the target UUID as UTF-8 text of at most 512 characters,
     * then the BlockPos.
     */
    public static final StreamCodec<ByteBuf, StartSiegeC2S> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString),
        StartSiegeC2S::targetPlayer,
        BlockPos.STREAM_CODEC,
        StartSiegeC2S::targetPos,
        StartSiegeC2S::new
    );

    @Override
    public Type<StartSiegeC2S> type() {
        return TYPE;
    }

    public static void handle(final StartSiegeC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // The cast relies on a server player's level being a ServerLevel, which holds on
                // the server side.
                ServerLevel level = (ServerLevel)player.level();
                SiegeSystem siegeSystem =
                    DiplomacyManager.getSiegeSystem();

                UUID siegeId = siegeSystem.startSiege(
                    player.getUUID(),
                    packet.targetPlayer(),
                    packet.targetPos(),
                    level
                );

                // Success is judged only by a non-null id, so any refusal inside startSiege shows
                // up as the generic failure message.
                if (siegeId != null) {
                    player.sendSystemMessage(Component.literal("§aBelagerung gestartet!"));
                } else {
                    player.sendSystemMessage(Component.literal(
                        "§cBelagerung konnte nicht gestartet werden!"
                    ));
                }
            }
        });
    }
}
