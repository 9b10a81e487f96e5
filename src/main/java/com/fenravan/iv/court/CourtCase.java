/*
 * Models one dispute between a plaintiff and a defendant as a mutable record that moves through
 * CaseStatus values: filed, answered, on trial, with the jury, verdict reached, and then closed or
 * dismissed. fileResponse, startTrial, submitToJury, recordJuryVote and deliverVerdict check the
 * current status and return false or do nothing when the move is not allowed. closeCase,
 * dismissCase and assignSentence change state without that check. A separate hearing state binds
 * the case to a CourtVenue and records a game-time epoch. save and load turn the whole record into
 * a CompoundTag and back, storing enums by ordinal.
 */
package com.fenravan.iv.court;

import com.fenravan.iv.court.hearing.CourtVenue;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Represents a court case with parties, arguments, and verdict.
 */
public class CourtCase {
    
    /**
     * Stored by ordinal in save, so reordering or inserting constants changes which type an
     * already saved case loads as.
     */
    public enum CaseType {
        JOB_DISPUTE("Job-Streit", "Streit über Job-Zahlung oder Leistung"),
        CONTRACT_BREACH("Vertragsbruch", "Verletzung eines Vertrags"),
        THEFT("Diebstahl", "Diebstahl von Ressourcen oder Geld"),
        FRAUD("Betrug", "Betrügerische Handlungen"),
        PROPERTY_DAMAGE("Sachbeschädigung", "Beschädigung von Eigentum");
        
        private final String displayName;
        private final String description;
        
        CaseType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    /**
     * Persisted by ordinal like CaseType, so the declaration order is part of the save format.
     */
    public enum CaseStatus {
        FILED("Eingereicht"),
        AWAITING_RESPONSE("Warte auf Antwort"),
        IN_TRIAL("Vor Gericht"),
        JURY_DELIBERATION("Jury-Beratung"),
        VERDICT_REACHED("Urteil gefällt"),
        CLOSED("Geschlossen"),
        DISMISSED("Abgewiesen");
        
        private final String displayName;
        
        CaseStatus(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() { return displayName; }
    }
    
    /**
     * Also persisted by ordinal; PENDING is the starting value and the load fallback, and
     * deliverVerdict refuses it as a result.
     */
    public enum Verdict {
        PENDING("Ausstehend"),
        PLAINTIFF_WINS("Kläger gewinnt"),
        DEFENDANT_WINS("Beklagter gewinnt"),
        SETTLED("Vergleich"),
        DISMISSED("Abgewiesen");
        
        private final String displayName;
        
        Verdict(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() { return displayName; }
    }
    
    /**
     * Random in the no-arg constructor and replaced by the stored id in load.
     */
    private UUID caseId;
    private UUID plaintiffId;
    private String plaintiffName;
    private UUID defendantId;
    private String defendantName;
    private CaseType caseType;
    private CaseStatus status;
    private Verdict verdict;
    
    private String caseTitle;
    private String caseDescription;
    private String plaintiffArgument;
    private String defendantArgument;
    
    private UUID relatedJobId; // Falls Job-Dispute
    /**
     * Not validated here, so any long value, negative included, is stored and saved as given.
     */
    private long disputedAmount;
    
    // Court officials
    private UUID judgeId;
    private String judgeName;
    private UUID plaintiffLawyerId;
    private UUID defendantLawyerId;
    
    // Jury system
    private int juryVotesPlaintiff;
    /**
     * recordJuryVote increments one of these two counters together with totalJuryVotes, so the
     * total stays their sum; load reads all three independently and does not re-check that.
     */
    private int juryVotesDefendant;
    private int totalJuryVotes;
    /**
     * Holds jurors counted through the UUID overload of recordJuryVote, to reject a second vote;
     * final, so load fills the existing set.
     */
    private final Set<UUID> juryVoters = new HashSet<>();
    
    // Timestamps
    private long filedTime;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis, zero until the matching transition
     * runs; unlike hearingEpoch, which uses the game time passed to beginHearing.
     */
    private long trialStartTime;
    private long verdictTime;
    
    // Results
    private long awardedAmount;
    private String verdictReason;
    
    // Alliance cooperation
    private boolean isAllianceCase;
    private UUID allianceId;
    
    /**
     * Set at most once through bindVenue, though load may restore it from storage.
     */
    private CourtVenue venue;
    private boolean hearingComplete;
    /**
     * Game time of the latest beginHearing call, zero before the first one; load clamps it to a
     * range that keeps nextHearingEpoch from overflowing.
     */
    private long hearingEpoch;

    private boolean hasArrestWarrant;
    private UUID arrestWarrantTarget;
    private Sentence sentence;
    /**
     * Set only together with sentence by assignSentence; after load it can be true while sentence
     * stays null if the tag had no Sentence entry.
     */
    private boolean hasSentence;

    /** Optional §-paragraph this case charges the defendant with. */
    private UUID paragraphId;
    /** Free-form charge label. */
    private String chargeLabel;

    public CourtVenue getVenue() { return venue; }
    /**
     * The first call binds the venue; a later call succeeds only when the requested venue equals
     * the bound one by CourtVenue.equals. For example, once the case is bound to a world and
     * position, asking again for that same pair returns true, while a different position returns
     * false and leaves the venue unchanged.
     */
    public boolean bindVenue(String worldKey, long blockPos) {
        CourtVenue requested = new CourtVenue(worldKey, blockPos);
        if (venue != null && !venue.equals(requested)) {
            return false;
        }
        venue = requested;
        return true;
    }
    public boolean isHearingComplete() { return hearingComplete; }
    public void markHearingComplete() { hearingComplete = true; }
    /**
     * Fixed offset of 16 from the last beginHearing time: an epoch of 1000 gives 1016, and a case
     * that never began a hearing gives 16.
     */
    public long nextHearingEpoch() { return hearingEpoch + 16L; }
    /**
     * Clears hearingComplete, so a completed hearing can be run again from the new start time.
     */
    public void beginHearing(long gameTime) {
        hearingEpoch = gameTime;
        hearingComplete = false;
    }

    /**
     * Leaves the parties, caseType and title null. save reads caseType.ordinal() and the party
     * UUIDs without null checks, so they must be set before saving; load overwrites all four
     * defaults set here.
     */
    public CourtCase() {
        this.caseId = UUID.randomUUID();
        this.status = CaseStatus.FILED;
        this.verdict = Verdict.PENDING;
        this.filedTime = System.currentTimeMillis();
    }
    
    public CourtCase(UUID plaintiffId, String plaintiffName, UUID defendantId, String defendantName,
                    CaseType caseType, String title, String description) {
        // Runs the no-arg constructor first for the id, FILED status, PENDING verdict and filing
        // time.
        this();
        this.plaintiffId = plaintiffId;
        this.plaintiffName = plaintiffName;
        this.defendantId = defendantId;
        this.defendantName = defendantName;
        this.caseType = caseType;
        this.caseTitle = title;
        this.caseDescription = description;
    }
    
    // Getters
    public UUID getCaseId() { return caseId; }
    public UUID getPlaintiffId() { return plaintiffId; }
    public String getPlaintiffName() { return plaintiffName; }
    public UUID getDefendantId() { return defendantId; }
    public String getDefendantName() { return defendantName; }
    public CaseType getCaseType() { return caseType; }
    public CaseStatus getStatus() { return status; }
    public Verdict getVerdict() { return verdict; }
    public String getCaseTitle() { return caseTitle; }
    public String getCaseDescription() { return caseDescription; }
    public String getPlaintiffArgument() { return plaintiffArgument; }
    public String getDefendantArgument() { return defendantArgument; }
    public UUID getRelatedJobId() { return relatedJobId; }
    public long getDisputedAmount() { return disputedAmount; }
    public UUID getJudgeId() { return judgeId; }
    public String getJudgeName() { return judgeName; }
    public UUID getPlaintiffLawyerId() { return plaintiffLawyerId; }
    public UUID getDefendantLawyerId() { return defendantLawyerId; }
    public int getJuryVotesPlaintiff() { return juryVotesPlaintiff; }
    public int getJuryVotesDefendant() { return juryVotesDefendant; }
    public int getTotalJuryVotes() { return totalJuryVotes; }
    public long getFiledTime() { return filedTime; }
    public long getTrialStartTime() { return trialStartTime; }
    public long getVerdictTime() { return verdictTime; }
    public long getAwardedAmount() { return awardedAmount; }
    public String getVerdictReason() { return verdictReason; }
    public boolean isAllianceCase() { return isAllianceCase; }
    public UUID getAllianceId() { return allianceId; }
    public boolean hasArrestWarrant() { return hasArrestWarrant; }
    public UUID getArrestWarrantTarget() { return arrestWarrantTarget; }
    /**
     * Returns the same field as getCaseDescription.
     */
    public String getDescription() { return caseDescription; }
    public Sentence getSentence() { return sentence; }
    public boolean hasSentence() { return hasSentence; }
    public UUID getParagraphId() { return paragraphId; }
    public String getChargeLabel() { return chargeLabel; }

    /**
     * Sets both values together; save skips each one that is null, and load leaves a missing one
     * null.
     */
    public void setParagraphRef(UUID paragraphId, String chargeLabel) {
        this.paragraphId = paragraphId;
        this.chargeLabel = chargeLabel;
    }
    
    // Setters
    public void setPlaintiffArgument(String argument) {
        this.plaintiffArgument = argument;
    }
    
    public void setDefendantArgument(String argument) {
        this.defendantArgument = argument;
    }
    
    public void setRelatedJobId(UUID jobId) {
        this.relatedJobId = jobId;
    }
    
    public void setDisputedAmount(long amount) {
        this.disputedAmount = amount;
    }
    
    public void setAllianceCase(boolean isAlliance, UUID allianceId) {
        this.isAllianceCase = isAlliance;
        this.allianceId = allianceId;
    }
    
    public void setHasArrestWarrant(boolean hasWarrant) {
        this.hasArrestWarrant = hasWarrant;
    }
    
    public void setArrestWarrantTarget(UUID targetId) {
        this.arrestWarrantTarget = targetId;
    }
    
    // Case management
    public void assignJudge(UUID judgeId, String judgeName) {
        this.judgeId = judgeId;
        this.judgeName = judgeName;
    }
    
    public void assignPlaintiffLawyer(UUID lawyerId) {
        this.plaintiffLawyerId = lawyerId;
    }
    
    public void assignDefendantLawyer(UUID lawyerId) {
        this.defendantLawyerId = lawyerId;
    }
    
    /**
     * Accepted while FILED or AWAITING_RESPONSE, so a later response overwrites an earlier one.
     * Once the trial has started it returns false and the stored argument is kept.
     */
    public boolean fileResponse(String response) {
        // Also refuses IN_TRIAL and later states, so the defendant's argument cannot change
        // through this method after the trial starts.
        if (status != CaseStatus.FILED && status != CaseStatus.AWAITING_RESPONSE) {
            return false;
        }
        this.defendantArgument = response;
        this.status = CaseStatus.AWAITING_RESPONSE;
        return true;
    }
    
    /**
     * Also allowed directly from FILED, so a trial can start without any defendant response on
     * record.
     */
    public boolean startTrial() {
        if (status != CaseStatus.AWAITING_RESPONSE && status != CaseStatus.FILED) {
            return false;
        }
        this.status = CaseStatus.IN_TRIAL;
        this.trialStartTime = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Only an ongoing trial can go to the jury; every other status returns false.
     */
    public boolean submitToJury() {
        if (status != CaseStatus.IN_TRIAL) return false;
        this.status = CaseStatus.JURY_DELIBERATION;
        return true;
    }
    
    /**
     * Checks run left to right and stop at the first failure, so the juror is added to juryVoters
     * only when non-null and the case is in deliberation. A vote cast in the wrong status
     * therefore does not use up that juror's vote. For example, a juror voting twice gets true and
     * one count the first time, then false with no count change.
     */
    public boolean recordJuryVote(UUID juror, boolean votesForPlaintiff) {
        if (juror == null || status != CaseStatus.JURY_DELIBERATION || !juryVoters.add(juror)) return false;
        // The delegate checks the status again; it already passed above, so the counters always
        // move here.
        recordJuryVote(votesForPlaintiff);
        return true;
    }

    /**
     * Does no juror tracking: each call in JURY_DELIBERATION counts one vote, and in any other
     * status it returns without telling the caller.
     */
    public void recordJuryVote(boolean votesForPlaintiff) {
        if (status != CaseStatus.JURY_DELIBERATION) return;
        if (votesForPlaintiff) {
            juryVotesPlaintiff++;
        } else {
            juryVotesDefendant++;
        }
        totalJuryVotes++;
    }
    
    /**
     * Accepted from JURY_DELIBERATION or straight from IN_TRIAL. The verdict given is stored as
     * is, without reading the jury counters. A null or PENDING verdict, or a negative amount such
     * as -1, returns false and changes nothing.
     */
    public boolean deliverVerdict(Verdict verdict, long awardedAmount, String reason) {
        if (status != CaseStatus.JURY_DELIBERATION && status != CaseStatus.IN_TRIAL) return false;
        if (verdict == null || verdict == Verdict.PENDING || awardedAmount < 0) return false;
        this.verdict = verdict;
        this.awardedAmount = awardedAmount;
        this.verdictReason = reason;
        this.status = CaseStatus.VERDICT_REACHED;
        this.verdictTime = System.currentTimeMillis();
        return true;
    }
    
    /**
     * No status check: any case, including one never tried, becomes CLOSED.
     */
    public void closeCase() {
        this.status = CaseStatus.CLOSED;
    }
    
    /**
     * No status check; awardedAmount and any earlier verdictTime are left as they were.
     */
    public void dismissCase(String reason) {
        this.verdict = Verdict.DISMISSED;
        this.verdictReason = reason;
        this.status = CaseStatus.DISMISSED;
    }

    /**
     * Attach a sentence; the case is then decided in the plaintiff's favour
     * and the sentence reason becomes the verdict reason.
     */
    public void assignSentence(Sentence sentence) {
        this.sentence = sentence;
        this.hasSentence = true;
        this.verdict = Verdict.PLAINTIFF_WINS;
        this.status = CaseStatus.VERDICT_REACHED;
        this.verdictTime = System.currentTimeMillis();
        this.verdictReason = sentence.getSentenceReason();
    }

    /**
     * A sentence is complete once it has been served, executed or pardoned;
     * a case without a sentence counts as complete.
     */
    public boolean isSentenceComplete() {
        if (!hasSentence || sentence == null) {
            return true;
        }
        return sentence.getStatus() == Sentence.SentenceStatus.SERVED
            || sentence.getStatus() == Sentence.SentenceStatus.EXECUTED
            || sentence.getStatus() == Sentence.SentenceStatus.PARDONED;
    }
    
    // NBT
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("CaseId", caseId);
        tag.putUUID("PlaintiffId", plaintiffId);
        tag.putString("PlaintiffName", plaintiffName != null ? plaintiffName : "");
        tag.putUUID("DefendantId", defendantId);
        tag.putString("DefendantName", defendantName != null ? defendantName : "");
        tag.putInt("CaseType", caseType.ordinal());
        tag.putInt("Status", status.ordinal());
        tag.putInt("Verdict", verdict.ordinal());
        tag.putString("CaseTitle", caseTitle != null ? caseTitle : "");
        tag.putString("CaseDescription", caseDescription != null ? caseDescription : "");
        tag.putString("PlaintiffArgument", plaintiffArgument != null ? plaintiffArgument : "");
        tag.putString("DefendantArgument", defendantArgument != null ? defendantArgument : "");
        if (relatedJobId != null) {
            tag.putUUID("RelatedJobId", relatedJobId);
        }
        tag.putLong("DisputedAmount", disputedAmount);
        if (judgeId != null) {
            tag.putUUID("JudgeId", judgeId);
            // The judge's name is only written under a judge id, so a name without an id is not
            // saved.
            tag.putString("JudgeName", judgeName != null ? judgeName : "");
        }
        if (plaintiffLawyerId != null) {
            tag.putUUID("PlaintiffLawyerId", plaintiffLawyerId);
        }
        if (defendantLawyerId != null) {
            tag.putUUID("DefendantLawyerId", defendantLawyerId);
        }
        tag.putInt("JuryVotesPlaintiff", juryVotesPlaintiff);
        tag.putInt("JuryVotesDefendant", juryVotesDefendant);
        tag.putInt("TotalJuryVotes", totalJuryVotes);
        // Each voter becomes a compound with one id entry, which load reads back as a list of
        // compounds.
        ListTag voters = new ListTag();
        for (UUID id : juryVoters) {
            CompoundTag row = new CompoundTag();
            row.putUUID("id", id);
            voters.add(row);
        }
        tag.put("JuryVoters", voters);
        tag.putLong("FiledTime", filedTime);
        tag.putLong("TrialStartTime", trialStartTime);
        tag.putLong("VerdictTime", verdictTime);
        tag.putLong("AwardedAmount", awardedAmount);
        tag.putString("VerdictReason", verdictReason != null ? verdictReason : "");
        tag.putBoolean("IsAllianceCase", isAllianceCase);
        if (venue != null) {
            // Written as CourtVenue.storageKey text, which load hands to CourtVenue.parse.
            tag.putString("CourtVenue", venue.storageKey());
        }
        tag.putBoolean("HearingComplete", hearingComplete);
        tag.putLong("HearingEpoch", hearingEpoch);
        if (allianceId != null) {
            tag.putUUID("AllianceId", allianceId);
        }
        tag.putBoolean("HasArrestWarrant", hasArrestWarrant);
        if (arrestWarrantTarget != null) {
            tag.putUUID("ArrestWarrantTarget", arrestWarrantTarget);
        }
        tag.putBoolean("HasSentence", hasSentence);
        // The sentence body needs both the flag and a non-null sentence; the flag is saved on its
        // own either way.
        if (hasSentence && sentence != null) {
            tag.put("Sentence", sentence.save());
        }
        if (paragraphId != null) {
            tag.putUUID("ParagraphId", paragraphId);
        }
        if (chargeLabel != null) {
            tag.putString("ChargeLabel", chargeLabel);
        }
        return tag;
    }
    
    /**
     * Starts from the no-arg constructor, then overwrites its random id, status, verdict and
     * filing time with stored values. Text fields missing from the tag come back as empty strings
     * from getString, so a null name before saving becomes "" after a round trip.
     */
    public static CourtCase load(CompoundTag tag) {
        CourtCase c = new CourtCase();
        c.caseId = tag.getUUID("CaseId");
        c.plaintiffId = tag.getUUID("PlaintiffId");
        c.plaintiffName = tag.getString("PlaintiffName");
        c.defendantId = tag.getUUID("DefendantId");
        c.defendantName = tag.getString("DefendantName");
        // Out-of-range ordinals fall back: a stored 9 for the five CaseType constants loads as
        // CONTRACT_BREACH.
        c.caseType = safeEnum(CaseType.values(), tag.getInt("CaseType"), CaseType.CONTRACT_BREACH);
        c.status = safeEnum(CaseStatus.values(), tag.getInt("Status"), CaseStatus.FILED);
        c.verdict = safeEnum(Verdict.values(), tag.getInt("Verdict"), Verdict.PENDING);
        c.caseTitle = tag.getString("CaseTitle");
        c.caseDescription = tag.getString("CaseDescription");
        c.plaintiffArgument = tag.getString("PlaintiffArgument");
        c.defendantArgument = tag.getString("DefendantArgument");
        if (tag.contains("RelatedJobId")) {
            c.relatedJobId = tag.getUUID("RelatedJobId");
        }
        c.disputedAmount = tag.getLong("DisputedAmount");
        if (tag.contains("JudgeId")) {
            c.judgeId = tag.getUUID("JudgeId");
            c.judgeName = tag.getString("JudgeName");
        }
        if (tag.contains("PlaintiffLawyerId")) {
            c.plaintiffLawyerId = tag.getUUID("PlaintiffLawyerId");
        }
        if (tag.contains("DefendantLawyerId")) {
            c.defendantLawyerId = tag.getUUID("DefendantLawyerId");
        }
        c.juryVotesPlaintiff = tag.getInt("JuryVotesPlaintiff");
        c.juryVotesDefendant = tag.getInt("JuryVotesDefendant");
        c.totalJuryVotes = tag.getInt("TotalJuryVotes");
        // Type 10 is the NBT compound tag type. Rows without an id UUID are skipped rather than
        // failing the load.
        ListTag voters = tag.getList("JuryVoters", 10);
        for (int i = 0; i < voters.size(); i++) {
            if (voters.getCompound(i).hasUUID("id")) {
                c.juryVoters.add(voters.getCompound(i).getUUID("id"));
            }
        }
        c.filedTime = tag.getLong("FiledTime");
        c.trialStartTime = tag.getLong("TrialStartTime");
        c.verdictTime = tag.getLong("VerdictTime");
        c.awardedAmount = tag.getLong("AwardedAmount");
        c.verdictReason = tag.getString("VerdictReason");
        c.isAllianceCase = tag.getBoolean("IsAllianceCase");
        c.hearingComplete = tag.getBoolean("HearingComplete");
        // Upper bound stays below Long.MAX_VALUE so nextHearingEpoch() cannot overflow
        c.hearingEpoch = Math.max(0L, Math.min(9223372036854775775L, tag.getLong("HearingEpoch")));
        if (tag.contains("CourtVenue")) {
            // A venue string that CourtVenue.parse rejects with IllegalArgumentException leaves
            // venue null, so a later bindVenue can bind any venue.
            try {
                c.venue = CourtVenue.parse(tag.getString("CourtVenue"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        if (tag.contains("AllianceId")) {
            c.allianceId = tag.getUUID("AllianceId");
        }
        c.hasArrestWarrant = tag.getBoolean("HasArrestWarrant");
        if (tag.contains("ArrestWarrantTarget")) {
            c.arrestWarrantTarget = tag.getUUID("ArrestWarrantTarget");
        }
        c.hasSentence = tag.getBoolean("HasSentence");
        // Without a stored Sentence compound, sentence stays null even when hasSentence is true.
        if (c.hasSentence && tag.contains("Sentence")) {
            c.sentence = Sentence.load(tag.getCompound("Sentence"));
        }
        if (tag.contains("ParagraphId")) {
            c.paragraphId = tag.getUUID("ParagraphId");
        }
        if (tag.contains("ChargeLabel")) {
            // Unlike the other text fields, a missing charge label stays null instead of becoming
            // an empty string.
            c.chargeLabel = tag.getString("ChargeLabel");
        }
        return c;
    }

    /** Maps a stored enum ordinal to its constant, falling back when it is out of range. */
    private static <E extends Enum<E>> E safeEnum(E[] values, int ordinal, E fallback) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }
}
