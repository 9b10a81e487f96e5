/*
 * Lets a high-ranking alliance member issue an arrest warrant against the defendant of an alliance
 * court case. handle checks distance and block type first, then the caller's alliance and rank
 * (KING, LANDSHERR or PROSECUTOR). It next requires the case to exist, to belong to the caller's
 * alliance and to this court, and to be in a state that permits a warrant. The warrant is then
 * recorded in CourtManager and mirrored in CrimeManager, and messages go to the caller, the target
 * and alliance law-enforcement members in the same level.
 */
package com.fenravan.iv.net.c2s.court;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.world.level.block.AllianceCourtBlock;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record IssueArrestWarrantC2S(
        BlockPos courtPos,
        String caseId,
        String targetPlayerName
) implements CustomPacketPayload {

    /**
     * Channel id intelligentvillagers:issue_arrest_warrant that identifies this payload on the
     * network.
     */
    public static final Type<IssueArrestWarrantC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "issue_arrest_warrant"));

    /**
     * Encodes courtPos, caseId and targetPlayerName in this order, each string limited to 512
     * characters.
     */
    public static final StreamCodec<ByteBuf, IssueArrestWarrantC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, IssueArrestWarrantC2S::courtPos,
            ByteBufCodecs.stringUtf8(512), IssueArrestWarrantC2S::caseId,
            ByteBufCodecs.stringUtf8(512), IssueArrestWarrantC2S::targetPlayerName,
            IssueArrestWarrantC2S::new
    );

    @Override
    public Type<IssueArrestWarrantC2S> type() {
        return TYPE;
    }

    /**
     * The body runs on the server thread, and the early return drops senders that are not server
     * players.
     */
    public static void handle(IssueArrestWarrantC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            ServerLevel level = player.serverLevel();

            try {
                // 64 is 8 squared, so the caller must be within 8 blocks of the block centre. A
                // caller farther away is refused without a message.
                if (player.distanceToSqr(msg.courtPos.getX() + 0.5, msg.courtPos.getY() + 0.5, msg.courtPos.getZ() + 0.5) > 64.0) {
                    return;
                }
                // Only alliance courts can issue warrants. A regular CourtBlock gets
                // warrant_failed.
                if (!(level.getBlockState(msg.courtPos).getBlock() instanceof AllianceCourtBlock)) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_failed").withStyle(ChatFormatting.RED));
                    return;
                }
                AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());
                if (alliance == null) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.must_be_in_alliance").withStyle(ChatFormatting.RED));
                    return;
                }
                AllianceRank rank = alliance.getMemberRank(player.getUUID());
                // A null rank matches none of the three allowed ranks, so it is refused as well.
                if (rank != AllianceRank.KING && rank != AllianceRank.LANDSHERR && rank != AllianceRank.PROSECUTOR) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.must_have_high_rank").withStyle(ChatFormatting.RED));
                    return;
                }

                CourtManager courtManager = CourtManager.get(level);
                UUID caseUuid;
                try {
                    // A caseId that is not a UUID throws here and is reported as warrant_failed.
                    caseUuid = UUID.fromString(msg.caseId);
                } catch (IllegalArgumentException ex) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_failed").withStyle(ChatFormatting.RED));
                    return;
                }
                CourtCase caseRow = courtManager.getCase(caseUuid);
                if (caseRow == null) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_failed").withStyle(ChatFormatting.RED));
                    return;
                }
                UUID caseAllianceId = caseRow.getAllianceId();
                UUID callerAllianceId = alliance.getId();
                // The case must carry an alliance id equal to the caller's. A missing id on either
                // side is refused, so cases from regular courts never qualify.
                if (caseAllianceId == null || callerAllianceId == null || !caseAllianceId.equals(callerAllianceId)) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_failed").withStyle(ChatFormatting.RED));
                    return;
                }
                // A case that does not belong to the court at this position is refused silently.
                if (!CourtAccess.belongs(level, msg.courtPos, caseRow)) {
                    return;
                }
                // Once a verdict is in, a warrant needs a sentence
                if (caseRow.getVerdict() != CourtCase.Verdict.PENDING && !caseRow.hasSentence()) {
                    return;
                }
                // Lifecycle guard: no warrants on closed/dismissed cases
                if (caseRow.getStatus() == CourtCase.CaseStatus.CLOSED
                        || caseRow.getStatus() == CourtCase.CaseStatus.DISMISSED) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_failed").withStyle(ChatFormatting.RED));
                    return;
                }
                // Re-issuance guard: one active warrant per case
                if (caseRow.hasArrestWarrant()) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_already_active").withStyle(ChatFormatting.RED));
                    return;
                }

                // The target always comes from the case's defendant. When the stored name is null
                // or blank, the first 8 characters of the defendant's UUID serve as the display
                // name.
                UUID targetId = caseRow.getDefendantId();
                String targetName = (caseRow.getDefendantName() == null || caseRow.getDefendantName().isBlank())
                        ? targetId.toString().substring(0, 8)
                        : caseRow.getDefendantName();
                // The target is null when offline; the warrant is still issued, only the target's
                // message and the distance filter below are skipped.
                ServerPlayer target = level.getServer().getPlayerList().getPlayer(targetId);

                // Only a true result leads to the CrimeManager record and the notifications.
                boolean success = courtManager.issueArrestWarrant(caseUuid, targetId);
                if (success) {
                    CrimeManager crimeManager = CrimeManager.get(level);
                    // The warrant reason prefers the stored charge label and falls back to the
                    // case type's display name.
                    String reason = (caseRow.getChargeLabel() == null || caseRow.getChargeLabel().isBlank())
                            ? caseRow.getCaseType().getDisplayName()
                            : caseRow.getChargeLabel();
                    // The caller's UUID is recorded as the issuer.
                    crimeManager.issueArrestWarrantByUUID(targetId, targetName, reason, player.getUUID());

                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_issued", targetName)
                            .withStyle(ChatFormatting.GREEN));
                    if (target != null) {
                        target.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_received")
                                .withStyle(ChatFormatting.RED));
                    }
                    // Limit police alert to 100 blocks around an online target
                    level.players().forEach(p -> {
                        if (target != null && p.distanceToSqr(target) >= 100.0 * 100.0) return;
                        AllianceManager.Alliance pa = allianceManager.getAlliance(p.getUUID());
                        // Only members of the caller's own alliance receive the alert.
                        if (pa != null && callerAllianceId.equals(pa.getId())) {
                            AllianceRank prank = pa.getMemberRank(p.getUUID());
                            // Five ranks receive the alert, so the caller may get it too when
                            // close enough or when the target is offline.
                            if (prank != null && (prank == AllianceRank.KING || prank == AllianceRank.LANDSHERR || prank == AllianceRank.POLICE || prank == AllianceRank.PROSECUTOR || prank == AllianceRank.JUDGE)) {
                                p.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.police_alert", targetName)
                                        .withStyle(ChatFormatting.YELLOW));
                            }
                        }
                    });
                } else {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_failed").withStyle(ChatFormatting.RED));
                }
            } catch (Exception e) {
                // Unexpected exceptions are logged with their stack trace and shown to the caller
                // as a plain warrant_failed.
                IntelligentVillagers.LOGGER.warn("[Court] issueArrestWarrant failed", e);
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.warrant_failed").withStyle(ChatFormatting.RED));
            }
        });
    }
}
