/*
 * Handles a client request to open the sender's city law book. On the server thread it checks edit
 * rights through CityJurisdiction.canEditLawBook, and if they are granted it sends the stored book
 * back in an OpenCityLawBookScreenS2C. The permission check, the send and the city-name lookup are
 * public static methods, and SaveCityLawParagraphC2S reuses them: it calls requireCityOwner before
 * saving and sendBookToPlayer afterwards. A player who fails the check gets a red chat message and
 * no screen.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.citycourt.CityLawBook;
import com.fenravan.iv.citycourt.CityLawBookManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.s2c.court.OpenCityLawBookScreenS2C;

import io.netty.buffer.ByteBuf;

import java.util.Collections;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Vraag: de speler opent zijn stadswetboek. Server:
 * <ol>
 *   <li>Controleer of de speler het stadswetboek mag bewerken.</li>
 *   <li>Stuur {@link OpenCityLawBookScreenS2C} zodat de client de GUI opent.</li>
 * </ol>
 *
 * Toegang: bepaald door {@link CityJurisdiction#canEditLawBook}.
 */
public record OpenCityLawBookC2S() implements CustomPacketPayload {

    public static final Type<OpenCityLawBookC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_city_law_book"));

    /**
     * The payload has no fields, so the unit codec writes no bytes and always decodes to this
     * single instance.
     */
    public static final StreamCodec<ByteBuf, OpenCityLawBookC2S> STREAM_CODEC =
            StreamCodec.unit(new OpenCityLawBookC2S());

    @Override
    public Type<OpenCityLawBookC2S> type() {
        return TYPE;
    }

    public static void handle(OpenCityLawBookC2S msg, IPayloadContext ctx) {
        // enqueueWork runs the body on the main server thread, where it is safe to read levels and
        // saved data.
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            // Only a ServerPlayer can be sent the reply packet, so any other player type makes the
            // request a silent no-op.
            if (!(p instanceof ServerPlayer player)) {
                return;
            }
            if (!requireCityOwner(player)) {
                return;
            }
            sendBookToPlayer(player);
        });
    }

    /**
     * Returns true when the player may edit. On false the player has already been told why, so
     * callers only need to return.
     */
    public static boolean requireCityOwner(ServerPlayer player) {
        if (CityJurisdiction.canEditLawBook(player.getUUID())) {
            return true;
        }

        player.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.citylawbook.not_owner")
                .withStyle(ChatFormatting.RED));
        return false;
    }

    public static void sendBookToPlayer(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        CityLawBook book =
                CityLawBookManager.get(level).getBook(player.getUUID());

        // The edit flag is fixed to true because the shown callers reach this point only after
        // requireCityOwner has passed. A book that does not exist yet is sent as disabled with an
        // empty paragraph list; it is not created here.
        PacketDistributor.sendToPlayer(player,
                new OpenCityLawBookScreenS2C(
                        resolveCityName(player),
                        true,
                        book != null && book.isEnabled(),
                        book == null ? Collections.emptyList()
                                : OpenCityLawBookScreenS2C.toWire(book.getParagraphs())));
    }

    /**
     * The diplomacy city name is preferred. A player with no city gets their own display name as
     * the book title.
     */
    public static String resolveCityName(ServerPlayer player) {
        UUID cityId = DiplomacyManager.getPlayerCityId(player.getUUID());
        if (cityId != null) {
            return DiplomacyManager.getCityName(cityId);
        }

        return player.getName().getString();
    }
}
