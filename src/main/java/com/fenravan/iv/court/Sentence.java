/*
 * Models one court judgment against a player as a mutable record that can hold a prison term, a
 * fine and a death sentence at the same time. Each of these parts is switched on by its own
 * has-flag, not by the type field. The factory and add methods fill in the parts. The prison
 * timer, the fine payment paths, executeDeathSentence, pardon and completeSentence then move the
 * status from PENDING through ACTIVE to a final SERVED, EXECUTED or PARDONED. Prison and
 * installment timing uses world ticks at 24000 per day, while sentenceTime and executionTime hold
 * wall-clock milliseconds. save and load carry the whole state through an NBT CompoundTag, storing
 * every enum by its ordinal.
 */
package com.fenravan.iv.court;

import com.fenravan.iv.prison.CustodyRules;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Repräsentiert ein Urteil - Strafe für einen verurteilten Spieler.
 */
public class Sentence {
    
    /**
     * Art der Strafe.
     */
    public enum SentenceType {
        /**
         * The constants carry German display names and descriptions for presentation. No logic in
         * this class branches on the type; it reads the has-flags instead, and every add method
         * switches the type to COMBINED.
         */
        PRISON("Gefängnis", "Der Verurteilte muss X Tage im Gefängnis verbringen"),
        FINE("Geldstrafe", "Dem Verurteilten wird V abgezogen"),
        DEATH("Todesstrafe", "Der Verurteilte wird öffentlich hingerichtet"),
        COMBINED("Kombinierte Strafe", "Mehrere Strafen kombiniert");
        
        private final String displayName;
        private final String description;
        
        SentenceType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    /**
     * Status der Strafe.
     */
    public enum SentenceStatus {
        /**
         * The constructor sets PENDING. A started prison term or an installment plan sets ACTIVE,
         * and the completion paths set the last three. Ordinals are saved, so reordering these
         * constants changes what stored sentences load as.
         */
        PENDING("Ausstehend"),
        ACTIVE("Aktiv"),
        SERVED("Verbüßt"),
        EXECUTED("Vollstreckt"),
        PARDONED("Begnadigt");
        
        private final String displayName;
        
        SentenceStatus(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() { return displayName; }
    }
    
    /**
     * Empfänger der Geldstrafe.
     */
    public enum FineRecipient {
        /**
         * getFormattedDescription shows any value other than PLAINTIFF, including null, as a fine
         * going to the court.
         */
        COURT("Gericht", "Die Geldstrafe geht an das Allianz-Gericht"),
        PLAINTIFF("Kläger", "Die Geldstrafe geht an den Kläger als Entschädigung");
        
        private final String displayName;
        private final String description;
        
        FineRecipient(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    /**
     * Zahlungsmodus für Geldstrafen.
     */
    public enum FinePaymentMode {
        /**
         * IMMEDIATE is the field default; payInstallment and isInstallmentDue only act when the
         * mode is INSTALLMENT.
         */
        IMMEDIATE("Sofortzahlung", "Der gesamte Betrag wird sofort abgezogen"),
        INSTALLMENT("Ratenzahlung", "Der Betrag wird in Raten gezahlt");
        
        private final String displayName;
        private final String description;
        
        FinePaymentMode(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    /**
     * Hinrichtungsmethode für Todesstrafen.
     */
    public enum ExecutionMethod {
        /**
         * HACKBLOCK is the fallback wherever a null method is passed or a stored ordinal is out of
         * range.
         */
        HACKBLOCK("Hackblock", "Hinrichtungsblock"),
        GALLOWS("Galgen", "Galgen"),
        GUILLOTINE("Guillotine", "Guillotine");
        
        private final String displayName;
        private final String siteName;
        
        ExecutionMethod(String displayName, String siteName) {
            this.displayName = displayName;
            this.siteName = siteName;
        }
        
        public String getDisplayName() { return displayName; }
        public String getSiteName() { return siteName; }
    }
    
    // ========== STRAF-DATEN ==========
    
    private UUID sentenceId;            // Eindeutige ID der Strafe
    /**
     * caseId and convictId may be null; save then omits their keys and load leaves them null.
     */
    private UUID caseId;                // Zugehöriger Fall
    private UUID convictId;             // Verurteilter Spieler
    private String convictName;         // Name des Verurteilten
    
    private SentenceType type;          // Art der Strafe
    private SentenceStatus status;      // Status der Strafe
    
    // Gefängnis
    private int prisonDays;             // Anzahl der Tage im Gefängnis
    private long prisonStartTime;       // Startzeit der Haft (Welt-Zeit)
    /**
     * Both are world ticks, written only by startPrisonSentenceWithEnd or load. An end tick of
     * zero or below means the term never started, and the completion and remaining-time methods
     * rely on that.
     */
    private long prisonEndTime;         // Endzeit der Haft
    /**
     * Kept apart from status because status can stay ACTIVE after the term ends while a fine is
     * unpaid or a death sentence is pending. payFine and payInstallment read this flag to decide
     * whether to mark SERVED.
     */
    private boolean prisonComponentServed; // Gefängnisteil serviert, Vollzug bleibt offen
    private boolean isAlliancePrison;   // Allianz-Gefängnis oder Stadt-Gefängnis
    
    // Geldstrafe
    private long fineAmount;            // Strafbetrag in V
    /**
     * Recipient and recipientId are stored as given; nothing in this class ties recipientId to
     * PLAINTIFF.
     */
    private FineRecipient fineRecipient;// Empfänger der Geldstrafe
    private UUID recipientId;           // ID des Empfängers (bei PLAINTIFF)
    private boolean finePaid;           // Wurde die Geldstrafe gezahlt?
    
    // Zahlungsmodus für Geldstrafen
    private FinePaymentMode finePaymentMode = FinePaymentMode.IMMEDIATE; // Zahlungsmodus
    /**
     * These are filled by the two payment setup methods, by the raw setters or by load.
     * nextInstallmentDue is a world tick, and totalPaidAmount grows by installmentAmount with each
     * booked rate.
     */
    private int installmentCount;        // Anzahl der Raten (bei INSTALLMENT)
    private long installmentAmount;      // Betrag pro Rate
    private int installmentsPaid;        // Anzahl bezahlter Raten
    private int installmentIntervalDays; // Tage zwischen Raten (bei INSTALLMENT)
    private long nextInstallmentDue;     // Nächstes Fälligkeitsdatum einer Rate
    private long totalPaidAmount;        // Bisher gezahlter Gesamtbetrag
    
    // Todesstrafe
    private boolean isPublicExecution;  // Öffentliche Hinrichtung?
    /**
     * Set in wall-clock milliseconds by executeDeathSentence, unlike the tick-based prison fields.
     * The calendar fields below are written only through setExecutionDate and load.
     */
    private long executionTime;         // Hinrichtungszeitpunkt
    private boolean executed;           // Wurde die Strafe vollstreckt?
    private int executionYear;          // Hinrichtungsjahr (für Vollstreckungsauftrag)
    private int executionMonth;         // Hinrichtungsmonat
    private int executionDay;           // Hinrichtungstag
    /**
     * Set from outside through setAwaitingExecution and cleared by executeDeathSentence.
     */
    private boolean awaitingExecution;   // Wartet auf Vollstreckung
    private ExecutionMethod executionMethod = ExecutionMethod.HACKBLOCK; // Hinrichtungsmethode
    /**
     * Long.MIN_VALUE marks that no site is set; any other value is a BlockPos packed with asLong.
     */
    private long executionSitePos = Long.MIN_VALUE; // Position des Exekutionsplatzes
    
    // Kombination
    private boolean hasPrisonSentence;  // Hat Gefängnisstrafe
    /**
     * These flags decide which parts the completion checks wait for and which parts the
     * description lists. They change independently of the type field.
     */
    private boolean hasFineSentence;    // Hat Geldstrafe
    private boolean hasDeathSentence;   // Hat Todesstrafe
    
    // ========== METADATEN ==========
    
    private long sentenceTime;          // Zeitpunkt des Urteilsspruchs
    /**
     * judgeId and judgeName are only set together, through setJudge.
     */
    private UUID judgeId;               // Richter/Vollstreckungsbeamter
    private String judgeName;
    private String sentenceReason;      // Begründung des Urteils
    
    // ========== KONSTRUKTOREN ==========
    
    public Sentence() {
        // Each new sentence gets a random id, PENDING status and a wall-clock sentenceTime; load
        // later replaces the id and the time with stored values.
        this.sentenceId = UUID.randomUUID();
        this.status = SentenceStatus.PENDING;
        this.sentenceTime = System.currentTimeMillis();
        this.isPublicExecution = true; // Standard: Öffentliche Hinrichtung
    }
    
    public Sentence(UUID caseId, UUID convictId, String convictName, SentenceType type) {
        this();
        this.caseId = caseId;
        this.convictId = convictId;
        this.convictName = convictName;
        this.type = type;
    }
    
    // ========== FACTORY-METHODEN ==========
    
    public static Sentence createPrisonSentence(UUID caseId, UUID convictId, String convictName,
                                                 int days, boolean isAlliancePrison) {
        // Only the prison fields and the flag are filled here. The term does not run until
        // startPrisonSentence is given a world time.
        Sentence sentence = new Sentence(caseId, convictId, convictName, SentenceType.PRISON);
        sentence.prisonDays = days;
        sentence.isAlliancePrison = isAlliancePrison;
        sentence.hasPrisonSentence = true;
        return sentence;
    }
    
    public static Sentence createFineSentence(UUID caseId, UUID convictId, String convictName,
                                               long amount, FineRecipient recipient, UUID recipientId) {
        Sentence sentence = new Sentence(caseId, convictId, convictName, SentenceType.FINE);
        sentence.fineAmount = amount;
        sentence.fineRecipient = recipient;
        sentence.recipientId = recipientId;
        sentence.hasFineSentence = true;
        return sentence;
    }
    
    public static Sentence createDeathSentence(UUID caseId, UUID convictId, String convictName,
                                                boolean isPublic) {
        // Delegates with HACKBLOCK, so this overload gives the same result as passing that method
        // explicitly.
        return createDeathSentence(caseId, convictId, convictName, isPublic,
            ExecutionMethod.HACKBLOCK);
    }

    public static Sentence createDeathSentence(UUID caseId, UUID convictId, String convictName,
                                                boolean isPublic, ExecutionMethod method) {
        Sentence sentence = new Sentence(caseId, convictId, convictName, SentenceType.DEATH);
        sentence.isPublicExecution = isPublic;
        sentence.hasDeathSentence = true;
        sentence.executionMethod = method != null ? method : ExecutionMethod.HACKBLOCK;
        return sentence;
    }
    
    public static Sentence createCombinedSentence(UUID caseId, UUID convictId, String convictName) {
        // Starts with no has-flag set, so until an add method runs, isPrisonSentenceComplete
        // returns true and payFine would mark the sentence SERVED.
        return new Sentence(caseId, convictId, convictName, SentenceType.COMBINED);
    }
    
    // ========== METHODEN ==========
    
    /**
     * Fügt eine Gefängnisstrafe hinzu.
     */
    public Sentence addPrisonSentence(int days, boolean isAlliancePrison) {
        // Switches the type to COMBINED even when this is the only part, and overwrites any
        // earlier prison values. Returning this allows chaining, such as
        // createCombinedSentence(...).addPrisonSentence(5, true).addFineSentence(...).
        this.type = SentenceType.COMBINED;
        this.prisonDays = days;
        this.isAlliancePrison = isAlliancePrison;
        this.hasPrisonSentence = true;
        return this;
    }
    
    /**
     * Fügt eine Geldstrafe hinzu.
     */
    public Sentence addFineSentence(long amount, FineRecipient recipient, UUID recipientId) {
        // Overwrites an earlier fine. installmentAmount is not recomputed here, so a payment plan
        // has to be set up after this call.
        this.type = SentenceType.COMBINED;
        this.fineAmount = amount;
        this.fineRecipient = recipient;
        this.recipientId = recipientId;
        this.hasFineSentence = true;
        return this;
    }
    
    /**
     * Fügt eine Todesstrafe hinzu.
     */
    public Sentence addDeathSentence(boolean isPublic) {
        // Delegates with HACKBLOCK; the two-argument version also maps a null method to HACKBLOCK.
        return addDeathSentence(isPublic, ExecutionMethod.HACKBLOCK);
    }

    public Sentence addDeathSentence(boolean isPublic, ExecutionMethod method) {
        this.type = SentenceType.COMBINED;
        this.isPublicExecution = isPublic;
        this.hasDeathSentence = true;
        this.executionMethod = method != null ? method : ExecutionMethod.HACKBLOCK;
        return this;
    }
    
    /**
     * Startet die Gefängnisstrafe.
     */
    public void startPrisonSentence(long currentTime) {
        // Converts days to ticks in long arithmetic because of the L suffix, so large day counts
        // do not overflow int; 3 days give 72000 ticks. CustodyRules.endTime turns this into the
        // end tick that is passed on.
        startPrisonSentenceWithEnd(currentTime,
            CustodyRules.endTime(currentTime, prisonDays * 24000L));
    }

    public void startPrisonSentenceWithEnd(long currentTime, long endTime) {
        // Starts the term at most once. The call does nothing if an end tick was already set, if
        // the prison part is missing or has zero days, if the status is final, or if the end is
        // not after currentTime. For example, with prisonDays 3 at tick 1000 and end 73000, the
        // first call sets ACTIVE; a second call sees prisonEndTime 73000 and changes nothing.
        if (hasPrisonSentence && prisonDays > 0 && prisonEndTime <= 0
                && status != SentenceStatus.SERVED && status != SentenceStatus.EXECUTED
                && status != SentenceStatus.PARDONED && endTime > currentTime) {
            this.prisonStartTime = currentTime;
            this.prisonEndTime = endTime;
            this.status = SentenceStatus.ACTIVE;
        }
    }

    /**
     * Markiert den Gefängnisteil als serviert, sobald die Haftzeit abgelaufen ist.
     */
    public void completePrisonComponent(long currentTime) {
        // Nothing happens until the term has been started and its end tick reached.
        if (!hasPrisonSentence || prisonEndTime <= 0 || currentTime < prisonEndTime) {
            return;
        }
        // A pardoned or executed sentence keeps its final status, and its prison part is not
        // marked as served.
        if (status == SentenceStatus.PARDONED || status == SentenceStatus.EXECUTED) {
            return;
        }
        prisonComponentServed = true;
        // Marks SERVED only when no other part is open. With an unpaid fine, or any death
        // sentence, the status stays as it is for payFine or executeDeathSentence to settle later.
        if ((!hasFineSentence || finePaid) && !hasDeathSentence) {
            status = SentenceStatus.SERVED;
        }
    }

    /**
     * Prüft, ob die Gefängnisstrafe abgelaufen ist. Eine nie gestartete Haft ist
     * nicht automatisch vollzogen; nur echte Welt-Zeit darf den Ablauf auslösen.
     */
    public boolean isPrisonSentenceComplete(long currentTime) {
        // A sentence without a prison part counts as complete, so callers can check every sentence
        // the same way.
        if (!hasPrisonSentence) {
            return true;
        }
        // A term that never started (end tick zero) returns false at any time.
        return prisonEndTime > 0 && currentTime >= prisonEndTime;
    }

    public long getRemainingPrisonTicks(long currentTime) {
        // Returns zero when there is no prison part or the term has not started. After the end,
        // the difference is clamped to zero instead of going negative.
        if (!hasPrisonSentence || prisonEndTime == 0) {
            return 0L;
        }
        return Math.max(0L, prisonEndTime - currentTime);
    }

    public int getRemainingPrisonDays(long currentTime) {
        // Integer division truncates: 30000 remaining ticks give 1 day and 23999 give 0, so the
        // last partial day reads as zero.
        return (int) (getRemainingPrisonTicks(currentTime) / 24000L);
    }
    
    /**
     * Markiert die Geldstrafe als vollständig gezahlt.
     */
    public void payFine() {
        // Settles the whole fine at once in either payment mode. The paid total becomes the full
        // amount, and the paid count becomes installmentCount, or 1 when no plan was set up.
        this.finePaid = true;
        this.totalPaidAmount = fineAmount;
        this.installmentsPaid = installmentCount > 0 ? installmentCount : 1;
        
        // Prüfen ob alle Strafen vollzogen sind
        if ((!hasPrisonSentence || prisonComponentServed) && !hasDeathSentence) {
            // Uses the same rule as completePrisonComponent: the prison part must be served or
            // absent, and there must be no death sentence.
            status = SentenceStatus.SERVED;
        }
    }
    
    /**
     * Setzt die Ratenzahlung für diese Geldstrafe auf.
     * @param installments Anzahl der Raten
     * @param intervalDays Tage zwischen Raten
     * @param currentTime Aktuelle Welt-Zeit
     */
    public void setupInstallmentPayment(int installments, int intervalDays, long currentTime) {
        this.finePaymentMode = FinePaymentMode.INSTALLMENT;
        // Values below 1 become 1, so a fine of 1000 with 0 installments becomes one rate of 1000.
        this.installmentCount = Math.max(1, installments);
        this.installmentIntervalDays = Math.max(1, intervalDays);
        // Integer division rounds down: 1000 over 3 installments gives 333 per rate.
        this.installmentAmount = fineAmount / installmentCount;
        this.installmentsPaid = 0;
        this.totalPaidAmount = 0;
        // With intervalDays 2 at tick 10000, the first rate falls due at tick 58000.
        this.nextInstallmentDue = currentTime + (intervalDays * 24000L); // Erste Rate nach Intervall fällig
        // Sets ACTIVE unconditionally, replacing whatever status was there before.
        this.status = SentenceStatus.ACTIVE;
    }
    
    /**
     * Setzt Sofortzahlungsmodus auf.
     */
    public void setupImmediatePayment() {
        // Leaves status and the paid counters unchanged. The count of 1 means payFine later
        // records one paid installment.
        this.finePaymentMode = FinePaymentMode.IMMEDIATE;
        this.installmentCount = 1;
        this.installmentAmount = fineAmount;
        this.installmentIntervalDays = 0;
    }
    
    /**
     * Zahlt eine Rate der Geldstrafe.
     * @param currentTime Aktuelle Welt-Zeit
     * @return true wenn Rate verbucht wurde
     */
    public boolean payInstallment(long currentTime) {
        // Rejects calls outside installment mode and after the last rate, so extra calls return
        // false without changing any totals.
        if (finePaymentMode != FinePaymentMode.INSTALLMENT) {
            return false;
        }
        if (installmentsPaid >= installmentCount) {
            return false; // Bereits alle Raten bezahlt
        }
        
        // Each accepted call books exactly one rate, early or late, without consulting
        // isInstallmentDue. The next due tick counts from the payment time, not from the previous
        // due tick: with an interval of 2 days, paying at tick 100000 makes the next rate due at
        // 148000.
        installmentsPaid++;
        totalPaidAmount += installmentAmount;
        
        // The last rate sets finePaid and applies the same SERVED rule as payFine.
        if (installmentsPaid >= installmentCount) {
            finePaid = true;
            // Prüfen ob alle Strafen vollzogen sind
            if ((!hasPrisonSentence || prisonComponentServed) && !hasDeathSentence) {
                status = SentenceStatus.SERVED;
            }
        } else {
            // Nächste Rate fällig setzen
            nextInstallmentDue = currentTime + (installmentIntervalDays * 24000L);
        }
        
        return true;
    }
    
    /**
     * Prüft ob eine Rate fällig ist.
     * @param currentTime Aktuelle Welt-Zeit
     * @return true wenn Rate fällig
     */
    public boolean isInstallmentDue(long currentTime) {
        if (finePaymentMode != FinePaymentMode.INSTALLMENT) {
            return false;
        }
        if (finePaid) {
            return false;
        }
        // Also true for every tick after the due tick, so an overdue rate stays due until
        // payInstallment moves the date forward.
        return currentTime >= nextInstallmentDue;
    }
    
    /**
     * Gibt den verbleibenden Betrag zurück.
     */
    public long getRemainingFineAmount() {
        // Clamped at zero; before any payment it equals the fine amount.
        return Math.max(0L, fineAmount - totalPaidAmount);
    }
    
    /**
     * Gibt die verbleibende Anzahl an Raten zurück.
     */
    public int getRemainingInstallments() {
        // With no plan set up both counts are 0, so this returns 0; after payFine it is also 0.
        return Math.max(0, installmentCount - installmentsPaid);
    }
    
    /**
     * Markiert die Todesstrafe als vollstreckt.
     */
    public void executeDeathSentence() {
        // Ends the sentence as EXECUTED whatever prison or fine parts are still open.
        this.executed = true;
        this.awaitingExecution = false;
        this.executionTime = System.currentTimeMillis();
        this.status = SentenceStatus.EXECUTED;
    }
    
    /**
     * Markiert die Strafe als verbüßt/abgeschlossen.
     */
    public void completeSentence() {
        // Forces SERVED without checking the parts or the current status, replacing even EXECUTED
        // or PARDONED.
        this.status = SentenceStatus.SERVED;
    }
    
    /**
     * Begnadigt den Verurteilten.
     */
    public void pardon() {
        // Sets PARDONED unconditionally. The prison start and completion methods then ignore the
        // sentence, but payFine and payInstallment can still switch it to SERVED.
        this.status = SentenceStatus.PARDONED;
    }
    
    // ========== GETTER ==========
    
    public UUID getSentenceId() { return sentenceId; }
    public UUID getCaseId() { return caseId; }
    public UUID getConvictId() { return convictId; }
    public String getConvictName() { return convictName; }
    public SentenceType getType() { return type; }
    public SentenceStatus getStatus() { return status; }
    public int getPrisonDays() { return prisonDays; }
    public long getPrisonStartTime() { return prisonStartTime; }
    public long getPrisonEndTime() { return prisonEndTime; }
    public boolean isAlliancePrison() { return isAlliancePrison; }
    public long getFineAmount() { return fineAmount; }
    public FineRecipient getFineRecipient() { return fineRecipient; }
    public UUID getRecipientId() { return recipientId; }
    public boolean isFinePaid() { return finePaid; }
    public FinePaymentMode getFinePaymentMode() { return finePaymentMode; }
    public int getInstallmentCount() { return installmentCount; }
    public long getInstallmentAmount() { return installmentAmount; }
    public int getInstallmentsPaid() { return installmentsPaid; }
    public int getInstallmentIntervalDays() { return installmentIntervalDays; }
    public long getNextInstallmentDue() { return nextInstallmentDue; }
    public long getTotalPaidAmount() { return totalPaidAmount; }
    public boolean isPublicExecution() { return isPublicExecution; }
    public long getExecutionTime() { return executionTime; }
    public boolean isExecuted() { return executed; }
    public int getExecutionYear() { return executionYear; }
    public int getExecutionMonth() { return executionMonth; }
    public int getExecutionDay() { return executionDay; }
    public boolean isAwaitingExecution() { return awaitingExecution; }
    public ExecutionMethod getExecutionMethod() {
        // Never returns null, so save and getFormattedDescription can rely on a value.
        return executionMethod != null ? executionMethod : ExecutionMethod.HACKBLOCK;
    }
    public boolean hasExecutionSitePos() { return executionSitePos != Long.MIN_VALUE; }
    public BlockPos getExecutionSitePos() {
        // Returns null when no site is set; otherwise it unpacks the long stored by
        // setExecutionSitePos.
        return hasExecutionSitePos() ? BlockPos.of(executionSitePos) : null;
    }
    public boolean hasPrisonSentence() { return hasPrisonSentence; }
    public boolean hasFineSentence() { return hasFineSentence; }
    public boolean hasDeathSentence() { return hasDeathSentence; }
    public long getSentenceTime() { return sentenceTime; }
    public UUID getJudgeId() { return judgeId; }
    public String getJudgeName() { return judgeName; }
    public String getSentenceReason() { return sentenceReason; }
    
    // ========== SETTER ==========
    
    public void setJudge(UUID judgeId, String judgeName) {
        this.judgeId = judgeId;
        this.judgeName = judgeName;
    }
    
    public void setSentenceReason(String reason) {
        this.sentenceReason = reason;
    }
    
    /**
     * Changes only the day count; a term that has already started keeps its prisonEndTime.
     */
    public void setPrisonDays(int days) {
        this.prisonDays = days;
    }
    
    public void setAlliancePrison(boolean allianceprison) {
        this.isAlliancePrison = allianceprison;
    }
    
    /**
     * The rate is derived only in the two payment setup methods, so changing the amount after
     * setup leaves installmentAmount as it was.
     */
    public void setFineAmount(long amount) {
        this.fineAmount = amount;
    }
    
    public void setFineRecipient(FineRecipient recipient) {
        this.fineRecipient = recipient;
    }
    
    public void setRecipientId(UUID recipientId) {
        this.recipientId = recipientId;
    }
    
    public void setFinePaymentMode(FinePaymentMode mode) {
        this.finePaymentMode = mode;
    }
    
    /**
     * Does not recompute installmentAmount. A count of 0 makes payFine record one paid
     * installment.
     */
    public void setInstallmentCount(int count) {
        this.installmentCount = count;
    }
    
    public void setInstallmentIntervalDays(int days) {
        this.installmentIntervalDays = days;
    }
    
    public void setPublicExecution(boolean publicExecution) {
        this.isPublicExecution = publicExecution;
    }
    
    /**
     * Stored as given with no range check, and kept apart from executionTime.
     */
    public void setExecutionDate(int year, int month, int day) {
        this.executionYear = year;
        this.executionMonth = month;
        this.executionDay = day;
    }
    
    public void setAwaitingExecution(boolean awaiting) {
        this.awaitingExecution = awaiting;
    }

    public void setExecutionMethod(ExecutionMethod method) {
        this.executionMethod = method != null ? method : ExecutionMethod.HACKBLOCK;
    }

    public void setExecutionSitePos(BlockPos pos) {
        // A null position clears the site by restoring the Long.MIN_VALUE marker.
        this.executionSitePos = pos != null ? pos.asLong() : Long.MIN_VALUE;
    }
    
    /**
     * The has-setters change which parts the completion checks wait for, without touching those
     * parts' data.
     */
    public void setHasPrisonSentence(boolean has) {
        this.hasPrisonSentence = has;
    }
    
    public void setHasFineSentence(boolean has) {
        this.hasFineSentence = has;
    }
    
    public void setHasDeathSentence(boolean has) {
        this.hasDeathSentence = has;
    }
    
    // ========== UTILITY ==========
    
    /**
     * Gibt eine formatierte Strafbeschreibung zurück.
     */
    public String getFormattedDescription() {
        // Lists the parts in the order prison, fine, death, joined by plus signs. For example, 5
        // days of alliance prison and a 200 V court fine give "5 Tage Allianz-Gefängnis + 200V
        // Geldstrafe (an Gericht)".
        StringBuilder sb = new StringBuilder();
        
        if (hasPrisonSentence) {
            sb.append(prisonDays).append(" Tage ");
            sb.append(isAlliancePrison ? "Allianz-Gefängnis" : "Stadt-Gefängnis");
        }
        
        if (hasFineSentence) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append(fineAmount).append("V Geldstrafe");
            if (fineRecipient == FineRecipient.PLAINTIFF) {
                sb.append(" (an Kläger)");
            } else {
                sb.append(" (an Gericht)");
            }
            // The rate suffix appears only for an installment plan with more than one rate, such
            // as " [3 Raten à 333V]".
            if (finePaymentMode == FinePaymentMode.INSTALLMENT && installmentCount > 1) {
                sb.append(" [").append(installmentCount).append(" Raten à ").append(installmentAmount).append("V]");
            }
        }
        
        if (hasDeathSentence) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append(isPublicExecution ? "Öffentliche Hinrichtung" : "Todesstrafe");
        }
        
        // A public death sentence with the default method ends in "Öffentliche Hinrichtung
        // (Hackblock)".
        if (hasDeathSentence) {
            sb.append(" (").append(getExecutionMethod().getDisplayName()).append(")");
        }
        
        return sb.toString();
    }
    
    // ========== NBT ==========
    
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        
        tag.putUUID("SentenceId", sentenceId);
        // Nullable UUIDs are written only when present, and nullable strings are written as empty.
        // load therefore returns missing UUIDs as null and missing strings as empty.
        if (caseId != null) tag.putUUID("CaseId", caseId);
        if (convictId != null) tag.putUUID("ConvictId", convictId);
        tag.putString("ConvictName", convictName != null ? convictName : "");
        
        // Enums are written as ordinals, which ties saved data to the constant order; load maps
        // unknown ordinals to defaults through safeEnum.
        tag.putInt("Type", type.ordinal());
        tag.putInt("Status", status.ordinal());
        
        // Gefängnis
        tag.putInt("PrisonDays", prisonDays);
        tag.putLong("PrisonStartTime", prisonStartTime);
        tag.putLong("PrisonEndTime", prisonEndTime);
        tag.putBoolean("PrisonComponentServed", prisonComponentServed);
        tag.putBoolean("IsAlliancePrison", isAlliancePrison);
        
        // Geldstrafe
        tag.putLong("FineAmount", fineAmount);
        if (fineRecipient != null) tag.putInt("FineRecipient", fineRecipient.ordinal());
        if (recipientId != null) tag.putUUID("RecipientId", recipientId);
        tag.putBoolean("FinePaid", finePaid);
        
        // Zahlungsmodus
        tag.putInt("FinePaymentMode", finePaymentMode.ordinal());
        tag.putInt("InstallmentCount", installmentCount);
        tag.putLong("InstallmentAmount", installmentAmount);
        tag.putInt("InstallmentsPaid", installmentsPaid);
        tag.putInt("InstallmentIntervalDays", installmentIntervalDays);
        tag.putLong("NextInstallmentDue", nextInstallmentDue);
        tag.putLong("TotalPaidAmount", totalPaidAmount);
        
        // Todesstrafe
        tag.putBoolean("IsPublicExecution", isPublicExecution);
        tag.putLong("ExecutionTime", executionTime);
        tag.putBoolean("Executed", executed);
        tag.putInt("ExecutionYear", executionYear);
        tag.putInt("ExecutionMonth", executionMonth);
        tag.putInt("ExecutionDay", executionDay);
        tag.putBoolean("AwaitingExecution", awaitingExecution);
        tag.putInt("ExecutionMethod", getExecutionMethod().ordinal());
        // The site key is left out when no site is set, and load treats its absence as the
        // Long.MIN_VALUE marker.
        if (hasExecutionSitePos()) tag.putLong("ExecutionSitePos", executionSitePos);
        
        // Kombination
        tag.putBoolean("HasPrisonSentence", hasPrisonSentence);
        tag.putBoolean("HasFineSentence", hasFineSentence);
        tag.putBoolean("HasDeathSentence", hasDeathSentence);
        
        // Metadaten
        tag.putLong("SentenceTime", sentenceTime);
        if (judgeId != null) tag.putUUID("JudgeId", judgeId);
        tag.putString("JudgeName", judgeName != null ? judgeName : "");
        tag.putString("SentenceReason", sentenceReason != null ? sentenceReason : "");
        
        return tag;
    }
    
    public static Sentence load(CompoundTag tag) {
        // Starts from the default constructor, then overwrites its random id and time with the
        // stored ones. Missing keys read as zero, false or empty through the CompoundTag getters,
        // so a tag without IsPublicExecution loads as a non-public execution.
        Sentence sentence = new Sentence();
        
        sentence.sentenceId = tag.getUUID("SentenceId");
        if (tag.contains("CaseId")) sentence.caseId = tag.getUUID("CaseId");
        if (tag.contains("ConvictId")) sentence.convictId = tag.getUUID("ConvictId");
        sentence.convictName = tag.getString("ConvictName");
        
        // Out-of-range ordinals fall back to COMBINED and PENDING instead of throwing.
        sentence.type = safeEnum(SentenceType.values(), tag.getInt("Type"), SentenceType.COMBINED);
        sentence.status = safeEnum(SentenceStatus.values(), tag.getInt("Status"), SentenceStatus.PENDING);
        
        // Gefängnis
        sentence.prisonDays = tag.getInt("PrisonDays");
        sentence.prisonStartTime = tag.getLong("PrisonStartTime");
        sentence.prisonEndTime = tag.getLong("PrisonEndTime");
        sentence.prisonComponentServed = tag.getBoolean("PrisonComponentServed");
        sentence.isAlliancePrison = tag.getBoolean("IsAlliancePrison");
        
        // Geldstrafe
        sentence.fineAmount = tag.getLong("FineAmount");
        // Without the key the recipient stays null, which the description shows as a fine to the
        // court.
        if (tag.contains("FineRecipient")) {
            sentence.fineRecipient = safeEnum(FineRecipient.values(),
                tag.getInt("FineRecipient"), FineRecipient.COURT);
        }
        if (tag.contains("RecipientId")) sentence.recipientId = tag.getUUID("RecipientId");
        sentence.finePaid = tag.getBoolean("FinePaid");
        
        // Zahlungsmodus
        if (tag.contains("FinePaymentMode")) {
            // Without the key the field keeps its IMMEDIATE default from the initializer.
            sentence.finePaymentMode = safeEnum(FinePaymentMode.values(),
                tag.getInt("FinePaymentMode"), FinePaymentMode.IMMEDIATE);
        }
        sentence.installmentCount = tag.getInt("InstallmentCount");
        sentence.installmentAmount = tag.getLong("InstallmentAmount");
        sentence.installmentsPaid = tag.getInt("InstallmentsPaid");
        sentence.installmentIntervalDays = tag.getInt("InstallmentIntervalDays");
        sentence.nextInstallmentDue = tag.getLong("NextInstallmentDue");
        sentence.totalPaidAmount = tag.getLong("TotalPaidAmount");
        
        // Todesstrafe
        sentence.isPublicExecution = tag.getBoolean("IsPublicExecution");
        sentence.executionTime = tag.getLong("ExecutionTime");
        sentence.executed = tag.getBoolean("Executed");
        sentence.executionYear = tag.getInt("ExecutionYear");
        sentence.executionMonth = tag.getInt("ExecutionMonth");
        sentence.executionDay = tag.getInt("ExecutionDay");
        sentence.awaitingExecution = tag.getBoolean("AwaitingExecution");
        // Without the key the field keeps its HACKBLOCK default from the initializer.
        if (tag.contains("ExecutionMethod")) {
            sentence.executionMethod = safeEnum(ExecutionMethod.values(),
                tag.getInt("ExecutionMethod"), ExecutionMethod.HACKBLOCK);
        }
        sentence.executionSitePos = tag.contains("ExecutionSitePos")
            ? tag.getLong("ExecutionSitePos") : Long.MIN_VALUE;
        
        // Kombination
        sentence.hasPrisonSentence = tag.getBoolean("HasPrisonSentence");
        sentence.hasFineSentence = tag.getBoolean("HasFineSentence");
        sentence.hasDeathSentence = tag.getBoolean("HasDeathSentence");
        
        // Metadaten
        sentence.sentenceTime = tag.getLong("SentenceTime");
        if (tag.contains("JudgeId")) sentence.judgeId = tag.getUUID("JudgeId");
        sentence.judgeName = tag.getString("JudgeName");
        sentence.sentenceReason = tag.getString("SentenceReason");
        
        return sentence;
    }

    /** Defensive NBT-Index: ungueltige/Legacy-Werte fallen auf einen Default zurueck statt zu werfen. */
    private static <E extends Enum<E>> E safeEnum(E[] values, int ordinal, E fallback) {
        // Checks the index against values.length. With the five SentenceStatus constants, ordinals
        // -1 and 7 return the fallback, while ordinal 2 returns SERVED.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : fallback;
    }
}
