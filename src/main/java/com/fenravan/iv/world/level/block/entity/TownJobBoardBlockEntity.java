/*
 * Tracks one job board's owner and the IDs of the jobs posted on it. The jobs themselves live in
 * the level's JobManager and are fetched from there by ID. A player opening the board gets a
 * screen packet built from the current jobs. Once every 24000 game ticks, the server tick pays due
 * recurring wages from the poster's or alliance's escrow to the worker's balance, and drops IDs
 * whose jobs are gone, completed or cancelled. Owner, job IDs and the last check tick are saved
 * and are also sent to clients as the update tag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.job.Job;
import com.fenravan.iv.job.JobManager;
import com.fenravan.iv.net.s2c.job.OpenJobBoardScreenS2C;
import com.fenravan.iv.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Block Entity for Town Job Board.
 * Uses centralized JobManager for job storage and escrow management.
 */
public class TownJobBoardBlockEntity extends BlockEntity {
    // Owner
    private UUID ownerUUID;
    private String ownerName = "";
    
    // Local job IDs that belong to this board
    private final List<UUID> localJobIds = new ArrayList<>();
    
    // Recurring payment tracking
    private long lastPaymentCheckTick = 0;
    
    public TownJobBoardBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.TOWN_JOB_BOARD.get(), pos, blockState);
    }
    
    // ==================== Owner ====================
    
    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
        setChanged();
    }
    
    public UUID getOwnerUUID() { return ownerUUID; }
    public String getOwnerName() { return ownerName; }
    
    public boolean isOwner(UUID playerId) {
        return ownerUUID != null && ownerUUID.equals(playerId);
    }
    
    // ==================== Job Management (delegates to JobManager) ====================
    
    public void addJob(UUID jobId) {
        // A repeated ID is ignored and does not mark the entity dirty.
        if (!localJobIds.contains(jobId)) {
            localJobIds.add(jobId);
            setChanged();
        }
    }
    
    public void removeJob(UUID jobId) {
        // Removing an ID that is not present changes nothing but still marks the entity dirty.
        localJobIds.remove(jobId);
        setChanged();
    }
    
    /**
     * Get all jobs attached to this job board from JobManager.
     */
    public List<Job> getJobs() {
        // Jobs live only in the server's JobManager, so clients and an entity with no level get an
        // empty list.
        if (level == null || level.isClientSide) return Collections.emptyList();
        
        JobManager manager = JobManager.get((ServerLevel) level);
        List<Job> jobs = new ArrayList<>();
        for (UUID jobId : localJobIds) {
            Job job = manager.getJob(jobId);
            // IDs whose job no longer exists are skipped here, but they stay in the list until the
            // next payment pass removes them.
            if (job != null) {
                jobs.add(job);
            }
        }
        return jobs;
    }
    
    /**
     * Get all jobs with OPEN status.
     */
    public List<Job> getOpenJobs() {
        // Stream.toList returns an unmodifiable list.
        return getJobs().stream()
            .filter(job -> job.getStatus() == Job.JobStatus.OPEN)
            .toList();
    }
    
    // ==================== UI ====================
    
    public void openScreen(ServerPlayer player) {
        List<Job> jobs = getJobs();
        boolean isOwner = isOwner(player.getUUID());
        
        // The town fields are always sent as no town with an empty name.
        PacketDistributor.sendToPlayer(player, new OpenJobBoardScreenS2C(
            worldPosition,
            isOwner,
            false, // hasTown
            "", // townName
            ownerName != null ? ownerName : "",
            OpenJobBoardScreenS2C.fromJobs(jobs)
        ));
    }
    
    // ==================== Tick Logic (Recurring Payments) ====================
    
    public static void serverTick(Level level, BlockPos pos, BlockState state, TownJobBoardBlockEntity blockEntity) {
        if (level.isClientSide) return;
        
        // Check for recurring payments once per 20 minutes (24000 ticks)
        long currentTick = level.getGameTime();
        // The stored tick decides when the next pass runs. With 0 stored, the first pass runs once
        // game time reaches 24000; with 10000 stored, it runs at 34000 and not at 33999.
        if (currentTick - blockEntity.lastPaymentCheckTick < 24000) return;
        
        blockEntity.lastPaymentCheckTick = currentTick;
        ServerLevel serverLevel = (ServerLevel) level;
        JobManager manager = JobManager.get(serverLevel);
        
        // Process recurring payments for accepted jobs
        for (UUID jobId : new ArrayList<>(blockEntity.localJobIds)) {
            Job job = manager.getJob(jobId);
            if (job == null) {
                blockEntity.localJobIds.remove(jobId);
                continue;
            }
            
            // Only process recurring payments for IN_PROGRESS jobs
            if (job.getStatus() == Job.JobStatus.IN_PROGRESS) {
                processRecurringPayment(serverLevel, manager, job);
            }
            
            // Check for completed/cancelled jobs
            if (job.getStatus() == Job.JobStatus.COMPLETED || job.getStatus() == Job.JobStatus.CANCELLED) {
                // Completed and cancelled jobs leave this board's list but are not removed from
                // JobManager here.
                blockEntity.localJobIds.remove(jobId);
            }
        }
        
        // Marked dirty after every pass, because the check tick and possibly the ID list changed.
        blockEntity.setChanged();
    }
    
    /**
     * Process recurring payment for a job based on its payment schedule.
     */
    private static void processRecurringPayment(ServerLevel level, JobManager manager, Job job) {
        Job.PaymentType paymentType = job.getPaymentType();
        
        // Skip if PER_TASK (payment only on completion)
        if (paymentType == Job.PaymentType.PER_TASK) return;
        
        // Check if payment is due based on schedule
        long lastPayment = job.getLastPaymentTime();
        // Due dates use wall-clock milliseconds, not game time, so real time keeps counting even
        // while the server is not ticking.
        long now = System.currentTimeMillis();
        // dayMs is 1,200,000 ms, so weekly needs 8,400,000 and monthly 36,000,000. A daily job
        // last paid at 0 is due at 1,300,000.
        long dayMs = 20 * 60 * 1000; // 20 real minutes = 1 game day
        
        boolean paymentDue = switch (paymentType) {
            case DAILY -> now - lastPayment >= dayMs;
            case WEEKLY -> now - lastPayment >= dayMs * 7;
            case MONTHLY -> now - lastPayment >= dayMs * 30;
            // Any other payment type is never due.
            default -> false;
        };
        
        if (!paymentDue) return;
        
        // Process payment
        if (job.getWorkerId() != null) {
            long payment = job.getPayment();
            // Alliance jobs are paid from the alliance's escrow, all others from the poster's.
            UUID sourceId = job.isAllianceJob() ? job.getAllianceId() : job.getPosterId();
            
            // If the escrow cannot cover the full amount, nothing is paid or recorded, so the same
            // payment is tried again on a later pass.
            if (manager.getEscrowBalance(sourceId) >= payment) {
                manager.withdrawFromEscrow(sourceId, payment);
                OnlineSafeCurrencyV39.addBalance(job.getWorkerId(), payment);
                job.recordPayment();
                
                // Notify worker
                ServerPlayer worker = level.getServer().getPlayerList().getPlayer(job.getWorkerId());
                if (worker != null) {
                    // §a is the chat colour code for green.
                    worker.sendSystemMessage(Component.literal("§a+" + payment + "$ für Job: " + job.getTitle()));
                }
            }
        }
    }
    
    // ==================== Persistence ====================
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // The name is written only together with a UUID.
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
            tag.putString("OwnerName", ownerName);
        }
        
        // Save local job IDs
        net.minecraft.nbt.ListTag jobIdsList = new net.minecraft.nbt.ListTag();
        for (UUID jobId : localJobIds) {
            // Each ID is wrapped in its own compound under the key Id.
            CompoundTag jobTag = new CompoundTag();
            jobTag.putUUID("Id", jobId);
            jobIdsList.add(jobTag);
        }
        tag.put("LocalJobs", jobIdsList);
        tag.putLong("LastPaymentCheck", lastPaymentCheckTick);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        if (tag.contains("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
            ownerName = tag.getString("OwnerName");
        }
        
        // Load local job IDs
        localJobIds.clear();
        if (tag.contains("LocalJobs")) {
            // Type 10 selects compound entries.
            net.minecraft.nbt.ListTag jobIdsList = tag.getList("LocalJobs", 10); // 10 = Compound
            for (int i = 0; i < jobIdsList.size(); i++) {
                CompoundTag jobTag = jobIdsList.getCompound(i);
                localJobIds.add(jobTag.getUUID("Id"));
            }
        }
        // A missing key reads as 0, which lets the first payment pass run once game time reaches
        // 24000.
        lastPaymentCheckTick = tag.getLong("LastPaymentCheck");
    }
    
    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // The client update carries the owner and job IDs, the same data as a save.
        this.saveAdditional(tag, registries);
        return tag;
    }
}
