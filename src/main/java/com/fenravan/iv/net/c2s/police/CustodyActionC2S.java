/*
 * Handles a client request to act on a detained player at a guard station, and defines the codec
 * that carries it. handle runs on the server thread: it checks station authority, parses the
 * target UUID and action ordinal, then picks a case. For confirm and pardon it looks for a single
 * awaiting case tied to the station's city; for the other actions it uses the case of an active
 * detention at this station. It resolves the law paragraph and penalty for that case, asks the
 * action whether it is allowed, and dispatches to one do* helper that changes prison data,
 * verdicts, balances or the execution schedule. Every path that reaches the switch ends by
 * resending the panel, so the client sees the new state.
 */
package com.fenravan.iv.net.c2s.police;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.citycourt.CityLawBookManager;
import com.fenravan.iv.citycourt.CityLawParagraph;
import com.fenravan.iv.citycourt.CityPenalty;
import com.fenravan.iv.citycourt.CustodyAction;
import com.fenravan.iv.court.ExecutionManager;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.court.hearing.CourtHearingService;
import com.fenravan.iv.crypto.time.TimeSystem;
import com.fenravan.iv.event.PlayerPrisonHandler;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.prison.CustodyTransferService;
import com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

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
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: führt eine Haftaktion in der Wachstation aus. Schickt KEINEN
 * Freitext; der Server prüft Stationsberechtigung, Haftort und Zuständigkeit und
 * führt dann den ausgewählten Eintrag (CustodyAction, Ordinal) aus, gegen
 * den Live-Status erneut validiert. Ohne Stationsberechtigung → keine Wirkung.
 */
public record CustodyActionC2S(BlockPos stationPos,
                               String targetPlayerUuid,
                               int actionOrdinal,
                               int prisonDays,
                               long fineAmount) implements CustomPacketPayload {

    /**
     * type() returns this identifier so the payload is tagged with the custody_action name in the
     * mod namespace.
     */
    public static final CustomPacketPayload.Type<CustodyActionC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "custody_action"));

    /**
     * decode and encode must handle the five fields in the same order (position, UUID text up to
     * 64 chars, ordinal, days, fine), or every later field is misread. A UUID in text form is 36
     * characters, so the limit fits it.
     */
    public static final StreamCodec<ByteBuf, CustodyActionC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CustodyActionC2S decode(ByteBuf buf) {
            // Values are taken as sent; the ordinal bounds, day clamping and fine clamping are all
            // enforced later in handle and the do* helpers.
            return new CustodyActionC2S(
                    BlockPos.STREAM_CODEC.decode(buf),
                    ByteBufCodecs.stringUtf8(64).decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf),
                    ByteBufCodecs.VAR_LONG.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, CustodyActionC2S msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.stationPos());
            ByteBufCodecs.stringUtf8(64).encode(buf, msg.targetPlayerUuid());
            ByteBufCodecs.VAR_INT.encode(buf, msg.actionOrdinal());
            ByteBufCodecs.VAR_INT.encode(buf, msg.prisonDays());
            ByteBufCodecs.VAR_LONG.encode(buf, msg.fineAmount());
        }
    };

    @Override
    public CustomPacketPayload.Type<CustodyActionC2S> type() {
        return TYPE;
    }

    public static void handle(CustodyActionC2S msg, IPayloadContext ctx) {
        // enqueueWork moves the body onto the server main thread, so level, prison, court and
        // balance state are only touched there.
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            // Anything other than a server-side player is ignored without a reply.
            if (!(p instanceof ServerPlayer sp)) return;
            // Without authority over this station the request ends silently, with no message and
            // no effect.
            if (!OpenCustodyPanelC2S.requireStationAuthority(sp, msg.stationPos())) return;

            final UUID targetUuid;
            // Malformed or missing UUID text drops the request silently.
            try {
                targetUuid = UUID.fromString(msg.targetPlayerUuid());
            } catch (IllegalArgumentException | NullPointerException e) {
                return;
            }
            // Bounds check before indexing, so an ordinal of -1 or values().length is rejected
            // instead of throwing.
            if (msg.actionOrdinal() < 0 || msg.actionOrdinal() >= CustodyAction.values().length) return;
            CustodyAction action = CustodyAction.values()[msg.actionOrdinal()];

            ServerLevel level = sp.serverLevel();
            PlayerPrisonHandler.PrisonData data = PlayerPrisonHandler.getPrisonData(targetUuid);

            CityCourtManager courtManager = CityCourtManager.get(level);
            // This may be null; then only operators can confirm a case (see isConfirmableCase) and
            // collected fines are credited to nobody.
            UUID cityOwnerAtStation = CityJurisdiction.resolveCityOwnerAt(msg.stationPos());

            // Bestätigungs-Aktionen arbeiten auf einem auf Gegenzeichnung wartenden Fall dieser Stadt,
            // nicht zwingend auf einer aktiven Haft. Überspringt den Haft-Vorcheck.
            boolean confirmAction = action == CustodyAction.CONFIRM_VERDICT
                    || action == CustodyAction.PARDON;
            CityCourtCase confirmCase = null;
            // hasPermissions(2) is passed as the operator override, which only matters when the
            // station has no resolvable city owner.
            if (confirmAction) {
                // Nur den dieser Stadt zugeordneten wartenden Fall nehmen, nicht irgendeinen.
                confirmCase = resolveAwaitingOwnerCase(courtManager, targetUuid, data,
                        cityOwnerAtStation, sp.hasPermissions(2));
                if (confirmCase == null) {
                    sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.nothing_to_confirm")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
            } else {
                // Non-confirm actions need the target detained at exactly this station in this
                // level; a detention elsewhere counts as not detained.
                if (data == null || !data.isAt(level, msg.stationPos())) {
                    sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.not_detained")
                            .withStyle(ChatFormatting.RED));
                    return;
                }
            }
            final boolean confirmPresent = confirmCase != null;
            // When confirmPresent is false, the check above guarantees data is non-null, so
            // reading data.caseId cannot fail; a detention without a case id leaves aCase null.
            CityCourtCase aCase = confirmPresent ? confirmCase
                    : (data.caseId != null ? courtManager.getCase(data.caseId) : null);
            // law and pen may both be null; isAllowed decides with whatever it receives, and the
            // helpers fall back to defaults when pen is null.
            CityLawParagraph law = CityLawBookManager.get(level).resolveForCase(aCase, cityOwnerAtStation);
            CityPenalty pen = law != null ? law.penaltyFor(true) : null;

            if (!action.isAllowed(law, pen)) {
                sp.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.action_not_allowed")
                        .withStyle(ChatFormatting.RED));
                return;
            }

            // Each action maps to one helper; the boolean returned by doExecute is ignored here
            // and only used by doConfirmVerdict.
            switch (action) {
                case RELEASE -> doRelease(level, sp, targetUuid, courtManager, aCase);
                case TO_TRIAL -> doSendToTrial(level, sp, aCase);
                case IMPRISON_NOW -> doImprison(level, sp, targetUuid, msg, pen, courtManager, aCase);
                case FINE_NOW -> doFine(level, sp, targetUuid, msg, pen, cityOwnerAtStation, courtManager, aCase);
                case EXECUTE_NOW -> doExecute(level, sp, targetUuid, courtManager, aCase);
                case CONFIRM_VERDICT -> doConfirmVerdict(level, sp, targetUuid, msg, courtManager, aCase, cityOwnerAtStation);
                case PARDON -> doPardon(level, sp, targetUuid, courtManager, aCase);
            }

            // Reached after every action, including helpers that refused and returned early, so
            // the panel always reflects the current state.
            OpenCustodyPanelC2S.sendPanel(sp, msg.stationPos()); // View nach Aktion aktualisieren
        });
    }

    /**
     * Releases the detention unconditionally, then dismisses the case only while it is still open,
     * and notifies both sides.
     */
    private static void doRelease(ServerLevel level, ServerPlayer owner, UUID target,
                                  CityCourtManager courtManager, CityCourtCase aCase) {
        PlayerPrisonHandler.releasePlayer(target);
        // Einen Fall nur einstellen, wenn er noch nicht abgeschlossen ist; einen geschlossenen Fall nie neu anfassen.
        if (aCase != null && aCase.getStatus() != CityCourtCase.CaseStatus.CLOSED) {
            courtManager.dismissCase(aCase.getCaseId());
        }
        notifyBoth(level, owner, target, "message.intelligentvillagers.custody.released_owner",
                "message.intelligentvillagers.custody.released_target");
    }

    /**
     * Only checks whether a trial is possible and reports the result; this method changes no case
     * or prison state.
     */
    private static void doSendToTrial(ServerLevel level, ServerPlayer owner, CityCourtCase aCase) {
        if (aCase == null || aCase.getStatus() == CityCourtCase.CaseStatus.CLOSED) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.no_case")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // „Vor Gericht stellen" ist nur gültig, wenn das Gericht des Falls in dieser Dimension existiert und geladen ist.
        BlockPos courtPos = BlockPos.of(aCase.getCourtPos());
        // The stored dimension id string is compared with the level's dimension location, so a
        // court in another dimension is never accepted.
        boolean inSameDim = aCase.getCourtDimension().equals(level.dimension().location().toString());
        // The court position must be loaded and still hold a court block entity; a removed court
        // block fails the check.
        boolean courtAvailable = inSameDim && level.isLoaded(courtPos)
                && level.getBlockEntity(courtPos) instanceof CityCourtBlockEntity;
        if (!courtAvailable) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.no_courthouse")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.sent_to_trial")
                .withStyle(ChatFormatting.GREEN));
    }

    private static void doImprison(ServerLevel level, ServerPlayer owner, UUID target, CustodyActionC2S msg,
                                   CityPenalty pen, CityCourtManager courtManager, CityCourtCase aCase) {
        // With no penalty the term defaults to 1 day; with one, the requested days go through the
        // penalty's clamp and a result of zero or less is refused.
        int prisonDays = pen != null ? pen.clampPrisonDays(msg.prisonDays()) : 1;
        if (prisonDays <= 0) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.action_not_allowed")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The prison is looked up before the case check, so a missing prison is reported even when
        // there is also no case.
        BlockPos prisonPos = findPrison(level, msg.stationPos());
        if (prisonPos == null) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.no_prison")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (aCase == null) {
            owner.sendSystemMessage(Component.literal("Keine zugeordnete Akte; keine Haftaufnahme."));
            return;
        }
        // A closed case keeps its old verdict, but the transfer below is still queued for it.
        if (aCase.getStatus() != CityCourtCase.CaseStatus.CLOSED) {
            aCase.deliverVerdict(CityCourtCase.Verdict.GUILTY, prisonDays);
            courtManager.setDirty();
        }

        // The term is passed in ticks as prisonDays * 24000, so 3 days become 72000; the long
        // literal keeps the product in long range. The verdict is already stored, and enqueued
        // only chooses the message.
        boolean enqueued = CustodyTransferService.enqueue(level, aCase.getCaseId(), target, true,
                aCase.getDefendantName(), msg.stationPos(), prisonPos,
                aCase.getCityOwnerUUID(), null, prisonDays * 24000L,
                aCase.getCrimeDescription(), 300);
        owner.sendSystemMessage(Component.literal(enqueued
                ? "Urteil gespeichert; Übergabe und Zellaufnahme sind vorgemerkt."
                : "Die Aufnahme ist nicht bestätigt. Zuständigkeit und Akte prüfen."));
    }

    private static void doFine(ServerLevel level, ServerPlayer owner, UUID target, CustodyActionC2S msg,
                               CityPenalty pen, UUID cityOwner, CityCourtManager courtManager, CityCourtCase aCase) {
        // Same pattern as imprisonment: no penalty gives 0, and any clamped amount of 0 or less is
        // refused.
        long amount = pen != null ? pen.clampFine(msg.fineAmount()) : 0L;
        if (amount <= 0L) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.action_not_allowed")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Vorprüfung: kann der Beschuldigte nicht zahlen, wird FINE_NOW nicht angewendet.
        long balance = OnlineSafeCurrencyV39.getBalance(target);
        // Example: amount 500 and balance 300 refuse the fine, and both numbers are shown to the
        // acting player.
        if (balance < amount) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.fine_unpayable",
                    amount, balance).withStyle(ChatFormatting.RED));
            return;
        }
        // The withdrawal can still fail after the pre-check; the second message reads the balance
        // again.
        if (!OnlineSafeCurrencyV39.removeBalance(target, amount)) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.fine_unpayable",
                    amount, OnlineSafeCurrencyV39.getBalance(target)).withStyle(ChatFormatting.RED));
            return;
        }
        // Einnahme geht an die Stadt, falls ein Stadtbesitzer bekannt ist.
        if (cityOwner != null) {
            // Without a city owner the amount is withdrawn from the target but credited to no one.
            OnlineSafeCurrencyV39.addBalance(cityOwner, amount);
        }
        // Paying ends the detention, and an open case is marked guilty with zero prison days.
        PlayerPrisonHandler.releasePlayer(target);
        if (aCase != null && aCase.getStatus() != CityCourtCase.CaseStatus.CLOSED) {
            aCase.deliverVerdict(CityCourtCase.Verdict.GUILTY, 0);
            courtManager.setDirty();
        }
        owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.fined_owner", amount)
                .withStyle(ChatFormatting.GREEN));
        // The target is only notified when online; an offline target gets no message.
        ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(target);
        if (targetPlayer != null) {
            targetPlayer.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.fined_target", amount)
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Returns whether the execution was scheduled, so doConfirmVerdict can abort. Without a case
     * it uses a random case id, and the name falls back to the first 8 chars of the UUID text,
     * e.g. 123e4567-e89b-… becomes 123e4567. The acting player is recorded as judge, and the date
     * is the next game day.
     */
    private static boolean doExecute(ServerLevel level, ServerPlayer owner, UUID target,
                                      CityCourtManager courtManager, CityCourtCase aCase) {
        // Die manuelle Hinrichtung baut ein eigenes Todesurteil und plant es über scheduleExecution.
        String defName = aCase != null && aCase.getDefendantName() != null ? aCase.getDefendantName()
                : target.toString().substring(0, 8);
        Sentence sentence = Sentence.createDeathSentence(aCase != null ? aCase.getCaseId() : UUID.randomUUID(),
                target, defName, true, Sentence.ExecutionMethod.GALLOWS);
        sentence.setJudge(owner.getUUID(), owner.getName().getString());
        int[] date = nextExecutionDate(level);
        boolean scheduled = ExecutionManager.scheduleExecution(level, sentence, date[0], date[1], date[2]);
        // On failure no verdict is written and false is returned.
        if (!scheduled) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.no_execution_site")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        // The verdict is written only after scheduling succeeds, so an unscheduled execution never
        // marks the case guilty.
        if (aCase != null && aCase.getStatus() != CityCourtCase.CaseStatus.CLOSED) {
            aCase.deliverVerdict(CityCourtCase.Verdict.GUILTY, 0);
            courtManager.setDirty();
        }
        owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.execution_scheduled", defName)
                .withStyle(ChatFormatting.DARK_RED));
        ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(target);
        if (targetPlayer != null) {
            targetPlayer.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.execution_target")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        return true;
    }

    /**
     * Runs in a fixed order: the execution if death is pending (abort on failure), partial fine
     * collection, case-bound release when no prison follows, resolving the confirmation, saving,
     * queuing the transfer, logging and messaging.
     */
    private static void doConfirmVerdict(ServerLevel level, ServerPlayer owner, UUID target,
                                          CustodyActionC2S msg, CityCourtManager courtManager,
                                          CityCourtCase aCase, UUID cityOwnerAtStation) {
        if (aCase == null || !aCase.isAwaitingOwnerConfirmation()) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.nothing_to_confirm")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        int pendingDays = aCase.getPendingPrisonDays();
        // Example: requested 10 with 7 pending gives 7, requested 4 gives 4, and requested -3
        // gives 0.
        int prisonDays = Math.max(0, Math.min(msg.prisonDays(), pendingDays)); // kann verkürzen, nie überschreiten
        // A successful doExecute has already marked an open case guilty; the method still goes on
        // to collect the fine and apply the days.
        if (aCase.isPendingDeath()) {
            // Scheitert die Hinrichtung (kein geeigneter Ort), bricht die Bestätigung ab,
            // damit kein Urteil ohne Vollzug als bestätigt gilt.
            if (!doExecute(level, owner, target, courtManager, aCase)) {
                return;
            }
        }
        // Verhängte Geldstrafe durchsetzen, soweit das Guthaben reicht.
        long fine = aCase.getPendingFine();
        if (fine > 0L) {
            long balance = OnlineSafeCurrencyV39.getBalance(target);
            // Example: fine 100 and balance 60 collect 60, and the warning shows 100 and 60; if
            // the withdrawal fails, collected drops to 0.
            long collected = Math.min(fine, balance);
            if (collected > 0L && OnlineSafeCurrencyV39.removeBalance(target, collected)) {
                if (cityOwnerAtStation != null) OnlineSafeCurrencyV39.addBalance(cityOwnerAtStation, collected);
            } else {
                collected = 0L;
            }
            if (collected < fine) {
                // Der fehlende Betrag wird dem Bestätigenden gemeldet.
                owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.fine_unpayable",
                        fine, balance).withStyle(ChatFormatting.YELLOW));
            }
        }
        // Gewahrsam nur lösen, wenn keine Haft folgt. releaseCustodyForCase ist fallbezogen:
        // eine andere Haft derselben UUID bleibt bestehen.
        if (prisonDays <= 0) {
            releaseCustodyForCase(target, aCase);
        }
        // The confirmation is resolved and saved before the transfer is queued; if enqueue
        // refuses, it stays resolved, and only the log comment and the messages are skipped.
        aCase.resolveOwnerConfirmation(prisonDays);
        courtManager.setDirty();
        if (prisonDays > 0) {
            // Without a prison nearby the transfer waits for a free cell; a refused transfer is
            // reported and the confirmation messages are skipped.
            boolean enqueued = CustodyTransferService.enqueue(level, aCase.getCaseId(), target, true,
                    aCase.getDefendantName(), msg.stationPos(), findPrison(level, msg.stationPos()),
                    cityOwnerAtStation, null, prisonDays * 24000L,
                    aCase.getCrimeDescription(), 300);
            if (!enqueued) {
                owner.sendSystemMessage(Component.literal("Die Aufnahme ist nicht bestätigt. Zuständigkeit und Akte prüfen."));
                return;
            }
        }

        // Gegenzeichnung als Kommentar der Stadt im Fallprotokoll vermerken.
        CourtHearingService.cityComment(level, aCase.getCaseId(), "Gegenzeichnung", owner.getUUID(),
                "Das Urteil wurde gegengezeichnet. Verbleibende Haft: " + prisonDays + " Tage.");
        // The days shown are the possibly shortened value; the target hears about it only when
        // online and the term is above zero.
        owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.verdict_confirmed", prisonDays)
                .withStyle(ChatFormatting.GREEN));
        ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(target);
        if (targetPlayer != null && prisonDays > 0) {
            targetPlayer.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.imprisoned_target", prisonDays)
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Resolves the awaiting confirmation with zero days and frees only case-bound custody; a
     * pending fine or death sentence is not carried out here.
     */
    private static void doPardon(ServerLevel level, ServerPlayer owner, UUID target,
                                 CityCourtManager courtManager, CityCourtCase aCase) {
        if (aCase == null || !aCase.isAwaitingOwnerConfirmation()) {
            owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.nothing_to_confirm")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        aCase.resolveOwnerConfirmation(0);
        courtManager.setDirty();
        // Straferlass gibt den Gewahrsam zu diesem Fall frei; eine andere Haft derselben UUID bleibt bestehen.
        releaseCustodyForCase(target, aCase);
        owner.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.pardoned_owner")
                .withStyle(ChatFormatting.GREEN));
        ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(target);
        if (targetPlayer != null) {
            targetPlayer.sendSystemMessage(Component.translatable("message.intelligentvillagers.custody.pardoned_target")
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    /** Gibt nur frei, wenn die aktuelle Haft der Person zu diesem Fall gehört; eine Haft
     *  aus einem anderen Fall derselben UUID bleibt bestehen. */
    private static void releaseCustodyForCase(UUID target, CityCourtCase aCase) {
        // A null case frees nothing.
        if (aCase == null) return;
        PlayerPrisonHandler.PrisonData active = PlayerPrisonHandler.getPrisonData(target);
        // equals is called on the case id, so a detention with a null case id never matches and is
        // kept.
        if (active != null && aCase.getCaseId().equals(active.caseId)) {
            PlayerPrisonHandler.releasePlayer(target);
        }
    }

    /** Sucht den für CONFIRM_VERDICT/PARDON maßgeblichen wartenden Fall: bevorzugt den Fall der
     *  aktuellen Haft, sonst genau EINEN zuordenbaren wartenden Fall des Beschuldigten. Bei
     *  mehreren Kandidaten oder keinem gibt es nichts zu bestätigen. */
    private static CityCourtCase resolveAwaitingOwnerCase(CityCourtManager courtManager, UUID target,
                                                           PlayerPrisonHandler.PrisonData inlineCustody, UUID stationCityOwner,
                                                           boolean adminOverride) {
        // Null inputs mean there is nothing to confirm.
        if (courtManager == null || target == null) return null;
        // The case linked to the current detention wins even when other confirmable cases exist.
        if (inlineCustody != null && inlineCustody.caseId != null) {
            CityCourtCase linked = courtManager.getCase(inlineCustody.caseId);
            if (isConfirmableCase(linked, target, stationCityOwner, adminOverride)) return linked;
        }
        CityCourtCase confirmable = null;
        // Example: with no usable linked case, one matching case is returned, but two matching
        // cases return null, and the player is told there is nothing to confirm.
        for (CityCourtCase c : courtManager.getCasesForDefendant(target)) {
            if (isConfirmableCase(c, target, stationCityOwner, adminOverride)) {
                if (confirmable != null) return null; // mehrere zutreffende Fälle: keine Auswahl
                confirmable = c;
            }
        }
        return confirmable;
    }

    private static boolean isConfirmableCase(CityCourtCase candidate, UUID target,
                                             UUID stationCityOwner, boolean adminOverride) {
        // The candidate must await confirmation, have a player defendant, and name exactly this
        // target.
        if (candidate == null || !candidate.isAwaitingOwnerConfirmation() || !candidate.isPlayerDefendant()
                || !target.equals(candidate.getDefendantUUID())) {
            return false;
        }
        // Die Stadt des Falls muss der Stadt an der Station entsprechen; ohne gespeicherten Besitzer
        // wird sie über den Gerichtsstandort ermittelt.
        UUID caseCity = candidate.getCityOwnerUUID();
        // A case without a stored owner gets its city from its court position, if one is stored.
        if (caseCity == null && candidate.getCourtPos() != 0L) {
            caseCity = CityJurisdiction.resolveCityOwnerAt(BlockPos.of(candidate.getCourtPos()));
        }
        // With a known station city, a case whose city stays unresolved never matches; the
        // operator override plays no part here.
        if (stationCityOwner != null) {
            return stationCityOwner.equals(caseCity);
        }
        return adminOverride; // unbekannte Zuständigkeit: nur ein expliziter Operator-Override
    }

    /** Findet das nächste geladene Gefängnis im Umkreis von 64 Blöcken um die Wachstation. */
    private static BlockPos findPrison(ServerLevel level, BlockPos stationPos) {
        // Takes the nearest loaded prison within 64 blocks; immutable() ensures the returned
        // position is not a mutable instance.
        PrisonBlockEntity be = PrisonBlockEntity.findNearestLoaded(level, stationPos, 64);
        return be != null ? be.getBlockPos().immutable() : null;
    }

    /** Liefert den folgenden Spieltag als {Jahr, Monat, Tag}. */
    private static int[] nextExecutionDate(ServerLevel level) {
        // A fresh TimeSystem is read from the level on each call, so the date follows the current
        // game time.
        TimeSystem ts = new TimeSystem();
        ts.updateFromLevel(level);
        TimeSystem.GameTime now = ts.getCurrentTime();
        int y = now.year;
        int m = now.month.number;
        // Example: day 30 of a 30-day month gives 31, which rolls to day 1 of the next month; from
        // month 12 it rolls to month 1 of the next year.
        int d = now.day + 1;
        int daysInMonth = TimeSystem.getDaysInMonth(now.month, y);
        if (d > daysInMonth) {
            d = 1;
            m++;
            if (m > 12) {
                m = 1;
                y++;
            }
        }
        return new int[]{y, m, d};
    }

    /**
     * The owner always gets the green message; the target gets the yellow one only when online.
     */
    private static void notifyBoth(ServerLevel level, ServerPlayer owner, UUID target, String ownerKey, String targetKey) {
        owner.sendSystemMessage(Component.translatable(ownerKey).withStyle(ChatFormatting.GREEN));
        ServerPlayer targetPlayer = level.getServer().getPlayerList().getPlayer(target);
        if (targetPlayer != null) {
            targetPlayer.sendSystemMessage(Component.translatable(targetKey).withStyle(ChatFormatting.YELLOW));
        }
    }
}
