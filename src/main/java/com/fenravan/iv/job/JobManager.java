/*
 * Keeps the one shared store of jobs and escrow balances for the server, held in the overworld's
 * saved data so every dimension reaches the same instance through get. Jobs live in allJobs; two
 * per-player lists of job IDs index who posted and who accepted each job, and these indexes are
 * rebuilt from the jobs on load rather than saved. Lifecycle methods look a job up, hand the state
 * change to Job itself and call setDirty only when that change reports success, so the data is
 * saved only when something changed. Queries scan allJobs or the per-player lists and return new
 * lists.
 */
package com.fenravan.iv.job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Central manager for job persistence and lifecycle,
 * stored globally on the overworld's SavedData.
 */
public class JobManager extends SavedData {

    /**
     * Key under which the overworld's data storage saves and finds this object.
     */
    private static final String DATA_NAME = "iv_job_manager";

    // jobId -> Job
    private final Map<UUID, Job> allJobs = new HashMap<>();

    // playerUUID -> list of job IDs they posted
    private final Map<UUID, List<UUID>> playerPostedJobs = new HashMap<>();

    // playerUUID -> list of job IDs they accepted (as worker)
    private final Map<UUID, List<UUID>> playerAcceptedJobs = new HashMap<>();

    // Escrow accounts for job payments
    private final Map<UUID, Long> escrowAccounts = new HashMap<>();

    public JobManager() {
        super();
    }

    public static JobManager get(ServerLevel level) {
        // Always resolves through the overworld, so a call from any dimension gets the same
        // manager; computeIfAbsent builds it from saved data with load, or makes an empty one with
        // the constructor if nothing is saved.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(JobManager::new, JobManager::load),
                DATA_NAME
        );
    }

    // ==================== Job Creation ====================

    public Job createJob(UUID posterId, String posterName, String title,
                         String description, long payment, Job.PaymentType paymentType,
                         boolean isAllianceJob, UUID allianceId) {
        // The job is stored and indexed under its poster at once, so getPostedJobs and
        // getJobsForPlayer see it as soon as this returns.
        Job job = new Job(posterId, posterName, title, description, payment, paymentType);
        job.setAllianceJob(isAllianceJob, allianceId);
        allJobs.put(job.getJobId(), job);
        playerPostedJobs.computeIfAbsent(posterId, k -> new ArrayList<>()).add(job.getJobId());
        setDirty();
        return job;
    }

    // ==================== Escrow ====================

    public boolean depositToEscrow(UUID sourceId, long amount) {
        // Negative amounts are refused so a deposit can never lower a balance; a zero amount
        // succeeds and leaves the balance as it was.
        if (sourceId == null || amount < 0L) return false;
        long current = escrowAccounts.getOrDefault(sourceId, 0L);
        // Overflow guard written so it cannot overflow itself: with amount 10, a balance above
        // Long.MAX_VALUE - 10 is refused instead of wrapping to a negative number.
        if (current > Long.MAX_VALUE - amount) return false;
        escrowAccounts.put(sourceId, current + amount);
        setDirty();
        return true;
    }

    public boolean withdrawFromEscrow(UUID targetId, long amount) {
        if (targetId == null || amount < 0L) return false;
        long current = escrowAccounts.getOrDefault(targetId, 0L);
        // A balance never goes below zero: withdrawing 50 from 30 returns false and keeps 30,
        // while withdrawing exactly 30 leaves 0 and the entry stays in the map.
        if (current < amount) return false;
        escrowAccounts.put(targetId, current - amount);
        setDirty();
        return true;
    }

    public long getEscrowBalance(UUID id) {
        // An ID that was never funded reads as 0, the same as an emptied account.
        return escrowAccounts.getOrDefault(id, 0L);
    }

    // ==================== Job Lifecycle ====================

    public Job getJob(UUID jobId) {
        return allJobs.get(jobId);
    }

    public boolean acceptJob(UUID jobId, UUID workerId, String workerName) {
        Job job = allJobs.get(jobId);
        if (job == null) return false;
        // Job decides whether the accept is allowed; only on success is the job added to the
        // worker's accepted list, so a refused accept leaves the index unchanged.
        boolean success = job.acceptJob(workerId, workerName);
        if (success) {
            playerAcceptedJobs.computeIfAbsent(workerId, k -> new ArrayList<>()).add(jobId);
            setDirty();
        }
        return success;
    }

    public boolean completeJob(UUID jobId) {
        Job job = allJobs.get(jobId);
        if (job == null) return false;
        // Marks the worker side as done; paying out is handled in confirmPayment and not here.
        boolean success = job.workerMarkDone();
        if (success) setDirty();
        return success;
    }

    public boolean confirmPayment(UUID jobId) {
        Job job = allJobs.get(jobId);
        if (job == null) return false;
        boolean success = job.posterConfirmDone();
        if (success) setDirty();
        return success;
    }

    /**
     * Verify that all required items exist in the assigned chest.
     * Updates job.setItemsVerified(boolean) based on actual chest contents.
     */
    public boolean verifyChestContents(ServerLevel level, UUID jobId) {
        Job job = allJobs.get(jobId);
        // Returns true when there is nothing to check: an unknown job, no chest position or an
        // empty requirement list; the verified flag is not touched on this path.
        if (job == null || !job.hasChestPos() || job.getRequiredItems().isEmpty()) {
            return true; // No job, no chest or no requirements
        }

        BlockPos chestPos = job.getChestPos();
        BlockEntity be = level.getBlockEntity(chestPos);

        if (!(be instanceof Container container)) {
            // Also returns false without changing the verified flag or marking the data dirty, so
            // a job keeps whatever flag it had before.
            return false; // No container at that position
        }

        // Count items in the chest
        Map<String, Integer> found = new HashMap<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                String itemId = BuiltInRegistries.ITEM
                    .getKey(stack.getItem()).toString();
                // Counts are summed across slots by registry ID, so stacks of 32 and 40 of the
                // same item give 72, and a requirement of 64 is met even though no single stack
                // holds 64.
                found.merge(itemId, stack.getCount(), Integer::sum);
            }
        }

        // Check each required item
        for (Job.RequiredItem req : job.getRequiredItems()) {
            int have = found.getOrDefault(req.getItemId(), 0);
            // The first requirement that is short stops the check; later requirements are not
            // looked at.
            if (have < req.getCount()) {
                job.setItemsVerified(false);
                setDirty();
                return false;
            }
        }

        job.setItemsVerified(true);
        setDirty();
        return true;
    }

    /**
     * Report a kill for an assassination job.
     */
    public boolean reportKill(UUID jobId) {
        Job job = allJobs.get(jobId);
        if (job == null) return false;
        boolean success = job.reportKill();
        if (success) setDirty();
        return success;
    }

    /**
     * Get active assassination jobs for a given target player.
     */
    public List<Job> getAssassinationJobsForTarget(UUID targetPlayerId) {
        // targetPlayerId must not be null, since equals is called on it; jobs with no target never
        // match.
        return allJobs.values().stream()
            .filter(j -> j.getJobType() == Job.JobType.ASSASSINATION)
            .filter(j -> j.getStatus() == Job.JobStatus.IN_PROGRESS)
            .filter(j -> targetPlayerId.equals(j.getTargetPlayerId()))
            .collect(Collectors.toList());
    }

    /**
     * Get active attack jobs for a given city name.
     */
    public List<Job> getAttackJobsForCity(String cityName) {
        return allJobs.values().stream()
            .filter(j -> j.getJobType() == Job.JobType.ATTACK)
            .filter(j -> j.getStatus() == Job.JobStatus.IN_PROGRESS)
            .filter(j -> cityName.equals(j.getTargetCityName()))
            .collect(Collectors.toList());
    }

    public boolean initiateDispute(UUID jobId, UUID initiator, String reason) {
        Job job = allJobs.get(jobId);
        if (job == null) return false;
        boolean success = job.initiateDispute(initiator, reason);
        if (success) setDirty();
        return success;
    }

    public void cancelJob(UUID jobId) {
        Job job = allJobs.get(jobId);
        if (job == null) return;
        // Unlike the other lifecycle methods there is no success flag, so the data is marked dirty
        // whenever the job exists.
        job.cancel();
        setDirty();
    }

    // ==================== Queries ====================

    public List<Job> getOpenJobs() {
        return allJobs.values().stream()
            .filter(j -> j.getStatus() == Job.JobStatus.OPEN)
            .collect(Collectors.toList());
    }

    public List<Job> getJobsForPlayer(UUID playerId) {
        List<Job> jobs = new ArrayList<>();
        List<UUID> posted = playerPostedJobs.get(playerId);
        if (posted != null) {
            for (UUID jobId : posted) {
                Job job = allJobs.get(jobId);
                if (job != null) jobs.add(job);
            }
        }
        List<UUID> accepted = playerAcceptedJobs.get(playerId);
        if (accepted != null) {
            for (UUID jobId : accepted) {
                Job job = allJobs.get(jobId);
                // A player who both posted and accepted the same job would otherwise get it twice;
                // contains is a linear scan, fine for the short per-player lists.
                if (job != null && !jobs.contains(job)) jobs.add(job);
            }
        }
        return jobs;
    }

    public List<Job> getPostedJobs(UUID posterId) {
        List<UUID> jobIds = playerPostedJobs.get(posterId);
        // Returns an unmodifiable empty list when the player has no postings; the non-empty result
        // is a fresh list.
        if (jobIds == null) return Collections.emptyList();
        // IDs with no job left in allJobs are dropped instead of yielding null entries.
        return jobIds.stream()
            .map(allJobs::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    public List<Job> getAcceptedJobs(UUID workerId) {
        List<UUID> jobIds = playerAcceptedJobs.get(workerId);
        if (jobIds == null) return Collections.emptyList();
        return jobIds.stream()
            .map(allJobs::get)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    public List<Job> getJobsWithDueDate(int year, int month, int day) {
        // Matches all three date fields exactly; jobs without a due date are filtered out first.
        return allJobs.values().stream()
            .filter(Job::hasDueDate)
            .filter(j -> j.getDueDateYear() == year
                && j.getDueDateMonth() == month
                && j.getDueDateDay() == day)
            .collect(Collectors.toList());
    }

    public List<Job> getDisputedJobs() {
        return allJobs.values().stream()
            .filter(j -> j.getStatus() == Job.JobStatus.DISPUTED)
            .collect(Collectors.toList());
    }

    public List<Job> getAllianceJobs(UUID allianceId) {
        // allianceId must not be null, since equals is called on it.
        return allJobs.values().stream()
            .filter(j -> j.isAllianceJob() && allianceId.equals(j.getAllianceId()))
            .collect(Collectors.toList());
    }

    // ==================== Serialization ====================

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag jobsList = new ListTag();
        for (Job job : allJobs.values()) {
            // Only jobs and escrow are written; the per-player indexes are rebuilt in load from
            // each job's poster and worker.
            jobsList.add(job.save());
        }
        tag.put("Jobs", jobsList);

        CompoundTag escrowTag = new CompoundTag();
        for (Map.Entry<UUID, Long> entry : escrowAccounts.entrySet()) {
            // Escrow keys are written as UUID strings so load can parse them back with
            // UUID.fromString.
            escrowTag.putLong(entry.getKey().toString(), entry.getValue());
        }
        tag.put("Escrow", escrowTag);

        return tag;
    }

    public static JobManager load(CompoundTag tag, HolderLookup.Provider registries) {
        JobManager manager = new JobManager();

        if (tag.contains("Jobs")) {
            // Type 10 is the NBT compound tag type, so only compound entries of the list are read.
            ListTag jobsList = tag.getList("Jobs", 10);
            for (int i = 0; i < jobsList.size(); i++) {
                Job job = Job.load(jobsList.getCompound(i));
                manager.allJobs.put(job.getJobId(), job);
                manager.playerPostedJobs.computeIfAbsent(job.getPosterId(), k -> new ArrayList<>())
                    .add(job.getJobId());
                // A job enters the accepted index only when it has a worker; this rebuilds what
                // acceptJob adds at run time.
                if (job.getWorkerId() != null) {
                    manager.playerAcceptedJobs.computeIfAbsent(job.getWorkerId(), k -> new ArrayList<>())
                        .add(job.getJobId());
                }
            }
        }

        if (tag.contains("Escrow")) {
            CompoundTag escrowTag = tag.getCompound("Escrow");
            for (String key : escrowTag.getAllKeys()) {
                manager.escrowAccounts.put(UUID.fromString(key), escrowTag.getLong(key));
            }
        }

        return manager;
    }
}
