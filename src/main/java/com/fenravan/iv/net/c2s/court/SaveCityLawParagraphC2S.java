/*
 * Saves a city law paragraph that the owner created or edited on the client. After the same owner
 * check used for opening, it cleans the texts and clamps the penalties. It then resolves the
 * scope, the optional player penalty and the NPC crime mapping, and rejects a crime mapping that
 * another paragraph already uses. Next it either updates the paragraph with the given id or
 * appends a new one. Every rejection returns before any paragraph is modified. On success the book
 * is sorted by number, the manager is marked dirty, and the whole book is sent back through
 * OpenCityLawBookC2S.sendBookToPlayer.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityLawBook;
import com.fenravan.iv.citycourt.CityLawBookManager;
import com.fenravan.iv.citycourt.CityLawParagraph;
import com.fenravan.iv.citycourt.CityLawScope;
import com.fenravan.iv.citycourt.CityPenalty;
import com.fenravan.iv.citycourt.ProcedureMode;
import com.fenravan.iv.net.s2c.court.OpenCityLawBookScreenS2C;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Vraag: stadseigenaar heeft een paragraaf aangemaakt of bewerkt.
 * Als {@code paragraphId} leeg is wordt er een nieuwe aangemaakt; anders wordt
 * de bestaande entry bijgewerkt.
 */
public record SaveCityLawParagraphC2S(OpenCityLawBookScreenS2C.CityLawData data) implements CustomPacketPayload {

    public static final Type<SaveCityLawParagraphC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "save_city_law_paragraph"));

    /**
     * The whole body is delegated to the CityLawData codec, so the wire format matches what the
     * law book screen sends.
     */
    public static final StreamCodec<ByteBuf, SaveCityLawParagraphC2S> STREAM_CODEC =
            StreamCodec.composite(
                    OpenCityLawBookScreenS2C.CityLawData.STREAM_CODEC, SaveCityLawParagraphC2S::data,
                    SaveCityLawParagraphC2S::new);

    /**
     * Bounds applied to client input: fines up to 1e9, prison up to 365 days, paragraph numbers 1
     * to 9999, titles up to 48 characters and descriptions up to 240 characters after cleanup.
     */
    private static final long MAX_FINE = 1_000_000_000L;
    private static final int MAX_PRISON_DAYS = 365;
    private static final int MAX_PARAGRAPH_NUM = 9999;
    private static final int MAX_TITLE_LEN = 48;
    private static final int MAX_DESC_LEN = 240;

    @Override
    public Type<SaveCityLawParagraphC2S> type() {
        return TYPE;
    }

    public static void handle(SaveCityLawParagraphC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (!(p instanceof ServerPlayer player)) {
                return;
            }

            if (!OpenCityLawBookC2S.requireCityOwner(player)) {
                return;
            }

            OpenCityLawBookScreenS2C.CityLawData data = msg.data();
            // This guards against a null body before any field is read.
            if (data == null) {
                return;
            }

            // Texts are cleaned before the blank check, so a title made only of spaces, line
            // breaks or § characters counts as blank and is rejected.
            String title = safe(data.title(), MAX_TITLE_LEN);
            String desc = safe(data.description(), MAX_DESC_LEN);
            if (title.isBlank()) {
                player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.citylawbook.title_empty")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            CityPenalty penalty = clampPenalty(data.penalty());
            // The clamped values are what gets checked, so a paragraph must still carry some
            // penalty after clamping.
            if (!penalty.hasAnyPenalty()) {
                player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.citylawbook.no_penalty")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            CityLawScope scope = CityLawScope.byOrdinal(data.scopeOrdinal());
            CityPenalty override = null;
            // A player-specific penalty is considered only for scope BOTH, and it is kept only if
            // it still carries a penalty after clamping. For other scopes the override stays null,
            // which clears any override stored earlier.
            if (scope == CityLawScope.BOTH && data.playerPenalty().isPresent()) {
                CityPenalty candidate = clampPenalty(data.playerPenalty().get());

                if (candidate.hasAnyPenalty()) {
                    override = candidate;
                }
            }

            CityLawBookManager manager = CityLawBookManager.get(player.serverLevel());
            CityLawBook book = manager.getOrCreateBook(player.getUUID());

            // The mapping is null unless the scope applies to NPCs and the raw text exactly
            // matches a CrimeType constant name.
            CityCourtCase.CrimeType npcCrime = parseNpcCrime(data.mappedNpcCrimeType(), scope);

            // The incoming paragraph id is passed along so that an edited paragraph does not count
            // as conflicting with itself.
            CityLawParagraph conflict = findNpcCrimeConflict(book, npcCrime,
                    data.paragraphId());
            if (conflict != null) {
                player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.citylawbook.npc_crime_taken",
                                conflict.getFormattedLabel())
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // Clamps the number to the range 1 to 9999. For example, 0 becomes 1 and 12000 becomes
            // 9999.
            int num = Math.max(1, Math.min(MAX_PARAGRAPH_NUM, data.paragraphNumber()));
            CityLawParagraph paragraph;
            if (data.paragraphId() != null && !data.paragraphId().isBlank()) {
                UUID id;
                try {
                    // A malformed id ends the request silently, with no message and no change.
                    id = UUID.fromString(data.paragraphId());
                } catch (IllegalArgumentException ignored) {
                    return;
                }

                paragraph = book.getById(id);
                if (paragraph == null) {
                    player.sendSystemMessage(Component.translatable(
                                    "message.intelligentvillagers.citylawbook.not_found")
                            .withStyle(ChatFormatting.RED));
                    return;
                }

                paragraph.setParagraphNumber(num);
                paragraph.setTitle(title);
                paragraph.setDescription(desc);
            } else {
                // The limit of 32 applies only when adding, so existing paragraphs can still be
                // edited in a full book.
                if (book.size() >= 32) {
                    player.sendSystemMessage(Component.translatable(
                                    "message.intelligentvillagers.citylawbook.full")
                            .withStyle(ChatFormatting.RED));
                    return;
                }

                // If add returns null, the request ends without any further change or reply.
                paragraph = book.add(new CityLawParagraph(num, title, desc));
                if (paragraph == null) {
                    return;
                }
            }

            // These fields are set the same way on both the new-paragraph and the update path.
            // Procedure mode and scope are resolved from ordinals sent by the client.
            paragraph.setScope(scope);
            paragraph.setPenalty(penalty);
            paragraph.setPlayerPenaltyOverride(override);
            paragraph.setProcedureMode(ProcedureMode.byOrdinal(data.procedureOrdinal()));
            paragraph.setOwnerConfirmsVerdict(data.ownerConfirmsVerdict());
            paragraph.setSeverity(data.severity());
            paragraph.setMappedNpcCrimeType(npcCrime);

            // Sorting runs after the number may have changed, so the book stays in number order.
            // setDirty marks the saved data as changed so the edit gets written.
            book.sortByNumber();
            manager.setDirty();

            OpenCityLawBookC2S.sendBookToPlayer(player);
        });
    }

    /**
     * Houd elk bedrag / elke straftermijn binnen sane grenzen.
     */
    private static CityPenalty clampPenalty(OpenCityLawBookScreenS2C.PenaltyData wire) {
        // Minimums are clamped first, then maximums are raised to at least the clamped minimum.
        // For example, prison min -5 and max 400 become 0 and 365, and min 10 with max 3 becomes
        // 10 and 10. Fines follow the same rule with the 0 to 1e9 range.
        CityPenalty p = wire.toPenalty();
        p.setMinPrisonDays(Math.max(0, Math.min(MAX_PRISON_DAYS, p.getMinPrisonDays())));
        p.setMaxPrisonDays(Math.max(p.getMinPrisonDays(), Math.min(MAX_PRISON_DAYS, p.getMaxPrisonDays())));
        p.setMinFine(Math.max(0L, Math.min(MAX_FINE, p.getMinFine())));
        p.setMaxFine(Math.max(p.getMinFine(), Math.min(MAX_FINE, p.getMaxFine())));
        return p;
    }

    /**
     * The match is exact and case-sensitive, so a lower-case spelling of a constant name maps to
     * null.
     */
    private static CityCourtCase.CrimeType parseNpcCrime(String raw, CityLawScope scope) {
        if (raw == null || raw.isBlank() || !scope.appliesToNpc()) {
            return null;
        }
        for (CityCourtCase.CrimeType t : CityCourtCase.CrimeType.values()) {
            if (t.name().equals(raw)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Zoekt een andere paragraaf die al aan dezelfde NPC-misdaad gekoppeld is;
     * de paragraaf die bewerkt wordt telt niet mee.
     */
    private static CityLawParagraph findNpcCrimeConflict(CityLawBook book,
                                                         CityCourtCase.CrimeType npcCrime,
                                                         String editingId) {
        if (npcCrime == null) {
            return null;
        }
        for (CityLawParagraph other : book.getParagraphs()) {
            if (other.getMappedNpcCrimeType() != npcCrime) {
                continue;
            }

            // The comparison is against the UUID's string form. A new paragraph, which has no id,
            // matches no existing paragraph.
            if (editingId != null && other.getParagraphId().toString().equals(editingId)) {
                continue;
            }

            return other;
        }
        return null;
    }

    /**
     * Returns an empty string for null. Otherwise it replaces § and line breaks with spaces,
     * trims, and cuts the text to max characters; a 50-character title keeps its first 48.
     */
    private static String safe(String s, int max) {
        if (s == null) {
            return "";
        }

        String t = s.replace('§', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        return t.length() > max ? t.substring(0, max) : t;
    }
}
