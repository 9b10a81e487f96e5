/*
 * Carries a request to rename one city and applies it on the server. The codec writes the city
 * UUID as two longs followed by the new name, and handle runs on the server's work queue. There
 * the name is sanitized, the city is looked up, and only its owner may rename it. A successful
 * rename updates the city, then the diplomacy name cache, then pushes that cache to all clients
 * before confirming to the player.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Network packet for renaming a city.
 * Only the city owner can rename their city.
 */
public record RenameCityC2S(UUID cityId, String newName) implements CustomPacketPayload {

    public static final Type<RenameCityC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rename_city"));

    /**
     * This codec is written by hand, so encode and decode must keep the same order: most
     * significant bits, least significant bits, then the name as UTF-8 of at most 512 characters.
     */
    public static final StreamCodec<ByteBuf, RenameCityC2S> CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, RenameCityC2S packet) {
            buf.writeLong(packet.cityId().getMostSignificantBits());
            buf.writeLong(packet.cityId().getLeastSignificantBits());
            ByteBufCodecs.stringUtf8(512).encode(buf, packet.newName());
        }

        @Override
        public RenameCityC2S decode(ByteBuf buf) {
            UUID cityId = new UUID(buf.readLong(), buf.readLong());
            String newName = ByteBufCodecs.stringUtf8(512).decode(buf);
            return new RenameCityC2S(cityId, newName);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Trims the name, limits it to 48 characters and replaces formatting codes and line breaks with spaces.
     */
    private static String sanitizeCityName(String raw) {
        if (raw == null) return "";
        // Trimming happens before truncation and replacement. A 60-character name keeps its first
        // 48 characters, and spaces produced by replacing § or line breaks are not trimmed away,
        // so "Neu\nStadt" becomes "Neu Stadt".
        String s = raw.trim();
        if (s.length() > 48) {
            s = s.substring(0, 48);
        }
        s = s.replace('§', ' ').replace('\n', ' ').replace('\r', ' ');
        return s;
    }

    public static void handle(RenameCityC2S packet, IPayloadContext context) {
        // Work is queued rather than run on the network thread, so city data is read and changed
        // from the server thread.
        context.enqueueWork(() -> {
            var contextPlayer = context.player();
            // Only server players are handled; for any other sender the packet does nothing.
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }

            // Get city
            var cityDataManager = CityDataManager.getInstance(player.serverLevel());
            var city = cityDataManager.getCity(packet.cityId());

            String safeName = sanitizeCityName(packet.newName());
            // A name that is empty after sanitizing is dropped without any reply.
            if (safeName.isEmpty()) return;

            // An unknown city id is also ignored silently; only a found city leads to a success or
            // failure message.
            if (city != null) {
                // Verify ownership
                if (city.getOwnerId().equals(player.getUUID())) {
                    city.setCityName(safeName);

                    // Update diplomacy cache
                    DiplomacyManager.setCityName(city.getCityId(), safeName);
                    DiplomacyManager.syncToAll(); // Push update to clients

                    player.sendSystemMessage(Component.literal("§a✓ Stadt umbenannt in: §f" + safeName));
                } else {
                    player.sendSystemMessage(Component.literal("§c✕ Du besitzt diese Stadt nicht!"));
                }
            }
        });
    }
}
