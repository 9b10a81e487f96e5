/*
 * Keeps every court case in one saved-data store and moves each case from filing through trial,
 * jury, verdict and sentence. Cases live in a map keyed by case id; side maps list case ids per
 * plaintiff, defendant and alliance, and three derived indexes find cases by sentence id, by
 * convict awaiting execution and by open installment fine. Only the case list is written to disk,
 * so load rebuilds every side map from the cases, and a method that changes a sentence or status
 * calls reindexCase so the derived indexes follow. The overloads taking a ServerLevel also pass a
 * named event to CourtJusticeBridgeV65.submitAllianceCaseEvent, and job-dispute verdicts pay out
 * escrow through JobManager, OnlineSafeCurrencyV39 and alliance deposits before the verdict is
 * recorded on the case.
 */
package com.fenravan.iv.court;

import com.google.gson.JsonObject;
import com.fenravan.iv.court.hearing.EscrowAllocation;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.globalmarket.v65.CourtJusticeBridgeV65;
import com.fenravan.iv.job.Job;
import com.fenravan.iv.job.JobManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Verwaltet alle Gerichtsverfahren
 */
public class CourtManager extends SavedData {
    
    /**
     * Key under which this store is kept in the overworld's data storage; changing it makes
     * existing saves load as an empty court.
     */
    private static final String DATA_NAME = "iv_court_manager";
    
    /**
     * Primary store and the only state that save writes out; every other map here is rebuilt from
     * these cases in load.
     */
    private final Map<UUID, CourtCase> allCases = new HashMap<>();
    /**
     * Case ids per plaintiff, appended on filing and on load; lists are never deduplicated here
     * because each case is added once.
     */
    private final Map<UUID, List<UUID>> playerCasesAsPlaintiff = new HashMap<>();
    private final Map<UUID, List<UUID>> playerCasesAsDefendant = new HashMap<>();
    /**
     * Case ids per alliance; entries are added by fileCaseFromJobDispute, markAllianceCase and
     * load, and readers recheck the case's own alliance flag.
     */
    private final Map<UUID, List<UUID>> allianceCases = new HashMap<>();
    /**
     * Derived index from sentence id to case id, filled only for active cases that carry a
     * sentence; kept in step by reindexCase.
     */
    private final Map<UUID, UUID> sentenceCaseIndex = new HashMap<>();
    /**
     * Derived index from convict id to the case whose death sentence is awaiting execution and not
     * yet executed; one case per convict, so a later indexed case replaces an earlier one.
     */
    private final Map<UUID, UUID> awaitingExecutionByConvict = new HashMap<>();
    /**
     * Derived set of active case ids whose sentence is an unpaid fine paid in installments.
     */
    private final Set<UUID> installmentFineCases = new HashSet<>();
    
    /**
     * Always resolves through the overworld's storage, so every dimension shares the same court;
     * creates a fresh manager or loads the saved one under DATA_NAME.
     */
    public static CourtManager get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage()
            .computeIfAbsent(new SavedData.Factory<>(CourtManager::new, CourtManager::load), DATA_NAME);
    }
    
    /**
     * Erstellt einen neuen Fall mit vollständigen Informationen
     */
    public CourtCase fileCase(UUID plaintiffId, String plaintiffName, UUID defendantId, String defendantName,
                              CourtCase.CaseType caseType, String title, String description) {
        // Registers the new case in the primary map and both per-player lists; alliance indexing
        // is left to callers such as fileCaseFromJobDispute or markAllianceCase.
        CourtCase courtCase = new CourtCase(plaintiffId, plaintiffName, defendantId, defendantName, caseType, title, description);
        allCases.put(courtCase.getCaseId(), courtCase);
        
        playerCasesAsPlaintiff.computeIfAbsent(plaintiffId, k -> new ArrayList<>()).add(courtCase.getCaseId());
        playerCasesAsDefendant.computeIfAbsent(defendantId, k -> new ArrayList<>()).add(courtCase.getCaseId());
        
        setDirty();
        return courtCase;
    }

    /**
     * Same as the plain overload, but also emits a FILED event for the new case with no extra
     * metadata.
     */
    public CourtCase fileCase(ServerLevel level, UUID plaintiffId, String plaintiffName, UUID defendantId, String defendantName,
                              CourtCase.CaseType caseType, String title, String description) {
        CourtCase courtCase = fileCase(plaintiffId, plaintiffName, defendantId, defendantName, caseType, title, description);
        CourtJusticeBridgeV65.submitAllianceCaseEvent(level, "FILED", courtCase, null);
        return courtCase;
    }
    
    // Vereinfachte Fallerstellung ohne Namen
    public CourtCase fileCase(UUID plaintiffId, UUID defendantId, CourtCase.CaseType caseType, String description) {
        // Fills both names with "Unknown" and uses the case type's display name as the title;
        // emits no FILED event.
        return fileCase(plaintiffId, "Unknown", defendantId, "Unknown", caseType, caseType.getDisplayName(), description);
    }

    /**
     * Returns false only when the case id is unknown; an existing warrant is overwritten with the
     * new target.
     */
    public boolean issueArrestWarrant(UUID caseId, UUID targetId) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return false;
        courtCase.setHasArrestWarrant(true);
        courtCase.setArrestWarrantTarget(targetId);
        setDirty();
        return true;
    }

    public boolean clearArrestWarrant(UUID caseId) {
        CourtCase courtCase = allCases.get(caseId);
        // Returns false when the case is missing or has no warrant, so callers can tell "nothing
        // to clear" from success.
        if (courtCase == null || !courtCase.hasArrestWarrant()) return false;
        courtCase.setHasArrestWarrant(false);
        courtCase.setArrestWarrantTarget(null);
        setDirty();
        return true;
    }

    /**
     * Scans all cases and clears every warrant aimed at the target; targetId must be non-null
     * because equals is called on it. Marks dirty only if at least one warrant changed.
     */
    public boolean clearArrestWarrantsForTarget(UUID targetId) {
        boolean changed = false;
        for (CourtCase courtCase : allCases.values()) {
            if (courtCase.hasArrestWarrant() && targetId.equals(courtCase.getArrestWarrantTarget())) {
                courtCase.setHasArrestWarrant(false);
                courtCase.setArrestWarrantTarget(null);
                changed = true;
            }
        }
        if (changed) setDirty();
        return changed;
    }
    
    /**
     * Erstellt Fall aus Job-Streit
     */
    public CourtCase fileCaseFromJobDispute(ServerLevel level, UUID jobId, UUID initiatorId, 
                                            String reason) {
        // Opens a dispute case from a job; returns null unless the job exists, has a worker, is in
        // DISPUTED status and the initiator is its poster or worker.
        JobManager jobManager = JobManager.get(level);
        Job job = jobManager.getJob(jobId);
        
        if (job == null || job.getWorkerId() == null) {
            return null;
        }
        
        if (!initiatorId.equals(job.getPosterId()) && !initiatorId.equals(job.getWorkerId())) {
            return null; // Initiator ist nicht beteiligt
        }
        
        if (job.getStatus() != Job.JobStatus.DISPUTED) {
            return null;
        }

        // Deduplicates per job: an open case already tied to this job is returned as is, whoever
        // the initiator is, and no new FILED event is sent.
        for (CourtCase existing : allCases.values()) {
            if (jobId.equals(existing.getRelatedJobId())
                    && existing.getStatus() != CourtCase.CaseStatus.CLOSED
                    && existing.getStatus() != CourtCase.CaseStatus.DISMISSED) {
                return existing;
            }
        }

        UUID plaintiffId;
        String plaintiffName;
        UUID defendantIdResolved;
        String defendantName;
        // The initiator always becomes plaintiff; for example, when the worker initiates, the
        // worker is plaintiff and the poster defendant.
        if (initiatorId.equals(job.getPosterId())) {
            plaintiffId = job.getPosterId();
            plaintiffName = job.getPosterName();
            defendantIdResolved = job.getWorkerId();
            defendantName = job.getWorkerName();
        } else {
            plaintiffId = job.getWorkerId();
            plaintiffName = job.getWorkerName();
            defendantIdResolved = job.getPosterId();
            defendantName = job.getPosterName();
        }

        CourtCase courtCase = fileCase(plaintiffId, plaintiffName, defendantIdResolved, defendantName,
            CourtCase.CaseType.JOB_DISPUTE,
            "Job-Streit: " + job.getTitle(),
            reason);
        courtCase.setRelatedJobId(jobId);
        // The disputed amount is the job's escrow at filing time; the verdict later rereads the
        // live escrow rather than this value.
        courtCase.setDisputedAmount(job.getEscrowAmount());
        courtCase.setPlaintiffArgument(reason);

        // Alliance jobs flag the case and list it under the alliance so getCasesForAlliance finds
        // it.
        if (job.isAllianceJob()) {
            courtCase.setAllianceCase(true, job.getAllianceId());
            allianceCases.computeIfAbsent(job.getAllianceId(), k -> new ArrayList<>()).add(courtCase.getCaseId());
        }
        setDirty();
        CourtJusticeBridgeV65.submitAllianceCaseEvent(level, "FILED", courtCase, null);
        return courtCase;
    }
    
    /**
     * Holt einen Fall anhand der ID
     */
    public CourtCase getCase(UUID caseId) {
        return allCases.get(caseId);
    }
    
    /**
     * Holt alle aktiven Fälle
     */
    public List<CourtCase> getActiveCases() {
        // Active means any status other than CLOSED or DISMISSED, matching isActiveCase; returns a
        // new list in hash-map order.
        List<CourtCase> active = new ArrayList<>();
        for (CourtCase courtCase : allCases.values()) {
            if (isActiveCase(courtCase)) {
                active.add(courtCase);
            }
        }
        return active;
    }
    
    /**
     * Holt alle Fälle für einen Spieler
     */
    public List<CourtCase> getCasesForPlayer(UUID playerId) {
        // Collecting ids in a set makes a case where the player is both plaintiff and defendant
        // appear once; result order is unspecified.
        Set<UUID> caseIds = new HashSet<>();
        
        // Als Kläger
        List<UUID> asPlaintiff = playerCasesAsPlaintiff.get(playerId);
        if (asPlaintiff != null) {
            caseIds.addAll(asPlaintiff);
        }
        
        // Als Beklagter
        List<UUID> asDefendant = playerCasesAsDefendant.get(playerId);
        if (asDefendant != null) {
            caseIds.addAll(asDefendant);
        }
        
        List<CourtCase> result = new ArrayList<>(caseIds.size());
        for (UUID caseId : caseIds) {
            // Ids whose case is no longer in the primary map are skipped.
            CourtCase courtCase = allCases.get(caseId);
            if (courtCase != null) {
                result.add(courtCase);
            }
        }
        return result;
    }
    
    /**
     * Holt alle Fälle, die einer Allianz zugeordnet sind
     */
    public List<CourtCase> getCasesForAlliance(UUID allianceId) {
        // Null or unknown alliances yield an immutable empty list, so callers must not add to the
        // result.
        if (allianceId == null) return Collections.emptyList();
        List<UUID> caseIds = allianceCases.get(allianceId);
        if (caseIds == null || caseIds.isEmpty()) return Collections.emptyList();
        List<CourtCase> result = new ArrayList<>(caseIds.size());
        for (UUID caseId : caseIds) {
            CourtCase courtCase = allCases.get(caseId);
            // Rechecks the case's own alliance flag and id so a stale list entry cannot return a
            // case that now belongs elsewhere.
            if (courtCase != null && courtCase.isAllianceCase() && allianceId.equals(courtCase.getAllianceId())) {
                result.add(courtCase);
            }
        }
        return result;
    }

    public void markAllianceCase(UUID caseId, UUID allianceId) {
        if (caseId == null || allianceId == null) return;
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return;
        courtCase.setAllianceCase(true, allianceId);
        // The contains check keeps marking idempotent: calling twice for the same case leaves one
        // entry in the alliance list.
        List<UUID> caseIds = allianceCases.computeIfAbsent(allianceId, k -> new ArrayList<>());
        if (!caseIds.contains(caseId)) {
            caseIds.add(caseId);
        }
        setDirty();
    }
    
    /**
     * Holt alle offenen Fälle (noch nicht verhandelt)
     */
    public List<CourtCase> getPendingCases() {
        // Pending means FILED or AWAITING_RESPONSE, that is, not yet brought to trial.
        List<CourtCase> pending = new ArrayList<>();
        for (CourtCase courtCase : allCases.values()) {
            if (courtCase.getStatus() == CourtCase.CaseStatus.FILED
                    || courtCase.getStatus() == CourtCase.CaseStatus.AWAITING_RESPONSE) {
                pending.add(courtCase);
            }
        }
        return pending;
    }
    
    /**
     * Holt alle Fälle in Verhandlung
     */
    public List<CourtCase> getCasesInTrial() {
        // Cases count as in trial while IN_TRIAL or JURY_DELIBERATION, the same two states
        // deliverVerdict accepts.
        List<CourtCase> inTrial = new ArrayList<>();
        for (CourtCase courtCase : allCases.values()) {
            if (courtCase.getStatus() == CourtCase.CaseStatus.IN_TRIAL
                    || courtCase.getStatus() == CourtCase.CaseStatus.JURY_DELIBERATION) {
                inTrial.add(courtCase);
            }
        }
        return inTrial;
    }

    /**
     * Accepts a sentence only once per case, after the hearing is complete and while the verdict
     * is still PENDING, and only if the sentence names this case and the case's defendant as
     * convict. For example, a sentence whose convict id is the plaintiff is rejected with false.
     */
    public boolean assignSentence(UUID caseId, Sentence sentence) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null || sentence == null) return false;
        if (courtCase.hasSentence()) return false;
        if (!courtCase.isHearingComplete()) return false;
        if (courtCase.getVerdict() != CourtCase.Verdict.PENDING) return false;
        if (!Objects.equals(sentence.getCaseId(), caseId)) return false;
        if (!Objects.equals(sentence.getConvictId(), courtCase.getDefendantId())) return false;

        courtCase.assignSentence(sentence);
        // Reindexing registers the sentence id and, if applicable, the awaiting-execution and
        // installment-fine entries.
        reindexCase(courtCase);
        setDirty();
        return true;
    }

    /**
     * Tries the sentence index first and verifies the hit still carries that sentence; a stale
     * entry is removed and a full scan follows, and a case found by scan is reindexed so the next
     * lookup is direct.
     */
    public CourtCase getCaseForSentence(UUID sentenceId) {
        if (sentenceId == null) return null;
        UUID caseId = sentenceCaseIndex.get(sentenceId);
        CourtCase indexed = caseId != null ? allCases.get(caseId) : null;
        if (indexed != null && indexed.hasSentence()
            && sentenceId.equals(indexed.getSentence().getSentenceId())) {
            return indexed;
        }
        if (caseId != null) {
            sentenceCaseIndex.remove(sentenceId);
        }

        for (CourtCase courtCase : allCases.values()) {
            if (!courtCase.hasSentence() || courtCase.getSentence() == null) continue;
            if (!sentenceId.equals(courtCase.getSentence().getSentenceId())) continue;
            reindexCase(courtCase);
            return courtCase;
        }
        return null;
    }

    /**
     * Looks only for an unexecuted death sentence already marked as awaiting execution, of any
     * method.
     */
    public Sentence findAwaitingExecutionSentence(UUID convictId) {
        CourtCase courtCase = findDeathSentenceCase(convictId, null, true);
        return courtCase != null ? courtCase.getSentence() : null;
    }

    /**
     * Returns true both when the flag was set now and when it was already set; dirty marking and
     * reindexing happen only on the first call.
     */
    public boolean markSentenceAwaitingExecution(UUID convictId, Sentence.ExecutionMethod method) {
        CourtCase courtCase = findDeathSentenceCase(convictId, method, false);
        if (courtCase == null) return false;

        Sentence sentence = courtCase.getSentence();
        if (!sentence.isAwaitingExecution()) {
            sentence.setAwaitingExecution(true);
            reindexCase(courtCase);
            setDirty();
        }
        return true;
    }

    /**
     * Finds an unexecuted death sentence for the convict with the given method, whether or not it
     * was marked awaiting; reindexing afterwards drops the convict's awaiting entry once the
     * sentence reports itself executed.
     */
    public boolean executeDeathSentence(UUID convictId, Sentence.ExecutionMethod method) {
        CourtCase courtCase = findDeathSentenceCase(convictId, method, false);
        if (courtCase == null) return false;

        courtCase.getSentence().executeDeathSentence();
        reindexCase(courtCase);
        setDirty();
        return true;
    }

    /**
     * Lets code that mutates a case or its sentence directly bring the derived indexes back in
     * line; unknown ids are ignored.
     */
    public void refreshCaseIndexes(UUID caseId) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase != null) {
            reindexCase(courtCase);
        }
    }

    public List<CourtCase> getInstallmentFineCases() {
        // Returns an immutable empty list when the index is empty, otherwise a new mutable list.
        if (installmentFineCases.isEmpty()) return Collections.emptyList();

        List<CourtCase> result = new ArrayList<>(installmentFineCases.size());
        Iterator<UUID> iterator = installmentFineCases.iterator();
        while (iterator.hasNext()) {
            UUID caseId = iterator.next();
            CourtCase courtCase = allCases.get(caseId);
            // Each id is revalidated against the live case, because fines can be paid or cases
            // closed without passing through this manager.
            if (matchesOpenInstallmentFine(courtCase)) {
                result.add(courtCase);
            } else {
                // Veraltete Index-Einträge werden dabei entfernt
                iterator.remove();
            }
        }
        return result;
    }
    
    /**
     * Weist einen Richter zu
     */
    public boolean assignJudge(UUID caseId, UUID judgeId, String judgeName) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return false;
        
        // No status or duplicate checks here; any existing case accepts the judge and is marked
        // dirty.
        courtCase.assignJudge(judgeId, judgeName);
        setDirty();
        return true;
    }
    
    /**
     * Startet die Verhandlung
     */
    public boolean startTrial(UUID caseId) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return false;
        
        // The case decides whether its status allows a trial to start; dirty marking follows only
        // on success.
        boolean success = courtCase.startTrial();
        if (success) {
            setDirty();
        }
        return success;
    }

    /**
     * Startet die Verhandlung und synchronisiert optional Allianz-Cases.
     */
    public boolean startTrial(ServerLevel level, UUID caseId) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return false;

        // The TRIAL_STARTED event is sent only when the case actually entered trial.
        boolean success = courtCase.startTrial();
        if (success) {
            setDirty();
            CourtJusticeBridgeV65.submitAllianceCaseEvent(level, "TRIAL_STARTED", courtCase, null);
        }
        return success;
    }
    
    /**
     * Reicht an Jury weiter
     */
    public boolean submitToJury(UUID caseId) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return false;
        
        // The case decides whether it may move to jury deliberation; a refused transition leaves
        // the store unchanged.
        boolean success = courtCase.submitToJury();
        if (success) {
            setDirty();
        }
        return success;
    }

    /**
     * Reicht an Jury weiter und synchronisiert optional Allianz-Cases.
     */
    public boolean submitToJury(ServerLevel level, UUID caseId) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return false;

        // Emits JURY_DELIBERATION only after a successful transition.
        boolean success = courtCase.submitToJury();
        if (success) {
            setDirty();
            CourtJusticeBridgeV65.submitAllianceCaseEvent(level, "JURY_DELIBERATION", courtCase, null);
        }
        return success;
    }

    /**
     * Registers the vote of a specific juror and returns whether it was accepted.
     */
    public boolean recordJuryVote(ServerLevel level, UUID caseId, UUID juror, boolean votesForPlaintiff) {
        CourtCase c = allCases.get(caseId);
        // The case checks the specific juror's vote; a rejected vote, as well as an unknown case,
        // returns false without marking dirty.
        if (c == null || !c.recordJuryVote(juror, votesForPlaintiff)) return false;
        setDirty();
        return true;
    }

    /**
     * Registriert eine Jury-Stimme
     */
    public void recordJuryVote(UUID caseId, boolean votesForPlaintiff) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return;
        
        // The case's return value is not consulted, so the store is marked dirty even if the vote
        // was not counted.
        courtCase.recordJuryVote(votesForPlaintiff);
        setDirty();
    }

    /**
     * Registriert eine Jury-Stimme und spiegelt sie optional in Allianz-Cases.
     */
    public void recordJuryVote(ServerLevel level, UUID caseId, boolean votesForPlaintiff) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return;

        courtCase.recordJuryVote(votesForPlaintiff);
        setDirty();
        // Metadata carries the vote direction under the key votesForPlaintiff alongside the
        // JURY_VOTE event.
        JsonObject meta = new JsonObject();
        meta.addProperty("votesForPlaintiff", votesForPlaintiff);
        CourtJusticeBridgeV65.submitAllianceCaseEvent(level, "JURY_VOTE", courtCase, meta);
    }
    
    /**
     * Verkündet das Urteil
     */
    public boolean deliverVerdict(ServerLevel level, UUID caseId, CourtCase.Verdict verdict, long awardedAmount,
                                  String reason) {
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase == null) return false;
        
        // Rejects a null or PENDING verdict, negative awards, cases already decided and cases
        // outside IN_TRIAL or JURY_DELIBERATION.
        if (verdict == null || verdict == CourtCase.Verdict.PENDING || awardedAmount < 0L) return false;
        if (courtCase.getVerdict() != CourtCase.Verdict.PENDING) return false;
        if (courtCase.getStatus() != CourtCase.CaseStatus.IN_TRIAL
            && courtCase.getStatus() != CourtCase.CaseStatus.JURY_DELIBERATION) {
            return false;
        }

        // Job disputes settle escrow before the verdict is stored; any other case must carry an
        // award of exactly 0, so an award of 100 on a non-job case is refused.
        if (courtCase.getRelatedJobId() != null) {
            if (!executeJobDisputeVerdict(level, courtCase, verdict, awardedAmount)) {
                return false;
            }
        } else if (awardedAmount != 0L) {
            return false;
        }

        // Stored only after the payout step succeeded, and the VERDICT event follows the dirty
        // marking.
        if (!courtCase.deliverVerdict(verdict, awardedAmount, reason)) return false;
        setDirty();
        CourtJusticeBridgeV65.submitAllianceCaseEvent(level, "VERDICT", courtCase, null);
        return true;
    }

    private boolean executeJobDisputeVerdict(ServerLevel level, CourtCase courtCase, CourtCase.Verdict verdict, long awardedAmount) {
        JobManager jobs = JobManager.get(level);
        Job job = jobs.getJob(courtCase.getRelatedJobId());
        // Works only while the job is still DISPUTED, so a job already cancelled by an earlier
        // verdict cannot be paid out twice.
        if (job == null || job.getStatus() != Job.JobStatus.DISPUTED) return false;

        // A negative escrow counts as 0; with an escrow of 500 an award of 600 is refused, and
        // with an escrow of -10 any positive award is refused.
        long reserved = Math.max(0L, job.getEscrowAmount());
        if (awardedAmount > reserved) return false;

        // Money comes from the alliance's escrow for alliance jobs and from the poster's
        // otherwise; an alliance job whose alliance cannot be found is refused.
        UUID source = job.isAllianceJob() ? job.getAllianceId() : job.getPosterId();
        AllianceManager.Alliance alliance = job.isAllianceJob()
            ? DiplomacyManager.getAllianceManager().getAllianceById(source)
            : null;
        if (source == null || job.isAllianceJob() && alliance == null) return false;

        // Maps each decided verdict onto the allocation outcome; any other value aborts without
        // moving money.
        EscrowAllocation.Outcome outcome = switch (verdict) {
            case PLAINTIFF_WINS -> EscrowAllocation.Outcome.PLAINTIFF;
            case DEFENDANT_WINS -> EscrowAllocation.Outcome.DEFENDANT;
            case SETTLED -> EscrowAllocation.Outcome.SETTLED;
            case DISMISSED -> EscrowAllocation.Outcome.DISMISSED;
            default -> null;
        };
        if (outcome == null) return false;

        // The split is computed before withdrawal, and the whole reserved amount is withdrawn at
        // once; if withdrawal fails nothing has been paid yet.
        EscrowAllocation allocation = EscrowAllocation.allocate(reserved, awardedAmount, outcome);
        if (!jobs.withdrawFromEscrow(source, reserved)) return false;

        if (allocation.plaintiff() > 0L) {
            OnlineSafeCurrencyV39.addBalance(courtCase.getPlaintiffId(), allocation.plaintiff());
        }
        if (allocation.defendant() > 0L) {
            OnlineSafeCurrencyV39.addBalance(courtCase.getDefendantId(), allocation.defendant());
        }
        // Any refund goes back where the money came from: the alliance via deposit, otherwise the
        // poster's balance.
        if (allocation.refund() > 0L) {
            if (alliance != null) {
                alliance.deposit(allocation.refund());
            } else {
                OnlineSafeCurrencyV39.addBalance(job.getPosterId(), allocation.refund());
            }
        }
        // Cancelling the job takes it out of DISPUTED, which blocks a second payout for the same
        // job.
        jobs.cancelJob(job.getJobId());

        return true;
    }

    private void notifyPlayer(ServerLevel level, UUID playerId, String message) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
        if (player != null) {
            player.sendSystemMessage(Component.literal(message));
        }
    }
    
    /**
     * Schließt einen Fall
     */
    public void closeCase(UUID caseId) {
        // Reindexing after closing drops the case from the sentence indexes if its status is now
        // CLOSED, since only active cases are indexed.
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase != null) {
            courtCase.closeCase();
            reindexCase(courtCase);
            setDirty();
        }
    }
    
    /**
     * Weist einen Fall ab
     */
    public void dismissCase(UUID caseId, String reason) {
        // As with closeCase, reindexing drops the case from the derived indexes once its status is
        // DISMISSED.
        CourtCase courtCase = allCases.get(caseId);
        if (courtCase != null) {
            courtCase.dismissCase(reason);
            reindexCase(courtCase);
            setDirty();
        }
    }
    
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        // Writes only the cases; player, alliance and sentence indexes are all recomputed on load.
        ListTag casesList = new ListTag();
        for (CourtCase courtCase : allCases.values()) {
            casesList.add(courtCase.save());
        }
        tag.put("Cases", casesList);
        
        return tag;
    }
    
    public static CourtManager load(CompoundTag tag, HolderLookup.Provider registries) {
        CourtManager manager = new CourtManager();
        
        if (tag.contains("Cases")) {
            // Tag type 10 is the NBT compound type, so only compound entries of the list are read.
            ListTag casesList = tag.getList("Cases", 10);
            for (int i = 0; i < casesList.size(); i++) {
                CourtCase courtCase = CourtCase.load(casesList.getCompound(i));
                manager.allCases.put(courtCase.getCaseId(), courtCase);
                
                // Rebuilds the per-player lists from each case's own plaintiff and defendant ids.
                manager.playerCasesAsPlaintiff
                    .computeIfAbsent(courtCase.getPlaintiffId(), k -> new ArrayList<>())
                    .add(courtCase.getCaseId());
                
                manager.playerCasesAsDefendant
                    .computeIfAbsent(courtCase.getDefendantId(), k -> new ArrayList<>())
                    .add(courtCase.getCaseId());

                // An alliance case without an alliance id is kept but not listed under any
                // alliance.
                if (courtCase.isAllianceCase() && courtCase.getAllianceId() != null) {
                    manager.allianceCases
                        .computeIfAbsent(courtCase.getAllianceId(), k -> new ArrayList<>())
                        .add(courtCase.getCaseId());
                }
            }
        }

        // Sentence, execution and installment indexes are filled last, once every case is in the
        // primary map.
        manager.rebuildIndexes();
        
        return manager;
    }

    /**
     * Null counts as inactive, which lets index helpers pass possibly missing lookups straight in.
     */
    private static boolean isActiveCase(CourtCase courtCase) {
        return courtCase != null
            && courtCase.getStatus() != CourtCase.CaseStatus.CLOSED
            && courtCase.getStatus() != CourtCase.CaseStatus.DISMISSED;
    }

    /**
     * Tries the convict's awaiting-execution entry first; if it does not match the query it is
     * dropped and every case is scanned. Among several matches the scan takes the first in
     * hash-map order, and the hit is reindexed.
     */
    private CourtCase findDeathSentenceCase(UUID convictId, Sentence.ExecutionMethod method, boolean awaitingOnly) {
        if (convictId == null) return null;

        UUID indexedCaseId = awaitingExecutionByConvict.get(convictId);
        CourtCase indexed = indexedCaseId != null ? allCases.get(indexedCaseId) : null;
        if (matchesDeathSentence(indexed, convictId, method, awaitingOnly)) {
            return indexed;
        }
        if (indexedCaseId != null) {
            awaitingExecutionByConvict.remove(convictId);
        }

        for (CourtCase courtCase : allCases.values()) {
            if (!matchesDeathSentence(courtCase, convictId, method, awaitingOnly)) continue;
            reindexCase(courtCase);
            return courtCase;
        }
        return null;
    }

    private static boolean matchesDeathSentence(
        CourtCase courtCase,
        UUID convictId,
        Sentence.ExecutionMethod method,
        boolean awaitingOnly
    ) {
        if (!isActiveCase(courtCase) || !courtCase.hasSentence()) return false;
        Sentence sentence = courtCase.getSentence();
        if (sentence == null || !sentence.hasDeathSentence() || sentence.isExecuted()) return false;
        if (!convictId.equals(sentence.getConvictId())) return false;
        // A null method matches any execution method, and awaitingOnly adds the requirement that
        // the sentence is marked awaiting execution.
        if (method != null && sentence.getExecutionMethod() != method) return false;
        return !awaitingOnly || sentence.isAwaitingExecution();
    }

    /**
     * Removing first and then indexing again makes the update correct whether the case gained,
     * changed or lost index entries.
     */
    private void reindexCase(CourtCase courtCase) {
        if (courtCase == null) return;
        removeCaseIndexes(courtCase.getCaseId());
        indexCaseDirect(courtCase);
    }

    private void rebuildIndexes() {
        sentenceCaseIndex.clear();
        awaitingExecutionByConvict.clear();
        installmentFineCases.clear();
        for (CourtCase courtCase : allCases.values()) {
            indexCaseDirect(courtCase);
        }
    }

    /**
     * Removes by value, so each call scans the whole sentence and execution maps; the installment
     * set is keyed by case id directly.
     */
    private void removeCaseIndexes(UUID caseId) {
        if (caseId == null) return;
        sentenceCaseIndex.values().removeIf(caseId::equals);
        awaitingExecutionByConvict.values().removeIf(caseId::equals);
        installmentFineCases.remove(caseId);
    }

    private void indexCaseDirect(CourtCase courtCase) {
        // Closed, dismissed and unsentenced cases get no derived index entries.
        if (!isActiveCase(courtCase) || !courtCase.hasSentence()) return;
        Sentence sentence = courtCase.getSentence();
        if (sentence == null) return;

        if (sentence.getSentenceId() != null) {
            sentenceCaseIndex.put(sentence.getSentenceId(), courtCase.getCaseId());
        }
        // Only a death sentence that is awaiting execution, not yet executed and names a convict
        // enters the per-convict index.
        if (sentence.hasDeathSentence()
            && sentence.isAwaitingExecution()
            && !sentence.isExecuted()
            && sentence.getConvictId() != null) {
            awaitingExecutionByConvict.put(sentence.getConvictId(), courtCase.getCaseId());
        }
        if (matchesOpenInstallmentFine(courtCase)) {
            installmentFineCases.add(courtCase.getCaseId());
        }
    }

    /**
     * A case qualifies while active and its sentence is an unpaid fine in INSTALLMENT mode; once
     * paid or closed it no longer matches and is pruned or skipped.
     */
    private static boolean matchesOpenInstallmentFine(CourtCase courtCase) {
        if (!isActiveCase(courtCase) || !courtCase.hasSentence()) return false;
        Sentence sentence = courtCase.getSentence();
        return sentence != null
            && sentence.hasFineSentence()
            && !sentence.isFinePaid()
            && sentence.getFinePaymentMode() == Sentence.FinePaymentMode.INSTALLMENT;
    }
}
