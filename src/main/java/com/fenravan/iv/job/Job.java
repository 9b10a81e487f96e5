/*
 * Holds the full state of one job between a poster and an optional worker: category, payment and
 * escrow, delivery or kill requirements, the two-sided completion flags, due date and dispute
 * data. acceptJob moves an OPEN job to IN_PROGRESS, and workerMarkDone moves it to PAYMENT_PENDING
 * once its kill and item checks pass. posterConfirmDone then moves it to COMPLETED, while
 * initiateDispute and cancel branch off. For jobs with both a chest and required items,
 * setItemsVerified(true) must come before workerMarkDone. save and load copy every field to and
 * from an NBT CompoundTag, storing enums by ordinal, so the order of enum constants is part of the
 * saved format.
 */
package com.fenravan.iv.job;

import com.fenravan.iv.crypto.time.TimeSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Represents a job posted by one player and accepted by another.
 * The payment is held in escrow from creation; completion needs both the
 * worker and the poster to confirm.
 */
public class Job {
    
    // ==================== BASIC INFO ====================
    private UUID jobId;
    /**
     * Null after the no-argument constructor until load or the six-argument constructor sets it;
     * canAccept compares the caller against it to stop posters taking their own job.
     */
    private UUID posterId; // The player who created the job
    private String posterName;
    /**
     * save writes WorkerId and WorkerName only when this is non-null, and load reads them only
     * when the key exists, so an open job round-trips with a null worker.
     */
    private UUID workerId; // The player who accepted the job (null if open)
    private String workerName;
    
    // ==================== JOB CATEGORY ====================
    private JobType jobType;
    
    // ==================== PAYMENT ====================
    private String title;
    private String description;
    /**
     * Changing this through setPayment leaves escrowAmount alone; the escrow is fixed to the
     * payment given to the six-argument constructor.
     */
    private long payment; // Payment amount (total or per-period based on type)
    private PaymentType paymentType;
    /**
     * Changed only by acceptJob, workerMarkDone, posterConfirmDone, initiateDispute, cancel and
     * load; every state method checks it first.
     */
    private JobStatus status;
    /**
     * Read only by canAccept to decide who may take an OPEN job.
     */
    private JobVisibility visibility;
    
    // ==================== REQUIREMENTS ====================
    // Required items (for Task type)
    private final List<RequiredItem> requiredItems = new ArrayList<>();
    
    // Target delivery chest position (for Delivery type)
    private BlockPos chestPos;
    /**
     * Kept in step with chestPos by setChestPos; workerMarkDone and getProgressString treat a job
     * as a delivery when this is true and requiredItems is non-empty, whatever jobType says.
     */
    private boolean hasChestPos;
    
    // Attack job target (for Attack type)
    private String targetCityName;
    
    // Assassination target (for Assassination type)
    private UUID targetPlayerId;
    /**
     * Stored for display only; reportKill does not check which player was killed.
     */
    private String targetPlayerName;
    
    // Kill tracking for attack jobs
    private int requiredKills;
    /**
     * Reset to zero by acceptJob and raised by reportKill; areKillsMet compares it with
     * requiredKills.
     */
    private int currentKills;
    
    // ==================== VERIFICATION ====================
    // Dual verification system - both must check off
    private boolean workerMarkedDone;   // Worker marked the job as done
    private boolean posterMarkedDone;   // Poster confirmed completion
    /**
     * Only setItemsVerified sets this to true, and acceptJob clears it, so each new acceptance has
     * to be verified again.
     */
    private boolean itemsVerified;       // Server verified items/chest
    
    // ==================== TIMING & SCHEDULE ====================
    private int dueDateYear;
    /**
     * The three date parts mean something only while hasDueDate is true; clearDueDate leaves the
     * numbers in place but save then omits them.
     */
    private int dueDateMonth;
    private int dueDateDay;
    private boolean hasDueDate;
    /**
     * Times come from System.currentTimeMillis, so they are epoch milliseconds; each stays 0 until
     * its step happens.
     */
    private long createdTime;
    private long acceptedTime;
    private long completedTime;
    /**
     * Written both by posterConfirmDone and by recordPayment.
     */
    private long lastPaymentTime;  // For multi-day tasks
    /**
     * Set once from the initial payment and persisted as is; no method in this class moves or
     * releases it.
     */
    private long escrowAmount;      // Amount locked in escrow
    
    // ==================== ALLIANCE & DISPUTES ====================
    private boolean isAllianceJob;
    /**
     * canAccept compares this with the player's alliance for ALLIANCE_ONLY and FRIENDLY_ONLY; the
     * isAllianceJob flag itself is not consulted there.
     */
    private UUID allianceId;
    private String disputeReason;
    /**
     * Stored with the reason by initiateDispute; save writes each one only when it is non-null.
     */
    private UUID disputeInitiator;  // Who started the dispute
    
    /**
     * Job Types
     */
    public enum JobType {
        /**
         * Persisted by ordinal, so TASK must stay first: load falls back to TASK when the key is
         * missing.
         */
        TASK("Auftrag", "Allgemeiner Auftrag mit optionalen Item-Anforderungen"),
        DELIVERY("Lieferung", "Liefere bestimmte Items in eine Kiste"),
        ATTACK("Angriffsauftrag", "Greife eine Stadt an und erledige Soldaten"),
        ASSASSINATION("Kopfgeld", "Eliminiere einen bestimmten Spieler");
        
        private final String displayName;
        private final String description;
        
        JobType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    public enum JobStatus {
        /**
         * Saved by ordinal in save, so inserting or reordering constants changes the meaning of
         * stored jobs.
         */
        OPEN("Offen"),
        IN_PROGRESS("In Bearbeitung"),
        COMPLETED("Abgeschlossen"),
        PAYMENT_PENDING("Zahlung ausstehend"),
        DISPUTED("Streitig"),
        CANCELLED("Storniert");
        
        private final String displayName;
        
        JobStatus(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() { return displayName; }
    }
    
    public enum PaymentType {
        /**
         * Only stored and returned here; recordPayment updates a timestamp but does not look at
         * this type.
         */
        PER_TASK("Pro Auftrag", "Zahlung bei Abschluss"),
        DAILY("Taeglich", "Zahlung jeden Tag"),
        WEEKLY("Woechentlich", "Zahlung jede Woche (7 Tage)"),
        MONTHLY("Monatlich", "Zahlung jeden Monat");
        
        private final String displayName;
        private final String description;
        
        PaymentType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    public enum JobVisibility {
        /**
         * canAccept handles each constant in its own switch case, with a default that refuses.
         */
        PUBLIC("Oeffentlich", "Alle Spieler koennen den Job sehen"),
        ALLIANCE_ONLY("Nur Allianz", "Nur Allianz-Mitglieder"),
        FRIENDLY_ONLY("Freundliche", "Allianz + friedliche Spieler");
        
        private final String displayName;
        private final String description;
        
        JobVisibility(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
        
        public String getDisplayName() { return displayName; }
        public String getDescription() { return description; }
    }
    
    /**
     * Represents a required item for the job.
     */
    public static class RequiredItem {
        /**
         * Held as a registry key string, so the item is looked up again on each getItem call.
         */
        private final String itemId;
        private final int count;
        
        public RequiredItem(String itemId, int count) {
            this.itemId = itemId;
            // Clamped so that a count of 0 or -5 becomes 1; this also applies when load meets a
            // missing Count, which reads as 0.
            this.count = Math.max(1, count);
        }
        
        public RequiredItem(Item item, int count) {
            // Converts the item to its registry key string and reuses the string constructor, so
            // both paths store the same form.
            this(BuiltInRegistries.ITEM.getKey(item).toString(), count);
        }
        
        public String getItemId() { return itemId; }
        public int getCount() { return count; }
        
        public Item getItem() {
            // tryParse returns null for a malformed id, and AIR is returned in that case instead
            // of failing.
            ResourceLocation rl = ResourceLocation.tryParse(itemId);
            if (rl != null) {
                return BuiltInRegistries.ITEM.get(rl);
            }
            return Items.AIR;
        }
        
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("ItemId", itemId);
            tag.putInt("Count", count);
            return tag;
        }
        
        /**
         * A missing ItemId reads as an empty string and a missing Count as 0, which the
         * constructor raises to 1.
         */
        public static RequiredItem load(CompoundTag tag) {
            return new RequiredItem(
                tag.getString("ItemId"),
                tag.getInt("Count")
            );
        }
    }
    
    /**
     * Constructor for creating a new job.
     */
    public Job() {
        // A fresh random id, which load overwrites with the saved one.
        this.jobId = UUID.randomUUID();
        this.jobType = JobType.TASK;
        this.status = JobStatus.OPEN;
        this.paymentType = PaymentType.PER_TASK;
        this.visibility = JobVisibility.PUBLIC;
        // Creation time is taken here; load overwrites it too.
        this.createdTime = System.currentTimeMillis();
        this.hasDueDate = false;
        this.hasChestPos = false;
        this.workerMarkedDone = false;
        this.posterMarkedDone = false;
        this.itemsVerified = false;
    }
    
    /**
     * Create a new job with payment and escrow.
     */
    public Job(UUID posterId, String posterName, String title, String description, long payment, PaymentType paymentType) {
        this();
        this.posterId = posterId;
        this.posterName = posterName;
        this.title = title;
        this.description = description;
        this.payment = payment;
        this.paymentType = paymentType;
        // Escrow starts equal to the payment, so a 500 payment locks 500.
        this.escrowAmount = payment;  // Lock the payment in escrow
    }
    
    // ==================== GETTERS ====================
    
    public UUID getJobId() { return jobId; }
    public UUID getPosterId() { return posterId; }
    public String getPosterName() { return posterName; }
    public UUID getWorkerId() { return workerId; }
    public String getWorkerName() { return workerName; }
    public JobType getJobType() { return jobType; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public long getPayment() { return payment; }
    public PaymentType getPaymentType() { return paymentType; }
    public JobStatus getStatus() { return status; }
    public JobVisibility getVisibility() { return visibility; }
    /**
     * Callers get a read-only view; the list changes only through addRequiredItem and
     * clearRequiredItems.
     */
    public List<RequiredItem> getRequiredItems() { return Collections.unmodifiableList(requiredItems); }
    public boolean hasChestPos() { return hasChestPos; }
    public BlockPos getChestPos() { return chestPos; }
    public String getTargetCityName() { return targetCityName; }
    public UUID getTargetPlayerId() { return targetPlayerId; }
    public String getTargetPlayerName() { return targetPlayerName; }
    public int getRequiredKills() { return requiredKills; }
    public int getCurrentKills() { return currentKills; }
    public boolean isWorkerMarkedDone() { return workerMarkedDone; }
    public boolean isPosterMarkedDone() { return posterMarkedDone; }
    public boolean isItemsVerified() { return itemsVerified; }
    public long getCreatedTime() { return createdTime; }
    public long getAcceptedTime() { return acceptedTime; }
    public long getCompletedTime() { return completedTime; }
    public long getLastPaymentTime() { return lastPaymentTime; }
    public long getEscrowAmount() { return escrowAmount; }
    public boolean isAllianceJob() { return isAllianceJob; }
    public UUID getAllianceId() { return allianceId; }
    public boolean hasDueDate() { return hasDueDate; }
    public int getDueDateYear() { return dueDateYear; }
    public int getDueDateMonth() { return dueDateMonth; }
    public int getDueDateDay() { return dueDateDay; }
    public String getDisputeReason() { return disputeReason; }
    public UUID getDisputeInitiator() { return disputeInitiator; }
    
    // ==================== SETTERS ====================
    
    public void setTitle(String title) { this.title = title; }
    public void setDescription(String description) { this.description = description; }
    public void setPayment(long payment) { this.payment = payment; }
    public void setPaymentType(PaymentType type) { this.paymentType = type; }
    public void setVisibility(JobVisibility visibility) { this.visibility = visibility; }
    public void setJobType(JobType type) { this.jobType = type; }
    /**
     * Both values are set together, so a caller can turn the flag off while leaving an alliance
     * id.
     */
    public void setAllianceJob(boolean allianceJob, UUID allianceId) { 
        this.isAllianceJob = allianceJob; 
        this.allianceId = allianceId; 
    }
    
    public void addRequiredItem(String itemId, int count) {
        requiredItems.add(new RequiredItem(itemId, count));
    }
    
    public void clearRequiredItems() {
        requiredItems.clear();
    }
    
    public void setChestPos(BlockPos pos) {
        this.chestPos = pos;
        // Passing null clears the flag, which also stops save from writing any chest keys.
        this.hasChestPos = pos != null;
    }
    
    public void setAttackTarget(String cityName, int killCount) {
        this.targetCityName = cityName;
        // Does not change jobType; reportKill and areKillsMet look only at the type, so the target
        // matters only when the type is ATTACK.
        this.requiredKills = killCount;
    }
    
    public void setAssassinationTarget(UUID playerId, String playerName) {
        this.targetPlayerId = playerId;
        this.targetPlayerName = playerName;
        // Overwrites any count from setAttackTarget, so one kill satisfies areKillsMet for an
        // assassination.
        this.requiredKills = 1;  // Need 1 kill of the target
    }
    
    public void setDueDate(int year, int month, int day) {
        this.dueDateYear = year;
        this.dueDateMonth = month;
        this.dueDateDay = day;
        // The parts are not checked here; getDueDateString passes the month to
        // TimeSystem.Month.fromNumber.
        this.hasDueDate = true;
    }
    
    public void clearDueDate() {
        // Keeps the old numbers in memory; only the flag decides whether they are shown or saved.
        this.hasDueDate = false;
    }
    
    // ==================== STATE METHODS ====================
    
    /**
     * Accept this job.
     */
    public boolean acceptJob(UUID workerId, String workerName) {
        // Only an OPEN job can be taken, so a second acceptance fails. Visibility and the poster
        // check are not repeated here; canAccept covers those.
        if (status != JobStatus.OPEN) {
            return false;
        }
        this.workerId = workerId;
        this.workerName = workerName;
        this.status = JobStatus.IN_PROGRESS;
        this.acceptedTime = System.currentTimeMillis();
        // Starts each acceptance with zero kills and all three verification flags cleared.
        this.currentKills = 0;  // Reset kill counter
        this.workerMarkedDone = false;
        this.posterMarkedDone = false;
        this.itemsVerified = false;
        return true;
    }
    
    /**
     * Report a kill (for attack jobs).
     * Returns true if the kill was recorded.
     */
    public boolean reportKill() {
        // Kills count only while the job is running and only for ATTACK or ASSASSINATION.
        if (status != JobStatus.IN_PROGRESS) {
            return false;
        }
        if (jobType != JobType.ATTACK && jobType != JobType.ASSASSINATION) {
            return false;
        }
        
        // No upper limit, so currentKills can pass requiredKills, and areKillsMet still returns
        // true.
        currentKills++;
        return true;  // Kill was recorded
    }
    
    /**
     * Check if required kills are met.
     */
    public boolean areKillsMet() {
        if (jobType != JobType.ATTACK && jobType != JobType.ASSASSINATION) {
            return true;  // Not applicable for other job types
        }
        // With requiredKills 5, four kills give false and five give true; if no target count was
        // ever set, requiredKills is 0 and this is true at once.
        return currentKills >= requiredKills;
    }
    
    /**
     * Worker marks the task as done (first step of dual verification).
     * Returns true if the job can now proceed to PAYMENT_PENDING.
     */
    public boolean workerMarkDone() {
        // Only a running job can be marked done; a repeated call fails because the status has
        // already moved on.
        if (status != JobStatus.IN_PROGRESS) {
            return false;
        }
        
        // Check kill requirements for attack/assassination jobs
        if ((jobType == JobType.ATTACK || jobType == JobType.ASSASSINATION) && !areKillsMet()) {
            return false;
        }
        
        // Check items for delivery jobs
        if (hasChestPos && !requiredItems.isEmpty() && !itemsVerified) {
            // Items must be verified by server first
            return false;
        }
        
        // The worker flag and the move to PAYMENT_PENDING happen together, which posterConfirmDone
        // relies on.
        this.workerMarkedDone = true;
        this.status = JobStatus.PAYMENT_PENDING;
        this.completedTime = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Mark items as verified (server-side check).
     */
    public void setItemsVerified(boolean verified) {
        this.itemsVerified = verified;
    }
    
    /**
     * Poster confirms job completion (second step - poster verification).
     */
    public boolean posterConfirmDone() {
        // The poster can confirm only after the worker step has moved the job to PAYMENT_PENDING.
        if (status != JobStatus.PAYMENT_PENDING) {
            return false;
        }
        
        // Through workerMarkDone this flag is always set in PAYMENT_PENDING, but load restores
        // status and flag separately, so both are checked.
        if (!workerMarkedDone) {
            return false;  // Worker must mark done first
        }
        
        this.posterMarkedDone = true;
        this.status = JobStatus.COMPLETED;
        // Completion also stamps the payment time.
        this.lastPaymentTime = System.currentTimeMillis();
        return true;
    }
    
    /**
     * Legacy method - same as workerMarkDone.
     */
    public boolean completeJob() {
        // Delegates fully, so the same kill and item checks apply.
        return workerMarkDone();
    }
    
    /**
     * Legacy method - now is just posterConfirmDone.
     */
    public boolean confirmPayment() {
        // Delegates fully, with the same status and worker-flag checks.
        return posterConfirmDone();
    }
    
    /**
     * Initiate a dispute.
     */
    public boolean initiateDispute(UUID initiatorId, String reason) {
        // Disputes can open while the job runs or waits for confirmation, but not on OPEN,
        // COMPLETED, CANCELLED or an already DISPUTED job.
        if (status != JobStatus.PAYMENT_PENDING && status != JobStatus.IN_PROGRESS) {
            return false;
        }
        
        this.status = JobStatus.DISPUTED;
        this.disputeInitiator = initiatorId;
        this.disputeReason = reason;
        return true;
    }
    
    /**
     * For multi-day tasks, record a daily/weekly/monthly payment.
     */
    public void recordPayment() {
        // Only the timestamp changes; payment, escrow and status stay as they are.
        this.lastPaymentTime = System.currentTimeMillis();
    }
    
    /**
     * Cancel this job.
     */
    public void cancel() {
        // Sets CANCELLED from any status without checks and leaves escrowAmount unchanged.
        this.status = JobStatus.CANCELLED;
    }
    
    /**
     * Check if this job can be accepted by the given player.
     */
    public boolean canAccept(UUID playerId, UUID playerAllianceId, boolean isAtWarWith) {
        if (status != JobStatus.OPEN) {
            return false;
        }
        
        // playerId must be non-null because equals is called on it; a null posterId matches no
        // one.
        if (playerId.equals(posterId)) {
            return false;
        }
        
        switch (visibility) {
            case PUBLIC:
                return true;
            case ALLIANCE_ONLY:
                // A job with no alliance id can be accepted by no one under ALLIANCE_ONLY.
                return allianceId != null && allianceId.equals(playerAllianceId);
            case FRIENDLY_ONLY:
                // Members of the job's alliance always qualify, even when at war.
                if (allianceId != null && allianceId.equals(playerAllianceId)) {
                    return true;
                }
                // Anyone else qualifies unless at war; a player from another alliance who is not
                // at war gets true.
                return !isAtWarWith;
            default:
                return false;
        }
    }
    
    /**
     * Get progress string for display.
     */
    public String getProgressString() {
        // Checked first, so kill jobs always show a count such as 2/5 Kills, even after
        // completion.
        if (jobType == JobType.ATTACK || jobType == JobType.ASSASSINATION) {
            return currentKills + "/" + requiredKills + " Kills";
        }
        // Delivery jobs show item state rather than status, before any other check.
        if (hasChestPos && !requiredItems.isEmpty()) {
            return itemsVerified ? "Items geliefert" : "Items ausstehend";
        }
        // Reached only for jobs that are neither kill jobs nor deliveries.
        if (workerMarkedDone) {
            return "Abgeschlossen (Bestaetigung ausstehend)";
        }
        if (status == JobStatus.IN_PROGRESS) {
            return "In Bearbeitung";
        }
        // Falls back to the status's German display name for OPEN, COMPLETED, DISPUTED and
        // CANCELLED.
        return status.getDisplayName();
    }
    
    // ==================== SERIALIZATION ====================
    
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("JobId", jobId);
        tag.putUUID("PosterId", posterId);
        // Null strings are written as empty strings, so after load these fields are empty instead
        // of null.
        tag.putString("PosterName", posterName != null ? posterName : "");
        
        if (workerId != null) {
            tag.putUUID("WorkerId", workerId);
            tag.putString("WorkerName", workerName != null ? workerName : "");
        }
        
        // Enums are written by ordinal; load indexes values() with the same number.
        tag.putInt("JobType", jobType.ordinal());
        tag.putString("Title", title != null ? title : "");
        tag.putString("Description", description != null ? description : "");
        tag.putLong("Payment", payment);
        tag.putInt("PaymentType", paymentType.ordinal());
        tag.putInt("Status", status.ordinal());
        tag.putInt("Visibility", visibility.ordinal());
        tag.putLong("CreatedTime", createdTime);
        tag.putLong("AcceptedTime", acceptedTime);
        tag.putLong("CompletedTime", completedTime);
        tag.putLong("LastPaymentTime", lastPaymentTime);
        tag.putLong("EscrowAmount", escrowAmount);
        tag.putBoolean("IsAllianceJob", isAllianceJob);
        
        // Optional keys are written only when present, and load checks contains for each of them.
        if (allianceId != null) {
            tag.putUUID("AllianceId", allianceId);
        }
        
        // Save required items
        if (!requiredItems.isEmpty()) {
            ListTag itemsList = new ListTag();
            for (RequiredItem ri : requiredItems) {
                itemsList.add(ri.save());
            }
            tag.put("RequiredItems", itemsList);
        }
        
        // Chest position
        if (hasChestPos && chestPos != null) {
            tag.putBoolean("HasChestPos", true);
            tag.putInt("ChestX", chestPos.getX());
            tag.putInt("ChestY", chestPos.getY());
            tag.putInt("ChestZ", chestPos.getZ());
        }
        
        // Attack target
        if (targetCityName != null) {
            tag.putString("TargetCity", targetCityName);
        }
        
        // Assassination target
        if (targetPlayerId != null) {
            tag.putUUID("TargetPlayerId", targetPlayerId);
            tag.putString("TargetPlayerName", targetPlayerName != null ? targetPlayerName : "");
        }
        
        // Kill tracking
        tag.putInt("RequiredKills", requiredKills);
        tag.putInt("CurrentKills", currentKills);
        
        // Verification state
        tag.putBoolean("WorkerMarkedDone", workerMarkedDone);
        tag.putBoolean("PosterMarkedDone", posterMarkedDone);
        tag.putBoolean("ItemsVerified", itemsVerified);
        
        // Due date
        tag.putBoolean("HasDueDate", hasDueDate);
        if (hasDueDate) {
            tag.putInt("DueDateYear", dueDateYear);
            tag.putInt("DueDateMonth", dueDateMonth);
            tag.putInt("DueDateDay", dueDateDay);
        }
        
        // Dispute
        if (disputeReason != null) {
            tag.putString("DisputeReason", disputeReason);
        }
        if (disputeInitiator != null) {
            tag.putUUID("DisputeInitiator", disputeInitiator);
        }
        
        return tag;
    }
    
    public static Job load(CompoundTag tag) {
        // Starts from the no-argument constructor for defaults, then overwrites every saved field.
        Job job = new Job();
        job.jobId = tag.getUUID("JobId");
        job.posterId = tag.getUUID("PosterId");
        // getString gives an empty string for a missing key, matching what save writes for null
        // names.
        job.posterName = tag.getString("PosterName");
        
        if (tag.contains("WorkerId")) {
            job.workerId = tag.getUUID("WorkerId");
            job.workerName = tag.getString("WorkerName");
        }
        
        // Only JobType has a fallback; for the other enums a missing key reads as 0 and selects
        // the first constant.
        job.jobType = tag.contains("JobType") ? 
            JobType.values()[tag.getInt("JobType")] : JobType.TASK;
        job.title = tag.getString("Title");
        job.description = tag.getString("Description");
        job.payment = tag.getLong("Payment");
        job.paymentType = PaymentType.values()[tag.getInt("PaymentType")];
        job.status = JobStatus.values()[tag.getInt("Status")];
        job.visibility = JobVisibility.values()[tag.getInt("Visibility")];
        job.createdTime = tag.getLong("CreatedTime");
        job.acceptedTime = tag.getLong("AcceptedTime");
        job.completedTime = tag.getLong("CompletedTime");
        job.lastPaymentTime = tag.getLong("LastPaymentTime");
        job.escrowAmount = tag.getLong("EscrowAmount");
        job.isAllianceJob = tag.getBoolean("IsAllianceJob");
        
        if (tag.contains("AllianceId")) {
            job.allianceId = tag.getUUID("AllianceId");
        }
        
        // Load required items
        if (tag.contains("RequiredItems")) {
            // 10 is the NBT compound tag type, so only compound entries are read from the list.
            ListTag itemsList = tag.getList("RequiredItems", 10);
            for (int i = 0; i < itemsList.size(); i++) {
                job.requiredItems.add(RequiredItem.load(itemsList.getCompound(i)));
            }
        }
        
        // Load chest position
        if (tag.getBoolean("HasChestPos")) {
            job.hasChestPos = true;
            job.chestPos = new BlockPos(
                tag.getInt("ChestX"),
                tag.getInt("ChestY"),
                tag.getInt("ChestZ")
            );
        }
        
        // Attack target
        if (tag.contains("TargetCity")) {
            job.targetCityName = tag.getString("TargetCity");
        }
        
        // Assassination target
        if (tag.contains("TargetPlayerId")) {
            job.targetPlayerId = tag.getUUID("TargetPlayerId");
            job.targetPlayerName = tag.getString("TargetPlayerName");
        }
        
        // Kill tracking
        job.requiredKills = tag.getInt("RequiredKills");
        job.currentKills = tag.getInt("CurrentKills");
        
        // Verification state
        job.workerMarkedDone = tag.getBoolean("WorkerMarkedDone");
        job.posterMarkedDone = tag.getBoolean("PosterMarkedDone");
        job.itemsVerified = tag.getBoolean("ItemsVerified");
        
        // Due date
        job.hasDueDate = tag.getBoolean("HasDueDate");
        // Date parts are read only when the flag says they were saved.
        if (job.hasDueDate) {
            job.dueDateYear = tag.getInt("DueDateYear");
            job.dueDateMonth = tag.getInt("DueDateMonth");
            job.dueDateDay = tag.getInt("DueDateDay");
        }
        
        // Dispute
        if (tag.contains("DisputeReason")) {
            job.disputeReason = tag.getString("DisputeReason");
        }
        if (tag.contains("DisputeInitiator")) {
            job.disputeInitiator = tag.getUUID("DisputeInitiator");
        }
        
        return job;
    }
    
    /**
     * Get formatted due date string (DD. MMMM YYYY).
     */
    public String getDueDateString() {
        // Without a due date, a fixed German text is returned instead of a formatted date.
        if (!hasDueDate) {
            return "Kein Faelligkeitsdatum";
        }
        // With day 3, month 7 and year 1205 this gives "3. ", then the germanName of the constant
        // returned by TimeSystem.Month.fromNumber(7), then " 1205".
        return String.format("%d. %s %d",
            dueDateDay,
            TimeSystem.Month.fromNumber(dueDateMonth).germanName,
            dueDateYear
        );
    }
}
