/*
 * Server-bound network payload through which a judge at an alliance court block issues a sentence
 * of prison, fine, death or any mix of them for a court case. The stream codec turns the fields
 * into bytes and back, and the handler revalidates all of them on the server thread. It checks the
 * player's distance and the block, the case, the active hearing revision and judge authority. It
 * then clamps the requested punishments to global limits and to the case's law paragraph, builds a
 * Sentence, and schedules an execution if one is due. Only after the sentence is stored does it
 * notify players, queue custody transfer, take fine payment and issue an arrest warrant.
 */
package com.fenravan.iv.net.c2s.court;

import com.google.gson.JsonObject;
import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.ExecutionManager;
import com.fenravan.iv.court.FinePaymentManager;
import com.fenravan.iv.court.LawParagraph;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.court.hearing.CourtHearing;
import com.fenravan.iv.court.hearing.CourtHearingService;
import com.fenravan.iv.court.hearing.CourtHearingStore;
import com.fenravan.iv.court.hearing.HearingRules;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.crypto.time.TimeSystem;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.globalmarket.v65.CourtJusticeBridgeV65;
import com.fenravan.iv.prison.CustodyTransferService;
import com.fenravan.iv.world.level.block.AllianceCourtBlock;

import io.netty.buffer.ByteBuf;

import java.util.Optional;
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
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet: Issue a sentence for a court case.
 */
public record IssueSentenceC2S(
        BlockPos courtPos,
        UUID caseId,
        UUID defendantId,
        boolean hasPrison,
        int prisonDays,
        boolean isAlliancePrison,
        boolean hasFine,
        long fineAmount,
        int fineRecipientOrdinal,
        Optional<UUID> fineRecipientId,
        boolean hasDeath,
        boolean isPublicExecution,
        int executionMethodOrdinal,
        String reason,
        long hearingRevision
) implements CustomPacketPayload {
    
    /**
     * Channel id that ties this payload to its codec and handler when registered; client and
     * server must use the same namespace and path.
     */
    public static final Type<IssueSentenceC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "issue_sentence"));
    
    /**
     * Encoder and decoder must read and write the fields in exactly the same order, because the
     * stream carries no field names or tags.
     */
    public static final StreamCodec<ByteBuf, IssueSentenceC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                BlockPos.STREAM_CODEC.encode(buf, msg.courtPos());
                // UUIDs travel as their text form, capped at 512 UTF-8 characters, and are parsed
                // back with UUID.fromString on decode, which throws on malformed text.
                ByteBufCodecs.stringUtf8(512).encode(buf, msg.caseId().toString());
                ByteBufCodecs.stringUtf8(512).encode(buf, msg.defendantId().toString());
                ByteBufCodecs.BOOL.encode(buf, msg.hasPrison());
                ByteBufCodecs.VAR_INT.encode(buf, msg.prisonDays());
                ByteBufCodecs.BOOL.encode(buf, msg.isAlliancePrison());
                ByteBufCodecs.BOOL.encode(buf, msg.hasFine());
                ByteBufCodecs.VAR_LONG.encode(buf, msg.fineAmount());
                ByteBufCodecs.VAR_INT.encode(buf, msg.fineRecipientOrdinal());
                // The optional recipient id is sent as a presence flag followed by the id only
                // when present, so the decoder reads the string only if the flag was true.
                ByteBufCodecs.BOOL.encode(buf, msg.fineRecipientId().isPresent());
                msg.fineRecipientId().ifPresent(id -> ByteBufCodecs.stringUtf8(512).encode(buf, id.toString()));
                ByteBufCodecs.BOOL.encode(buf, msg.hasDeath());
                ByteBufCodecs.BOOL.encode(buf, msg.isPublicExecution());
                ByteBufCodecs.VAR_INT.encode(buf, msg.executionMethodOrdinal());
                ByteBufCodecs.stringUtf8(512).encode(buf, msg.reason());
                // The hearing revision is written as a fixed eight-byte long rather than a
                // VAR_LONG, and the decoder reads it back with readLong to match.
                buf.writeLong(msg.hearingRevision());
            },
            buf -> {
                BlockPos courtPos = BlockPos.STREAM_CODEC.decode(buf);
                UUID caseId = UUID.fromString(ByteBufCodecs.stringUtf8(512).decode(buf));
                UUID defendantId = UUID.fromString(ByteBufCodecs.stringUtf8(512).decode(buf));
                boolean hasPrison = ByteBufCodecs.BOOL.decode(buf);
                int prisonDays = ByteBufCodecs.VAR_INT.decode(buf);
                boolean isAlliancePrison = ByteBufCodecs.BOOL.decode(buf);
                boolean hasFine = ByteBufCodecs.BOOL.decode(buf);
                long fineAmount = ByteBufCodecs.VAR_LONG.decode(buf);
                int fineRecipientOrdinal = ByteBufCodecs.VAR_INT.decode(buf);
                boolean hasFineRecipientId = ByteBufCodecs.BOOL.decode(buf);
                // Mirrors the flag-then-value layout written by the encoder; an absent id consumes
                // only the one boolean.
                Optional<UUID> fineRecipientId = hasFineRecipientId 
                        ? Optional.of(UUID.fromString(ByteBufCodecs.stringUtf8(512).decode(buf)))
                        : Optional.empty();
                boolean hasDeath = ByteBufCodecs.BOOL.decode(buf);
                boolean isPublicExecution = ByteBufCodecs.BOOL.decode(buf);
            int executionMethodOrdinal = ByteBufCodecs.VAR_INT.decode(buf);
            String reason = ByteBufCodecs.stringUtf8(512).decode(buf);
            long hearingRevision = buf.readLong();
            return new IssueSentenceC2S(courtPos, caseId, defendantId, hasPrison, prisonDays, isAlliancePrison,
                    hasFine, fineAmount, fineRecipientOrdinal, fineRecipientId, hasDeath, isPublicExecution,
                    executionMethodOrdinal, reason, hearingRevision);
            }
    );
    
    // Convenience constructor with nullable UUID
    public IssueSentenceC2S(BlockPos courtPos, UUID caseId, UUID defendantId, boolean hasPrison,
                            int prisonDays, boolean isAlliancePrison, boolean hasFine, long fineAmount,
                            int fineRecipientOrdinal, UUID fineRecipientId, boolean hasDeath,
                            boolean isPublicExecution, int executionMethodOrdinal, String reason, long hearingRevision) {
        // Wraps a possibly null recipient UUID into the Optional the record component expects, so
        // callers can pass null for "no specific recipient".
        this(courtPos, caseId, defendantId, hasPrison, prisonDays, isAlliancePrison, hasFine, fineAmount,
                fineRecipientOrdinal, fineRecipientId != null ? Optional.of(fineRecipientId) : Optional.empty(),
                hasDeath, isPublicExecution, executionMethodOrdinal, reason, hearingRevision);
    }
    
    @Override
    public Type<IssueSentenceC2S> type() {
        return TYPE;
    }
    
    /**
     * Runs on the network thread, so all game-state work is pushed into enqueueWork, which
     * NeoForge executes on the main server thread. Every check fails closed: many return silently
     * and others send a red chat message. Persistent state changes only start at execution
     * scheduling.
     */
    public static void handle(IssueSentenceC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            // Only a ServerPlayer can act as judge; any other context player makes the whole
            // request a no-op.
            if (!(contextPlayer instanceof ServerPlayer player)) return;
            
            ServerLevel level = player.serverLevel();
            
            try {
                // Check if player is near the court block
                if (player.distanceToSqr(msg.courtPos().getX() + 0.5, msg.courtPos().getY() + 0.5, msg.courtPos().getZ() + 0.5) > 64) {
                    return;
                }
                
                // Verify court block
                if (!(level.getBlockState(msg.courtPos()).getBlock() instanceof AllianceCourtBlock)) {
                    return;
                }
                
                CourtManager courtManager = CourtManager.get(level);
                CourtCase courtCase = courtManager.getCase(msg.caseId());
                if (courtCase == null) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.case_not_found")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                // Only alliance cases that reference a law paragraph can be sentenced here, and
                // CourtHearingService must also confirm this player may sentence at this court
                // position.
                if (!courtCase.isAllianceCase() || courtCase.getParagraphId() == null
                        || !CourtHearingService.canSentence(player, msg.courtPos(), courtCase)) {
                    return;
                }
                AllianceManager.Alliance lawAlliance = DiplomacyManager.getAllianceManager()
                        .getAllianceById(courtCase.getAllianceId());
                // A missing alliance or a disabled law book stops the request, because the
                // paragraph limits applied later come from that book.
                if (lawAlliance == null || !lawAlliance.getLawBook().isEnabled()) return;
                CourtHearing activeHearing = CourtHearingStore.get(level).get(courtCase.getCaseId());
                // The client echoes the revision of the hearing it was viewing. If the stored
                // hearing has changed since then, or no hearing exists, the request is stale and
                // is dropped.
                if (activeHearing == null || activeHearing.revision() != msg.hearingRevision()) return;
                // The reason must contain something after HearingRules.clean; the same cleaned
                // text is what gets stored on the sentence later.
                if (HearingRules.clean(msg.reason()).isBlank()) return;
                
                // Rejects requests whose defendant differs from the case, and cases that are
                // closed, dismissed or already sentenced, so a case can receive at most one
                // sentence.
                if (!msg.defendantId().equals(courtCase.getDefendantId())
                        || courtCase.getStatus() == CourtCase.CaseStatus.CLOSED
                        || courtCase.getStatus() == CourtCase.CaseStatus.DISMISSED
                        || courtCase.hasSentence()) {
                    player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.court.sentence_error", "invalid case state")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                // Rank-based authority: the player must belong to the case's alliance and hold
                // JUDGE or KING rank.
                if (!hasCurrentJudgeAuthority(player, courtCase)) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.only_judge")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                
                // Verify judge authority
                if (courtCase.getJudgeId() == null || !courtCase.getJudgeId().equals(player.getUUID())) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.only_judge")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
                
                // Verify at least one punishment type is selected
                if (!msg.hasPrison() && !msg.hasFine() && !msg.hasDeath()) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.must_choose_sentence")
                            .withStyle(ChatFormatting.RED));
                    return;
                }

                // Global clamps come first: prison days to 0..365 and the fine to
                // 0..1,000,000,000. For example, 500 requested days become 365 and a fine of -5
                // becomes 0.
                int finalPrisonDays = Math.max(0, Math.min(365, msg.prisonDays()));
                long finalFineAmount = Math.max(0L, Math.min(1_000_000_000L, msg.fineAmount()));
                boolean finalHasDeath = msg.hasDeath();
                boolean finalHasPrison = msg.hasPrison();
                boolean finalHasFine = msg.hasFine();
                // An out-of-range ordinal does not fail here; it falls back to HACKBLOCK, see
                // safeExecutionMethod.
                Sentence.ExecutionMethod executionMethod = safeExecutionMethod(msg.executionMethodOrdinal());

                // The paragraph narrows the sentence further. A punishment the paragraph forbids
                // is dropped rather than rejected, and allowed amounts are clamped into its
                // min..max range.
                if (courtCase.isAllianceCase() && courtCase.getAllianceId() != null && courtCase.getParagraphId() != null) {
                    AllianceManager mgrCourt = DiplomacyManager.getAllianceManager();
                    AllianceManager.Alliance allianceCourt = mgrCourt.getAllianceById(courtCase.getAllianceId());
                    if (allianceCourt == null) {
                        player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.court.sentence_error", "alliance not found").withStyle(ChatFormatting.RED));
                        return;
                    }
                    LawParagraph p = allianceCourt.getLawBook().getById(courtCase.getParagraphId());
                    if (p == null) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.lawbook.paragraph_not_found")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }
                    if (finalHasPrison) {
                        if (!p.allowsPrison()) {
                            finalHasPrison = false;
                        } else {
                            // Clamped again into the paragraph range. For example, with min 10 and
                            // max 30, the 365 days from the global clamp become 30, and 3 days
                            // become 10.
                            finalPrisonDays = Math.max(p.getMinPrisonDays(), Math.min(p.getMaxPrisonDays(), finalPrisonDays));
                        }
                    }
                    if (finalHasFine) {
                        if (!p.allowsFine()) {
                            finalHasFine = false;
                        } else {
                            // Same narrowing for the fine. For example, a fine clamped to 0 above
                            // rises to a paragraph minimum of 100, so the positivity check below
                            // only fails when the paragraph minimum itself is 0 or less.
                            finalFineAmount = Math.max(p.getMinFine(), Math.min(p.getMaxFine(), finalFineAmount));
                        }
                    }
                    if (finalHasDeath && !p.allowsDeath()) {
                        finalHasDeath = false;
                    }
                    // Fires when the paragraph stripped every requested punishment, for example a
                    // death-only request under a paragraph that forbids death.
                    if (!finalHasPrison && !finalHasFine && !finalHasDeath) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.lawbook.sentence_violates_paragraph")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }
                }

                // After all clamping, a selected prison term or fine must still be positive, or
                // the request is refused.
                if (finalHasPrison && finalPrisonDays <= 0) {
                    player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.court.sentence_error", "invalid prison days").withStyle(ChatFormatting.RED));
                    return;
                }
                if (finalHasFine && finalFineAmount <= 0) {
                    player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.court.sentence_error", "invalid fine amount").withStyle(ChatFormatting.RED));
                    return;
                }

                // Build sentence
                Sentence sentence;
                // A single punishment kind uses its dedicated factory. Two or more kinds fall
                // through to the combined branch, which starts from an empty combined sentence and
                // adds each part.
                if (finalHasPrison && !finalHasFine && !finalHasDeath) {
                    sentence = Sentence.createPrisonSentence(msg.caseId(), msg.defendantId(), 
                            courtCase.getDefendantName(), finalPrisonDays, courtCase.isAllianceCase());
                } else if (!finalHasPrison && finalHasFine && !finalHasDeath) {
                    // The fine recipient ordinal is checked here only because a fine is present;
                    // in prison-only or death-only sentences an invalid ordinal is never looked
                    // at.
                    Sentence.FineRecipient recipient = safeFineRecipient(msg.fineRecipientOrdinal());
                    if (recipient == null) {
                        player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.court.sentence_error", "invalid fine recipient")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }
                    sentence = Sentence.createFineSentence(msg.caseId(), msg.defendantId(), 
                            courtCase.getDefendantName(), finalFineAmount, recipient, courtCase.getPlaintiffId());
                } else if (!finalHasPrison && !finalHasFine && finalHasDeath) {
                    sentence = Sentence.createDeathSentence(msg.caseId(), msg.defendantId(), 
                            courtCase.getDefendantName(), msg.isPublicExecution(), executionMethod);
                } else {
                    // Combined sentence
                    sentence = Sentence.createCombinedSentence(msg.caseId(), msg.defendantId(), 
                            courtCase.getDefendantName());
                    
                    // Each part is added only if it survived paragraph filtering, so a request for
                    // prison and death under a paragraph that forbids death ends up holding only
                    // prison.
                    if (finalHasPrison) {
                        sentence.addPrisonSentence(finalPrisonDays, courtCase.isAllianceCase());
                    }
                    
                    if (finalHasFine) {
                        Sentence.FineRecipient recipient = safeFineRecipient(msg.fineRecipientOrdinal());
                        if (recipient == null) {
                            player.sendSystemMessage(Component.translatable(
                                    "message.intelligentvillagers.court.sentence_error", "invalid fine recipient")
                                    .withStyle(ChatFormatting.RED));
                            return;
                        }
                        sentence.addFineSentence(finalFineAmount, recipient, courtCase.getPlaintiffId());
                    }
                    
                    if (finalHasDeath) {
                        sentence.addDeathSentence(msg.isPublicExecution(), executionMethod);
                    }
                }
                
                // Set judge info
                sentence.setJudge(player.getUUID(), player.getName().getString());
                // Cleaned again from the message rather than reusing the earlier blank check's
                // result, so the stored reason matches what passed validation.
                String safeReason = HearingRules.clean(msg.reason());
                sentence.setSentenceReason(safeReason);

                // Execution is scheduled before the sentence is assigned. If no site can be found,
                // the method returns with the case still unsentenced, so the judge can retry.
                if (finalHasDeath) {
                    // Execution falls on the next in-game calendar day, passed on as year, month
                    // and day.
                    int[] executionDate = nextExecutionDate(level);
                    boolean scheduled = ExecutionManager.scheduleExecution(
                            level,
                            courtCase,
                            sentence,
                            executionDate[0],
                            executionDate[1],
                            executionDate[2],
                            executionMethod);
                    // Failure means no free execution site of the chosen method was found in the
                    // city. The literal message tells the judge to build the site or load its
                    // chunk so it gets registered.
                    if (!scheduled) {
                        player.sendSystemMessage(Component.literal(
                                        "Kein freier Hinrichtungsort fuer " + executionMethod.getDisplayName()
                                                + " in der Stadt gefunden. Baue den Ort in deiner Stadt oder lade den Chunk, damit er registriert werden kann.")
                                .withStyle(ChatFormatting.RED));
                        return;
                    }
                }

                // Assign sentence to case
                if (!courtManager.assignSentence(msg.caseId(), sentence)) {
                    // Reached if the case manager refuses the sentence. No notifications, custody,
                    // payment or warrant happen after this point.
                    player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.court.sentence_error", "assign failed").withStyle(ChatFormatting.RED));
                    return;
                }

                // Records the values the client originally requested, before any clamping,
                // alongside the court position packed into a long; the final values are carried by
                // the sentence itself.
                JsonObject meta = new JsonObject();
                meta.addProperty("courtPos", msg.courtPos().asLong());
                meta.addProperty("requestedPrisonDays", msg.prisonDays());
                meta.addProperty("requestedFineAmount", msg.fineAmount());
                meta.addProperty("requestedDeath", msg.hasDeath());
                meta.addProperty("executionMethod", executionMethod.name());
                CourtJusticeBridgeV65.submitSentenceEvent(level, courtCase, sentence, meta);
                
                // Notify judge
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.sentence_issued", sentence.getFormattedDescription())
                        .withStyle(ChatFormatting.GREEN));
                
                // Notify defendant
                var defendant = level.getServer().getPlayerList().getPlayer(msg.defendantId());
                // The defendant is only notified while online; offline defendants get no message
                // from this handler.
                if (defendant != null) {
                    defendant.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.you_convicted")
                            .withStyle(ChatFormatting.RED));
                    defendant.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.sentence_detail", sentence.getFormattedDescription())
                            .withStyle(ChatFormatting.RED));
                    if (finalHasPrison) {
                        // The prison wording picks the alliance or city prison key from the case
                        // type and inserts it into the go-to-prison message as a resolved string.
                        defendant.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.go_to_prison", Component.translatable(
                                        courtCase.isAllianceCase()
                                                ? "message.intelligentvillagers.court.alliance_prison"
                                                : "message.intelligentvillagers.court.city_prison").getString())
                                .withStyle(ChatFormatting.YELLOW));
                    }
                    if (finalHasFine) {
                        defendant.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.must_pay_fine", finalFineAmount)
                                .withStyle(ChatFormatting.YELLOW));
                    }
                    if (finalHasDeath) {
                        defendant.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.death_sentence")
                                .withStyle(ChatFormatting.DARK_RED));
                    }
                }

                // Tells the hearing service the sentence is out; this runs after the case has been
                // assigned its sentence.
                CourtHearingService.sentenceIssued(level, courtCase);

                if (finalHasPrison) {
                    // Custody is queued for either the city owner or the alliance, never both:
                    // alliance cases pass the alliance id and a null city owner, and city cases
                    // the reverse. The duration is given in ticks at 24000 per day, so 7 days
                    // becomes 168000.
                    CustodyTransferService.enqueue(level, courtCase.getCaseId(), courtCase.getDefendantId(), true,
                            courtCase.getDefendantName(), msg.courtPos(), null,
                            courtCase.isAllianceCase() ? null : CourtAccess.cityOwner(level, msg.courtPos()),
                            courtCase.isAllianceCase() ? courtCase.getAllianceId() : null,
                            finalPrisonDays * 24000L, sentence.getFormattedDescription(), 300);
                }
                
                // Notify plaintiff if exists
                if (courtCase.getPlaintiffId() != null) {
                    // Cases without a plaintiff skip this, and an offline plaintiff is simply not
                    // notified.
                    var plaintiff = level.getServer().getPlayerList().getPlayer(courtCase.getPlaintiffId());
                    if (plaintiff != null) {
                        plaintiff.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.defendant_convicted")
                                .withStyle(ChatFormatting.GREEN));
                        plaintiff.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.sentence_detail", sentence.getFormattedDescription())
                                .withStyle(ChatFormatting.GREEN));
                    }
                }
                
                // Public execution announcement
                if (finalHasDeath && msg.isPublicExecution()) {
                    Component announcement = Component.translatable("message.intelligentvillagers.court.public_execution", courtCase.getDefendantName())
                            .withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
                    // A public execution is announced to every player on the server, not just
                    // those in this level.
                    for (var p : level.getServer().getPlayerList().getPlayers()) {
                        p.sendSystemMessage(announcement);
                    }
                }
                
                // Process fine payment
                if (finalHasFine) {
                    // Payment is attempted immediately after the sentence is stored.
                    processFinePayment(level, sentence, courtCase);
                }

                // Issue arrest warrant if prison was sentenced
                if (finalHasPrison) {
                    // A prison sentence also records an arrest warrant for the defendant,
                    // crediting this judge as its issuer.
                    CrimeManager crimeManager = CrimeManager.get(level);
                    crimeManager.issueArrestWarrantByUUID(
                            courtCase.getDefendantId(),
                            courtCase.getDefendantName(),
                            sentence.getFormattedDescription(),
                            player.getUUID()  // Judge who issued the sentence
                    );
                }

            } catch (Exception e) {
                // Any exception during processing is logged with its stack trace and reported to
                // the judge as a generic server error. Steps already completed before the
                // exception are not rolled back here.
                IntelligentVillagers.LOGGER.warn("Court sentence failed", e);
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.court.sentence_error", "server error")
                        .withStyle(ChatFormatting.RED));
            }
        });
    }
    
    /**
     * Returns null for an ordinal outside the enum range, for example -1 or values.length; callers
     * turn that null into an "invalid fine recipient" error.
     */
    private static Sentence.FineRecipient safeFineRecipient(int ordinal) {
        Sentence.FineRecipient[] values = Sentence.FineRecipient.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /**
     * Unlike the fine recipient, a bad ordinal never fails here: anything outside
     * 0..values.length-1 maps to HACKBLOCK.
     */
    private static Sentence.ExecutionMethod safeExecutionMethod(int ordinal) {
        Sentence.ExecutionMethod[] values = Sentence.ExecutionMethod.values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : Sentence.ExecutionMethod.HACKBLOCK;
    }

    /**
     * A fresh TimeSystem is loaded from the level to read the current in-game calendar date, then
     * moved forward by exactly one day.
     */
    private static int[] nextExecutionDate(ServerLevel level) {
        TimeSystem timeSystem = new TimeSystem();
        timeSystem.updateFromLevel(level);
        TimeSystem.GameTime current = timeSystem.getCurrentTime();
        int year = current.year;
        int month = current.month.number;
        int day = current.day + 1;
        int daysInMonth = TimeSystem.getDaysInMonth(current.month, year);
        // Rolls over month and year. For example, day 30 in a 30-day month gives 31 and becomes
        // day 1 of the next month, and from month 12 it becomes month 1 of the next year.
        if (day > daysInMonth) {
            day = 1;
            month++;
            if (month > 12) {
                month = 1;
                year++;
            }
        }
        return new int[] { year, month, day };
    }

    /**
     * Non-alliance cases pass unconditionally. For alliance cases, authority comes from the
     * player's current membership rank, which is read at call time rather than stored on the case.
     */
    private static boolean hasCurrentJudgeAuthority(ServerPlayer player, CourtCase courtCase) {
        if (!courtCase.isAllianceCase()) {
            return true;
        }
        // The player's alliance is looked up by their own UUID and must match the case's alliance
        // id.
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(player.getUUID());
        if (alliance == null || !alliance.getId().equals(courtCase.getAllianceId())) {
            return false;
        }
        AllianceRank rank = alliance.getMemberRank(player.getUUID());
        return rank == AllianceRank.JUDGE || rank == AllianceRank.KING;
    }

    /**
     * Thin wrapper that hands the fine over to FinePaymentManager for immediate collection.
     */
    private static void processFinePayment(ServerLevel level, Sentence sentence, CourtCase courtCase) {
        // Process immediate payment
        FinePaymentManager.processImmediatePayment(level, courtCase, sentence);
    }
}
