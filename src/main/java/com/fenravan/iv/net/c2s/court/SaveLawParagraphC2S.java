/*
 * Carries a law paragraph edit from client to server and applies it to the sender's alliance law
 * book. The stream codec writes and reads eleven fields in one fixed order. On the server thread,
 * handle checks that the sender is in an alliance and may edit its book, then trims and clamps the
 * input. It either updates the paragraph whose UUID is given or appends a new one. It then marks
 * diplomacy data dirty and resends the book through OpenLawBookC2S, so the client sees the stored
 * values.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.court.LawBook;
import com.fenravan.iv.court.LawParagraph;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Create/edit paragraph.
 * If paragraphId is empty → adds a new paragraph.
 * Otherwise → updates the existing paragraph by its uuid.
 * Only for players allowed to edit the law book.
 */
public record SaveLawParagraphC2S(
        String paragraphId,
        int paragraphNumber,
        String title,
        String description,
        boolean allowsPrison, int minPrisonDays, int maxPrisonDays,
        boolean allowsFine, long minFine, long maxFine,
        boolean allowsDeath
) implements CustomPacketPayload {

    public static final Type<SaveLawParagraphC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "save_law_paragraph"));

    /**
     * Decode must read the fields in exactly the order encode writes them, because the wire format
     * has no field tags; reordering one side alone shifts every later field. The codec limits each
     * string to 512 characters, before the tighter trimming in handle.
     */
    public static final StreamCodec<ByteBuf, SaveLawParagraphC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override public SaveLawParagraphC2S decode(ByteBuf buf) {
            return new SaveLawParagraphC2S(
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.stringUtf8(512).decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf),
                    ByteBufCodecs.BOOL.decode(buf)
            );
        }
        @Override public void encode(ByteBuf buf, SaveLawParagraphC2S msg) {
            ByteBufCodecs.stringUtf8(512).encode(buf, msg.paragraphId);
            ByteBufCodecs.VAR_INT.encode(buf, msg.paragraphNumber);
            ByteBufCodecs.stringUtf8(512).encode(buf, msg.title);
            ByteBufCodecs.stringUtf8(512).encode(buf, msg.description);
            ByteBufCodecs.BOOL.encode(buf, msg.allowsPrison);
            ByteBufCodecs.VAR_INT.encode(buf, msg.minPrisonDays);
            ByteBufCodecs.VAR_INT.encode(buf, msg.maxPrisonDays);
            ByteBufCodecs.BOOL.encode(buf, msg.allowsFine);
            ByteBufCodecs.VAR_LONG.encode(buf, msg.minFine);
            ByteBufCodecs.VAR_LONG.encode(buf, msg.maxFine);
            ByteBufCodecs.BOOL.encode(buf, msg.allowsDeath);
        }
    };

    @Override
    public Type<SaveLawParagraphC2S> type() { return TYPE; }

    public static void handle(SaveLawParagraphC2S msg, IPayloadContext ctx) {
        // enqueueWork runs the body on the main server thread, where alliance and law book state
        // are changed.
        ctx.enqueueWork(() -> {
            Player sender = ctx.player();
            if (!(sender instanceof ServerPlayer player)) return;
            AllianceManager mgr = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance alliance = mgr.getAlliance(player.getUUID());
            if (alliance == null) return;
            if (!alliance.canEditLawBook(player.getUUID())) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.lawbook.only_king")
                                .withStyle(ChatFormatting.RED));
                return;
            }
            // Sanitize input strings.
            String title = safe(msg.title, 48);
            String desc = safe(msg.description, 240);
            // The blank check comes after trimming, so a title of only spaces is rejected with a
            // message.
            if (title.isBlank()) {
                player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.lawbook.title_empty")
                                .withStyle(ChatFormatting.RED));
                return;
            }
            long MAX_FINE = 1_000_000_000L;
            int MAX_PRISON_DAYS = 365;
            int MAX_PARAGRAPH_NUM = 9999;

            // Each value is clamped into range: paragraph number to 1..9999, prison days to
            // 0..365, fines to 0..1,000,000,000. A max below its min is raised to the min, e.g.
            // minPrisonDays 400 and maxPrisonDays 10 give minP 365 and maxP 365, and minFine -5
            // gives minF 0.
            int num = Math.max(1, Math.min(MAX_PARAGRAPH_NUM, msg.paragraphNumber));
            int minP = Math.max(0, Math.min(MAX_PRISON_DAYS, msg.minPrisonDays));
            int maxP = Math.max(minP, Math.min(MAX_PRISON_DAYS, msg.maxPrisonDays));
            long minF = Math.max(0L, Math.min(MAX_FINE, msg.minFine));
            long maxF = Math.max(minF, Math.min(MAX_FINE, msg.maxFine));

            LawBook book = alliance.getLawBook();
            LawParagraph p;
            // A non-blank id means edit; an id that does not parse as a UUID ends the request with
            // no message to the player.
            if (msg.paragraphId != null && !msg.paragraphId.isBlank()) {
                UUID id;
                try { id = UUID.fromString(msg.paragraphId); }
                catch (IllegalArgumentException e) { return; }
                p = book.getById(id);
                if (p == null) {
                    player.sendSystemMessage(
                            Component.translatable("message.intelligentvillagers.lawbook.not_found")
                                    .withStyle(ChatFormatting.RED));
                    return;
                }
                p.setParagraphNumber(num);
                p.setTitle(title);
                p.setDescription(desc);
            } else {
                // The 32-paragraph cap only blocks new paragraphs, so existing ones can still be
                // edited when the book is full.
                if (book.size() >= 32) {
                    player.sendSystemMessage(
                            Component.translatable("message.intelligentvillagers.lawbook.full")
                                    .withStyle(ChatFormatting.RED));
                    return;
                }
                p = new LawParagraph(num, title, desc);
                book.add(p);
            }
            // New and edited paragraphs get their penalty fields the same way from the clamped
            // bounds; each allow flag is stored as sent, whatever its range.
            p.setAllowsPrison(msg.allowsPrison);
            p.setMinPrisonDays(minP);
            p.setMaxPrisonDays(maxP);
            p.setAllowsFine(msg.allowsFine);
            p.setMinFine(minF);
            p.setMaxFine(maxF);
            p.setAllowsDeath(msg.allowsDeath);
            // The book is marked dirty so the change is saved, then the refreshed book goes back
            // to the sender.
            DiplomacyManager.markDirty();
            OpenLawBookC2S.sendBookToPlayer(player, alliance);
        });
    }

    /**
     * Trims and then cuts to max characters, e.g. "  Theft  " with max 48 gives "Theft".
     */
    private static String safe(String s, int max) {
        if (s == null) return "";
        String t = s.trim();
        if (t.length() > max) t = t.substring(0, max);
        return t;
    }
}
