/*
 * Replaces the whitepaper description of a city stock held in the liquidity pool storage, at a
 * player's request. On the server thread it looks up the stock by id and refuses the edit when the
 * stock is missing or is owned by another player. Otherwise it stores the text, capped at 1000
 * characters, and marks the token dirty in the storage. Each outcome is reported to the player as
 * a chat message.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Updates the whitepaper description of a city stock.
 */
public record UpdateCityStockWhitepaperC2S(
        String stockId,
        String whitepaperText) implements CustomPacketPayload {

    public static final Type<UpdateCityStockWhitepaperC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "update_city_whitepaper"));

    /**
     * Wire order is stock id, then text, and each string is limited to 512 characters by its
     * codec.
     */
    public static final StreamCodec<ByteBuf, UpdateCityStockWhitepaperC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), UpdateCityStockWhitepaperC2S::stockId,
            ByteBufCodecs.stringUtf8(512), UpdateCityStockWhitepaperC2S::whitepaperText,
            UpdateCityStockWhitepaperC2S::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final UpdateCityStockWhitepaperC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            // The storage comes from a single shared instance rather than from the player's level,
            // and the packet carries no position, so no reach check applies.
            LiquidityPoolStorage storage = LiquidityPoolStorage.getInstance();
            CityStockInfo cityStock = storage.getCityStock(packet.stockId);

            if (cityStock == null) {
                player.sendSystemMessage(Component.literal("§c✕ Stadt-Aktie nicht gefunden."));
                return;
            }

            // The edit is refused only when an owner is recorded and differs from the sender. A
            // stock with no owner UUID accepts the edit from any player.
            if (cityStock.getOwnerUUID() != null && !cityStock.getOwnerUUID().equals(player.getUUID())) {
                player.sendSystemMessage(Component.literal("§c✕ Nur der Besitzer kann das Whitepaper bearbeiten."));
                return;
            }

            String text = packet.whitepaperText;
            // Longer text keeps only its first 1000 characters.
            if (text.length() > 1000) text = text.substring(0, 1000);
            cityStock.setWhitepaperDescription(text);
            // Flags this stock id as changed in the storage after the new description has been set
            // on it.
            storage.markTokenDirty(packet.stockId);

            player.sendSystemMessage(Component.literal("§a✓ Whitepaper-Beschreibung aktualisiert!"));
        });
    }
}
