/*
 * Keeps every city court case on the server in one saved-data store attached to the overworld,
 * along with per-venue indexes of pending cases and active trials, defendant lookups, and
 * per-venue statistics. A case is filed into the pending index, a trial moves its id into the
 * active-trial slot for its venue, and a verdict, owner-confirmation hand-off or dismissal clears
 * those entries again. Only cases, active trials, statistics and the migration flag are written to
 * disk; the pending and defendant indexes are rebuilt from case status on load. Any method that
 * changes state calls setDirty so the store is saved.
 */
package com.fenravan.iv.citycourt;

import com.fenravan.iv.court.hearing.CourtVenue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for City Court cases and trials
 * Handles the lifecycle of municipal legal cases
 */
public class CityCourtManager extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(CityCourtManager.class);
    /**
     * Save name for the server-wide store in the overworld, and the name probed in every other
     * dimension when old per-dimension stores are adopted.
     */
    private static final String DATA_NAME = "iv_city_court_manager";

    // All city court cases
    private final Map<UUID, CityCourtCase> cases = new HashMap<>();

    // Pending cases by court venue (awaiting trial or scheduled)
    private final Map<CourtVenue, List<UUID>> pendingCasesByCourt = new HashMap<>();

    // Active trials by court venue (one trial at a time per court)
    private final Map<CourtVenue, UUID> activeTrials = new HashMap<>();

    // Court statistics
    private final Map<CourtVenue, CourtStatistics> courtStats = new HashMap<>();

    // Defendant indexes
    private final Map<UUID, List<UUID>> casesByDefendantUuid = new HashMap<>();
    /**
     * Only cases with an entity id above zero are indexed here. Neither defendant index is saved;
     * both are rebuilt case by case from load, migration and filing.
     */
    private final Map<Integer, List<UUID>> casesByDefendantEntity = new HashMap<>();

    // Maximum trials per court per day
    private static final int MAX_TRIALS_PER_DAY = 5;

    /**
     * Cases must be read before active trials, because each saved trial entry is checked against
     * its loaded case. The pending index is not read from disk; it is rebuilt from each case's
     * status, in list order.
     */
    public static CityCourtManager load(CompoundTag tag, HolderLookup.Provider provider) {
        CityCourtManager manager = new CityCourtManager();

        // Load cases
        if (tag.contains("cases", Tag.TAG_LIST)) {
            ListTag casesList = tag.getList("cases", Tag.TAG_COMPOUND);
            for (int i = 0; i < casesList.size(); i++) {
                CityCourtCase courtCase = CityCourtCase.load(casesList.getCompound(i));
                manager.cases.put(courtCase.getCaseId(), courtCase);
                manager.indexDefendant(courtCase);

                // Index by court
                if (courtCase.getStatus() == CityCourtCase.CaseStatus.AWAITING_TRIAL ||
                    courtCase.getStatus() == CityCourtCase.CaseStatus.SCHEDULED) {
                    manager.pendingCasesByCourt
                            .computeIfAbsent(courtCase.venue(), k -> new ArrayList<>())
                            .add(courtCase.getCaseId());
                }
            }
        }

        // A saved active-trial entry is kept only if its case exists, sits at the same venue as
        // the key, is mid-trial, is not awaiting owner confirmation and has no verdict yet.
        // Entries that throw IllegalArgumentException while being read are logged and skipped.
        if (tag.contains("activeTrials", Tag.TAG_COMPOUND)) {
            CompoundTag trialsTag = tag.getCompound("activeTrials");
            for (String key : trialsTag.getAllKeys()) {
                try {
                    CourtVenue venue = CourtVenue.parse(key);
                    UUID caseId = trialsTag.getUUID(key);
                    CityCourtCase active = manager.cases.get(caseId);
                    if (active != null
                            && venue.equals(active.venue())
                            && active.isTrialActive()
                            && !active.isAwaitingOwnerConfirmation()
                            && active.getVerdict() == CityCourtCase.Verdict.PENDING) {
                        manager.activeTrials.put(venue, active.getCaseId());
                    }
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Ignoring invalid city trial index");
                }
            }
        }

        // Load court statistics
        if (tag.contains("courtStats", Tag.TAG_COMPOUND)) {
            CompoundTag statsTag = tag.getCompound("courtStats");
            for (String key : statsTag.getAllKeys()) {
                try {
                    CourtVenue venue = CourtVenue.parse(key);
                    manager.courtStats.put(venue, CourtStatistics.fromNBT(statsTag.getCompound(key)));
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Ignoring invalid city court statistics key");
                }
            }
        }

        // A second pass restores any case that still qualifies as an active trial but had no saved
        // entry. putIfAbsent keeps an entry restored from disk; if two cases at one venue qualify,
        // the HashMap iteration order decides which one is used.
        for (CityCourtCase active : manager.cases.values()) {
            if (active.isTrialActive()
                    && !active.isAwaitingOwnerConfirmation()
                    && active.getVerdict() == CityCourtCase.Verdict.PENDING) {
                manager.activeTrials.putIfAbsent(active.venue(), active.getCaseId());
            }
        }

        // A missing flag reads as false, so migration runs on the first get after loading an older
        // save.
        manager.dimensionsMerged = tag.getBoolean("dimensionsMerged");
        return manager;
    }

    /**
     * Whatever level is passed, the store is taken from the overworld, so all dimensions share one
     * manager. Migration is attempted on every call but returns at once after its first run.
     */
    public static CityCourtManager get(ServerLevel level) {
        CityCourtManager manager = level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(CityCourtManager::new, CityCourtManager::load),
                DATA_NAME
        );
        // One-time adoption of cases filed under the old per-dimension storage.
        manager.migrateLegacyDimensions(level.getServer());
        return manager;
    }

    // ------------------------------------------------------------------
    // Server-wide store + legacy-dimension migration.
    // ------------------------------------------------------------------

    private boolean dimensionsMerged = false;

    /**
     * The flag is set before scanning, so the scan happens once per store even if no cases are
     * adopted. Each non-overworld level is checked for a store under the same name. Its cases are
     * copied in and indexed by the same rules as load. The legacy store itself is left as it was.
     */
    private void migrateLegacyDimensions(net.minecraft.server.MinecraftServer server) {
        if (dimensionsMerged || server == null) return;
        dimensionsMerged = true;
        net.minecraft.server.level.ServerLevel overworld = server.overworld();
        int adopted = 0;
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {
            if (level == overworld) continue;
            CityCourtManager legacy = level.getDataStorage().get(
                    new Factory<>(CityCourtManager::new, CityCourtManager::load),
                    DATA_NAME);
            if (legacy == null) continue;
            for (Map.Entry<UUID, CityCourtCase> e : legacy.cases.entrySet()) {
                // When ids collide, the case already in the server-wide store wins and the legacy
                // copy is ignored.
                if (cases.containsKey(e.getKey())) continue;
                CityCourtCase c = e.getValue();
                // The case is stamped with the dimension it was found in. This happens before any
                // venue() call below, so the venue indexes are built after the stamp.
                c.setCourtDimension(level.dimension().location().toString());
                cases.put(e.getKey(), c);
                indexDefendant(c);
                if (c.getStatus() == CityCourtCase.CaseStatus.AWAITING_TRIAL ||
                        c.getStatus() == CityCourtCase.CaseStatus.SCHEDULED) {
                    pendingCasesByCourt
                            .computeIfAbsent(c.venue(), k -> new ArrayList<>())
                            .add(c.getCaseId());
                }
                if (c.isTrialActive()
                        && !c.isAwaitingOwnerConfirmation()
                        && c.getVerdict() == CityCourtCase.Verdict.PENDING) {
                    activeTrials.putIfAbsent(c.venue(), c.getCaseId());
                }
                adopted++;
            }
            // Court statistics from legacy storage are not adopted.
        }
        if (adopted > 0) {
            LOGGER.info("Adopted {} city court case(s) from per-dimension storage into the server-wide store", adopted);
        }
        // Marked dirty even when nothing was adopted, so the true flag is persisted and the scan
        // is not repeated after a restart.
        setDirty();
    }

    /**
     * The defendant and pending indexes are not written because load rebuilds them. Venue keys are
     * written with storageKey, the form that load reads back with CourtVenue.parse.
     */
    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        // Save all cases
        ListTag casesList = new ListTag();
        for (CityCourtCase courtCase : cases.values()) {
            casesList.add(courtCase.save());
        }
        tag.put("cases", casesList);

        CompoundTag trialsTag = new CompoundTag();
        for (Map.Entry<CourtVenue, UUID> entry : activeTrials.entrySet()) {
            trialsTag.putUUID(entry.getKey().storageKey(), entry.getValue());
        }
        tag.put("activeTrials", trialsTag);

        // Save court statistics
        CompoundTag statsTag = new CompoundTag();
        for (Map.Entry<CourtVenue, CourtStatistics> entry : courtStats.entrySet()) {
            statsTag.put(entry.getKey().storageKey(), entry.getValue().toNBT());
        }
        tag.put("courtStats", statsTag);
        tag.putBoolean("dimensionsMerged", dimensionsMerged);

        return tag;
    }

    // ======================== Case Filing ========================

    /**
     * File a city court case against an entity defendant
     */
    public CityCourtCase fileCase(
            net.minecraft.server.level.ServerLevel level,
            UUID defendantUUID,
            int defendantEntityId,
            String defendantName,
            CityCourtCase.CrimeType crimeType,
            String crimeLocation,
            BlockPos courtPos) {

        // Each call creates a new case, so one defendant can hold several cases. The court
        // position and dimension stamped on the case match the venue key used for the pending list
        // and statistics below.
        CityCourtCase courtCase = new CityCourtCase(
                defendantUUID, defendantEntityId, defendantName,
                crimeType, crimeLocation
        );
        courtCase.setCourtPos(courtPos.asLong());
        courtCase.setCourtDimension(level.dimension().location().toString());

        cases.put(courtCase.getCaseId(), courtCase);
        indexDefendant(courtCase);

        // Add to pending cases for this court
        pendingCasesByCourt
                .computeIfAbsent(venue(level, courtPos), k -> new ArrayList<>())
                .add(courtCase.getCaseId());

        // Update statistics
        CourtStatistics stats = courtStats.computeIfAbsent(venue(level, courtPos), k -> new CourtStatistics());
        // Cases are counted when they are filed, whether or not they ever reach trial.
        stats.totalCasesFiled++;

        setDirty();

        LOGGER.info("City court case filed: {} against {} ({}) for {}",
                courtCase.getCaseId(), defendantName, defendantUUID, crimeType.getDisplayName());

        return courtCase;
    }

    /**
     * File a city court case against another PLAYER.
     * {@code defendantEntityId} is 0 — there is no entity tracked.
     */
    public CityCourtCase fileCaseAgainstPlayer(
            net.minecraft.server.level.ServerLevel level,
            UUID defendantPlayerUUID,
            String defendantName,
            CityCourtCase.CrimeType crimeType,
            String crimeLocation,
            BlockPos courtPos) {

        // A player defendant gets entity id 0, so indexDefendant skips the entity index and the
        // case can only be found by UUID.
        CityCourtCase courtCase = new CityCourtCase(
                defendantPlayerUUID, 0, defendantName,
                crimeType, crimeLocation
        );
        courtCase.setPlayerDefendant(true);
        courtCase.setCourtPos(courtPos.asLong());
        courtCase.setCourtDimension(level.dimension().location().toString());

        cases.put(courtCase.getCaseId(), courtCase);
        indexDefendant(courtCase);

        pendingCasesByCourt
                .computeIfAbsent(venue(level, courtPos), k -> new ArrayList<>())
                .add(courtCase.getCaseId());

        CourtStatistics stats = courtStats.computeIfAbsent(venue(level, courtPos), k -> new CourtStatistics());
        stats.totalCasesFiled++;

        setDirty();

        LOGGER.info("City court case filed against PLAYER: {} against {} ({}) for {}",
                courtCase.getCaseId(), defendantName, defendantPlayerUUID, crimeType.getDisplayName());

        return courtCase;
    }

    /**
     * A venue pairs the dimension id string with the packed block position. Courts at the same
     * coordinates in different dimensions are therefore separate venues.
     */
    private static CourtVenue venue(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        return new CourtVenue(level.dimension().location().toString(), pos.asLong());
    }

    // ======================== Case Queries ========================

    /**
     * Get all cases for a specific court building
     */
    public List<CityCourtCase> getCasesForCourt(net.minecraft.server.level.ServerLevel level, BlockPos pos) {
        // Scans every case in any status, not just the pending index. Ties in filed time are
        // broken by case id so the order is stable.
        CourtVenue address = venue(level, pos);
        return cases.values().stream()
                .filter(c -> c.venue().equals(address))
                .sorted(Comparator.comparingLong(CityCourtCase::getFiledTime)
                        .thenComparing(CityCourtCase::getCaseId))
                .toList();
    }

    /**
     * Get a specific case
     */
    public CityCourtCase getCase(UUID caseId) {
        return cases.get(caseId);
    }

    /**
     * Get pending cases awaiting trial for a court
     */
    public List<CityCourtCase> getPendingCases(net.minecraft.server.level.ServerLevel level, BlockPos courtPos) {
        // The index can still list cases whose status changed elsewhere, so each id is re-checked.
        // The result keeps index order. It is an empty immutable list when the venue has no index
        // entry.
        List<UUID> caseIds = pendingCasesByCourt.get(venue(level, courtPos));
        if (caseIds == null) return Collections.emptyList();

        List<CityCourtCase> pending = new ArrayList<>();
        for (UUID id : caseIds) {
            CityCourtCase courtCase = cases.get(id);
            if (courtCase != null &&
                    (courtCase.getStatus() == CityCourtCase.CaseStatus.AWAITING_TRIAL ||
                     courtCase.getStatus() == CityCourtCase.CaseStatus.SCHEDULED)) {
                pending.add(courtCase);
            }
        }
        return pending;
    }

    /**
     * Get the next case ready for trial (oldest pending case)
     */
    public CityCourtCase getNextCaseForTrial(net.minecraft.server.level.ServerLevel level, BlockPos courtPos) {
        // Returns null when nothing qualifies. The strict < means that on equal filed times the
        // case listed first in the index is chosen.
        List<UUID> caseIds = pendingCasesByCourt.get(venue(level, courtPos));
        if (caseIds == null || caseIds.isEmpty()) return null;

        // Find oldest pending case
        CityCourtCase oldest = null;
        for (UUID id : caseIds) {
            CityCourtCase courtCase = cases.get(id);
            if (courtCase != null &&
                    (courtCase.getStatus() == CityCourtCase.CaseStatus.AWAITING_TRIAL ||
                     courtCase.getStatus() == CityCourtCase.CaseStatus.SCHEDULED)) {
                if (oldest == null || courtCase.getFiledTime() < oldest.getFiledTime()) {
                    oldest = courtCase;
                }
            }
        }
        return oldest;
    }

    /**
     * Check if a court can hold more trials today
     */
    public boolean hasTrialCapacity(net.minecraft.server.level.ServerLevel level, BlockPos courtPos, long gameDay) {
        // The daily count is reset lazily when the game day differs from the last one recorded. A
        // new entry starts at Long.MIN_VALUE, so its first check always resets it. Example: five
        // trials on day 12 leave trialsToday at 5; a call with day 13 sets it to 0 and returns
        // true. startTrial does not call this check, so callers must check capacity themselves.
        CourtStatistics stats = courtStats.computeIfAbsent(venue(level, courtPos), k -> new CourtStatistics());
        if (stats.lastResetGameDay != gameDay) {
            stats.trialsToday = 0;
            stats.lastResetGameDay = gameDay;
            setDirty();
        }
        return stats.trialsToday < MAX_TRIALS_PER_DAY;
    }

    // ======================== Trial Management ========================

    /**
     * Check if there's an active trial at this court
     */
    public boolean hasActiveTrial(net.minecraft.server.level.ServerLevel level, BlockPos courtPos) {
        // Checks only the index. reconcileActiveTrial also verifies that the indexed case is still
        // valid.
        return activeTrials.containsKey(venue(level, courtPos));
    }

    /**
     * Get the active trial case at this court
     */
    public CityCourtCase getActiveTrial(net.minecraft.server.level.ServerLevel level, BlockPos courtPos) {
        // Can return null even when hasActiveTrial is true, if the indexed id no longer has a
        // case.
        UUID caseId = activeTrials.get(venue(level, courtPos));
        return caseId != null ? cases.get(caseId) : null;
    }

    /**
     * Return the active trial at this court venue, dropping the index entry when
     * the case no longer matches the venue or is no longer an active, undecided trial.
     */
    public CityCourtCase reconcileActiveTrial(
            net.minecraft.server.level.ServerLevel level,
            BlockPos courtPos) {
        // Applies the same validity rule as load. A stale entry is removed and the change saved,
        // which frees the venue for startTrial.
        CourtVenue key = venue(level, courtPos);
        UUID caseId = activeTrials.get(key);
        if (caseId == null) {
            return null;
        }

        CityCourtCase courtCase = cases.get(caseId);
        if (courtCase == null
                || !courtCase.venue().equals(key)
                || !courtCase.isTrialActive()
                || courtCase.isAwaitingOwnerConfirmation()
                || courtCase.getVerdict() != CityCourtCase.Verdict.PENDING) {
            activeTrials.remove(key);
            setDirty();
            return null;
        }

        return courtCase;
    }

    /**
     * Start a trial for a case
     */
    public boolean startTrial(UUID caseId, long gameTime) {
        // Enforces one trial per venue, using the case's own venue. The case stays in the pending
        // list until a verdict, owner hand-off or dismissal removes it.
        CityCourtCase courtCase = cases.get(caseId);
        if (courtCase == null || !courtCase.canStartTrial()) {
            return false;
        }

        if (activeTrials.containsKey(courtCase.venue())) {
            return false; // Court already has active trial
        }

        courtCase.startTrial(gameTime);
        activeTrials.put(courtCase.venue(), caseId);

        // Update statistics
        CourtStatistics stats = courtStats.computeIfAbsent(courtCase.venue(), k -> new CourtStatistics());
        // The increment does no day check. The count is reset only by hasTrialCapacity or
        // resetDailyCounters.
        stats.trialsToday++;
        stats.totalTrialsHeld++;

        setDirty();

        LOGGER.info("Trial started for case {}", caseId);
        return true;
    }

    /**
     * Advance the trial phase of the active trial at this court
     */
    public void advanceTrialPhase(net.minecraft.server.level.ServerLevel level, BlockPos courtPos) {
        // Does nothing when the venue has no indexed trial. The phase logic itself belongs to the
        // case.
        CityCourtCase courtCase = getActiveTrial(level, courtPos);
        if (courtCase == null) return;

        courtCase.advancePhase();
        setDirty();
    }

    /**
     * Complete a trial with a verdict
     */
    public void completeTrialWithVerdict(
            net.minecraft.server.level.ServerLevel level,
            BlockPos courtPos,
            CityCourtCase.Verdict verdict,
            int sentenceDays) {

        // Returns silently on any mismatch: no active trial, a null or PENDING verdict, a verdict
        // already delivered, a trial not running, or a case awaiting the owner. sentenceDays is
        // passed on unchanged.
        CityCourtCase courtCase = getActiveTrial(level, courtPos);
        if (courtCase == null || verdict == null || verdict == CityCourtCase.Verdict.PENDING
                || courtCase.getVerdict() != CityCourtCase.Verdict.PENDING
                || !courtCase.isTrialActive()
                || courtCase.isAwaitingOwnerConfirmation()) return;

        courtCase.deliverVerdict(verdict, sentenceDays);

        // The two-argument remove clears the slot only if it still points at this case.
        activeTrials.remove(venue(level, courtPos), courtCase.getCaseId());

        // Remove from pending
        List<UUID> pending = pendingCasesByCourt.get(venue(level, courtPos));
        if (pending != null) {
            pending.remove(courtCase.getCaseId());
        }

        // Update statistics
        CourtStatistics stats = courtStats.computeIfAbsent(venue(level, courtPos), k -> new CourtStatistics());
        // A verdict other than GUILTY or NOT_GUILTY leaves both counters unchanged.
        if (verdict == CityCourtCase.Verdict.GUILTY) {
            stats.totalConvictions++;
        } else if (verdict == CityCourtCase.Verdict.NOT_GUILTY) {
            stats.totalAcquittals++;
        }

        setDirty();

        LOGGER.info("Trial completed for case {}: {} - {} days",
                courtCase.getCaseId(), verdict.getDisplayName(), sentenceDays);
    }

    /**
     * Close the active trial at this court while its verdict awaits owner confirmation.
     */
    public void completeTrialAwaitingOwner(
            ServerLevel level,
            BlockPos courtPos,
            CityCourtCase.Verdict proposedVerdict) {

        // Unlike completeTrialWithVerdict, this method neither delivers a verdict nor changes the
        // case. It only frees the venue, removes the case from the pending list and counts the
        // proposed verdict in the statistics.
        CityCourtCase courtCase = getActiveTrial(level, courtPos);
        if (courtCase == null) return;

        activeTrials.remove(venue(level, courtPos), courtCase.getCaseId());

        List<UUID> pending = pendingCasesByCourt.get(venue(level, courtPos));
        if (pending != null) {
            pending.remove(courtCase.getCaseId());
        }

        CourtStatistics stats = courtStats.computeIfAbsent(venue(level, courtPos), k -> new CourtStatistics());
        if (proposedVerdict == CityCourtCase.Verdict.GUILTY) {
            stats.totalConvictions++;
        } else if (proposedVerdict == CityCourtCase.Verdict.NOT_GUILTY) {
            stats.totalAcquittals++;
        }

        setDirty();
    }

    /**
     * Dismiss a case
     */
    public void dismissCase(UUID caseId) {
        // Dismissal leaves the statistics unchanged. The case stays in the main map and the
        // defendant indexes.
        CityCourtCase courtCase = cases.get(caseId);
        if (courtCase == null) return;

        courtCase.dismiss();

        // Remove from pending
        List<UUID> pending = pendingCasesByCourt.get(courtCase.venue());
        if (pending != null) {
            pending.remove(caseId);
        }

        // Remove from active if it was there
        activeTrials.remove(courtCase.venue(), caseId);

        setDirty();
    }

    // ======================== Statistics ========================

    /**
     * Get statistics for a court
     */
    public CourtStatistics getStatistics(net.minecraft.server.level.ServerLevel level, BlockPos courtPos) {
        // When the venue has no entry, a fresh object is returned but not stored, so changes to it
        // are lost. Unlike hasTrialCapacity, this method adds no entry.
        return courtStats.getOrDefault(venue(level, courtPos), new CourtStatistics());
    }

    /**
     * Reset daily trial counters for all courts
     */
    public void resetDailyCounters() {
        // lastResetGameDay is left unchanged, so a later hasTrialCapacity call with a different
        // day will still reset and save again.
        for (CourtStatistics stats : courtStats.values()) {
            stats.trialsToday = 0;
        }
        setDirty();
    }

    // ======================== Defendant Queries ========================

    public List<CityCourtCase> getCasesForDefendant(int defendantEntityId) {
        // Ids of zero or below are never indexed, so player defendants are not found here and the
        // result is empty.
        List<UUID> caseIds = casesByDefendantEntity.get(defendantEntityId);
        if (caseIds == null || caseIds.isEmpty()) return Collections.emptyList();

        List<CityCourtCase> results = new ArrayList<>();
        for (UUID caseId : caseIds) {
            CityCourtCase courtCase = cases.get(caseId);
            if (courtCase != null) {
                results.add(courtCase);
            }
        }
        return results;
    }

    public List<CityCourtCase> getCasesForDefendant(UUID defendantUUID) {
        // A null UUID returns an empty list rather than querying the map.
        if (defendantUUID == null) return Collections.emptyList();

        List<UUID> caseIds = casesByDefendantUuid.get(defendantUUID);
        if (caseIds == null || caseIds.isEmpty()) return Collections.emptyList();

        List<CityCourtCase> results = new ArrayList<>();
        for (UUID caseId : caseIds) {
            CityCourtCase courtCase = cases.get(caseId);
            if (courtCase != null) {
                results.add(courtCase);
            }
        }
        return results;
    }

    /**
     * Full scan of every case, oldest filed first.
     */
    public List<CityCourtCase> getAwaitingOwnerConfirmationCases() {
        List<CityCourtCase> results = new ArrayList<>();
        for (CityCourtCase courtCase : cases.values()) {
            if (courtCase.isAwaitingOwnerConfirmation()) {
                results.add(courtCase);
            }
        }
        results.sort(Comparator.comparingLong(CityCourtCase::getFiledTime));
        return results;
    }

    /**
     * A case in any status other than CLOSED counts, not just AWAITING_TRIAL or SCHEDULED.
     */
    public boolean hasPendingCase(int defendantEntityId) {
        List<UUID> caseIds = casesByDefendantEntity.get(defendantEntityId);
        if (caseIds == null) return false;

        for (UUID caseId : caseIds) {
            CityCourtCase courtCase = cases.get(caseId);
            if (courtCase != null && courtCase.getStatus() != CityCourtCase.CaseStatus.CLOSED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same rule as the entity-id version, looked up by UUID, which also covers player defendants.
     */
    public boolean hasPendingCase(UUID defendantUUID) {
        if (defendantUUID == null) return false;

        List<UUID> caseIds = casesByDefendantUuid.get(defendantUUID);
        if (caseIds == null) return false;

        for (UUID caseId : caseIds) {
            CityCourtCase courtCase = cases.get(caseId);
            if (courtCase != null && courtCase.getStatus() != CityCourtCase.CaseStatus.CLOSED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Appends with no duplicate check, so each case must be indexed only once. Load, migration and
     * both filing methods each do this once per case.
     */
    private void indexDefendant(CityCourtCase courtCase) {
        if (courtCase == null) return;

        if (courtCase.getDefendantUUID() != null) {
            casesByDefendantUuid
                    .computeIfAbsent(courtCase.getDefendantUUID(), ignored -> new ArrayList<>())
                    .add(courtCase.getCaseId());
        }

        // Zero and negative ids are left out, which includes every player case filed with id 0.
        if (courtCase.getDefendantEntityId() > 0) {
            casesByDefendantEntity
                    .computeIfAbsent(courtCase.getDefendantEntityId(), ignored -> new ArrayList<>())
                    .add(courtCase.getCaseId());
        }
    }

    // ======================== Inner Classes ========================

    /**
     * Statistics for a City Court
     */
    public static class CourtStatistics {
        /**
         * Public mutable counters, changed directly by the manager. Each change is saved only
         * because the manager calls setDirty.
         */
        public int totalCasesFiled = 0;
        public int totalTrialsHeld = 0;
        public int totalConvictions = 0;
        public int totalAcquittals = 0;
        public int trialsToday = 0;
        /**
         * Long.MIN_VALUE means no day has been recorded, so the first capacity check for a venue
         * resets the count.
         */
        public long lastResetGameDay = Long.MIN_VALUE;

        /**
         * Only decided verdicts count. For example, 3 convictions and 1 acquittal give 3 / 4 =
         * 0.75, and no decided verdicts give 0.
         */
        public double getConvictionRate() {
            int total = totalConvictions + totalAcquittals;
            return total > 0 ? (double) totalConvictions / total : 0;
        }

        public net.minecraft.nbt.CompoundTag toNBT() {
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            tag.putInt("totalCasesFiled", totalCasesFiled);
            tag.putInt("totalTrialsHeld", totalTrialsHeld);
            tag.putInt("totalConvictions", totalConvictions);
            tag.putInt("totalAcquittals", totalAcquittals);
            tag.putInt("trialsToday", trialsToday);
            tag.putLong("lastResetGameDay", lastResetGameDay);
            return tag;
        }

        /**
         * Missing integer keys read as 0. A missing lastResetGameDay falls back to Long.MIN_VALUE,
         * so data saved without it still resets on the next capacity check.
         */
        public static CourtStatistics fromNBT(net.minecraft.nbt.CompoundTag tag) {
            CourtStatistics stats = new CourtStatistics();
            stats.totalCasesFiled = tag.getInt("totalCasesFiled");
            stats.totalTrialsHeld = tag.getInt("totalTrialsHeld");
            stats.totalConvictions = tag.getInt("totalConvictions");
            stats.totalAcquittals = tag.getInt("totalAcquittals");
            stats.trialsToday = tag.getInt("trialsToday");
            stats.lastResetGameDay = tag.contains("lastResetGameDay")
                    ? tag.getLong("lastResetGameDay")
                    : Long.MIN_VALUE;
            return stats;
        }
    }
}
