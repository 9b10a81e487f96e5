/*
 * Builds the village logistics snapshot that the client shows and sends it as an
 * OpenVillageTradeS2C. The empty request payload only triggers sendTradeView. The accept and
 * cancel handlers also call sendTradeView directly after they change routes. The snapshot contains
 * two lists. The first holds every known village within MAX_TRADE_DISTANCE of the player, each
 * with its demand priced through VillagePricing. The second holds every route the player owns,
 * with no distance filter.
 */
package com.fenravan.iv.net.c2s.village;

import com.fenravan.iv.net.s2c.village.OpenVillageTradeS2C;
import com.fenravan.iv.village.VillageDemand;
import com.fenravan.iv.village.VillageEconomyManager;
import com.fenravan.iv.village.VillagePricing;
import com.fenravan.iv.village.VillageProfile;
import com.fenravan.iv.village.VillageTradeManager;
import com.fenravan.iv.village.VillageTradeRoute;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The player opens the village logistics screen. Builds a snapshot of the nearby villages plus
 * the player's active trade routes.
 */
public record OpenVillageTradeC2S() implements CustomPacketPayload {

    public static final Type<OpenVillageTradeC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_village_trade_request"));

    /**
     * The payload carries no data, so the codec writes no bytes and always decodes to the same
     * instance.
     */
    public static final StreamCodec<ByteBuf, OpenVillageTradeC2S> STREAM_CODEC = StreamCodec.unit(new OpenVillageTradeC2S());

    /** Trade UI only lists villages within this distance. */
    public static final int MAX_TRADE_DISTANCE = 4000;

    @Override
    public Type<OpenVillageTradeC2S> type() {
        return TYPE;
    }

    public static void handle(OpenVillageTradeC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            sendTradeView(player);
        });
    }

    /** Builds and sends the village trade snapshot to a player. */
    public static void sendTradeView(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        VillageEconomyManager economy = VillageEconomyManager.get(level);
        // The economy is synced against the level on every call, before any profile is read, so
        // each snapshot is built after that sync.
        economy.syncWithRegistry(level);

        List<OpenVillageTradeS2C.VillageEntry> villages = new ArrayList<>();
        for (VillageProfile v : economy.all()) {
            // The constant is cast to double, so the product is computed in double and cannot
            // overflow. At 4000 it is 16,000,000. A village whose center is exactly 4000 blocks
            // away is still listed, because only distances strictly greater than the limit are
            // skipped.
            if (player.blockPosition().distSqr(v.getCenter()) > (double) MAX_TRADE_DISTANCE * MAX_TRADE_DISTANCE) {
                continue;
            }
            villages.add(toEntry(v));
        }

        List<OpenVillageTradeS2C.RouteEntry> routes = new ArrayList<>();
        // Routes whose village profile is no longer found are still listed, with "?" as the
        // village name. The route id is sent as UUID text, the same form CancelVillageRouteC2S
        // parses back.
        for (VillageTradeRoute r : VillageTradeManager.get(level).getRoutesForPlayer(player.getUUID())) {
            VillageProfile v = economy.getProfile(r.getVillageCenterKey());
            routes.add(new OpenVillageTradeS2C.RouteEntry(
                    r.getRouteId().toString(),
                    r.getVillageCenterKey(),
                    v != null ? v.getName() : "?",
                    itemName(r.getItemId()),
                    r.getAmountPerDay(),
                    r.getLockedPricePerUnit(),
                    r.getDaysRemaining(),
                    r.getTotalEarned()));
        }

        PacketDistributor.sendToPlayer(player, new OpenVillageTradeS2C(villages, routes));
    }

    /**
     * Only demand entries with a positive buy price are kept. An item VillagePricing prices at
     * zero or below is left out of the village's demand list.
     */
    private static OpenVillageTradeS2C.VillageEntry toEntry(VillageProfile v) {
        List<OpenVillageTradeS2C.DemandEntry> demand = new ArrayList<>();
        for (VillageDemand.Entry d : v.demand()) {
            long price = VillagePricing.buyPrice(v, d.itemId());
            if (price <= 0L) {
                continue;
            }
            // Urgency is sent as the enum's ordinal, so the client must read it against the same
            // constant order.
            demand.add(new OpenVillageTradeS2C.DemandEntry(
                    d.itemId(), itemName(d.itemId()), d.perDay(),
                    v.missingAmount(d.itemId()), price,
                    VillagePricing.urgency(v, d.itemId()).ordinal()));
        }
        return new OpenVillageTradeS2C.VillageEntry(
                v.getCenterKey(), v.getName(), v.getTier(), VillageDemand.tierName(v.getTier()),
                v.getPopulation(), v.hasUrgentNeed(), v.getTreasury(), demand);
    }

    /**
     * Item ids that don't parse as resource locations are shown as the raw id string. Parsed ids
     * use the registry item's description text.
     */
    private static String itemName(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        if (id == null) {
            return itemId;
        }
        return BuiltInRegistries.ITEM.get(id).getDescription().getString();
    }
}
