/*
 * Handles a client request to cancel one of the player's trade routes by its id. The route id
 * arrives as text and is parsed into a UUID. VillageTradeManager.cancelRoute receives that id
 * together with the player's UUID. The boolean result picks a cancelled or not-found message, and
 * the trade view is re-sent afterwards either way.
 */
package com.fenravan.iv.net.c2s.village;

import com.fenravan.iv.village.VillageTradeManager;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Player cancels an active village trade route. */
public record CancelVillageRouteC2S(String routeId) implements CustomPacketPayload {

    public static final Type<CancelVillageRouteC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "cancel_village_route"));

    /**
     * The route id is a single string of at most 64 characters, long enough for a UUID in its text
     * form.
     */
    public static final StreamCodec<ByteBuf, CancelVillageRouteC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(64), CancelVillageRouteC2S::routeId,
                    CancelVillageRouteC2S::new);

    @Override
    public Type<CancelVillageRouteC2S> type() {
        return TYPE;
    }

    public static void handle(CancelVillageRouteC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            UUID id;
            // A malformed id ends the request silently: no message is sent and no trade view
            // refresh follows.
            try {
                id = UUID.fromString(msg.routeId());
            } catch (IllegalArgumentException | NullPointerException e) {
                return;
            }
            boolean ok = VillageTradeManager.get(player.serverLevel())
                    .cancelRoute(id, player.getUUID());
            player.sendSystemMessage(Component.translatable(ok
                    ? "message.intelligentvillagers.village.route_cancelled"
                    : "message.intelligentvillagers.village.route_not_found")
                    .withStyle(ok ? ChatFormatting.YELLOW : ChatFormatting.RED));
            // The view is refreshed even when nothing was cancelled, so the client's route list
            // matches the server's.
            OpenVillageTradeC2S.sendTradeView(player);
        });
    }
}
