/*
 * Sets the enabled flag on the city owner's personal city law book from a client request holding
 * one boolean. On the server thread the handler confirms the sender through
 * OpenCityLawBookC2S.requireCityOwner and fetches the book from the level's CityLawBookManager,
 * creating one if needed. It stores the flag, marks the manager dirty so it is saved, and resends
 * the book.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.citycourt.CityLawBook;
import com.fenravan.iv.citycourt.CityLawBookManager;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Toggles the "enabled" flag on the city-owner's personal {@link com.fenravan.iv.citycourt.CityLawBook}.
 */
public record ToggleCityLawBookEnabledC2S(boolean enabled) implements CustomPacketPayload {

    public static final Type<ToggleCityLawBookEnabledC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "toggle_city_law_book_enabled"));

    public static final StreamCodec<ByteBuf, ToggleCityLawBookEnabledC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BOOL, ToggleCityLawBookEnabledC2S::enabled,
                    ToggleCityLawBookEnabledC2S::new
            );

    @Override
    public Type<ToggleCityLawBookEnabledC2S> type() { return TYPE; }

    public static void handle(ToggleCityLawBookEnabledC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            if (!(sender instanceof ServerPlayer player)) return;

            // City-owner-only.
            if (!OpenCityLawBookC2S.requireCityOwner(player)) return;

            CityLawBookManager manager = CityLawBookManager.get(player.serverLevel());
            // Because getOrCreateBook is used, a toggle can create an empty book for an owner who
            // had none.
            CityLawBook book = manager.getOrCreateBook(player.getUUID());
            // The flag is set rather than flipped, so sending true twice leaves the book enabled.
            book.setEnabled(msg.enabled());
            // Without setDirty the change would stay in memory and not be saved with the level.
            manager.setDirty();

            // The book is resent so the owner's screen shows the stored flag.
            OpenCityLawBookC2S.sendBookToPlayer(player);
        });
    }
}
