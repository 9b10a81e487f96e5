package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.citycourt.CityLawBook;
import com.fenravan.iv.citycourt.CityLawBookManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Seeds a default code of laws into the city-owner's personal
 * {@link com.fenravan.iv.citycourt.CityLawBook}.
 *
 * <p>Defaults are added ONLY if the book is empty (no duplicates, no overwriting).
 * City owner only.</p>
 */
public record SeedDefaultCityLawsC2S() implements CustomPacketPayload {

    public static final Type<SeedDefaultCityLawsC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "seed_default_city_laws"));

    /**
     * The payload carries no data, so a single shared instance is reused for every decode.
     */
    public static final StreamCodec<ByteBuf, SeedDefaultCityLawsC2S> STREAM_CODEC =
            StreamCodec.unit(new SeedDefaultCityLawsC2S());

    @Override
    public Type<SeedDefaultCityLawsC2S> type() { return TYPE; }

    public static void handle(SeedDefaultCityLawsC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            if (!(sender instanceof ServerPlayer player)) return;

            // City-owner-only.
            if (!OpenCityLawBookC2S.requireCityOwner(player)) return;

            // The book is created on demand, so a first request from an owner with no book finds
            // it empty and seeds it.
            CityLawBookManager manager = CityLawBookManager.get(player.serverLevel());
            CityLawBook book = manager.getOrCreateBook(player.getUUID());

            // SAFETY: never touch an existing code — this only ever fills an EMPTY book.
            if (!book.isEmpty()) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.citylawbook.not_empty")
                                .withStyle(ChatFormatting.YELLOW));
                return;
            }

            book.seedDefaults();
            // Only reached when seeding actually ran, so a refused request never marks the data
            // dirty.
            manager.setDirty();

            // The refreshed book is sent only after a successful seed, not after the refusal
            // above.
            OpenCityLawBookC2S.sendBookToPlayer(player);
        });
    }
}
