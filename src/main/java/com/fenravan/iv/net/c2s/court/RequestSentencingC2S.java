/*
 * Handles a judge's request to sentence an alliance case at a court block. It runs its checks in a
 * fixed order: the judge is within 8 blocks, the chunk is loaded, the block is an
 * AllianceCourtBlock, the case exists and is an open, unsentenced alliance case, the judge is in
 * the case's alliance with JUDGE or KING rank, the law book is enabled, and
 * CourtHearingService.prepareDecision accepts. After that it routes the judge. A case without a
 * paragraph gets its running hearing. A case tied to a paragraph gets the sentencing screen,
 * limited to that paragraph's ranges. The distance, loading and disabled-book checks fail
 * silently; most other failures send a red message.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.LawParagraph;
import com.fenravan.iv.court.hearing.CourtHearing;
import com.fenravan.iv.court.hearing.CourtHearingService;
import com.fenravan.iv.court.hearing.CourtHearingStore;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.s2c.court.OpenSentencingScreenS2C;
import com.fenravan.iv.world.level.block.AllianceCourtBlock;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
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
 * Client → server: de rechter vraagt om een zaak te vonnissen. Server
 * controleert rechtbank, zaak en rang en stuurt de rechter naar de juiste UI:
 *
 * <ul>
 *   <li>Geen paragraaf (open zaak): de lopende hearing via
 *       {@link CourtHearingService#send}.</li>
 *   <li>Wél paragraaf: {@code OpenSentencingScreenS2C} met de grenzen van de paragraaf.</li>
 * </ul>
 */
public record RequestSentencingC2S(BlockPos courtPos, UUID caseId) implements CustomPacketPayload {

    public static final Type<RequestSentencingC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_sentencing"));

    /**
     * The court position is encoded before the case UUID, and both are decoded in the same order
     * into the record constructor.
     */
    public static final StreamCodec<ByteBuf, RequestSentencingC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RequestSentencingC2S::courtPos,
                    UUIDUtil.STREAM_CODEC, RequestSentencingC2S::caseId,
                    RequestSentencingC2S::new);

    @Override
    public Type<RequestSentencingC2S> type() {
        return TYPE;
    }

    public static void handle(RequestSentencingC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (!(p instanceof ServerPlayer judge)) {
                return;
            }
            ServerLevel level = judge.serverLevel();

            // The squared distance is measured to the block centre (+0.5) and compared with 8*8 =
            // 64. A judge 9 blocks away gives 81 > 64, so the request is dropped without a
            // message.
            if (judge.distanceToSqr(msg.courtPos().getX() + 0.5, msg.courtPos().getY() + 0.5, msg.courtPos().getZ() + 0.5) > 8.0 * 8.0) {
                return;
            }
            // The position comes from the client, so the chunk must be loaded before the server
            // reads the block state there.
            if (!level.isLoaded(msg.courtPos())) {
                return;
            }
            if (!(level.getBlockState(msg.courtPos()).getBlock() instanceof AllianceCourtBlock)) {
                judge.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.court.invalid_court").withStyle(ChatFormatting.RED));
                return;
            }

            CourtManager courtManager = CourtManager.get(level);
            CourtCase courtCase = courtManager.getCase(msg.caseId());
            if (courtCase == null) {
                judge.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.court.case_not_found").withStyle(ChatFormatting.RED));
                return;
            }
            // A case can be sentenced only if it is an alliance case, is neither CLOSED nor
            // DISMISSED, and has no sentence yet. Every failure here sends the same generic
            // "invalid case state" text.
            if (!courtCase.isAllianceCase()
                    || courtCase.getStatus() == CourtCase.CaseStatus.CLOSED
                    || courtCase.getStatus() == CourtCase.CaseStatus.DISMISSED
                    || courtCase.hasSentence()) {
                judge.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.court.sentence_error",
                        "invalid case state").withStyle(ChatFormatting.RED));
                return;
            }

            AllianceManager allianceMgr = DiplomacyManager.getAllianceManager();
            AllianceManager.Alliance alliance = allianceMgr.getAlliance(judge.getUUID());
            // Being in some alliance is not enough. The judge must belong to the alliance that
            // owns the case.
            if (alliance == null || !alliance.getId().equals(courtCase.getAllianceId())) {
                judge.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.court.only_judge").withStyle(ChatFormatting.RED));
                return;
            }
            AllianceRank rank = alliance.getMemberRank(judge.getUUID());
            // Only JUDGE and KING may sentence. Any other rank, including null, gets the same
            // only_judge message as a wrong alliance.
            if (rank != AllianceRank.JUDGE && rank != AllianceRank.KING) {
                judge.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.court.only_judge").withStyle(ChatFormatting.RED));
                return;
            }

            // These are the default bounds. They are replaced with the paragraph's own limits when
            // the case names a paragraph.
            boolean allowsPrison = true;
            int minPrisonDays = 1;
            int maxPrisonDays = 365;
            boolean allowsFine = true;
            long minFine = 0L;
            long maxFine = 1_000_000L;
            boolean allowsDeath = false;

            if (courtCase.getParagraphId() != null) {
                LawParagraph paragraph = alliance.getLawBook().getById(courtCase.getParagraphId());
                // The case names a paragraph id that the alliance's law book cannot resolve, so
                // the request stops with an error.
                if (paragraph == null) {
                    judge.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.lawbook.paragraph_not_found").withStyle(ChatFormatting.RED));
                    return;
                }
                allowsPrison = paragraph.allowsPrison();
                minPrisonDays = paragraph.getMinPrisonDays();
                maxPrisonDays = paragraph.getMaxPrisonDays();
                allowsFine = paragraph.allowsFine();
                minFine = paragraph.getMinFine();
                maxFine = paragraph.getMaxFine();
                allowsDeath = paragraph.allowsDeath();
            }
            // Zonder aangezet wetboek wordt er geen vonnis geopend.
            if (!alliance.getLawBook().isEnabled()) {
                return;
            }

            // When prepareDecision returns false, the handler stops here and sends nothing further
            // itself.
            if (!CourtHearingService.prepareDecision(judge, msg.courtPos(), courtCase)) {
                return;
            }

            // Open zaak zonder paragraaf: stuur de lopende hearing naar de rechter.
            if (courtCase.getParagraphId() == null) {
                // The hearing is looked up by case id. If no hearing is stored, nothing is sent
                // and the request ends quietly.
                CourtHearing hearing = CourtHearingStore
                        .get(level).get(courtCase.getCaseId());
                if (hearing != null) {
                    CourtHearingService.send(judge, hearing, true);
                }
                return;
            }

            // Wél paragraaf-koppeling: open het vonnisscherm binnen de grenzen van de paragraaf.
            String paragraphLabel = courtCase.getChargeLabel() != null && !courtCase.getChargeLabel().isBlank()
                    ? courtCase.getChargeLabel() : courtCase.getCaseType().name();
            // The label is the charge label when it is non-blank; otherwise it is the case type's
            // enum name. For example, a charge label of only spaces counts as blank, so the enum
            // name is used. The ranges come from the paragraph lookup above.
            PacketDistributor.sendToPlayer(judge,
                    OpenSentencingScreenS2C.createWithRanges(
                            msg.courtPos(), courtCase.getCaseId(),
                            courtCase.getDefendantName(),
                            courtCase.getDefendantId(),
                            courtCase.getPlaintiffId(),
                            courtCase.getPlaintiffName(),
                            paragraphLabel,
                            true,
                            allowsPrison, minPrisonDays, maxPrisonDays,
                            allowsFine, minFine, maxFine, allowsDeath));
        });
    }
}
