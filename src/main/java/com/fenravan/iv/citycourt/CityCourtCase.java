/*
 * Models one court case from filing to closure and persists it as an NBT tag through save and
 * load. A case is created with a defendant and a crime, gets a judge, prosecutor and defense, is
 * scheduled, and is then started. After that it steps through its phases and ends either with
 * deliverVerdict or with a guilty hold that resolveOwnerConfirmation later closes; dismiss closes
 * it at any point. The status, verdict and awaitingOwnerConfirmation fields together decide which
 * of these calls still take effect. Sentences are stored as ticks at 24000 per day, while filed,
 * crime and verdict times are wall-clock milliseconds and the trial times are whatever game time
 * callers pass in.
 */
package com.fenravan.iv.citycourt;

import com.fenravan.iv.court.hearing.CourtVenue;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Represents a single court case in the City Court system.
 * Tracks a crime through the entire trial process.
 */
public class CityCourtCase {
    
    // Crime types with their default sentences
    public enum CrimeType {
        /**
         * save writes the ordinal of these constants, so reordering or inserting constants changes
         * which crime an already saved case loads as. Unknown ordinals load as THEFT.
         */
        THEFT("Diebstahl", 1, 3),           // 1-3 days
        LOOTING("Plünderung", 2, 5),        // 2-5 days, more severe
        ASSAULT("Körperverletzung", 3, 7),  // 3-7 days, violent crime
        VANDALISM("Sachbeschädigung", 1, 2); // 1-2 days, less severe
        
        private final String displayName;
        private final int minSentenceDays;
        private final int maxSentenceDays;
        
        CrimeType(String displayName, int minSentenceDays, int maxSentenceDays) {
            this.displayName = displayName;
            this.minSentenceDays = minSentenceDays;
            this.maxSentenceDays = maxSentenceDays;
        }
        
        public String getDisplayName() { return displayName; }
        public int getMinSentenceDays() { return minSentenceDays; }
        public int getMaxSentenceDays() { return maxSentenceDays; }
    }
    
    // Case status progression
    public enum CaseStatus {
        /**
         * The ordinal is persisted, so the declaration order must stay stable. advancePhase maps
         * trial phases 1 to 4 onto PROSECUTION_PHASE, DEFENSE_PHASE, DELIBERATION and VERDICT.
         */
        AWAITING_TRIAL("Warte auf Verhandlung"),
        SCHEDULED("Terminiert"),
        IN_SESSION("In Verhandlung"),
        PROSECUTION_PHASE("Anklage"),
        DEFENSE_PHASE("Verteidigung"),
        DELIBERATION("Beratung"),
        VERDICT("Urteilsverkündung"),
        CLOSED("Abgeschlossen");
        
        private final String displayName;
        
        CaseStatus(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() { return displayName; }
    }
    
    /**
     * Persisted by ordinal like the other enums. PENDING means no verdict yet, and deliverVerdict
     * and advancePhase only act while the verdict is PENDING.
     */
    public enum Verdict {
        PENDING("Ausstehend"),
        GUILTY("Schuldig"),
        NOT_GUILTY("Nicht Schuldig"),
        DISMISSED("Abgewiesen");
        
        private final String displayName;
        
        Verdict(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() { return displayName; }
    }
    
    // Core case data
    private UUID caseId;
    private long filedTime;           // When case was filed
    private UUID defendantUUID;       // Defendant being prosecuted
    private transient int defendantEntityId;  // Session-scoped runtime entity id;
                                      // never written to disk, only the stable
                                      // UUID is persisted.
    private String defendantName;     // For display
    private CrimeType crimeType;
    private String crimeDescription;  // Additional details
    private long crimeTime;           // Wall-clock time when crime occurred
    private String crimeLocation;     // Location description
    
    // Trial status
    private CaseStatus status;
    private Verdict verdict;
    /**
     * Derived from days via safeSentenceTicks, so it is never negative. It is zero for any verdict
     * other than GUILTY when set through deliverVerdict.
     */
    private int sentenceTicks;        // How long to jail
    
    // Participants (UUIDs of assigned judge, prosecutor, defense)
    private UUID judgeId;
    private String judgeName;
    private UUID prosecutorId;
    private String prosecutorName;
    private UUID defenseId;
    private String defenseName;
    
    // Timestamps
    private long scheduledTrialTime;  // When trial is scheduled (game tick)
    private long trialStartTime;      // When trial actually started
    private long verdictTime;         // When verdict was delivered
    
    // Trial phase tracking
    private int trialPhase = 0;       // 0=intro, 1=prosecution, 2=defense, 3=deliberation, 4=verdict
    /**
     * Stored and persisted as a single long. venue() pairs it with courtDimension.
     */
    private long courtPos;            // Position of assigned courtroom
    /**
     * Stays at this default when a loaded tag has no dimension or when setCourtDimension throws
     * during load.
     */
    private String courtDimension = "minecraft:overworld";
    
    // Player as defendant flag
    private boolean playerDefendant = false;

    // Structured paragraph/charge linkage + the owner this case belongs to.
    private UUID paragraphId;
    private String chargeLabel;
    private UUID cityOwnerUUID;
    private String defenseStatement;

    // Owner-confirmation state: the sentence is held until the city owner resolves it.
    private boolean awaitingOwnerConfirmation = false;
    /**
     * Pending values are clamped to zero or more by holdForOwnerConfirmation and are written out
     * even when no hold is active.
     */
    private int pendingPrisonDays;
    private long pendingFine;
    private boolean pendingDeath;

    /**
     * load also starts from this constructor and then overwrites caseId, filedTime, status and
     * verdict with stored values.
     */
    public CityCourtCase() {
        this.caseId = UUID.randomUUID();
        this.status = CaseStatus.AWAITING_TRIAL;
        this.verdict = Verdict.PENDING;
        this.filedTime = System.currentTimeMillis();
    }

    /**
     * crimeType must be non-null because the description is built from its display name. For
     * example, THEFT at "Markt" gives "Diebstahl bei Markt". The crime time is taken now, in
     * wall-clock milliseconds.
     */
    public CityCourtCase(UUID defendantUUID, int defendantEntityId, String defendantName, 
                         CrimeType crimeType, String location) {
        this();
        this.defendantUUID = defendantUUID;
        this.defendantEntityId = defendantEntityId;
        this.defendantName = defendantName;
        this.crimeType = crimeType;
        this.crimeLocation = location;
        this.crimeTime = System.currentTimeMillis();
        this.crimeDescription = crimeType.getDisplayName() + " bei " + location;
    }

    // Getters
    public UUID getCaseId() { return caseId; }
    public long getFiledTime() { return filedTime; }
    public UUID getDefendantUUID() { return defendantUUID; }
    public int getDefendantEntityId() { return defendantEntityId; }

    /**
     * Re-bind the transient runtime entity id to a freshly resolved instance.
     */
    public void updateDefendantEntityId(int freshId) {
        this.defendantEntityId = freshId;
    }
    public String getDefendantName() { return defendantName; }
    public CrimeType getCrimeType() { return crimeType; }
    public String getCrimeDescription() { return crimeDescription; }
    public long getCrimeTime() { return crimeTime; }
    public String getCrimeLocation() { return crimeLocation; }
    public CaseStatus getStatus() { return status; }
    public Verdict getVerdict() { return verdict; }
    public int getSentenceTicks() { return sentenceTicks; }
    public UUID getJudgeId() { return judgeId; }
    public UUID getProsecutorId() { return prosecutorId; }
    public UUID getDefenseId() { return defenseId; }
    public long getScheduledTrialTime() { return scheduledTrialTime; }
    public int getTrialPhase() { return trialPhase; }
    public long getCourtPos() { return courtPos; }
    public String getCourtDimension() { return courtDimension; }
    /**
     * The stored value is whatever CourtVenue reports as its dimension for the given name and the
     * current courtPos. If that construction throws, the field keeps its previous value.
     */
    public void setCourtDimension(String dimension) { this.courtDimension = new CourtVenue(dimension, this.courtPos).dimension(); }
    /**
     * Builds a fresh CourtVenue on every call, so changing courtPos or the dimension later does
     * not affect venues already returned.
     */
    public CourtVenue venue() { return new CourtVenue(this.courtDimension, this.courtPos); }
    public void setCourtPos(long courtPos) { this.courtPos = courtPos; }
    
    public boolean isPlayerDefendant() { return playerDefendant; }
    public void setPlayerDefendant(boolean playerDefendant) { this.playerDefendant = playerDefendant; }

    // Charge linkage getters/setters
    public void setCrimeDescription(String d) { this.crimeDescription = d; }
    public UUID getParagraphId() { return paragraphId; }
    public String getChargeLabel() { return chargeLabel; }
    public void setParagraphRef(UUID paragraphId, String chargeLabel) {
        this.paragraphId = paragraphId;
        this.chargeLabel = chargeLabel;
    }
    public UUID getCityOwnerUUID() { return cityOwnerUUID; }
    public void setCityOwnerUUID(UUID cityOwnerUUID) { this.cityOwnerUUID = cityOwnerUUID; }
    public String getDefenseStatement() { return defenseStatement; }
    public void setDefenseStatement(String defenseStatement) { this.defenseStatement = defenseStatement; }

    public boolean isAwaitingOwnerConfirmation() { return awaitingOwnerConfirmation; }
    public int getPendingPrisonDays() { return pendingPrisonDays; }
    public long getPendingFine() { return pendingFine; }
    public boolean isPendingDeath() { return pendingDeath; }

    /**
     * Records a guilty verdict but leaves the status unchanged, so the case is not closed. With
     * the verdict no longer PENDING, both advancePhase and deliverVerdict return early until the
     * hold is resolved. Negative inputs clamp to zero: for example, -2 days stores 0 days and 0
     * ticks, while 3 days stores 72000 ticks. The current verdict is overwritten without a check.
     */
    public void holdForOwnerConfirmation(int prisonDays, long fine, boolean death) {
        this.awaitingOwnerConfirmation = true;
        this.pendingPrisonDays = Math.max(0, prisonDays);
        this.pendingFine = Math.max(0L, fine);
        this.pendingDeath = death;
        this.verdict = Verdict.GUILTY;
        this.sentenceTicks = safeSentenceTicks(pendingPrisonDays);
        this.verdictTime = System.currentTimeMillis();
    }

    /**
     * Replaces the held days with the final figure, recomputes the ticks and closes the case. For
     * example, 5 days gives 120000 ticks. It runs whether or not a hold is in place, and it leaves
     * the pending fine and death flag as they were.
     */
    public void resolveOwnerConfirmation(int finalPrisonDays) {
        this.awaitingOwnerConfirmation = false;
        this.pendingPrisonDays = Math.max(0, finalPrisonDays);
        this.sentenceTicks = safeSentenceTicks(this.pendingPrisonDays);
        this.status = CaseStatus.CLOSED;
    }
    
    // Setters for assigning participants
    public void assignJudge(UUID judgeId, String judgeName) {
        this.judgeId = judgeId;
        this.judgeName = judgeName;
    }
    
    public void assignProsecutor(UUID prosecutorId, String prosecutorName) {
        this.prosecutorId = prosecutorId;
        this.prosecutorName = prosecutorName;
    }
    
    public void assignDefense(UUID defenseId, String defenseName) {
        this.defenseId = defenseId;
        this.defenseName = defenseName;
    }
    
    /**
     * Sets SCHEDULED whatever the current status is, so a closed or running case is moved back to
     * SCHEDULED.
     */
    public void scheduleTrial(long gameTime) {
        this.scheduledTrialTime = gameTime;
        this.status = CaseStatus.SCHEDULED;
    }
    
    /**
     * Check if all required participants are assigned (including judge)
     */
    public boolean canStartTrial() {
        // Only ids are checked; participant names may be null. Participants can be assigned before
        // or after scheduling, as long as all three are set before startTrial.
        return status == CaseStatus.SCHEDULED 
            && judgeId != null 
            && prosecutorId != null 
            && defenseId != null;
    }

    public boolean isTrialActive() {
        // AWAITING_TRIAL, SCHEDULED and CLOSED count as inactive, so advancePhase does nothing in
        // those states.
        return status == CaseStatus.IN_SESSION
            || status == CaseStatus.PROSECUTION_PHASE
            || status == CaseStatus.DEFENSE_PHASE
            || status == CaseStatus.DELIBERATION
            || status == CaseStatus.VERDICT;
    }
    
    /**
     * Start the actual trial
     */
    public void startTrial(long gameTime) {
        // Returns silently when the case is not ready, leaving the status and start time
        // unchanged.
        if (!canStartTrial()) return;
        this.trialStartTime = gameTime;
        this.status = CaseStatus.IN_SESSION;
        this.trialPhase = 0; // Start with intro
    }
    
    /**
     * Advance to next trial phase
     * Phases: 0=intro, 1=prosecution, 2=defense, 3=deliberation, 4=verdict
     */
    public void advancePhase() {
        // A held or already decided case stops advancing even while its status is still one of the
        // active ones.
        if (!isTrialActive() || awaitingOwnerConfirmation || verdict != Verdict.PENDING) return;
        // The phase stops at 4. Later calls leave the status at VERDICT.
        if (trialPhase < 4) {
            trialPhase++;
            switch (trialPhase) {
                case 1 -> status = CaseStatus.PROSECUTION_PHASE;
                case 2 -> status = CaseStatus.DEFENSE_PHASE;
                case 3 -> status = CaseStatus.DELIBERATION;
                case 4 -> status = CaseStatus.VERDICT;
            }
        }
    }
    
    /**
     * Deliver verdict and close the case
     */
    public void deliverVerdict(Verdict verdict, int sentenceDays) {
        // A verdict can be set only once. A case held for owner confirmation already carries
        // GUILTY, so this returns early for it.
        if (this.verdict != Verdict.PENDING) return;
        // PENDING and null are rejected so that a call cannot close a case without a real outcome.
        // The trial does not need to be active or in the VERDICT phase.
        if (verdict == null || verdict == Verdict.PENDING) return;
        this.verdict = verdict;
        this.verdictTime = System.currentTimeMillis();
        // For example, GUILTY with 2 days gives 48000 ticks. NOT_GUILTY or DISMISSED ignore the
        // days and give 0.
        this.sentenceTicks = verdict == Verdict.GUILTY ? safeSentenceTicks(sentenceDays) : 0;
        this.status = CaseStatus.CLOSED;
    }
    
    /**
     * Dismiss the case and close it
     */
    public void dismiss() {
        // Runs unconditionally: it overwrites any earlier verdict and clears a pending hold's
        // GUILTY. It leaves sentenceTicks and the owner-confirmation fields untouched.
        this.verdict = Verdict.DISMISSED;
        this.status = CaseStatus.CLOSED;
        this.verdictTime = System.currentTimeMillis();
    }
    
    /**
     * Serialize to NBT
     */
    public CompoundTag save() {
        // Null strings are written as empty strings, and a null crime type is written as ordinal
        // 0. Status and verdict are written by ordinal and are expected to be non-null, which the
        // constructor ensures.
        CompoundTag tag = new CompoundTag();
        tag.putUUID("caseId", caseId);
        tag.putLong("filedTime", filedTime);
        // Optional ids are written only when set. Each participant name is stored only together
        // with its id, so a name without an id is lost on save.
        if (defendantUUID != null) tag.putUUID("defendantUUID", defendantUUID);
        tag.putString("defendantName", defendantName != null ? defendantName : "");
        tag.putInt("crimeType", crimeType != null ? crimeType.ordinal() : 0);
        tag.putString("crimeDescription", crimeDescription != null ? crimeDescription : "");
        tag.putLong("crimeTime", crimeTime);
        tag.putString("crimeLocation", crimeLocation != null ? crimeLocation : "");
        tag.putInt("status", status.ordinal());
        tag.putInt("verdict", verdict.ordinal());
        tag.putInt("sentenceTicks", sentenceTicks);
        if (judgeId != null) {
            tag.putUUID("judgeId", judgeId);
            tag.putString("judgeName", judgeName != null ? judgeName : "");
        }
        if (prosecutorId != null) {
            tag.putUUID("prosecutorId", prosecutorId);
            tag.putString("prosecutorName", prosecutorName != null ? prosecutorName : "");
        }
        if (defenseId != null) {
            tag.putUUID("defenseId", defenseId);
            tag.putString("defenseName", defenseName != null ? defenseName : "");
        }
        tag.putLong("scheduledTrialTime", scheduledTrialTime);
        tag.putLong("trialStartTime", trialStartTime);
        tag.putLong("verdictTime", verdictTime);
        tag.putInt("trialPhase", trialPhase);
        // defendantEntityId is session-scoped and not persisted; only
        // the stable UUID above survives a restart.
        tag.putLong("courtPos", courtPos);
        tag.putString("courtDimension", courtDimension);
        tag.putBoolean("playerDefendant", playerDefendant);
        // Structured paragraph/charge linkage
        if (paragraphId != null) tag.putUUID("paragraphId", paragraphId);
        if (chargeLabel != null) tag.putString("chargeLabel", chargeLabel);
        if (cityOwnerUUID != null) tag.putUUID("cityOwnerUUID", cityOwnerUUID);
        if (defenseStatement != null) tag.putString("defenseStatement", defenseStatement);
        // These are written unconditionally, unlike the optional linkage keys above.
        tag.putBoolean("awaitingOwnerConfirmation", awaitingOwnerConfirmation);
        tag.putInt("pendingPrisonDays", pendingPrisonDays);
        tag.putLong("pendingFine", pendingFine);
        tag.putBoolean("pendingDeath", pendingDeath);
        return tag;
    }
    
    /**
     * Load from NBT
     */
    public static CityCourtCase load(CompoundTag tag) {
        // Starts from a default case, so fields whose keys are optional keep their constructor or
        // field defaults when the tag lacks them.
        CityCourtCase c = new CityCourtCase();
        c.caseId = tag.getUUID("caseId");
        c.filedTime = tag.getLong("filedTime");
        if (tag.contains("defendantUUID")) c.defendantUUID = tag.getUUID("defendantUUID");
        // The transient runtime entity id starts zeroed after loading.
        c.defendantEntityId = 0;
        c.defendantName = tag.getString("defendantName");
        // safeEnum maps out-of-range ordinals to a fallback. For example, a stored crimeType of 7
        // with only 4 constants loads as THEFT, and a bad status loads as AWAITING_TRIAL.
        c.crimeType = safeEnum(CrimeType.values(), tag.getInt("crimeType"), CrimeType.THEFT);
        c.crimeDescription = tag.getString("crimeDescription");
        c.crimeTime = tag.getLong("crimeTime");
        c.crimeLocation = tag.getString("crimeLocation");
        c.status = safeEnum(CaseStatus.values(), tag.getInt("status"), CaseStatus.AWAITING_TRIAL);
        c.verdict = safeEnum(Verdict.values(), tag.getInt("verdict"), Verdict.PENDING);
        c.sentenceTicks = tag.getInt("sentenceTicks");
        if (tag.contains("judgeId")) {
            c.judgeId = tag.getUUID("judgeId");
            c.judgeName = tag.getString("judgeName");
        }
        if (tag.contains("prosecutorId")) {
            c.prosecutorId = tag.getUUID("prosecutorId");
            c.prosecutorName = tag.getString("prosecutorName");
        }
        if (tag.contains("defenseId")) {
            c.defenseId = tag.getUUID("defenseId");
            c.defenseName = tag.getString("defenseName");
        }
        c.scheduledTrialTime = tag.getLong("scheduledTrialTime");
        c.trialStartTime = tag.getLong("trialStartTime");
        c.verdictTime = tag.getLong("verdictTime");
        c.trialPhase = tag.getInt("trialPhase");
        c.courtPos = tag.getLong("courtPos");
        // Goes through setCourtDimension, so courtPos must already be loaded. An
        // IllegalArgumentException keeps the default overworld instead of failing the whole load.
        if (tag.contains("courtDimension")) {
            try { c.setCourtDimension(tag.getString("courtDimension")); }
            catch (IllegalArgumentException ignored) {}
        }
        // Tags without this key load as not a player defendant.
        if (tag.contains("playerDefendant")) c.playerDefendant = tag.getBoolean("playerDefendant");
        // Structured paragraph/charge linkage
        if (tag.hasUUID("paragraphId")) c.paragraphId = tag.getUUID("paragraphId");
        if (tag.contains("chargeLabel")) c.chargeLabel = tag.getString("chargeLabel");
        if (tag.hasUUID("cityOwnerUUID")) c.cityOwnerUUID = tag.getUUID("cityOwnerUUID");
        if (tag.contains("defenseStatement")) c.defenseStatement = tag.getString("defenseStatement");
        // Owner-confirmation state.
        c.awaitingOwnerConfirmation = tag.getBoolean("awaitingOwnerConfirmation");
        c.pendingPrisonDays = tag.getInt("pendingPrisonDays");
        c.pendingFine = tag.getLong("pendingFine");
        c.pendingDeath = tag.getBoolean("pendingDeath");
        return c;
    }

    /**
     * The multiplication is done in long to avoid int overflow, and the result is clamped into int
     * range. For example, -1 day gives 0 ticks, 3 days gives 72000, and 100000 days would give
     * 2400000000, which is capped at 2147483647.
     */
    private static int safeSentenceTicks(int sentenceDays) {
        long ticks = Math.max(0L, (long) sentenceDays) * 24000L;
        return (int) Math.min(Integer.MAX_VALUE, ticks);
    }

    private static <E extends Enum<E>> E safeEnum(E[] values, int ordinal, E fallback) {
        // Any negative or too-large ordinal returns the fallback instead of throwing
        // ArrayIndexOutOfBoundsException.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }
}
