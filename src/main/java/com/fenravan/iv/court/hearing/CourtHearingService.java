/*
 * Runs court hearings on the server. It handles a per-level tick, player actions and callbacks
 * from the city court. The tick handler visits every stored hearing in the ticking dimension. It
 * removes verdict or suspended hearings once their tick reports true, suspends hearings whose
 * venue, case file, judge or parties are gone, finishes hearings whose case already has an
 * outcome, and otherwise advances phases. Every 20 ticks it also pushes one hearing transcript to
 * each player. Player cases open through openPlayerHearing and are decided in action once
 * canDecide passes, while city cases are mirrored in through cityPhase, cityVerdict and
 * cityComment.
 */
package com.fenravan.iv.court.hearing;

import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.net.c2s.court.CourtHearingActionC2S;
import com.fenravan.iv.net.s2c.court.CourtHearingS2C;
import com.fenravan.iv.prison.CustodyTransferService;
import com.fenravan.iv.world.level.block.AllianceCourtBlock;
import com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Unified hearing flow for city and alliance courts. The server owns
 * all phase, audience, speaker, and verdict validation.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class CourtHearingService {

    /**
     * All members are static, so the class is never instantiated.
     */
    private CourtHearingService() {}

    /**
     * Fires after every level's tick, including client levels, which is why the type check below
     * comes first.
     */
    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        CourtHearingStore store = CourtHearingStore.get(level);
        // Hearings are stored per level but still compared by venue dimension, so each one is
        // processed only by the level its court stands in.
        String dimension = level.dimension().location().toString();
        long time = level.getGameTime();

        for (CourtHearing h : store.all()) {
            if (!dimension.equals(h.venue.dimension())) continue;
            BlockPos pos = BlockPos.of(h.venue.position());
            // Finished and suspended hearings are handled before the loaded check, so they can
            // expire and be removed from the store even while their chunk is unloaded.
            if (h.phase() == HearingRules.Phase.VERDICT
                    || h.phase() == HearingRules.Phase.SUSPENDED) {
                if (h.tick()) store.remove(h.id);
                else if (time % 20L == 0L) store.setDirty();
                continue;
            }
            // Every check below reads the court block, so an unloaded venue is left untouched, and
            // its timer does not advance, until the chunk loads.
            if (!level.isLoaded(pos)) continue;

            // The block at the venue must still be a court; otherwise the hearing is suspended
            // with a note that the court site is gone.
            if (!CourtAccess.realCourt(level, pos)) {
                suspend(level, h, "Die Sitzung ist unterbrochen: Der Gerichtsort ist nicht mehr vorhanden.");
                continue;
            }

            // City hearings never call h.tick() here, because cityPhase drives their phase and
            // remaining time. The tick only watches for a missing file or an ended case.
            if (h.isCity()) {
                CityCourtCase city = CityCourtManager.get(level).getCase(h.id);
                if (city == null) {
                    suspend(level, h, "Die zugehörige Akte ist nicht mehr vorhanden.");
                } else if (city.getVerdict() != CityCourtCase.Verdict.PENDING
                        || city.isAwaitingOwnerConfirmation()) {
                    // A decision awaiting countersignature also ends the hearing, with a different
                    // closing line than a delivered city verdict.
                    finish(level, h, city.isAwaitingOwnerConfirmation()
                            ? "Die Entscheidung wartet auf Gegenzeichnung."
                            : "Das Stadtverfahren ist beendet: " + city.getVerdict().getDisplayName());
                } else if (time % 20L == 0L) {
                    store.setDirty();
                }
                continue;
            }

            // Player case from CourtManager. A missing, closed or dismissed case ends the hearing
            // at once.
            CourtCase c = CourtManager.get(level).getCase(h.id);
            if (c == null || c.getStatus() == CourtCase.CaseStatus.CLOSED
                    || c.getStatus() == CourtCase.CaseStatus.DISMISSED) {
                finish(level, h, "Das Verfahren wurde beendet.");
                continue;
            }
            // A verdict already exists, for example one delivered outside the hearing. The closing
            // line uses the sentence description if there is one, else the verdict name plus the
            // reason.
            if (c.getVerdict() != CourtCase.Verdict.PENDING) {
                finish(level, h, c.hasSentence()
                        ? c.getSentence().getFormattedDescription()
                        : c.getVerdict().getDisplayName() + ". " + HearingRules.clean(c.getVerdictReason()));
                continue;
            }
            // The judge is looked up among online players only, so a judge who logged out resolves
            // to null and the hearing is suspended.
            ServerPlayer judge = h.judge == null ? null : level.getServer().getPlayerList().getPlayer(h.judge);
            // The hearing judge must still be the case's judge, in the audience and competent for
            // this court. The hearing is adjourned rather than handed to someone else.
            if (judge == null || !Objects.equals(c.getJudgeId(), h.judge)
                    || !CourtAccess.audience(judge, h.venue)
                    || !CourtAccess.authority(judge, c, pos)) {
                suspend(level, h, "Die Sitzung wird vertagt: Die zuständige richterliche Person ist nicht mehr anwesend oder berechtigt.");
                continue;
            }
            // Both parties must be present online, alive and in the audience. Absence suspends the
            // hearing and never produces a default judgment.
            if (!present(level, c.getDefendantId(), h) || !present(level, c.getPlaintiffId(), h)) {
                suspend(level, h, "Die Sitzung wird vertagt: Eine Partei ist nicht mehr im Saal. Es wird kein Versäumnisurteil gefällt.");
                continue;
            }
            // When h.tick() reports true, an expiring DECISION phase adjourns without a verdict,
            // while any other phase advances. Entering DECISION marks the case's hearing complete,
            // which canDecide requires before any verdict.
            if (h.tick()) {
                if (h.phase() == HearingRules.Phase.DECISION) {
                    suspend(level, h, "Die Entscheidung wurde vertagt. Es wurde keine Strafe verhängt.");
                } else {
                    h.enter(HearingRules.next(h.phase()));
                    if (h.phase() == HearingRules.Phase.DECISION) {
                        c.markHearingComplete();
                        CourtManager.get(level).setDirty();
                    }
                    narratePlayerPhase(level, h, c);
                }
            }
            // Live hearings are also marked dirty once per 20 ticks so their running state
            // persists.
            if (time % 20L == 0L) store.setDirty();
        }

        // Once per 20 ticks, each player gets the transcript of at most one hearing they are in
        // the audience of.
        if (time % 20L == 0L) {
            for (ServerPlayer player : level.players()) {
                // Players held by a custody scene get no hearing transcript from here.
                if (CustodyTransferService.sceneOwns(player)) continue;
                // The nearest hearing is chosen by squared distance from the player to the centre
                // of the court block.
                CourtHearing nearest = null;
                double best = Double.MAX_VALUE;
                for (CourtHearing h : store.all()) {
                    if (!CourtAccess.audience(player, h.venue)) continue;
                    BlockPos pos = BlockPos.of(h.venue.position());
                    if (!CourtAccess.realCourt(level, pos)) continue;
                    double d = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
                    // A hearing where the player has a role gets 100000 taken off its squared
                    // distance, so it beats spectator hearings less than about 316 blocks away.
                    // For example, a participant hearing 50 blocks off scores 2500 - 100000 =
                    // -97500, which beats a spectator hearing 5 blocks off at 25.
                    if (role(player, h) != HearingRules.Role.SPECTATOR) d -= 100_000D;
                    // Equal distances go to the lower case UUID, so the pick does not depend on
                    // the store's iteration order.
                    if (d < best || d == best && nearest != null && h.id.compareTo(nearest.id) < 0) {
                        best = d;
                        nearest = h;
                    }
                }
                // Sent with explicitOpen false, as a background transcript update rather than a
                // request to open the screen.
                if (nearest != null) send(player, nearest, false);
            }
        }
    }

    /**
     * A party counts as present only if the id is non-null, the player is online and alive, and
     * they are in the hearing's audience.
     */
    private static boolean present(ServerLevel level, UUID id, CourtHearing h) {
        ServerPlayer p = id == null ? null : level.getServer().getPlayerList().getPlayer(id);
        return p != null && p.isAlive() && CourtAccess.audience(p, h.venue);
    }

    /**
     * In city hearings, only the player defendant of the city case gets DEFENDANT and everyone
     * else is a SPECTATOR. Player cases defer to CourtAccess.role, which may receive a null case.
     */
    public static HearingRules.Role role(ServerPlayer player, CourtHearing h) {
        if (h.isCity()) {
            CityCourtCase c = CityCourtManager.get(player.serverLevel()).getCase(h.id);
            return c != null && c.isPlayerDefendant() && player.getUUID().equals(c.getDefendantUUID())
                    ? HearingRules.Role.DEFENDANT : HearingRules.Role.SPECTATOR;
        }
        return CourtAccess.role(player, h, CourtManager.get(player.serverLevel()).getCase(h.id));
    }

    /**
     * The court is busy when any stored hearing is registered at the venue derived from this block
     * position.
     */
    public static boolean busy(ServerLevel level, BlockPos pos) {
        return CourtHearingStore.get(level).at(CourtAccess.venue(level, pos)) != null;
    }

    // ------------------------------------------------------------------
    //  Player alliance cases
    // ------------------------------------------------------------------

    /**
     * Opens or reuses the hearing and checks whether the player may decide
     * now; if not, the player is shown the current transcript.
     */
    public static boolean prepareDecision(ServerPlayer player, BlockPos pos, CourtCase c) {
        // Returns false when no hearing could be opened or reused. When one exists but the player
        // may not decide yet, the transcript is opened for them explicitly instead.
        CourtHearing h = openPlayerHearing(player, pos, c);
        if (h == null) return false;
        if (!canDecide(player, h, c)) {
            send(player, h, true);
            return false;
        }
        return true;
    }

    /** Whether the live hearing, not just the stored case, allows a sentence at this court. */
    public static boolean canSentence(ServerPlayer player, BlockPos pos, CourtCase c) {
        // Looks the hearing up by case id, then requires it to sit at this block's venue, the
        // player to be near the block, and every canDecide check to pass.
        CourtHearing h = CourtHearingStore.get(player.serverLevel()).get(c.getCaseId());
        return h != null
                && h.venue.equals(CourtAccess.venue(player.serverLevel(), pos))
                && CourtAccess.nearby(player, pos)
                && canDecide(player, h, c);
    }

    /**
     * All of these must hold: the case is still undecided with no sentence, its hearing is marked
     * complete, the hearing judge is the case judge, the case belongs to the venue, both parties
     * and the player are in the audience, and HearingRules.mayDecide accepts the phase, role,
     * authority and involvement.
     */
    private static boolean canDecide(ServerPlayer player, CourtHearing h, CourtCase c) {
        return c != null
                && c.getVerdict() == CourtCase.Verdict.PENDING
                && !c.hasSentence()
                && c.isHearingComplete()
                && Objects.equals(c.getJudgeId(), h.judge)
                && CourtAccess.belongs(player.serverLevel(), BlockPos.of(h.venue.position()), c)
                && present(player.serverLevel(), c.getPlaintiffId(), h)
                && present(player.serverLevel(), c.getDefendantId(), h)
                && CourtAccess.audience(player, h.venue)
                && HearingRules.mayDecide(h.phase(), role(player, h),
                CourtAccess.authority(player, c, BlockPos.of(h.venue.position())),
                CourtAccess.involved(player, c));
    }

    /**
     * A null return means no usable hearing. Each refusing branch sends its own message, except
     * the early exits on a null case or a player too far away.
     */
    private static CourtHearing openPlayerHearing(ServerPlayer player, BlockPos pos, CourtCase c) {
        ServerLevel level = player.serverLevel();
        if (c == null || !CourtAccess.nearby(player, pos)) return null;
        CourtHearingStore store = CourtHearingStore.get(level);
        CourtHearing existing = store.get(c.getCaseId());
        // A running hearing is reused only at its own venue. A suspended one falls through to the
        // opening checks so a judge can resume it.
        if (existing != null && existing.phase() != HearingRules.Phase.SUSPENDED) {
            return existing.venue.equals(CourtAccess.venue(level, pos)) ? existing : null;
        }
        // The first visit by an involved party to a matching court type binds the case to this
        // court without opening it: an alliance case needs an alliance court block, any other case
        // a non-alliance block. Opening is then left to an uninvolved judge.
        if (c.getVenue() == null
                && CourtAccess.involved(player, c)
                && c.getVerdict() == CourtCase.Verdict.PENDING
                && c.isAllianceCase() == level.getBlockState(pos).getBlock() instanceof AllianceCourtBlock) {
            c.bindVenue(level.dimension().location().toString(), pos.asLong());
            CourtManager.get(level).setDirty();
            tell(player, "Die Akte liegt jetzt an diesem Gericht. Eine unbeteiligte richterliche Person kann die Sitzung eröffnen.");
            return null;
        }
        // Opening requires authority at this court and a case with no verdict or sentence yet.
        if (!CourtAccess.authority(player, c, pos)
                || c.getVerdict() != CourtCase.Verdict.PENDING
                || c.hasSentence()) {
            tell(player, "Nur eine unbeteiligte, zuständige richterliche Person darf dieses Verfahren eröffnen.");
            return null;
        }
        // Another judge can take over only when the recorded judge is offline, outside the venue's
        // audience or no longer competent here.
        if (c.getJudgeId() != null && !c.getJudgeId().equals(player.getUUID())) {
            ServerPlayer previous = level.getServer().getPlayerList().getPlayer(c.getJudgeId());
            if (previous != null && CourtAccess.audience(previous, CourtAccess.venue(level, pos))
                    && CourtAccess.authority(previous, c, pos)) {
                tell(player, "Die zuständige richterliche Person ist noch anwesend. Eine Übernahme ist nicht möglich.");
                return null;
            }
        }
        // Kind is ALLIANCE only for an alliance case with a paragraph id; anything else is CIVIL.
        // The title prefix depends only on the alliance flag.
        CourtHearing h = new CourtHearing(c.getCaseId(), CourtAccess.venue(level, pos),
                c.isAllianceCase() && c.getParagraphId() != null
                        ? HearingRules.Kind.ALLIANCE : HearingRules.Kind.CIVIL,
                player.getUUID(), (c.isAllianceCase() ? "Allianzgericht: " : "Stadtgericht: ")
                + HearingRules.clean(c.getCaseTitle()));
        // The hearing object is built before this check because present needs its venue. Nothing
        // has been stored yet, so refusing here leaves no trace.
        if (!present(level, c.getPlaintiffId(), h) || !present(level, c.getDefendantId(), h)) {
            tell(player, "Beide Parteien müssen für die Eröffnung im Gerichtssaal anwesend sein.");
            return null;
        }
        // A city court block that is running its own trial blocks player hearings in the same
        // room.
        if (level.getBlockEntity(pos) instanceof CityCourtBlockEntity city && city.isTrialInProgress()) {
            tell(player, "Der Saal ist durch ein Stadtverfahren belegt.");
            return null;
        }
        // A case already bound to a different court cannot be opened here.
        if (c.getVenue() != null && !CourtAccess.belongs(level, pos, c)) {
            tell(player, "Dieser Fall gehört zu einem anderen Gerichtsort.");
            return null;
        }
        // The revision is seeded from the case's hearing epoch. action later drops any message
        // whose revision differs from h.revision().
        h.seedRevision(c.nextHearingEpoch());
        // The store may refuse the hearing; per the message, that happens when the room is taken
        // or the session limit is reached.
        if (!store.add(h)) {
            tell(player, "Dieser Saal ist belegt oder das Sitzungslimit ist erreicht.");
            return null;
        }
        // The case is changed only after the store has accepted the hearing, so a refusal leaves
        // the case as it was.
        c.beginHearing(h.revision());
        c.bindVenue(level.dimension().location().toString(), pos.asLong());
        CourtManager manager = CourtManager.get(level);
        manager.assignJudge(c.getCaseId(), player.getUUID(), player.getName().getString());
        // Cases still filed or awaiting a response are moved into trial when the hearing opens.
        if (c.getStatus() == CourtCase.CaseStatus.FILED
                || c.getStatus() == CourtCase.CaseStatus.AWAITING_RESPONSE) {
            manager.startTrial(level, c.getCaseId());
        }
        manager.setDirty();
        narratePlayerPhase(level, h, c);
        return h;
    }

    /**
     * Action codes: 0 opens or views, 1 submits a statement, 2, 3 and 4 deliver defendant-wins,
     * plaintiff-wins and settled verdicts. Codes outside 0 to 4, or requests store.request refuses
     * for this player and game time, are dropped silently.
     */
    public static void action(ServerPlayer player, CourtHearingActionC2S msg) {
        ServerLevel level = player.serverLevel();
        CourtHearingStore store = CourtHearingStore.get(level);
        if (msg.action() < 0 || msg.action() > 4
                || !store.request(player.getUUID(), level.getGameTime())) return;
        CourtHearing h = store.get(msg.caseId());

        if (msg.action() == 0) {
            if (!CourtAccess.nearby(player, msg.courtPos())) return;
            // With no hearing, a city case at this venue asks the court block to start its next
            // trial and re-reads the store. If the store is still empty, the case is waiting for
            // staff or a free room. Any other case tries to open a player hearing.
            if (h == null) {
                CityCourtCase city = CityCourtManager.get(level).getCase(msg.caseId());
                if (city != null && city.venue().equals(CourtAccess.venue(level, msg.courtPos()))
                        && level.getBlockEntity(msg.courtPos()) instanceof CityCourtBlockEntity court) {
                    court.tryStartNextTrial();
                    h = store.get(msg.caseId());
                    if (h == null) tell(player, "Dieser Fall wartet noch auf Personal oder einen freien Verhandlungssaal.");
                } else {
                    h = openPlayerHearing(player, msg.courtPos(), CourtManager.get(level).getCase(msg.caseId()));
                }
            } else if (h.phase() == HearingRules.Phase.SUSPENDED && !h.isCity()) {
                h = openPlayerHearing(player, msg.courtPos(), CourtManager.get(level).getCase(msg.caseId()));
            }
            // The transcript opens only if the hearing sits at the court the client named.
            if (h != null && h.venue.equals(CourtAccess.venue(level, msg.courtPos()))) {
                send(player, h, true);
            }
            return;
        }

        // Statements and verdicts require the hearing at the named court, the player in its
        // audience, a real court block and the current revision. Messages from a screen showing an
        // older revision are ignored.
        if (h == null || !h.venue.equals(CourtAccess.venue(level, msg.courtPos()))
                || !CourtAccess.audience(player, h.venue)
                || !CourtAccess.realCourt(level, msg.courtPos())
                || h.revision() != msg.revision()) return;

        if (msg.action() == 1) {
            if (h.isCity()) {
                // City statements go through submitCityStatement with the audience check enforced.
                submitCityStatement(player, h.id, msg.text(), h.revision(), true);
            } else {
                CourtCase c = CourtManager.get(level).getCase(h.id);
                if (c == null || c.getVerdict() != CourtCase.Verdict.PENDING) return;
                // The argument is stored on the case only when h.submit accepts the statement. A
                // DEFENDANT role fills the defendant argument, and every other accepted role fills
                // the plaintiff argument.
                if (h.submit(player.getUUID(), msg.revision(), role(player, h),
                        msg.text(), level.getGameTime(), player.getName().getString())) {
                    if (role(player, h) == HearingRules.Role.DEFENDANT) {
                        c.setDefendantArgument(HearingRules.clean(msg.text()));
                    } else {
                        c.setPlaintiffArgument(HearingRules.clean(msg.text()));
                    }
                    CourtManager.get(level).setDirty();
                    store.setDirty();
                    send(player, h, false);
                }
            }
            return;
        }

        // Codes 2 to 4 remain here, and canDecide must pass for every one of them.
        CourtCase c = CourtManager.get(level).getCase(h.id);
        if (!canDecide(player, h, c)) return;
        // Alliance hearings accept only the defendant-wins decision.
        if (msg.action() != 2 && h.kind == HearingRules.Kind.ALLIANCE) return;
        String reason = HearingRules.clean(msg.text());
        if (reason.isBlank()) { tell(player, "Eine Entscheidung braucht eine Begründung."); return; }
        // A defendant-wins decision forces the amount to 0. Otherwise it must lie between 0 and
        // the disputed amount, with a negative disputed amount treated as 0. For example, with 500
        // disputed, 600 is rejected and 500 accepted.
        long amount = msg.action() == 2 ? 0L : msg.amount();
        if (amount < 0L || amount > Math.max(0L, c.getDisputedAmount())) return;
        CourtCase.Verdict verdict = switch (msg.action()) {
            case 2 -> CourtCase.Verdict.DEFENDANT_WINS;
            case 3 -> CourtCase.Verdict.PLAINTIFF_WINS;
            case 4 -> CourtCase.Verdict.SETTLED;
            default -> CourtCase.Verdict.PENDING;
        };
        if (verdict == CourtCase.Verdict.PENDING) return;
        CourtManager manager = CourtManager.get(level);
        // If the manager cannot book the verdict, the hearing stays in its current phase and the
        // player is told to check the case and escrow.
        if (!manager.deliverVerdict(level, h.id, verdict, amount, reason)) {
            tell(player, "Die Entscheidung konnte nicht verbucht werden. Fall und Treuhand müssen geprüft werden.");
            return;
        }
        // Only a defendant-wins verdict clears the arrest warrant, and it does so before the
        // hearing is finished.
        if (verdict == CourtCase.Verdict.DEFENDANT_WINS) manager.clearArrestWarrant(h.id);
        finish(level, h, verdict.getDisplayName() + ". " + reason);
    }

    /**
     * Records the statement of a player defendant in a city hearing.
     *
     * @param requireAudience whether the player must be in the hearing's audience
     */
    public static boolean submitCityStatement(ServerPlayer player, UUID caseId, String raw,
                                              long revision, boolean requireAudience) {
        // Accepts exactly one statement: only from the city case's player defendant, during
        // DEFENSE_PHASE, with no verdict, no pending countersignature and no earlier non-blank
        // statement. A negative revision stands for the hearing's current revision.
        ServerLevel level = player.serverLevel();
        CityCourtManager manager = CityCourtManager.get(level);
        CityCourtCase c = manager.getCase(caseId);
        CourtHearingStore store = CourtHearingStore.get(level);
        CourtHearing h = store.get(caseId);
        if (c == null || h == null || !h.isCity() || !c.isPlayerDefendant()
                || !player.getUUID().equals(c.getDefendantUUID())
                || c.getStatus() != CityCourtCase.CaseStatus.DEFENSE_PHASE
                || c.getVerdict() != CityCourtCase.Verdict.PENDING
                || c.isAwaitingOwnerConfirmation()
                || c.getDefenseStatement() != null && !c.getDefenseStatement().isBlank()) return false;
        if (requireAudience && !CourtAccess.audience(player, h.venue)) return false;
        if (!h.submit(player.getUUID(), revision < 0L ? h.revision() : revision,
                HearingRules.Role.DEFENDANT, raw, level.getGameTime(), player.getName().getString())) return false;
        c.setDefenseStatement(HearingRules.clean(raw));
        manager.setDirty();
        store.setDirty();
        tell(player, "Die Stellungnahme ist im öffentlichen Gerichtsprotokoll aufgenommen.");
        return true;
    }

    // ------------------------------------------------------------------
    //  City court adapter
    // ------------------------------------------------------------------

    public static void cityPhase(ServerLevel level, CityCourtCase c, int remaining) {
        // Called with the city case's status and remaining time. It creates the hearing on the
        // first call and afterwards syncs phase and timer.
        CourtHearingStore store = CourtHearingStore.get(level);
        CourtHearing h = store.get(c.getCaseId());
        boolean created = h == null;
        if (created) {
            h = new CourtHearing(c.getCaseId(), c.venue(),
                    c.isPlayerDefendant() ? HearingRules.Kind.CITY_PLAYER : HearingRules.Kind.CITY_NPC,
                    c.getJudgeId(), "Stadtgericht: " + HearingRules.clean(c.getDefendantName()));
            // If the store refuses the new hearing, nothing is shown for this case.
            if (!store.add(h)) return;
        }
        // The city VERDICT status maps to DELIBERATION. In this class the VERDICT phase is entered
        // only through finish, which cityVerdict reaches.
        HearingRules.Phase phase = switch (c.getStatus()) {
            case PROSECUTION_PHASE -> HearingRules.Phase.PROSECUTION;
            case DEFENSE_PHASE -> HearingRules.Phase.DEFENSE;
            case DELIBERATION, VERDICT -> HearingRules.Phase.DELIBERATION;
            default -> HearingRules.Phase.OPENING;
        };
        // Remaining time is updated on every call, but narration runs only when the hearing is new
        // or its phase changed, so repeated calls add no duplicate lines.
        boolean changed = h.phase() != phase;
        if (changed) h.enter(phase);
        h.setRemaining(remaining);
        if (created || changed) {
            // A missing or blank charge label falls back to the crime type's display name.
            String charge = c.getChargeLabel() == null || c.getChargeLabel().isBlank()
                    ? c.getCrimeType().getDisplayName() : c.getChargeLabel();
            // The judge speaks by default. The prosecution and defense phases switch the speaker
            // id and name to the prosecutor and the defense.
            UUID speaker = c.getJudgeId();
            String name = "Richter";
            String text = switch (phase) {
                case OPENING -> "Die Sitzung ist eröffnet. Verhandelt wird der Fall "
                        + c.getDefendantName() + ". Publikum und Beteiligte werden gebeten, den Ablauf nicht zu stören.";
                case PROSECUTION -> { speaker = c.getProsecutorId(); name = "Anklage";
                    yield "Anklage gegen " + c.getDefendantName() + ": " + charge + ". "
                            + HearingRules.clean(c.getCrimeDescription()); }
                case DEFENSE -> { speaker = c.getDefenseId(); name = "Verteidigung";
                    yield c.isPlayerDefendant()
                            ? "Die angeklagte Person hat jetzt 60 Sekunden für ihre Stellungnahme. Schweigen ist kein Schuldeingeständnis."
                            : "Die Verteidigung beantragt die Prüfung aller entlastenden Umstände. Die Anklage allein ersetzt keinen Beweis."; }
                case DELIBERATION -> "Die Beweisaufnahme ist geschlossen. Das Gericht berät über die vorhandenen belastenden und entlastenden Umstände.";
                default -> "";
            };
            h.line(level.getGameTime(), speaker, name, text);
            if (phase == HearingRules.Phase.OPENING) gavel(level, h);
        }
        store.setDirty();
    }

    /**
     * Does nothing when the city case never got a hearing.
     */
    public static void cityVerdict(ServerLevel level, CityCourtCase c, String explanation) {
        CourtHearing h = CourtHearingStore.get(level).get(c.getCaseId());
        if (h != null) finish(level, h, explanation);
    }

    /**
     * Comments are added only while the hearing still occupies the court. Otherwise they are
     * dropped.
     */
    public static void cityComment(ServerLevel level, UUID caseId, String speaker, UUID speakerId, String text) {
        CourtHearingStore store = CourtHearingStore.get(level);
        CourtHearing h = store.get(caseId);
        if (h == null || !h.occupiesCourt()) return;
        h.line(level.getGameTime(), speakerId, speaker, text);
        store.setDirty();
    }

    /**
     * Finishes the hearing only when the case carries a sentence; the closing line combines the
     * sentence description with the cleaned verdict reason.
     */
    public static void sentenceIssued(ServerLevel level, CourtCase c) {
        CourtHearing h = CourtHearingStore.get(level).get(c.getCaseId());
        if (h != null && c.hasSentence()) {
            finish(level, h, "Urteil: " + c.getSentence().getFormattedDescription()
                    + ". Begründung: " + HearingRules.clean(c.getVerdictReason()));
        }
    }

    /**
     * Appends the judge's line for the hearing's current phase, so callers must enter the phase
     * first. The gavel sounds only on OPENING.
     */
    private static void narratePlayerPhase(ServerLevel level, CourtHearing h, CourtCase c) {
        String text = switch (h.phase()) {
            case OPENING -> "Die Sitzung ist eröffnet: " + c.getPlaintiffName() + " gegen "
                    + c.getDefendantName() + ". Beide Parteien werden gehört, bevor eine Entscheidung möglich ist.";
            case PROSECUTION -> "Die klagende Partei hat das Wort. Vorwurf: "
                    + HearingRules.clean(c.getCaseDescription());
            case DEFENSE -> "Die beklagte Partei hat jetzt 60 Sekunden zur Stellungnahme. Schweigen ist kein Schuldeingeständnis.";
            case DELIBERATION -> "Die Beweisaufnahme ist geschlossen. Das Gericht prüft beide Stellungnahmen und berät.";
            case DECISION -> "Die richterliche Entscheidung kann jetzt begründet verkündet werden. Ohne Entscheidung wird die Sitzung vertagt.";
            default -> "";
        };
        h.line(level.getGameTime(), h.judge, "Richter", text);
        if (h.phase() == HearingRules.Phase.OPENING) gavel(level, h);
        CourtHearingStore.get(level).setDirty();
    }

    /**
     * Finishing twice is harmless: a hearing already in VERDICT is left unchanged, so no second
     * closing line or gavel occurs.
     */
    private static void finish(ServerLevel level, CourtHearing h, String text) {
        if (h.phase() == HearingRules.Phase.VERDICT) return;
        h.enter(HearingRules.Phase.VERDICT);
        h.line(level.getGameTime(), h.judge, "Gericht", text);
        CourtHearingStore.get(level).setDirty();
        gavel(level, h);
    }

    /**
     * Suspension sets the remaining time to 600. The tick handler removes the hearing once
     * h.tick() reports true, unless action reopens it first.
     */
    private static void suspend(ServerLevel level, CourtHearing h, String text) {
        h.enter(HearingRules.Phase.SUSPENDED);
        h.setRemaining(600);
        h.line(level.getGameTime(), h.judge, "Gericht", text);
        CourtHearingStore.get(level).setDirty();
    }

    /**
     * A null player makes the sound audible to every nearby player, played at the court block with
     * volume 1.5 and pitch 0.65.
     */
    private static void gavel(ServerLevel level, CourtHearing h) {
        level.playSound(null, BlockPos.of(h.venue.position()), SoundEvents.WOOD_HIT,
                SoundSource.BLOCKS, 1.5F, 0.65F);
    }

    private static void tell(ServerPlayer player, String text) {
        player.sendSystemMessage(Component.literal(text));
    }

    /**
     * Sends nothing to players outside the hearing's audience.
     */
    public static void send(ServerPlayer player, CourtHearing h, boolean explicitOpen) {
        if (!CourtAccess.audience(player, h.venue)) return;
        ServerLevel level = player.serverLevel();
        CourtCase c = h.isCity() ? null : CourtManager.get(level).getCase(h.id);
        HearingRules.Role role = role(player, h);
        // Speaking also depends on whether this player has already submitted. City hearings
        // further require a city case in DEFENSE_PHASE with no recorded statement.
        boolean speak = HearingRules.maySpeak(h.phase(), role, h.submitted(player.getUUID()));
        if (h.isCity()) {
            CityCourtCase city = CityCourtManager.get(level).getCase(h.id);
            speak &= city != null
                    && (city.getDefenseStatement() == null || city.getDefenseStatement().isBlank())
                    && city.getStatus() == CityCourtCase.CaseStatus.DEFENSE_PHASE;
        }
        List<CourtHearingS2C.Line> lines = new ArrayList<>();
        for (CourtHearing.Line l : h.lines()) {
            // Each line is anchored to its speaker entity when that entity is loaded. Otherwise it
            // is placed at the court with entity id -1.
            Entity entity = l.speakerId() == null ? null : level.getEntity(l.speakerId());
            BlockPos pos = entity != null ? entity.blockPosition() : BlockPos.of(h.venue.position());
            lines.add(new CourtHearingS2C.Line(l.sequence(), l.gameTime(), entity == null ? -1 : entity.getId(),
                    pos, l.speaker(), l.text()));
        }
        // The decide flag is computed per recipient and is false for city hearings. A negative
        // disputed amount is sent as 0.
        PacketDistributor.sendToPlayer(player, new CourtHearingS2C(h.id, BlockPos.of(h.venue.position()),
                h.venue.dimension(), h.title, h.kind.ordinal(), h.phase().ordinal(), role.ordinal(),
                h.remaining(), h.revision(), h.sequence(), speak,
                c != null && canDecide(player, h, c), explicitOpen,
                c == null ? 0L : Math.max(0L, c.getDisputedAmount()), List.copyOf(lines)));
    }
}
