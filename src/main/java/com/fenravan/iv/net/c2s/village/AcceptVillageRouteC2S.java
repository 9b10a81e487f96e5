/*
 * Handles a client request to open a trade route with one village, running on the server thread
 * through enqueueWork. The request must pass four checks in order: the village profile exists, the
 * player is within 4000 blocks of its center, the player has fewer than 8 routes, and no route
 * exists for the same player, village and item. Only then does VillageTradeManager.createRoute
 * run. Every early exit sends the player a translated chat message. A successful route is followed
 * by a fresh trade snapshot from OpenVillageTradeC2S.sendTradeView, so an open screen shows the
 * new route.
 */
package com.fenravan.iv.net.c2s.village;

import com.fenravan.iv.village.VillageEconomyManager;
import com.fenravan.iv.village.VillageProfile;
import com.fenravan.iv.village.VillageTradeManager;
import com.fenravan.iv.village.VillageTradeRoute;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Player accepts a local village trade route. */
public record AcceptVillageRouteC2S(long villageCenterKey, String itemId, int amountPerDay, int durationDays)
        implements CustomPacketPayload {

    public static final Type<AcceptVillageRouteC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "accept_village_route"));

    /**
     * Fields are written and read in the same fixed order: village key, item id, amount per day,
     * duration in days. The encode and decode sides must be changed together. The item id is
     * limited to 128 characters by stringUtf8(128).
     */
    public static final StreamCodec<ByteBuf, AcceptVillageRouteC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public AcceptVillageRouteC2S decode(ByteBuf buf) {
            return new AcceptVillageRouteC2S(
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.stringUtf8(128).decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, AcceptVillageRouteC2S m) {
            ByteBufCodecs.VAR_LONG.encode(buf, m.villageCenterKey());
            ByteBufCodecs.stringUtf8(128).encode(buf, m.itemId());
            ByteBufCodecs.VAR_INT.encode(buf, m.amountPerDay());
            ByteBufCodecs.VAR_INT.encode(buf, m.durationDays());
        }
    };

    @Override
    public Type<AcceptVillageRouteC2S> type() {
        return TYPE;
    }

    public static void handle(AcceptVillageRouteC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Payloads not sent by a server-side player are ignored without a reply.
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            VillageEconomyManager economy = VillageEconomyManager.get(player.serverLevel());
            VillageProfile village = economy.getProfile(msg.villageCenterKey());
            if (village == null) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.village.unknown")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // Squared distances are compared, so no square root is taken. For example, a player
            // 3000 blocks east and 3000 blocks north of the center has distSqr 18,000,000, which
            // exceeds 16,000,000, so the request is refused. The 4000 radius is the same one
            // OpenVillageTradeC2S uses to list villages.
            if (player.blockPosition().distSqr(village.getCenter()) > 4000d * 4000d) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.village.too_far")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            VillageTradeManager trade = VillageTradeManager.get(player.serverLevel());
            // A player who already holds 8 routes is refused. The 8 is also passed to the message
            // as its argument. This check runs before the duplicate check, so a player at the cap
            // sees the cap message even for a duplicate request.
            if (trade.countRoutesForPlayer(player.getUUID()) >= 8) {
                player.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.village.too_many_routes",
                        8).withStyle(ChatFormatting.RED));
                return;
            }
            if (trade.hasRoute(player.getUUID(), msg.villageCenterKey(), msg.itemId())) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.village.route_exists")
                        .withStyle(ChatFormatting.YELLOW));
                return;
            }

            // The client-sent amount and duration go straight to createRoute. A null result means
            // createRoute refused the route and produces the route_rejected message.
            VillageTradeRoute route = trade.createRoute(village, player.getUUID(),
                    msg.itemId(), msg.amountPerDay(), msg.durationDays());
            if (route == null) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.village.route_rejected")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            // The confirmation reports the values stored on the created route, including the
            // locked price per unit, rather than the values from the request.
            player.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.village.route_accepted",
                    village.getName(), route.getAmountPerDay(),
                    route.getLockedPricePerUnit(), route.getDaysRemaining())
                    .withStyle(ChatFormatting.GREEN));
            OpenVillageTradeC2S.sendTradeView(player);
        });
    }
}
