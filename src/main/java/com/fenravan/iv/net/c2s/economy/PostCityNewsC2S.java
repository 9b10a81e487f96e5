/*
 * Defines a client-to-server payload that asks the server to publish a news article on a stock.
 * The codec moves four UTF-8 strings; on receipt, handle defers to the server thread, looks up the
 * stock, enforces owner-only posting for CITY stocks, sanitizes the text, attaches a new CityNews
 * to the stock and marks the market data dirty.
 */
package com.fenravan.iv.net.c2s.economy;

import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.economy.stock.CityNews;
import com.fenravan.iv.economy.stock.StockData;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.world.item.stock.StockType;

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
 * Packet zum Veröffentlichen eines City News Artikels.
 * Bei CITY-Aktien wird abgelehnt, wenn die Stadt-Aktie nicht dem Spieler gehört.
 * Inhalte werden serverseitig auf Größen-Limits gekürzt.
 * Formatierungs-Codes (§) und Zeilenumbrüche werden durch Leerzeichen ersetzt.
 */
public record PostCityNewsC2S(
        String stockId,
        String title,
        String content,
        String imageId
) implements CustomPacketPayload {

    public static final Type<PostCityNewsC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "post_city_news"));

    /**
     * Each string is capped at 512 characters on the wire, before the stricter per-field limits
     * below are applied in handle.
     */
    public static final StreamCodec<ByteBuf, PostCityNewsC2S> CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), PostCityNewsC2S::stockId,
            ByteBufCodecs.stringUtf8(512), PostCityNewsC2S::title,
            ByteBufCodecs.stringUtf8(512), PostCityNewsC2S::content,
            ByteBufCodecs.stringUtf8(512), PostCityNewsC2S::imageId,
            PostCityNewsC2S::new);

    private static final int MAX_TITLE = 64;
    private static final int MAX_CONTENT = 2000;
    private static final int MAX_IMAGE_ID = 128;

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Null becomes an empty string; truncation happens before replacement, so the length never
     * changes, e.g. "A§cB" with max 3 becomes "A§c" and then "A c".
     */
    private static String safe(String s, int max) {
        if (s == null) return "";
        String t = s.length() > max ? s.substring(0, max) : s;
        // Ersetzt Minecraft Formatierungs-Codes und Newlines durch Leerzeichen.
        return t.replace('\u00A7', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    public static void handle(PostCityNewsC2S packet, IPayloadContext context) {
        // Runs the work on the server thread so the market state is not touched from the network
        // thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            StockMarketSystem marketSystem = StockMarketSystem.get(player.serverLevel());
            StockData stock = marketSystem.getStock(packet.stockId);
            // An unknown stock id is dropped without feedback to the player.
            if (stock == null) return;

            // Für CITY Aktien: nur der Besitzer der Stadt-Aktie darf posten
            if (stock.getDefinition() != null && stock.getDefinition().getType() == StockType.CITY) {
                CityStockInfo cityStock = LiquidityPoolStorage.getInstance().getCityStock(packet.stockId);
                // Missing city stock info counts as not owned, so the post is refused.
                if (cityStock == null || !player.getUUID().equals(cityStock.getOwnerUUID())) {
                    // The true flag shows this refusal in the action bar instead of the chat.
                    player.displayClientMessage(Component.literal("§cDu kannst nur News für Aktien deiner eigenen Stadt veröffentlichen."), true);
                    return;
                }
            }

            String title = safe(packet.title, MAX_TITLE);
            String content = safe(packet.content, MAX_CONTENT);
            String imageId = safe(packet.imageId, MAX_IMAGE_ID);

            // A post is refused only when both title and content are blank, so a title-only
            // article is accepted.
            if (title.isBlank() && content.isBlank()) return;

            CityNews news = new CityNews(UUID.randomUUID(), title, content, imageId, System.currentTimeMillis());
            stock.addNews(news);
            // Marks the market system's saved data as changed so the new article is written on the
            // next save.
            marketSystem.setDirty();

            player.sendSystemMessage(Component.literal("§a✓ News-Artikel veröffentlicht!"));
        });
    }
}
