/*
 * Receives a court-filing request from the client and, on the server thread, turns it into a new
 * court case. The record's four fields travel through STREAM_CODEC, and handle runs a chain of
 * early-return checks before it calls CourtManager.fileCase: proximity, the hearing-store request,
 * the open-case cap, distance, block type, description, case basis and defendant. A regular court
 * reads caseType as a CaseType enum name, while an alliance court reads it as the UUID of a
 * paragraph in the filer's alliance law book. A successful filing is bound to its venue, tagged
 * for alliance courts, reported to CourtJusticeBridgeV65, and announced to both parties.
 */
package com.fenravan.iv.net.c2s.court;

import com.google.gson.JsonObject;
import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.LawBook;
import com.fenravan.iv.court.LawParagraph;
import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.court.hearing.CourtHearingStore;
import com.fenravan.iv.court.hearing.HearingRules;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.globalmarket.v65.CourtJusticeBridgeV65;
import com.fenravan.iv.world.level.block.AllianceCourtBlock;
import com.fenravan.iv.world.level.block.CourtBlock;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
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
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FileCaseC2S(
        BlockPos courtPos,
        String defendantName,
        String caseType,
        String description
) implements CustomPacketPayload {

    /**
     * Channel id intelligentvillagers:file_case that identifies this payload on the network.
     */
    public static final Type<FileCaseC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "file_case"));

    /**
     * Writes and reads courtPos and then the three strings, in exactly this order, so client and
     * server must agree on it. Each string is limited to 512 characters by the codec, which is
     * more than the 200 characters the handler later keeps of the description.
     */
    public static final StreamCodec<ByteBuf, FileCaseC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, FileCaseC2S::courtPos,
            ByteBufCodecs.stringUtf8(512), FileCaseC2S::defendantName,
            ByteBufCodecs.stringUtf8(512), FileCaseC2S::caseType,
            ByteBufCodecs.stringUtf8(512), FileCaseC2S::description,
            FileCaseC2S::new
    );

    @Override
    public Type<FileCaseC2S> type() {
        return TYPE;
    }

    /**
     * enqueueWork moves the body off the network thread onto the server thread, so levels, players
     * and saved managers are only touched there.
     */
    public static void handle(FileCaseC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Packets whose sender is not a ServerPlayer are ignored without a reply.
            if (ctx.player() instanceof ServerPlayer player) {
                ServerLevel level = player.serverLevel();

                // Any exception thrown by the checks or the managers below is caught here, logged,
                // and reported to the filer as a generic error.
                try {
                    // Validate court position is reasonable
                    if (!CourtAccess.nearby(player, msg.courtPos)) {
                        return;
                    }

                    // Per-player hearing rate limit (anti-spam)
                    long now0 = level.getGameTime();
                    // A false answer from the store ends the handler without any message to the
                    // player.
                    if (!CourtHearingStore.get(level).request(player.getUUID(), now0)) {
                        return;
                    }

                    // Limit open cases filed per player
                    CourtManager courtManager = CourtManager.get(level);
                    // getCasesForPlayer can return cases the player is not the plaintiff of, so
                    // the first filter keeps only cases this player filed. The other two filters
                    // drop finished cases. With 15 open filed cases the count is 15 and filing
                    // continues, so a player ends up with at most 16 open cases.
                    long playerCases = courtManager.getCasesForPlayer(player.getUUID()).stream()
                            .filter(c -> player.getUUID().equals(c.getPlaintiffId()))
                            .filter(c -> c.getStatus() != CourtCase.CaseStatus.CLOSED)
                            .filter(c -> c.getStatus() != CourtCase.CaseStatus.DISMISSED)
                            .count();
                    if (playerCases >= 16L) {
                        return;
                    }

                    // Compares the squared distance to the block centre against 64, which is 8
                    // blocks. At 8.0 blocks the value is exactly 64 and is allowed; at 8.1 blocks
                    // it is 65.61 and is rejected silently.
                    if (player.distanceToSqr(msg.courtPos.getX() + 0.5, msg.courtPos.getY() + 0.5, msg.courtPos.getZ() + 0.5) > 64.0) {
                        return; // Too far from court
                    }

                    BlockState blockState = level.getBlockState(msg.courtPos);
                    // Both regular and alliance court blocks are accepted. Any other block at the
                    // position, such as air after the court was broken, produces the invalid_court
                    // message.
                    if (!(blockState.getBlock() instanceof CourtBlock) &&
                            !(blockState.getBlock() instanceof AllianceCourtBlock)) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.invalid_court")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }

                    // Sanitize user-supplied description
                    String cleanDescription = HearingRules.clean(msg.description);
                    // A description that is blank after cleaning ends the request silently.
                    if (cleanDescription.isBlank()) {
                        return;
                    }
                    // Caps the stored text at 200 characters, so a 350-character description keeps
                    // only its first 200.
                    if (cleanDescription.length() > 200) {
                        cleanDescription = cleanDescription.substring(0, 200);
                    }

                    // Alliance court requires the codified legal basis (paragraph)
                    boolean isAllianceCourt = blockState.getBlock() instanceof AllianceCourtBlock;
                    // These three stay null for a regular court. Later code reads them only when
                    // isAllianceCourt is true or allianceRef is non-null.
                    UUID paragraphRefId = null;
                    String paragraphLabel = null;
                    AllianceManager.Alliance allianceRef = null;

                    CourtCase.CaseType parsedType;
                    if (isAllianceCourt) {
                        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
                        // The alliance is looked up by the filer's own UUID, so the case is tied
                        // to the filer's alliance, not to the court block.
                        allianceRef = allianceManager.getAlliance(player.getUUID());
                        if (allianceRef == null) {
                            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.no_alliance")
                                    .withStyle(ChatFormatting.RED));
                            return;
                        }
                        LawBook lawBook = allianceRef.getLawBook();
                        // A disabled law book, or an enabled one with no paragraphs, blocks
                        // alliance filing.
                        if (!lawBook.isEnabled() || lawBook.size() == 0) {
                            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.lawbook.required")
                                    .withStyle(ChatFormatting.RED));
                            return;
                        }
                        // caseType carries the chosen paragraph UUID for alliance courts
                        try {
                            // For alliance courts the caseType string must be a paragraph UUID.
                            // Text that is not a UUID throws here and produces invalid_paragraph.
                            paragraphRefId = UUID.fromString(msg.caseType);
                        } catch (IllegalArgumentException ex) {
                            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.lawbook.invalid_paragraph")
                                    .withStyle(ChatFormatting.RED));
                            return;
                        }
                        LawParagraph paragraph = lawBook.getById(paragraphRefId);
                        if (paragraph == null) {
                            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.lawbook.paragraph_not_found")
                                    .withStyle(ChatFormatting.RED));
                            return;
                        }
                        paragraphLabel = paragraph.getFormattedLabel();
                        // Every alliance case is stored with CaseType FRAUD. The charge the
                        // parties actually see is the paragraph label.
                        parsedType = CourtCase.CaseType.FRAUD;
                    } else {
                        try {
                            // Upper-casing with Locale.ROOT makes a client value such as "fraud"
                            // match FRAUD regardless of the server's default locale. Unknown names
                            // throw and produce invalid_case_type with the raw input.
                            parsedType = CourtCase.CaseType.valueOf(msg.caseType.toUpperCase(Locale.ROOT));
                        } catch (IllegalArgumentException ex) {
                            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.invalid_case_type", msg.caseType)
                                    .withStyle(ChatFormatting.RED));
                            return;
                        }
                        // For regular courts the charge label is the case type's display name.
                        paragraphLabel = parsedType.getDisplayName();
                    }

                    // Find defendant
                    ServerPlayer defendant = level.getServer().getPlayerList().getPlayerByName(msg.defendantName);
                    if (defendant == null) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.player_not_found", msg.defendantName)
                                .withStyle(ChatFormatting.RED));
                        return;
                    }

                    // The comparison uses UUIDs, not names, so a filer cannot sue themselves under
                    // a different spelling of their own name.
                    if (defendant.getUUID().equals(player.getUUID())) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.cannot_sue_self")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }

                    // fileCase can return null, which the else branch reports as case_file_failed.
                    CourtCase courtCase = courtManager.fileCase(
                            player.getUUID(), player.getName().getString(),
                            defendant.getUUID(), defendant.getName().getString(),
                            parsedType, paragraphLabel, cleanDescription);

                    if (courtCase != null) {
                        // Bind venue and store the plaintiff argument
                        courtCase.bindVenue(level.dimension().location().toString(),
                                msg.courtPos.asLong());
                        courtCase.setPlaintiffArgument(cleanDescription);
                        // Marks the manager as changed after editing the returned case, so those
                        // edits are saved too.
                        courtManager.setDirty();

                        // Tag alliance-court cases with the filing alliance
                        if (isAllianceCourt) {
                            // allianceRef is non-null here because the alliance branch already
                            // returned when it was null.
                            courtManager.markAllianceCase(courtCase.getCaseId(), allianceRef.getId());
                        }

                        // Persist paragraph reference for alliance cases
                        if (isAllianceCourt) {
                            // Stores the paragraph UUID with its label, then marks the manager as
                            // changed a second time.
                            courtCase.setParagraphRef(paragraphRefId, paragraphLabel);
                            courtManager.setDirty();
                        }

                        // Justice event for the filed case
                        JsonObject meta = new JsonObject();
                        meta.addProperty("courtPos", msg.courtPos.asLong());
                        // Regular-court filings send an empty rank.
                        meta.addProperty("filedByRank", allianceRef != null
                                ? allianceRef.getMemberRank(player.getUUID()).name() : "");
                        // The FILED event is submitted for every successful filing, whether from a
                        // regular court or an alliance court.
                        CourtJusticeBridgeV65
                                .submitAllianceCaseEvent(level, "FILED", courtCase, meta);

                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.case_filed", msg.defendantName)
                                .withStyle(ChatFormatting.GREEN));
                        // Shows the first 8 characters of the case UUID, which is the part before
                        // its first hyphen, as a short id.
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.case_id", courtCase.getCaseId().toString().substring(0, 8))
                                .withStyle(ChatFormatting.GRAY));

                        // Notify defendant
                        defendant.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.case_filed_against_you", player.getName().getString())
                                .withStyle(ChatFormatting.YELLOW));
                        // The defendant sees the same paragraphLabel that was stored with the
                        // case.
                        defendant.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.charge", paragraphLabel)
                                .withStyle(ChatFormatting.GRAY));
                    } else {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.case_file_failed").withStyle(ChatFormatting.RED));
                    }

                } catch (Exception e) {
                    // Logs the full stack trace. The player only sees the fixed "server error"
                    // text.
                    IntelligentVillagers.LOGGER.warn("Court filing failed", e);
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.case_error", "server error")
                            .withStyle(ChatFormatting.RED));
                }
            }
        });
    }
}
