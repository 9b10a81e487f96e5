/*
 * Runs city court trials on the server. On idle ticks it checks that a live judge, prosecutor and
 * defense stand nearby, takes the next pending case from CityCourtManager and steps it through
 * timed phases. At the VERDICT status it asks CityJusticeEngine to deliberate, and when the law
 * leaves discretion it may send the case to a nearby player's client and pause up to 200 ticks for
 * acceptAiVerdict. Finalizing records the verdict, then either holds it for the city owner's
 * countersignature or carries it out through fines, custody transfers and executions. The current
 * case, phase ticks and AI wait count are saved to NBT; the AI request fields and the held
 * deliberation live only in memory.
 */
package com.fenravan.iv.world.level.block.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.citizen.CitizenWallet;
import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.citycourt.CityJusticeEngine;
import com.fenravan.iv.citycourt.CityLawBookManager;
import com.fenravan.iv.citycourt.CityLawParagraph;
import com.fenravan.iv.citycourt.CityPenalty;
import com.fenravan.iv.court.ExecutionManager;
import com.fenravan.iv.court.ExecutionSiteRegistry;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.court.hearing.CourtHearingService;
import com.fenravan.iv.court.hearing.HearingRules;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.crypto.time.TimeSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.globalmarket.v65.CourtJusticeBridgeV65;
import com.fenravan.iv.net.s2c.court.OpenDefenseStatementS2C;
import com.fenravan.iv.net.s2c.court.RequestCourtVerdictS2C;
import com.fenravan.iv.prison.CustodyTransferService;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.court.JudgeEntity;
import com.fenravan.iv.world.entity.court.JuryEntity;
import com.fenravan.iv.world.entity.court.LawyerEntity;
import com.fenravan.iv.world.entity.court.ProsecutorEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block entity for the City Court block.
 *
 * <p>Manages staff assignment (judge, prosecutor, defense), links to a prison
 * and a town hall, runs trial phases and carries out the resulting verdicts.
 */
public class CityCourtBlockEntity extends CourtBlockEntity {
    /**
     * Used for verdict outcomes that are not shown to players: collected fines, unschedulable
     * executions, missing execution sites.
     */
    private static final Logger IV_LOGGER = LoggerFactory.getLogger(CityCourtBlockEntity.class);

    // ── Court identity ──
    private int     courtLevel      = 1;               // 1=Small, 2=Medium, 3=Large, 4=Grand, 5=Supreme

    // ── Staff (judge, prosecutor, defense by UUID) ──
    private UUID    judgeId;
    /**
     * The live staff are chosen again from the base court's staff sets by
     * syncCityStaffFromCourtStaff, so these fields are rewritten on every staff check. The setters
     * only hold until that next sync.
     */
    private UUID    prosecutorId;
    private UUID    defenseId;
    private UUID    ownerUUID;
    /**
     * Id of the case this court is running in CityCourtManager. Null while idle; endTrial is the
     * usual place it is cleared.
     */
    private UUID    currentCaseId;
    /**
     * Names cached from the live entities. They are copied into each case at trial start and saved
     * next to the ids.
     */
    private String  judgeName;
    private String  prosecutorName;
    private String  defenseName;

    // ── Prison link ──
    private BlockPos linkedPrisonPos;

    /** Linked town hall. */
    private BlockPos linkedTownHallPos;

    // ── Trial state ──
    private int     trialPhaseTicks = 0;
    /**
     * Counters that only grow. They go into the verdict event metadata and are saved to NBT;
     * endTrial leaves them untouched.
     */
    private int     totalTrials     = 0;
    private int     convictions     = 0;
    private int     acquittals      = 0;
    /**
     * Set together with currentCaseId. serverTick advances phases only while both are set.
     */
    private boolean trialInProgress = false;

    /** Ticks left to wait for the answer to an AI verdict request. */
    private int aiWaitTicks = 0;
    /** Deliberation held while the AI request is pending; not persisted. */
    private transient CityJusticeEngine.Deliberation pendingDeliberation;
    /**
     * Random id for the outstanding AI request. acceptAiVerdict drops any answer whose nonce
     * differs, so a late reply to an earlier request cannot affect the current case.
     */
    private transient UUID aiRequestNonce;
    /** Player the AI request was sent to; the answer must come from this player. */
    private transient UUID aiRequestHost;
    /** AI position (0..1) if one was received; negative = none. */
    private transient double aiPosition = -1.0;
    private static final int AI_WAIT_TICKS = 200; // 10s at 20 TPS

    /** Ticks per trial phase (10 seconds at 20 TPS). */
    private static final int TICKS_PER_PHASE = 200;

    // ── Constructor ──

    public CityCourtBlockEntity(BlockPos pos, BlockState state) {
        // The block entity type comes from the mod registry, so the registry must be populated
        // before any court block is placed or loaded.
        super(ModBlockEntities.CITY_COURT.get(), pos, state);
    }

    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        return super.getOccupantSets();
    }

    /** Capacity scales with court level: 3 + courtLevel. */
    @Override
    protected int getCapacity() { return 3 + courtLevel; }

    /**
     * The name depends on the court level. A saved level above 5 is not clamped on load, so it
     * falls through to the default key.
     */
    @Override
    public Component getDisplayName() {
        String key = switch (courtLevel) {
            case 1 -> "container.intelligentvillagers.city_court.small";
            case 2 -> "container.intelligentvillagers.city_court.medium";
            case 3 -> "container.intelligentvillagers.city_court.large";
            case 4 -> "container.intelligentvillagers.city_court.grand";
            case 5 -> "container.intelligentvillagers.city_court.supreme";
            default -> "container.intelligentvillagers.city_court";
        };
        return Component.translatable(key);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return null; // No menu for this block
    }

    // ── Court level ──

    @Override
    public int getCourtLevel() { return courtLevel; }

    /**
     * Clamps into 1..5. For example, 7 becomes 5 and 0 becomes 1. Capacity (3 + level) therefore
     * ranges from 4 to 8.
     */
    @Override
    public void setCourtLevel(int level) {
        this.courtLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    // ── City ownership ──

    @Override
    public UUID getOwnerUUID() { return ownerUUID; }

    @Override
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        setChanged();
    }

    // ── Staff management ──

    public UUID getJudgeId() { return judgeId; }

    /**
     * Marks the entity dirty so the id and name are saved. A later hasFullStaff call replaces both
     * with whichever live judge the sync picks.
     */
    public void setJudge(UUID id, String name) {
        this.judgeId = id;
        this.judgeName = name;
        setChanged();
    }

    public UUID getProsecutorId() { return prosecutorId; }

    public void setProsecutor(UUID id, String name) {
        this.prosecutorId = id;
        this.prosecutorName = name;
        setChanged();
    }

    public UUID getDefenseId() { return defenseId; }

    public void setDefense(UUID id, String name) {
        this.defenseId = id;
        this.defenseName = name;
        setChanged();
    }

    /** Returns true if a live judge, prosecutor and defense are present near the court. */
    public boolean hasFullStaff() {
        // The sync runs first, so the check reflects who is alive and within range right now
        // rather than the saved ids.
        syncCityStaffFromCourtStaff();
        return judgeId != null && prosecutorId != null && defenseId != null;
    }

    // ── Prison link ──

    public BlockPos getLinkedPrisonPos() { return linkedPrisonPos; }

    /**
     * Stored as given. resolvePrison replaces it when the position is unloaded or no longer holds
     * a prison.
     */
    public void setLinkedPrisonPos(BlockPos pos) {
        this.linkedPrisonPos = pos;
        setChanged();
    }

    public BlockPos getLinkedTownHallPos() { return linkedTownHallPos; }

    public void setLinkedTownHallPos(BlockPos pos) {
        this.linkedTownHallPos = pos;
        setChanged();
    }

    /**
     * Runs on load on both sides. The linking and reconciliation below only run on the server.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            // Only links when no town hall is stored yet, so a saved link is kept across reloads.
            if (linkedTownHallPos == null) autoLinkToTownHall(sl);
            // Resume a trial that was active across the save: the case lives in
            // CityCourtManager and the tick below drives phases from it, so
            // reconcile instead of leaving the court silently stuck "in progress".
            CityCourtCase active = CityCourtManager.get(sl).reconcileActiveTrial(sl, worldPosition);
            // The manager still holds an active trial for this position. The court adopts it and
            // the tick resumes phases from the case's status.
            if (active != null) {
                currentCaseId = active.getCaseId();
                trialInProgress = true;
            } else if (trialInProgress || currentCaseId != null) {
                // The manager has no active trial but the saved state says one was running.
                // Clearing it here keeps serverTick from waiting on a case that will not advance.
                trialInProgress = false;
                currentCaseId = null;
                trialPhaseTicks = 0;
                aiWaitTicks = 0;
                setChanged();
            }
        }
    }

    /**
     * Searches within 8 blocks and registers this court with the town hall it finds. If none is
     * found, the court stays unlinked and the search runs again on the next load.
     */
    private void autoLinkToTownHall(ServerLevel sl) {
        TownHallBlockEntity th = TownHallBlockEntity.findNearestTownHall(sl, worldPosition, 8);
        if (th != null) {
            linkedTownHallPos = th.getBlockPos().immutable();
            th.registerCourt(worldPosition);
            setChanged();
        }
    }

    // ── Trial state ──

    public boolean isTrialInProgress() { return trialInProgress; }

    public UUID getCurrentCaseId() { return currentCaseId; }

    /**
     * hasFullStaff re-syncs staff as a side effect, so calling this can mark the entity dirty.
     */
    public boolean canStartTrial() {
        return hasFullStaff() && !trialInProgress;
    }

    /** Resolves the best linked prison, refreshing the cache only after valid lookups. */
    private BlockPos resolvePrison(ServerLevel sl) {
        // The cached link is reused only if its chunk is loaded and it still holds a prison block
        // entity. An unloaded prison is not used even if it still exists.
        if (linkedPrisonPos != null && sl.isLoaded(linkedPrisonPos)
                && sl.getBlockEntity(linkedPrisonPos) instanceof PrisonBlockEntity) {
            return linkedPrisonPos;
        }
        // Falls back to the nearest loaded prison within 64 blocks and caches it. When nothing is
        // found, the old link stays and null is returned, which CustodyTransferService receives as
        // the prison argument.
        PrisonBlockEntity nearest = PrisonBlockEntity.findNearestLoaded(sl, worldPosition, 64);
        if (nearest != null) {
            linkedPrisonPos = nearest.getBlockPos().immutable();
            setChanged();
            return linkedPrisonPos;
        }
        return null;
    }

    /** Throttle for the missing-staff warning. */
    private long lastStaffWarningDay = Long.MIN_VALUE;

    /** Informs the city owner (once per in-game day) that cases are parked because staff posts are unfilled. */
    private void reportMissingStaff(ServerLevel sl) {
        // Quiet when no case is waiting at this court, so a court with no work never warns.
        CityCourtManager manager = CityCourtManager.get(sl);
        if (manager.getPendingCases(sl, worldPosition).isEmpty()) return;
        // One in-game day is 24000 ticks. For example, day time 50000 falls on day 2.
        long day = sl.getDayTime() / 24000L;
        if (day == lastStaffWarningDay) return;
        // The day is recorded before the staff check and the owner lookup. If staff turns out
        // complete or the owner is offline, no further warning is tried that day. The field is not
        // saved, so a reload can warn again on the same day.
        lastStaffWarningDay = day;
        syncCityStaffFromCourtStaff();
        StringBuilder missing = new StringBuilder();
        if (judgeId == null) missing.append("Richter");
        if (prosecutorId == null) { if (missing.length() > 0) missing.append(", "); missing.append("Staatsanwalt"); }
        if (defenseId == null) { if (missing.length() > 0) missing.append(", "); missing.append("Anwalt"); }
        // The re-sync may have found staff after all, and then there is nothing to report.
        if (missing.length() == 0) return;
        // The owner is looked up from the city at this position, not from ownerUUID.
        UUID owner = CityJurisdiction.resolveCityOwnerAt(worldPosition);
        if (owner == null) return;
        // Only online players can receive the message. An offline owner is skipped silently.
        var owners = sl.getServer().getPlayerList().getPlayer(owner);
        if (owners == null) return;
        owners.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.court.staff_missing",
                manager.getPendingCases(sl, worldPosition).size(), missing.toString()));
    }

    /**
     * Replaces the stored staff ids with the first live, in-range entity of the matching type from
     * the base court's sets. A post with no such entity becomes null. Runs only on the server.
     */
    private void syncCityStaffFromCourtStaff() {
        if (!(level instanceof ServerLevel sl)) return;
        UUID oldJudge = judgeId;
        UUID oldProsecutor = prosecutorId;
        UUID oldDefense = defenseId;
        // Each post is checked against its own entity class, so a judge id placed in the lawyer
        // set would not count as the defense.
        judgeId = liveStaff(sl, getJudgeIds(), JudgeEntity.class);
        prosecutorId = liveStaff(sl, getProsecutorIds(), ProsecutorEntity.class);
        defenseId = liveStaff(sl, getLawyerIds(), LawyerEntity.class);
        // The cast holds because liveStaff only returns ids whose entity passed the same
        // isInstance test during this call.
        if (judgeId != null) judgeName = ((JudgeEntity) sl.getEntity(judgeId)).getJudgeName();
        if (prosecutorId != null) prosecutorName = ((ProsecutorEntity) sl.getEntity(prosecutorId)).getProsecutorName();
        if (defenseId != null) defenseName = ((LawyerEntity) sl.getEntity(defenseId)).getLawyerName();
        // Dirty is marked only when an id changed. A name-only change is not enough to mark the
        // entity for saving.
        if (!Objects.equals(oldJudge, judgeId) || !Objects.equals(oldProsecutor, prosecutorId) || !Objects.equals(oldDefense, defenseId)) setChanged();
    }

    /**
     * Among all valid candidates, the UUID that sorts lowest wins. The choice is therefore stable
     * from tick to tick while the same entities stay present.
     */
    private UUID liveStaff(ServerLevel sl, Set<UUID> ids, Class<?> type) {
        return ids.stream().filter(id -> {
            var entity = sl.getEntity(id);
            // The squared distance is measured from the block centre. 784 is 28 squared, so staff
            // must stand within 28 blocks.
            return type.isInstance(entity) && entity.isAlive()
                    && entity.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 784.0;
        }).sorted().findFirst().orElse(null);
    }

    /**
     * Attempts to start the next pending trial.
     * @return true if a trial was started
     */
    public boolean tryStartNextTrial() {
        // Client-side copies never start trials.
        if (!(level instanceof ServerLevel sl)) return false;
        // If the hearing service reports this court as busy, nothing is started, even when staff
        // and cases are ready.
        if (CourtHearingService.busy(sl, worldPosition)) return false;

        // Fails either when staff is incomplete or when a trial is already running. Only the first
        // case leads to a warning.
        if (!canStartTrial()) {
            // Cases can only be scheduled once the judge, prosecutor and defense
            // are present; if cases are pending, warn the owner, at most once per day.
            if (!trialInProgress) reportMissingStaff(sl);
            return false;
        }

        CityCourtManager manager = CityCourtManager.get(sl);
        // Today's in-game day number. It is passed so the manager can apply its per-day trial
        // limit.
        long currentDay = sl.getDayTime() / 24000L;
        if (!manager.hasTrialCapacity(sl, worldPosition, currentDay)) {
            return false;
        }

        // Pick the most urgent pending case
        CityCourtCase nextCase = manager.getNextCaseForTrial(sl, worldPosition);
        // No pending case for this court.
        if (nextCase == null) return false;

        // Staff are written into the case before startTrial, so the started case already names its
        // judge, prosecutor and defense.
        nextCase.assignJudge(judgeId, judgeName);
        nextCase.assignProsecutor(prosecutorId, prosecutorName);
        nextCase.assignDefense(defenseId, defenseName);
        nextCase.scheduleTrial(level.getGameTime());

        // Local state changes only if the manager accepts the start. On refusal the court stays
        // idle, and the idle tick tries again after another 100 ticks.
        if (manager.startTrial(nextCase.getCaseId(), level.getGameTime())) {
            currentCaseId = nextCase.getCaseId();
            trialInProgress = true;
            trialPhaseTicks = 0;
            totalTrials++;
            JsonObject meta = new JsonObject();
            meta.addProperty("courtLevel", courtLevel);
            // The town hall position is sent as its packed long in string form, or as an empty
            // string when unlinked.
            meta.addProperty("linkedTownHallPos", linkedTownHallPos == null ? "" : String.valueOf(linkedTownHallPos.asLong()));
            CourtJusticeBridgeV65.submitCityCaseEvent(sl, "TRIAL_STARTED", nextCase, meta);
            // Announce the opening phase to the hearing.
            CourtHearingService.cityPhase(sl, nextCase, TICKS_PER_PHASE);
            // The opening phase is announced with the full phase length, 200 ticks, because
            // trialPhaseTicks has just been reset.
            setChanged();
            return true;
        }

        return false;
    }

    /**
     * Handles one tick per court in this order: base court tick, check of the current case,
     * countdown of a pending AI wait, phase advance, and only when idle, an attempt to start a
     * trial. Each of these steps returns early, so a single tick does at most one of the later
     * three.
     */
    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, CityCourtBlockEntity be) {
        // The base court tick runs first, so its occupant handling is current before the trial
        // logic reads staff.
        CourtBlockEntity.serverTick(level, pos, state, be);
        // Drops a case that the manager has closed, decided or put on hold since the last tick,
        // before any phase logic touches it.
        if (be.currentCaseId != null) {
            CityCourtCase c = CityCourtManager.get(level).getCase(be.currentCaseId);
            // A case waiting for owner confirmation counts as finished for this court, so it is
            // freed for the next trial.
            if (c == null || !c.isTrialActive() || c.getVerdict() != CityCourtCase.Verdict.PENDING
                    || c.isAwaitingOwnerConfirmation()) {
                be.endTrial();
                return;
            }
            // Once a second (every 20 ticks), the hearing gets the remaining time. While an AI
            // wait runs, the remaining wait ticks are shown instead. For example, a phase of 200
            // ticks with 50 elapsed shows 150.
            if (level.getGameTime() % 20L == 0L) {
                CourtHearingService.cityPhase(level, c, be.aiWaitTicks > 0 ? be.aiWaitTicks : be.phaseDuration(c) - be.trialPhaseTicks);
                be.setChanged();
            }
        }
        // Waiting for the AI answer: finalize once the wait runs out.
        if (be.aiWaitTicks > 0) {
            // While waiting, phase ticks do not advance, because the return below skips the phase
            // step.
            be.aiWaitTicks--;
            // The wait ran out, or acceptAiVerdict set it to 1. Either way the held verdict is
            // finalized on this tick.
            if (be.aiWaitTicks == 0) be.finalizePendingVerdict(level);
            // Returning here keeps the idle branch from starting a new trial during the wait.
            return;
        }

        // Currently running trial: advance phases
        if (be.trialInProgress && be.currentCaseId != null) {
            // The case may be null here, for example after an end in the check above.
            // phaseDuration then falls back to 200 ticks.
            CityCourtManager manager = CityCourtManager.get(level);
            CityCourtCase c = manager.getCase(be.currentCaseId);

            // Counts ticks within the current phase. It resets whenever the phase length is
            // reached.
            be.trialPhaseTicks++;

            // The length is read from the case's current status, so a player's defense phase can
            // last a different time than the others.
            if (be.trialPhaseTicks >= be.phaseDuration(c)) {
                // Reset before advancing, so the phase that follows starts counting from zero.
                be.trialPhaseTicks = 0;
                be.advanceTrialPhase(level);
            }
            // A running trial never tries to start another one.
            return;
        }

        // Idle tick: every 5 seconds, try to start next trial
        if (level.getGameTime() % 100L == 0L) {
            // Idle courts poll for work once every 100 game ticks. The check is on absolute game
            // time, so the first attempt can come sooner after load.
            be.tryStartNextTrial();
        }
    }

    /**
     * Ticks a phase lasts. For a player defendant the defense phase uses the
     * hearing's defense duration; every other phase runs {@code TICKS_PER_PHASE}.
     */
    private int phaseDuration(CityCourtCase c) {
        // Only a player defendant's defense phase gets the longer window. Citizens' defense phases
        // use the normal 200 ticks.
        if (c != null && c.isPlayerDefendant()
                && c.getStatus() == CityCourtCase.CaseStatus.DEFENSE_PHASE)
            return HearingRules.duration(HearingRules.Phase.DEFENSE);
        return TICKS_PER_PHASE;
    }

    /** Advances the trial through its phases and renders a verdict when ready. */
    private void advanceTrialPhase(ServerLevel sl) {
        // Steps the manager's case to its next status and announces it. If the status has reached
        // VERDICT, the verdict is delivered in the same tick.
        CityCourtManager manager = CityCourtManager.get(sl);
        CityCourtCase currentCase = manager.getCase(currentCaseId);
        // Guards against a case that was decided or closed between ticks. The court ends the trial
        // instead of advancing it.
        if (currentCase == null || currentCase.getVerdict() != CityCourtCase.Verdict.PENDING
                || !currentCase.isTrialActive()) {
            endTrial();
            return;
        }

        // The manager finds the case by this court's position rather than by currentCaseId.
        manager.advanceTrialPhase(sl, worldPosition);

        JsonObject meta = new JsonObject();
        meta.addProperty("courtLevel", courtLevel);
        meta.addProperty("trialPhaseTicks", trialPhaseTicks);
        CourtJusticeBridgeV65.submitCityCaseEvent(sl, "TRIAL_PHASE", currentCase, meta);

        // Announced after the manager step, so the status read inside announcePhase is the new
        // phase.
        announcePhase(sl, currentCase);

        // The verdict runs right after the final phase is announced, not one phase later.
        if (currentCase.getStatus() == CityCourtCase.CaseStatus.VERDICT) {
            deliverVerdict(sl, currentCase);
        }
    }

    /**
     * Announces the new phase to the hearing and, for a player defendant,
     * tells the defendant which phase has begun.
     */
    private void announcePhase(ServerLevel sl, CityCourtCase cs) {
        // The hearing gets the full length of the phase that has just begun.
        CourtHearingService.cityPhase(sl, cs, phaseDuration(cs));
        // Phase messages go to the defendant — the player the hearing is about.
        if (!cs.isPlayerDefendant()) return;
        // Only the defendant hears these phase messages, and only while online.
        UUID playerUUID = cs.getDefendantUUID();
        if (playerUUID == null) return;
        // An offline defendant gets no messages and no statement prompt. The trial continues
        // without them.
        ServerPlayer player = sl.getServer().getPlayerList().getPlayer(playerUUID);
        if (player == null) return;

        // Phases not listed here send nothing to the defendant.
        switch (cs.getStatus()) {
            case PROSECUTION_PHASE -> player.sendSystemMessage(
                    Component.translatable("message.intelligentvillagers.trial.prosecution_phase"));
            case DEFENSE_PHASE -> {
                player.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.trial.defense_phase"));
                // Prompt for a statement if none has been written yet and the
                // defendant is not attending as audience.
                if ((cs.getDefenseStatement() == null || cs.getDefenseStatement().isBlank())
                        && !CourtAccess.audience(player, cs.venue())) {
                    // Opens the statement screen on the defendant's client with the case id and
                    // charge wording. The written statement is later added to the AI context.
                    PacketDistributor.sendToPlayer(player,
                            new OpenDefenseStatementS2C(cs.getCaseId(), chargeLabelFor(sl, cs)));
                }
            }
            case DELIBERATION -> player.sendSystemMessage(
                    Component.translatable("message.intelligentvillagers.trial.deliberation_phase"));
            default -> { /* nothing to announce for the other phases */ }
        }
    }

    /** The charge wording: the paragraph label, else the case's label, else the crime type name. */
    private String chargeLabelFor(ServerLevel sl, CityCourtCase cs) {
        // A paragraph from the law book takes priority. For example, a case whose paragraph cannot
        // be resolved but whose charge label is blank shows the crime type's display name.
        CityLawParagraph paragraph = resolveParagraph(sl, cs);
        if (paragraph != null) return paragraph.getFormattedLabel();
        // A blank label counts as absent and falls through to the crime type.
        if (cs.getChargeLabel() != null && !cs.getChargeLabel().isBlank()) return cs.getChargeLabel();
        // Returns an empty string when the case has no crime type either.
        return cs.getCrimeType() != null ? cs.getCrimeType().getDisplayName() : "";
    }

    // ── Verdict calculation ──

    /**
     * Delivers the verdict for a completed case: deliberates, then either waits
     * for an AI answer or finalizes immediately.
     */
    private void deliverVerdict(ServerLevel sl, CityCourtCase currentCase) {
        // The paragraph is looked up with the resolved city owner, so the law book of the city
        // that owns the court area decides.
        CityLawParagraph paragraph = resolveParagraph(sl, currentCase);
        // The deliberation includes the jurors present at this moment. The fallback in
        // finalizePendingVerdict calls the overload without jurors.
        CityJusticeEngine.Deliberation deliberation = CityJusticeEngine.deliberate(
                sl, currentCase, courtLevel, paragraph, collectJurors(sl));

        // When an AI request goes out, the deliberation is parked. serverTick then finalizes it
        // once aiWaitTicks reaches zero.
        if (requestAiRefinement(sl, currentCase, deliberation)) {
            pendingDeliberation = deliberation;
            return; // finalized when the wait runs out
        }
        finalizeVerdict(sl, currentCase, deliberation);
    }

    /** Finalizes the verdict that was held back while waiting for the AI answer. */
    private void finalizePendingVerdict(ServerLevel sl) {
        // The nonce is cleared first, so an answer arriving during or after finalizing fails the
        // nonce check in acceptAiVerdict.
        UUID caseId = currentCaseId;
        // Finalizes the verdict that was held back for the AI answer.
        aiRequestNonce = null;
        CityCourtCase currentCase = caseId == null ? null
                : CityCourtManager.get(sl).getCase(caseId);
        // The case vanished from the manager during the wait, so all AI state is dropped and the
        // court goes idle.
        if (currentCase == null) {
            pendingDeliberation = null;
            aiPosition = -1.0;
            endTrial();
            return;
        }
        // The held deliberation is missing after a reload, because it is not saved. It is then
        // recomputed from the case and paragraph without jurors.
        CityJusticeEngine.Deliberation deliberation = pendingDeliberation != null
                ? pendingDeliberation
                : CityJusticeEngine.deliberate(sl, currentCase, courtLevel, resolveParagraph(sl, currentCase));
        // A received position is applied; otherwise the law's sentence stands.
        if (aiPosition >= 0) {
            deliberation = CityJusticeEngine.withAiPosition(
                    deliberation, currentCase.isPlayerDefendant(), aiPosition);
        }
        // The AI fields are cleared before finalizing, so a new request later starts from a clean
        // state.
        pendingDeliberation = null;
        aiPosition = -1.0;
        finalizeVerdict(sl, currentCase, deliberation);
    }

    /**
     * Checks that the case is still undecided and at VERDICT, stores the city owner on the case,
     * decides the verdict, reports it, then either holds it for the owner or carries it out. Each
     * path ends the trial.
     */
    private void finalizeVerdict(ServerLevel sl,
                                 CityCourtCase currentCase,
                                 CityJusticeEngine.Deliberation deliberation){
        CityCourtManager manager = CityCourtManager.get(sl);
        // A case already decided, held for the owner or moved off VERDICT is not decided a second
        // time.
        if (currentCase.getVerdict() != CityCourtCase.Verdict.PENDING || currentCase.isAwaitingOwnerConfirmation()
                || currentCase.getStatus() != CityCourtCase.CaseStatus.VERDICT) { endTrial(); return; }
        CityCourtCase.Verdict verdict;
        int sentenceDays = 0;
        CityLawParagraph paragraph = deliberation.paragraph();
        // The resolved owner is written into the case once. Later lookups through resolveCityOwner
        // then return this stored value first.
        if (currentCase.getCityOwnerUUID() == null) { currentCase.setCityOwnerUUID(resolveCityOwner(sl, currentCase)); manager.setDirty(); }

        // Counters count decisions. A guilty verdict held for the owner still counts as a
        // conviction here.
        if (deliberation.guilty()) {
            verdict = CityCourtCase.Verdict.GUILTY;
            sentenceDays = deliberation.prisonDays();
            // Collect the fine from a citizen now; whatever the citizen cannot pay
            // converts to substitute prison days.
            if (!currentCase.isPlayerDefendant() && deliberation.fineAmount() > 0) {
                // Only citizens pay on the spot. The unpaid part adds substitute days on top of
                // the deliberated prison days.
                sentenceDays += collectNpcFine(sl, currentCase, deliberation, paragraph, sentenceDays);
            }
            convictions++;
        } else {
            verdict = CityCourtCase.Verdict.NOT_GUILTY;
            acquittals++;
        }
        // Announce the jury's vote when there was one.
        if (deliberation.juryTotalVotes() > 0) {
            // Jury votes are announced to players within 64 blocks, and only when a jury voted.
            announceToCourtroom(sl, Component.translatable(
                    "message.intelligentvillagers.trial.jury_verdict",
                    deliberation.juryGuiltyVotes(), deliberation.juryTotalVotes()));
        }

        // The verdict event reports the deliberated fine and death flag. sentenceDays with
        // substitute days only reaches the manager and the hearing text.
        JsonObject meta = new JsonObject();
        meta.addProperty("courtLevel", courtLevel);
        meta.addProperty("guiltyChance", deliberation.guiltProbability());
        meta.addProperty("severityPosition", deliberation.severityPosition());
        meta.addProperty("convictions", convictions);
        meta.addProperty("acquittals", acquittals);
        meta.addProperty("paragraph", paragraph == null ? "" : paragraph.getFormattedLabel());
        meta.addProperty("resolvedFine", deliberation.fineAmount());
        meta.addProperty("resolvedDeath", deliberation.death());
        meta.addProperty("juryGuiltyVotes", deliberation.juryGuiltyVotes());
        meta.addProperty("juryTotalVotes", deliberation.juryTotalVotes());
        CourtJusticeBridgeV65.submitCityCaseEvent(sl, "VERDICT", currentCase, meta);

        // A guilty verdict against the player needs the owner's countersignature
        // when the paragraph requires it. The case is held until then, so nothing
        // may enter custody yet.
        boolean needsOwner = deliberation.guilty() && currentCase.isPlayerDefendant()
                && paragraph != null && paragraph.ownerConfirmsVerdict();
        // The hold path keeps the original prison days, fine and death flag on the case and ends
        // the trial without any custody, fine collection or execution.
        if (needsOwner) {
            // The verdict is recorded as awaiting the owner. On later ticks serverTick sees
            // isAwaitingOwnerConfirmation and leaves the case alone.
            manager.completeTrialAwaitingOwner(sl, worldPosition, verdict);
            currentCase.holdForOwnerConfirmation(deliberation.prisonDays(),
                    deliberation.fineAmount(), deliberation.death());
            manager.setDirty();
            notifyOwnerOfPendingVerdict(sl, currentCase, deliberation);
            // Tell the hearing that no sentence has been carried out yet.
            CourtHearingService.cityVerdict(sl, currentCase,
                    "Das Gericht hält den Vorwurf für erwiesen. Die Entscheidung wartet auf die "
                    + "vorgeschriebene Gegenzeichnung; sie ist noch nicht vollstreckt.");
            endTrial();
            return;
        }

        // Records the verdict with sentenceDays, which for citizens includes substitute days from
        // an unpaid fine.
        manager.completeTrialWithVerdict(sl, worldPosition, verdict, sentenceDays);
        // The hearing text uses sentenceDays and the deliberated fine. For example, 5 prison days
        // plus 2 substitute days is announced as 7 days.
        CourtHearingService.cityVerdict(sl, currentCase, deliberation.guilty()
                ? "Urteil gegen " + currentCase.getDefendantName() + ": Schuldig. Haft: "
                        + sentenceDays + " Tage; Geldstrafe: " + deliberation.fineAmount() + "."
                        + (deliberation.death() ? " Das Urteil enthält eine Todesstrafe." : "")
                : "Freispruch für " + currentCase.getDefendantName()
                        + ". Der Vorwurf wurde nicht ausreichend bestätigt.");

        if (verdict == CityCourtCase.Verdict.GUILTY) {
            // Players get the fine, warrant, transfer and execution handling. Citizens are routed
            // to prison only without a death sentence.
            if (currentCase.isPlayerDefendant()) applyPlayerSentence(sl, currentCase, deliberation);
            else if (sentenceDays > 0 && !deliberation.death()) {
                // sendToPrison records the warrant and queues the transfer.
                sendToPrison(sl, currentCase, sentenceDays, currentCase.getCrimeType() != null
                        ? currentCase.getCrimeType().name() : currentCase.getCrimeDescription());
            } else if (sentenceDays > 0) IV_LOGGER.info(
                    "City court {}: {} was convicted to {} day(s) but no prison was found nearby.",
                    worldPosition, currentCase.getDefendantName(), sentenceDays);
        }
        // The execution runs after the prison handling. A citizen sentenced to death is never sent
        // to prison by the branch above.
        if (deliberation.guilty() && !currentCase.isPlayerDefendant()
                && deliberation.death()) executeNpc(sl, currentCase);
        // Always reached on the normal path, so the court is idle again after every finalized
        // verdict.
        endTrial();
    }

    /**
     * Law book lookup keyed by the case and by the owner chosen in resolveCityOwner.
     */
    private CityLawParagraph resolveParagraph(ServerLevel sl, CityCourtCase currentCase) {
        return CityLawBookManager.get(sl).resolveForCase(currentCase, resolveCityOwner(sl, currentCase));
    }

    /**
     * The case's own owner comes first, then the court's owner field. City jurisdiction is used
     * only in the Overworld; in other dimensions the result is null when neither is set.
     */
    private UUID resolveCityOwner(ServerLevel sl, CityCourtCase currentCase) {
        if (currentCase.getCityOwnerUUID() != null) return currentCase.getCityOwnerUUID();
        if (ownerUUID != null) return ownerUUID;
        return sl.dimension().equals(Level.OVERWORLD)
                ? CityJurisdiction.resolveCityOwnerAt(worldPosition) : null;
    }

    /** Applies fines, prison warrant and capital sentencing to a player convict. */
    private void applyPlayerSentence(ServerLevel sl,
                                     CityCourtCase courtCase,
                                     CityJusticeEngine.Deliberation deliberation) {
        // Players are handled by UUID, so the warrant and transfer are issued even while the
        // convict is offline.
        UUID convictId = courtCase.getDefendantUUID();
        if (convictId == null) return;
        // May be null when offline. Each message below checks for that, but the other steps do not
        // depend on it.
        ServerPlayer convict = sl.getServer().getPlayerList().getPlayer(convictId);

        if (deliberation.fineAmount() > 0) {
            // The fine is taken only in full. A balance below the fine takes nothing, and the
            // player is told the fine and their balance.
            long balance = OnlineSafeCurrencyV39.getBalance(convictId);
            if (balance >= deliberation.fineAmount()
                    && OnlineSafeCurrencyV39.removeBalance(convictId, deliberation.fineAmount())) {
                UUID cityOwner = resolveCityOwner(sl, courtCase);
                // The money is removed from the player even when no city owner resolves. In that
                // case it is credited to nobody.
                if (cityOwner != null) OnlineSafeCurrencyV39.addBalance(cityOwner, deliberation.fineAmount());
                if (convict != null) convict.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.custody.fined_target",
                        deliberation.fineAmount()));
            } else if (convict != null) {
                convict.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.custody.fine_unpayable",
                        deliberation.fineAmount(), balance));
            }
        }

        // The deliberated prison days are used here. Players never get substitute days, because
        // those are only added for citizens.
        if (deliberation.prisonDays() > 0) {
            CrimeManager.get(sl).issueArrestWarrantByUUID(convictId,
                    courtCase.getDefendantName(), courtCase.getCrimeDescription(),
                    resolveCityOwner(sl, courtCase));
            // The sentence length is given in ticks: days times 24000. For example, 3 days become
            // 72000 ticks.
            boolean queued = CustodyTransferService.enqueue(sl, courtCase.getCaseId(),
                    convictId, true, courtCase.getDefendantName(), worldPosition,
                    resolvePrison(sl), resolveCityOwner(sl, courtCase), null,
                    deliberation.prisonDays() * 24000L, courtCase.getCrimeDescription(), 300);
            // The message depends on whether the transfer queue accepted the job.
            if (convict != null) convict.sendSystemMessage(Component.literal(queued
                    ? "Urteil verkündet. Die Justizwache bereitet die Aufnahme in eine geprüfte Zelle vor."
                    : "Urteil gespeichert. Die Aufnahme ist noch nicht bestätigt; Zuständigkeit und Gefängnis müssen geprüft werden."));
        }

        // A death sentence is scheduled in addition to any fine and prison term handled above.
        if (deliberation.death()) {
            // Death sentences are scheduled as executions for the next in-game day.
            Sentence sentence = Sentence.createDeathSentence(courtCase.getCaseId(),
                    convictId, courtCase.getDefendantName() != null ? courtCase.getDefendantName() : "",
                    true, Sentence.ExecutionMethod.GALLOWS);
            // The execution is dated for the in-game day after today.
            int[] ymd = nextExecutionDate(sl);
            boolean scheduled = ExecutionManager.scheduleExecution(sl, sentence,
                    ymd[0], ymd[1], ymd[2]);
            // Scheduling fails without an execution site. The owner is told if online, and the
            // convict hears nothing.
            if (!scheduled) {
                IV_LOGGER.warn("City court {}: death sentence for {} could not be scheduled - no registered execution site.",
                        worldPosition, courtCase.getDefendantName());
                UUID cityOwner = resolveCityOwner(sl, courtCase);
                var owner = cityOwner == null ? null : sl.getServer().getPlayerList().getPlayer(cityOwner);
                if (owner != null) owner.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.custody.no_execution_site"));
            } else if (convict != null) convict.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.custody.execution_target"));
        }
    }

    /** Gathers live jurors near this court that are assigned to this exact court. */
    private List<UUID> collectJurors(ServerLevel sl) {
        // The box reaches 24 blocks in every direction from the court block. Jurors must also name
        // this exact court as theirs.
        AABB area = new AABB(worldPosition).inflate(24.0);
        // A juror near the court but assigned to another court is left out.
        List<JuryEntity> entities = sl.getEntitiesOfClass(JuryEntity.class, area,
                e -> e.isAlive() && worldPosition.equals(e.getCourthousePos()));
        List<UUID> ids = new ArrayList<>(entities.size());
        for (JuryEntity juror : entities) ids.add(juror.getUUID());
        return ids;
    }

    // ── AI arbitration ────────────────────────────────────────────────────────

    /** Sends the case to a nearby player's client for an AI verdict, if the law leaves discretion. */
    private boolean requestAiRefinement(ServerLevel sl, CityCourtCase cs,
                                        CityJusticeEngine.Deliberation base) {
        // No request is sent when the engine finds no room for discretion. The caller then
        // finalizes at once.
        if (!CityJusticeEngine.hasAiDiscretion(base, cs.isPlayerDefendant())) return false;
        // No suitable player online and in range means no request. The verdict is finalized right
        // away.
        ServerPlayer host = pickAiHost(sl, cs);
        if (host == null) return false;
        // A fresh nonce and host per request. acceptAiVerdict checks both before anything else.
        aiRequestNonce = UUID.randomUUID();
        aiRequestHost = host.getUUID();
        aiPosition = -1.0;
        // The court pauses until the answer arrives or the wait runs out.
        aiWaitTicks = AI_WAIT_TICKS;
        setChanged();
        // Dirty is marked before the packet goes out, so aiWaitTicks is saved even if the answer
        // never arrives.
        PacketDistributor.sendToPlayer(host, new RequestCourtVerdictS2C(
                aiRequestNonce, cs.getCaseId(), worldPosition, buildAiContext(sl, cs, base)));
        return true;
    }

    /** Chooses whose client deliberates: the city owner's, then the defendant's,
     *  then the nearest player in range. */
    private ServerPlayer pickAiHost(ServerLevel sl, CityCourtCase cs) {
        // The owner and the defendant are only picked when online, in this level and within 64
        // blocks.
        UUID owner = resolveCityOwner(sl, cs);
        if (owner != null) {
            ServerPlayer op = sl.getServer().getPlayerList().getPlayer(owner);
            if (op != null && inRange(op)) return op;
        }
        UUID convict = cs.getDefendantUUID();
        if (convict != null) {
            ServerPlayer p = sl.getServer().getPlayerList().getPlayer(convict);
            if (p != null && inRange(p)) return p;
        }
        // The fallback is the closest player in this level within 64 blocks. Null if nobody is
        // that close.
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer p : sl.players()) {
            double d = p.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5);
            // The squared distance is compared against 4096, that is 64 squared.
            if (d < best && d <= 64.0 * 64.0) { best = d; nearest = p; }
        }
        return nearest;
    }

    /**
     * The same-level check comes first, because a player elsewhere could show a small distance
     * from coordinates that belong to another dimension.
     */
    private boolean inRange(ServerPlayer player) {
        return player.level() == level && player.distanceToSqr(
                worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0 * 64.0;
    }

    /** The case file sent with the AI request, including the paragraph's penalty range. */
    private String buildAiContext(ServerLevel sl, CityCourtCase cs,
                                  CityJusticeEngine.Deliberation base) {
        // Builds the JSON case file sent to the AI. The penalty range, statement and factors are
        // included only when present.
        JsonObject ctx = new JsonObject();
        ctx.addProperty("charge", chargeLabelFor(sl, cs));
        ctx.addProperty("description", cs.getCrimeDescription());
        ctx.addProperty("defendantKind", cs.isPlayerDefendant() ? "Spieler" : "Buerger");
        // The 0..1 severity position is sent as a rounded percentage. For example, 0.437 becomes
        // 44.
        ctx.addProperty("baselinePosition", Math.round(base.severityPosition() * 100.0));
        CityLawParagraph paragraph = base.paragraph();
        if (paragraph != null) {
            // The range matches the defendant kind, so players and citizens can face different
            // bounds.
            CityPenalty penalty = paragraph.penaltyFor(cs.isPlayerDefendant());
            ctx.addProperty("severity", paragraph.getSeverity());
            ctx.addProperty("minPrisonDays", penalty.effectiveMinPrisonDays());
            ctx.addProperty("maxPrisonDays", penalty.effectiveMaxPrisonDays());
            ctx.addProperty("minFine", penalty.effectiveMinFine());
            ctx.addProperty("maxFine", penalty.effectiveMaxFine());
        }
        // A blank statement is left out rather than sent empty.
        if (cs.getDefenseStatement() != null && !cs.getDefenseStatement().isBlank())
            ctx.addProperty("defendantStatement", cs.getDefenseStatement());
        // The prosecution and defense factors of the deliberation.
        ctx.add("aggravating", factorArray(base.prosecution()));
        ctx.add("mitigating", factorArray(base.defense()));
        return ctx.toString();
    }

    /**
     * Each factor becomes an object with its text resolved on the server and its weight. A null
     * argument becomes an empty string.
     */
    private static JsonArray factorArray(List<CityJusticeEngine.Factor> hearing) {
        JsonArray arr = new JsonArray();
        for (CityJusticeEngine.Factor f : hearing) {
            JsonObject o = new JsonObject();
            // getString renders the translation key on the server, so the client receives finished
            // text instead of a key.
            o.addProperty("fact", Component.translatable(f.translationKey(),
                    f.arg() == null ? "" : String.valueOf(f.arg())).getString());
            o.addProperty("weight", f.weight());
            arr.add(o);
        }
        return arr;
    }

    /** Called by the network handler once a verdict has been deliberated. */
    public void acceptAiVerdict(ServerLevel sl, UUID sender, UUID nonce, UUID caseId,
                                String prosecutionText, String defenseText, String reasoning,
                                int positionPercent) {
        // The answer is accepted only while a wait runs and only from the player the request went
        // to.
        if (aiWaitTicks <= 0 || aiRequestHost == null || !aiRequestHost.equals(sender)) return;
        // A stale or repeated answer has a different or cleared nonce and is ignored.
        if (aiRequestNonce == null || !aiRequestNonce.equals(nonce)) return;
        // The answer must be for the case this court is currently running.
        if (currentCaseId == null || !currentCaseId.equals(caseId)) return;
        // The position is not applied; the AI texts are only shown as non-binding comments.
        aiPosition = -1.0;
        aiRequestNonce = null;
        // Setting 1 lets the next serverTick count down to zero and finalize, so the verdict is
        // never decided inside the network handler.
        aiWaitTicks = 1; // finalize on the next tick, outside this handler
        broadcastPleadings(sl, prosecutionText, defenseText, reasoning);
    }

    /** Sends a message to every player within range of the court. */
    private void announceToCourtroom(ServerLevel sl, Component message) {
        // Covers players in this level within 64 blocks. Players in other dimensions fail the
        // same-level check.
        for (ServerPlayer p : sl.players()) {
            if (inRange(p)) p.sendSystemMessage(message);
        }
    }

    /**
     * Each non-empty text is cleaned by HearingRules and posted to the hearing under the matching
     * staff id. The texts never change the verdict.
     */
    private void broadcastPleadings(ServerLevel sl, String prosecution, String defense, String reasoning) {
        // Any of the three texts that is blank is skipped.
        if (!prosecution.isBlank())
            CourtHearingService.cityComment(sl, currentCaseId, "KI-Kommentar zur Anklage", prosecutorId, HearingRules.clean(prosecution));
        if (!defense.isBlank())
            CourtHearingService.cityComment(sl, currentCaseId, "KI-Kommentar zur Verteidigung", defenseId, HearingRules.clean(defense));
        if (!reasoning.isBlank())
            CourtHearingService.cityComment(sl, currentCaseId, "KI-Kommentar (nicht bindend)", judgeId, HearingRules.clean(reasoning));
    }

    // ── NPC consequences ──

    /**
     * Collects the fine against a convicted citizen's wallet. Returns the number of
     * substitute prison days the unpaid remainder buys under the paragraph's own
     * rate — always capped by what the paragraph allows additionally, and zero when
     * it allows no prison at all.
     */
    private int collectNpcFine(ServerLevel sl, CityCourtCase courtCase,
                               CityJusticeEngine.Deliberation deliberation, CityLawParagraph paragraph,
                               int alreadySentencedDays) {
        // Without a defendant id nothing is collected and no substitute days are added.
        UUID convictId = courtCase.getDefendantUUID();
        if (convictId == null) return 0;
        long due = deliberation.fineAmount();
        // The wallet may pay less than is due. Only the collected amount is credited to the city
        // owner.
        long collected = CitizenWallet.collect(convictId, due, "CITY_COURT_FINE");
        UUID cityOwner = resolveCityOwner(sl, courtCase);
        // The owner may be null here, and credit receives it as given.
        CitizenWallet.credit(cityOwner, collected, "CITY_COURT_FINE");

        // The unpaid remainder. Zero or less means the fine was paid in full.
        long shortfall = due - collected;
        if (shortfall <= 0) {
            IV_LOGGER.info("City court {}: collected fine of {} from citizen {}",
                    worldPosition, collected, courtCase.getDefendantName());
            return 0;
        }
        // The citizen penalty applies, because this method is only called for non-player
        // defendants.
        CityPenalty penalty = paragraph != null ? paragraph.penaltyFor(false) : null;
        // Without a paragraph, or with one that forbids prison, the unpaid fine is dropped rather
        // than converted.
        if (penalty == null || !penalty.allowsPrison()) {
            // No lawful substitute sentence exists, so no days are imposed.
            IV_LOGGER.info("City court {}: {} of the fine against {} is uncollectable and the paragraph forbids prison - no substitute term imposed.",
                    worldPosition, shortfall, courtCase.getDefendantName());
            return 0;
        }
        // Convert the shortfall at the paragraph's own rate: maxFine spread over the
        // sentence it buys. Always whole days, rounded up, never above what the
        // paragraph permits in total.
        long dailyRate = penalty.effectiveMaxPrisonDays() > 0 && penalty.effectiveMaxFine() > 0
                ? Math.max(1, penalty.effectiveMaxFine() / penalty.effectiveMaxPrisonDays())
                : 80L;
        // The division rounds up. For example, maxFine 1000 over 10 max days gives a rate of 100,
        // so a shortfall of 250 gives (250 + 99) / 100 = 3 days. Without a usable range the
        // fallback rate is 80.
        int substitute = (int) Math.min(Integer.MAX_VALUE, (shortfall + dailyRate - 1) / dailyRate);
        // The ceiling is what the paragraph still allows. With 10 max days and 8 already
        // sentenced, at most 2 are added; with 10 already sentenced, none.
        int ceiling = Math.max(0, penalty.effectiveMaxPrisonDays() - alreadySentencedDays);
        // In the example above, 3 substitute days against a ceiling of 2 result in 2 days.
        substitute = Math.min(substitute, ceiling);
        IV_LOGGER.info("City court {}: collected {} of {} from {}, converting {} into {} substitute day(s)",
                worldPosition, collected, due, courtCase.getDefendantName(), shortfall, substitute);
        return substitute;
    }

    /** Executes a convicted citizen at a registered execution site of the city owner. */
    private void executeNpc(ServerLevel sl, CityCourtCase courtCase) {
        // Only a citizen that is currently loaded can be executed. Otherwise the sentence is
        // logged as not carried out.
        UUID convictId = courtCase.getDefendantUUID();
        if (convictId == null) return;
        // The entity is looked up by UUID in this level only.
        Entity entity = sl.getEntity(convictId);
        if (!(entity instanceof LivingEntity le)) {
            IV_LOGGER.warn("City court {}: death sentence against citizen {} could not be carried out - entity not loaded",
                    worldPosition, courtCase.getDefendantName());
            return;
        }
        // No site means the owner is notified and the citizen is left alive.
        BlockPos site = findExecutionSite(sl, courtCase);
        if (site == null) {
            IV_LOGGER.warn("City court {}: no registered execution site - death sentence against {} not carried out",
                    worldPosition, courtCase.getDefendantName());
            notifyOwner(sl, courtCase, Component.translatable(
                    "message.intelligentvillagers.custody.no_execution_site"));
            return;
        }
        // Moves the citizen onto the block above the site, centred on it, before the announcement
        // and the kill.
        le.teleportTo(site.getX() + 0.5, site.getY() + 1, site.getZ() + 0.5);
        // Tell the players in the courtroom about the execution.
        announceToCourtroom(sl, Component.translatable(
                "message.intelligentvillagers.trial.npc_executed", courtCase.getDefendantName()));
        // Killing the entity right away is the whole execution. Citizens are never scheduled like
        // players.
        le.kill();
        IV_LOGGER.info("City court {}: death sentence carried out against citizen {} at {}",
                worldPosition, courtCase.getDefendantName(), site);
    }

    /**
     * Returns the first loaded site registered to the city owner. Methods are tried in the order
     * of the enum's declared values.
     */
    private BlockPos findExecutionSite(ServerLevel sl, CityCourtCase courtCase) {
        UUID cityOwner = resolveCityOwner(sl, courtCase);
        // Without a resolved owner there is no registry key, so no site is found.
        if (cityOwner == null) return null;
        ExecutionSiteRegistry registry = ExecutionSiteRegistry.get(sl);
        for (Sentence.ExecutionMethod method : Sentence.ExecutionMethod.values()) {
            for (BlockPos pos : registry.getPositions(cityOwner, method)) {
                // Sites in unloaded chunks are skipped. An execution can fail even though sites
                // are registered.
                if (sl.isLoaded(pos)) return pos;
            }
        }
        return null;
    }

    /**
     * Sends the message only when a city owner resolves and is online.
     */
    private void notifyOwner(ServerLevel sl, CityCourtCase courtCase, Component message) {
        UUID cityOwner = resolveCityOwner(sl, courtCase);
        if (cityOwner == null) return;
        ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(cityOwner);
        if (owner != null) owner.sendSystemMessage(message);
    }

    /**
     * Tells an online city owner that a verdict waits for their countersignature, naming the
     * defendant and the prison days.
     */
    private void notifyOwnerOfPendingVerdict(ServerLevel sl,
                                             CityCourtCase courtCase,
                                             CityJusticeEngine.Deliberation deliberation) {
        UUID cityOwner = resolveCityOwner(sl, courtCase);
        if (cityOwner == null) return;
        ServerPlayer owner = sl.getServer().getPlayerList().getPlayer(cityOwner);
        if (owner == null) return;

        owner.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.custody.verdict_pending",
                courtCase.getDefendantName(), deliberation.prisonDays()));
    }

    /** Returns the in-game date one day after the current one as {year, month, day}. */
    private static int[] nextExecutionDate(ServerLevel sl) {
        // Uses a fresh TimeSystem read from the level, so the date follows the level's current
        // time.
        TimeSystem tmp = new TimeSystem();
        tmp.updateFromLevel(sl);
        TimeSystem.GameTime now = tmp.getCurrentTime();
        int year = now.year;
        int month = now.month.number;
        // Rolls past month end. For example, day 30 of a 30-day month becomes day 1 of the next
        // month, and month 12 wraps to month 1 of the next year.
        int day = now.day + 1;
        // The month length comes from TimeSystem for that month and year, so it need not be the
        // same for every month.
        int maxDay = TimeSystem.getDaysInMonth(now.month, year);
        if (day > maxDay) {
            day = 1;
            month += 1;
            if (month > 12) { month = 1; year += 1; }
        }
        return new int[] { year, month, day };
    }

    /**
     * Queues a citizen's custody transfer. The warrant is issued first and the sentence is given
     * in ticks, 24000 per day.
     */
    private void sendToPrison(ServerLevel sl, CityCourtCase courtCase,
                              int sentenceDays, String crimeType) {
        UUID id = courtCase.getDefendantUUID();
        // Zero or negative days do nothing, so the warrant is not issued either.
        if (id == null || sentenceDays <= 0) return;
        CrimeManager.get(sl).issueArrestWarrant(id);
        // The prison may be null when none is loaded within 64 blocks, and enqueue receives it as
        // is.
        CustodyTransferService.enqueue(sl, courtCase.getCaseId(), id, false,
                courtCase.getDefendantName(), worldPosition, resolvePrison(sl),
                resolveCityOwner(sl, courtCase), null, sentenceDays * 24000L,
                crimeType, 300);
    }

    /**
     * Resets all trial and AI state, both saved and in-memory, but leaves the lifetime counters
     * and staff unchanged. Safe to call repeatedly.
     */
    private void endTrial() {
        currentCaseId = null;
        trialInProgress = false;
        trialPhaseTicks = 0;
        aiWaitTicks = 0;
        aiRequestNonce = null;
        aiRequestHost = null;
        pendingDeliberation = null;
        aiPosition = -1.0;
        setChanged();
    }

    // ── Utility: find nearest loaded CityCourtBlockEntity near a position ──────

    /**
     * Finds the nearest already-loaded {@link CityCourtBlockEntity} within
     * {@code radiusBlocks} of {@code center}.
     *
     * <p>Uses {@link net.minecraft.world.level.chunk.ChunkSource#getChunkNow}
     * so it never forces a chunk load.
     *
     * @param level        ServerLevel to operate in
     * @param center       Block position to search around
     * @param radiusBlocks Block radius (converted to chunk radius internally)
     * @return Nearest loaded court, or {@code null} if none found
     */
    public static CityCourtBlockEntity findNearestLoaded(
            ServerLevel level,
            BlockPos center,
            int radiusBlocks) {

        // Scans loaded chunks around the centre and keeps the court with the smallest squared
        // distance.
        CityCourtBlockEntity best = null;
        // Starts at the squared radius, so courts in the scanned square but beyond the radius are
        // never chosen.
        double bestDist = (double) radiusBlocks * radiusBlocks;

        // Rounds the block radius up to whole chunks. For example, 20 blocks give (20 + 15) >> 4 =
        // 2, a 5 by 5 chunk square.
        int chunkRadius = Math.max(0, (radiusBlocks + 15) >> 4);
        // Shifting by 4 gives the chunk coordinate, including for negative block coordinates.
        int centerCX = center.getX() >> 4;
        int centerCZ = center.getZ() >> 4;

        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                // getChunkNow never forces a load — returns null for unloaded chunks
                LevelChunk chunk =
                        level.getChunkSource().getChunkNow(centerCX + dx, centerCZ + dz);
                // Unloaded chunks are skipped, so a court in one is not found.
                if (chunk == null) continue;

                for (BlockEntity be :
                        chunk.getBlockEntities().values()) {
                    if (!(be instanceof CityCourtBlockEntity court)) continue;
                    double dist = center.distSqr(court.getBlockPos());
                    // Less-or-equal means that of two courts at the same distance, the one scanned
                    // later wins.
                    if (dist <= bestDist) {
                        bestDist = dist;
                        best = court;
                    }
                }
            }
        }
        // Null when nothing was found in the scanned, loaded area.
        return best; // null if none loaded in range
    }

    // ── Stats (read-only) ──

    public int getTotalTrials() { return totalTrials; }
    /**
     * Read-only accessors. The values change only in tryStartNextTrial, finalizeVerdict and on
     * load.
     */
    public int getConvictions() { return convictions; }
    public int getAcquittals()  { return acquittals; }

    // ── NBT ──

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // The base court's saved data is written first. The keys below are added to the same tag.
        super.saveAdditional(tag, provider);
        // Nullable fields are written only when set, and the load side uses contains to leave them
        // null otherwise.
        tag.putInt("courtLevel", courtLevel);
        tag.putInt("totalTrials", totalTrials);
        tag.putInt("convictions", convictions);
        tag.putInt("acquittals", acquittals);
        // Names are saved as an empty string when null, so a loaded name is never null when its id
        // is present.
        if (ownerUUID != null) tag.putUUID("ownerUUID", ownerUUID);
        if (judgeId != null) { tag.putUUID("judgeId", judgeId); tag.putString("judgeName", judgeName != null ? judgeName : ""); }
        if (prosecutorId != null) { tag.putUUID("prosecutorId", prosecutorId); tag.putString("prosecutorName", prosecutorName != null ? prosecutorName : ""); }
        if (defenseId != null) { tag.putUUID("defenseId", defenseId); tag.putString("defenseName", defenseName != null ? defenseName : ""); }
        if (linkedPrisonPos != null) tag.putLong("linkedPrisonPos", linkedPrisonPos.asLong());
        if (linkedTownHallPos != null) tag.putLong("linkedTownHallPos", linkedTownHallPos.asLong());
        if (currentCaseId != null) tag.putUUID("currentCaseId", currentCaseId);
        // Phase progress and the AI wait count are saved, but the held deliberation and the
        // request nonce and host are not. A wait restored on load finishes with a recomputed
        // deliberation.
        tag.putInt("trialPhaseTicks", trialPhaseTicks);
        tag.putBoolean("trialInProgress", trialInProgress);
        tag.putInt("aiWaitTicks", aiWaitTicks);
    }

    /**
     * Restores the saved fields and clamps the tick counters. onLoad then reconciles the trial
     * flags with CityCourtManager.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A missing key reads as 0 and is raised to 1 below. Values above 5 are kept as saved.
        courtLevel = tag.getInt("courtLevel");
        if (courtLevel < 1) courtLevel = 1;
        totalTrials = tag.getInt("totalTrials");
        convictions = tag.getInt("convictions");
        acquittals = tag.getInt("acquittals");
        if (tag.contains("ownerUUID")) ownerUUID = tag.getUUID("ownerUUID");
        if (tag.contains("judgeId")) { judgeId = tag.getUUID("judgeId"); judgeName = tag.getString("judgeName"); }
        if (tag.contains("prosecutorId")) { prosecutorId = tag.getUUID("prosecutorId"); prosecutorName = tag.getString("prosecutorName"); }
        if (tag.contains("defenseId")) { defenseId = tag.getUUID("defenseId"); defenseName = tag.getString("defenseName"); }
        if (tag.contains("linkedPrisonPos")) linkedPrisonPos = BlockPos.of(tag.getLong("linkedPrisonPos"));
        if (tag.contains("linkedTownHallPos")) linkedTownHallPos = BlockPos.of(tag.getLong("linkedTownHallPos"));
        if (tag.contains("currentCaseId")) currentCaseId = tag.getUUID("currentCaseId");
        // The saved phase progress is clamped into 0..1200 ticks.
        trialPhaseTicks = Math.max(0, Math.min(1200, tag.getInt("trialPhaseTicks")));
        trialInProgress = tag.getBoolean("trialInProgress");
        // Clamped into 0..200. A restored wait keeps counting down, but an answer can no longer be
        // matched because the nonce was not saved.
        aiWaitTicks = Math.max(0, Math.min(AI_WAIT_TICKS, tag.getInt("aiWaitTicks")));
    }
}
