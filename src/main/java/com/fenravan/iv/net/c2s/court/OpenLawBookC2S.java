/*
 * Handles a client request to open the law book of the sender's alliance. On the server thread it
 * looks up the player's alliance and stops silently if there is none. Otherwise it copies each
 * LawParagraph into a LawData row, reusing the record from OpenAllianceCourtScreenS2C. It then
 * sends OpenLawBookScreenS2C with the alliance name, an edit flag computed for this viewer, the
 * book's enabled state and those rows.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.court.LawBook;
import com.fenravan.iv.court.LawParagraph;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.s2c.court.OpenAllianceCourtScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenLawBookScreenS2C;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Vraag: de speler opent het Wetboek van zijn Alliantie.
 * Server:
 * <ol>
 *   <li>Bepaal Alliantie van de speler.</li>
 *   <li>Bepaal of de speler mag bewerken.</li>
 *   <li>Stuur {@link OpenLawBookScreenS2C}.</li>
 * </ol>
 *
 * Toegang: elk lid van een alliantie kan lezen; bewerken volgt
 * {@link AllianceManager.Alliance#canEditLawBook}.
 */
public record OpenLawBookC2S() implements CustomPacketPayload {

    public static final Type<OpenLawBookC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_law_book"));

    /**
     * The payload has no fields, so the unit codec writes no bytes and always decodes to the same
     * instance.
     */
    public static final StreamCodec<ByteBuf, OpenLawBookC2S> STREAM_CODEC =
            StreamCodec.unit(new OpenLawBookC2S());

    @Override
    public Type<OpenLawBookC2S> type() {
        return TYPE;
    }

    public static void handle(OpenLawBookC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            // Non-server players cannot be sent the reply, so they are ignored.
            if (!(p instanceof ServerPlayer player)) {
                return;
            }

            AllianceManager mgr = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance alliance = mgr.getAlliance(player.getUUID());
            // A player outside any alliance gets neither a screen nor a message.
            if (alliance == null) {
                return;
            }
            sendBookToPlayer(player, alliance);
        });
    }

    /** Bouwt het wetboek van de alliantie op en stuurt het naar de speler. */
    public static void sendBookToPlayer(ServerPlayer player, AllianceManager.Alliance alliance) {
        LawBook book = alliance.getLawBook();
        // The edit flag is computed for this viewer, so the same book can open as editable for one
        // member and read-only for another.
        boolean canEdit = alliance.canEditLawBook(player.getUUID());

        List<OpenAllianceCourtScreenS2C.LawData> laws = new ArrayList<>();
        // Rows follow the order of getParagraphs. The paragraph UUID is sent in its string form.
        for (LawParagraph p : book.getParagraphs()) {
            laws.add(new OpenAllianceCourtScreenS2C.LawData(
                    p.getParagraphId().toString(),
                    p.getParagraphNumber(),
                    p.getTitle(),
                    p.getDescription(),
                    p.allowsPrison(),
                    p.getMinPrisonDays(),
                    p.getMaxPrisonDays(),
                    p.allowsFine(),
                    p.getMinFine(),
                    p.getMaxFine(),
                    p.allowsDeath()));
        }

        // The disabled state is passed to the client as a flag; a disabled book is still sent in
        // full.
        PacketDistributor.sendToPlayer(player,
                new OpenLawBookScreenS2C(
                        alliance.getName(),
                        canEdit,
                        book.isEnabled(),
                        laws));
    }
}
