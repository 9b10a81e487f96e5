/*
 * Ties a job board to one alliance and keeps only job UUIDs, resolving each to its full Job
 * through JobManager on demand. Membership and leader checks ask DiplomacyManager's alliance
 * manager and answer true only on the server side. openScreen lets members through, resolves the
 * job ids and sends them in one packet. serverTick runs at most once per 24000 game ticks, drops
 * ids whose job is gone, completed or cancelled, and pays workers of in-progress jobs from the
 * job's alliance escrow once enough wall-clock time has passed. The alliance, the job ids and the
 * last check tick go to NBT, and the same tag is sent to clients.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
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
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Alliance Job Board Block Entity
 *
 * Das AllianceBoard ist das Zentrum für alliance-interne Jobs.
 * Nur Alliance-Member können das Brett nutzen.
 *
 * Payment aus dem Alliance Escrow.
 */
public class AllianceJobBoardBlockEntity extends BlockEntity {

    // Alliance association
    private UUID allianceId;
    /**
     * Starts empty and is written to NBT only together with an alliance id.
     */
    private String allianceName = "";

    // Job IDs (stored locally, full data in JobManager)
    private final List<UUID> localJobIds = new ArrayList<>();

    // Daily task for recurring payment
    private long lastPaymentCheckTick = 0;

    public AllianceJobBoardBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.ALLIANCE_JOB_BOARD.get(), pos, blockState);
    }

    // === ALLIANCE ASSOCIATION ===

    /**
     * Verbindet diese BlockEntity mit einer Alliance
     */
    public void setAlliance(UUID allianceId, String allianceName) {
        this.allianceId = allianceId;
        this.allianceName = allianceName;
        setChanged();
    }

    public UUID getAllianceId() {
        return allianceId;
    }

    public String getAllianceName() {
        return allianceName;
    }

    /**
     * Prüft ob ein Spieler Mitglied dieser Alliance ist
     */
    public boolean isAllianceMember(UUID playerId) {
        // Client side, an unloaded level or an unbound board all count as non-member, so
        // client-side callers always get false.
        if (level == null || level.isClientSide || allianceId == null) {
            return false;
        }

        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        AllianceManager.Alliance alliance = allianceManager.getAllianceById(allianceId);

        return alliance != null && alliance.isMember(playerId);
    }

    /**
     * Prüft ob ein Spieler Leader dieser Alliance ist
     */
    public boolean isAllianceLeader(UUID playerId) {
        if (level == null || level.isClientSide || allianceId == null) {
            return false;
        }

        AllianceManager allianceManager = DiplomacyManager.getAllianceManager();
        AllianceManager.Alliance alliance = allianceManager.getAllianceById(allianceId);

        return alliance != null && alliance.getLeader().equals(playerId);
    }

    // === JOB MANAGEMENT ===

    /**
     * Fügt einen Job zum lokalen Board hinzu
     */
    public void addJob(UUID jobId) {
        // A duplicate id is ignored, and setChanged runs only when the list actually grows.
        if (!localJobIds.contains(jobId)) {
            localJobIds.add(jobId);
            setChanged();
        }
    }

    /**
     * Entfernt einen Job vom lokalen Board
     */
    public void removeJob(UUID jobId) {
        // Marks the entity changed even when the id was not on the board.
        localJobIds.remove(jobId);
        setChanged();
    }

    /**
     * Gibt alle Jobs zurück (lokale Referenzen, volle Daten aus JobManager)
     */
    public List<Job> getJobs() {
        // On the client there is no JobManager, so the board reports no jobs there.
        if (level == null || level.isClientSide) {
            return Collections.emptyList();
        }

        JobManager jobManager = JobManager.get((ServerLevel) level);
        List<Job> jobs = new ArrayList<>();

        // Ids without a matching job are skipped here but stay in localJobIds until serverTick
        // removes them.
        for (UUID jobId : localJobIds) {
            Job job = jobManager.getJob(jobId);
            if (job != null) {
                jobs.add(job);
            }
        }

        return jobs;
    }

    /**
     * Gibt nur offene Jobs zurück
     */
    public List<Job> getOpenJobs() {
        // Stream.toList returns an unmodifiable list, so callers cannot add to the result.
        return getJobs().stream()
                .filter(j -> j.getStatus() == Job.JobStatus.OPEN)
                .toList();
    }

    /**
     * Öffnet den Board-Screen für einen Spieler
     */
    public void openScreen(ServerPlayer player) {
        // Check membership
        if (!isAllianceMember(player.getUUID())) {
            player.sendSystemMessage(Component.literal(
                "§cNur Allianz-Mitglieder können dieses Brett nutzen!"
            ));
            return;
        }

        List<Job> jobs = getJobs();
        // This runs only after the membership gate above has passed, and it repeats the same
        // alliance lookup.
        boolean isMember = isAllianceMember(player.getUUID());

        // A null alliance id or name is sent as an empty string.
        PacketDistributor.sendToPlayer(player, new OpenJobBoardScreenS2C(
                worldPosition,
                isMember,
                true,
                allianceId != null ? allianceId.toString() : "",
                allianceName != null ? allianceName : "",
                OpenJobBoardScreenS2C.fromJobs(jobs)
        ));
    }

    // === TICK ===

    public static void serverTick(Level level, BlockPos pos, BlockState state, AllianceJobBoardBlockEntity blockEntity) {
        if (level.isClientSide) return;

        // lastPaymentCheckTick starts at 0, so the first pass runs once game time reaches 24000;
        // after a pass at tick 30000, the next one runs at 54000 or later.
        long currentTick = level.getGameTime();

        // Check for recurring payments once per day (24000 ticks)
        if (currentTick - blockEntity.lastPaymentCheckTick < 24000) {
            return;
        }
        blockEntity.lastPaymentCheckTick = currentTick;

        ServerLevel serverLevel = (ServerLevel) level;
        JobManager jobManager = JobManager.get(serverLevel);

        // Process recurring payments
        for (UUID jobId : new ArrayList<>(blockEntity.localJobIds)) {
            // The loop walks a copy of localJobIds, so removing ids inside it does not disturb the
            // iteration.
            Job job = jobManager.getJob(jobId);
            if (job == null) {
                // A job that JobManager no longer knows is dropped from the board.
                blockEntity.localJobIds.remove(jobId);
                continue;
            }

            // Only process in-progress jobs with recurring payment
            if (job.getStatus() == Job.JobStatus.IN_PROGRESS) {
                // Payment is attempted before the status cleanup below; a job only reaches the
                // cleanup if its status is COMPLETED or CANCELLED.
                processRecurringPayment(serverLevel, jobManager, job);
            }

            // Clean up completed and cancelled jobs
            if (job.getStatus() == Job.JobStatus.COMPLETED ||
                job.getStatus() == Job.JobStatus.CANCELLED) {
                // Finished and cancelled jobs leave the board but remain in JobManager.
                blockEntity.localJobIds.remove(jobId);
            }
        }

        // Every pass that gets past the tick gate marks the entity changed, even when nothing was
        // removed.
        blockEntity.setChanged();
    }

    private static void processRecurringPayment(ServerLevel level, JobManager jobManager, Job job) {
        // Skip per-task jobs
        if (job.getPaymentType() == Job.PaymentType.PER_TASK) {
            // PER_TASK jobs are never paid by this timer.
            return;
        }

        // Check if payment is due (one day = 20 real-time minutes)
        long lastPayment = job.getLastPaymentTime();
        // Intervals are measured in wall-clock milliseconds against the job's last payment time,
        // independently of the game-tick gate in serverTick.
        long now = System.currentTimeMillis();
        // One day here is 1,200,000 ms, so a weekly job waits 8,400,000 ms and a monthly job
        // 36,000,000 ms.
        long dayMs = 20 * 60 * 1000L;

        boolean shouldPay = switch (job.getPaymentType()) {
            case DAILY -> (now - lastPayment) >= dayMs;
            case WEEKLY -> (now - lastPayment) >= dayMs * 7;
            case MONTHLY -> (now - lastPayment) >= dayMs * 30;
            // Any payment type without a case here is never paid.
            default -> false;
        };

        // A job with no worker assigned is not paid, even when its interval has elapsed.
        if (shouldPay && job.getWorkerId() != null) {
            long payment = job.getPayment();
            UUID sourceId = job.getAllianceId();

            // The escrow must cover the whole payment, with no partial transfer: with an escrow of
            // 50 and a payment of 80 nothing moves, and the job is checked again on the next daily
            // pass.
            if (sourceId != null && jobManager.getEscrowBalance(sourceId) >= payment) {
                // Transfer payment
                jobManager.withdrawFromEscrow(sourceId, payment);
                OnlineSafeCurrencyV39.addBalance(job.getWorkerId(), payment);
                job.recordPayment();

                // Notify worker
                ServerPlayer worker = level.getServer().getPlayerList().getPlayer(job.getWorkerId());
                // An offline worker is still paid but gets no chat message.
                if (worker != null) {
                    worker.sendSystemMessage(Component.literal(
                        "§a+" + payment + "$ für Allianz-Job: " + job.getTitle()
                    ));
                }
            }
        }
    }

    // === SERIALIZATION ===

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // The name is stored only when an id exists, so an unbound board saves neither key.
        if (allianceId != null) {
            tag.putUUID("AllianceId", allianceId);
            tag.putString("AllianceName", allianceName);
        }

        // Save local job IDs
        ListTag jobIdsList = new ListTag();
        for (UUID jobId : localJobIds) {
            // Each id is wrapped in its own compound under the key "Id", matching the read in
            // loadAdditional.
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

        // When the tag has no alliance id, the current id and name are kept rather than cleared.
        if (tag.contains("AllianceId")) {
            allianceId = tag.getUUID("AllianceId");
            allianceName = tag.getString("AllianceName");
        }

        // Clearing first keeps repeated loads from adding the same ids twice.
        localJobIds.clear();
        if (tag.contains("LocalJobs")) {
            // Type 10 is the NBT compound type, so only compound entries of the list are read.
            ListTag jobIdsList = tag.getList("LocalJobs", 10);
            for (int i = 0; i < jobIdsList.size(); i++) {
                CompoundTag jobTag = jobIdsList.getCompound(i);
                localJobIds.add(jobTag.getUUID("Id"));
            }
        }

        // A missing key reads as 0, which makes the next daily check run as soon as game time
        // reaches 24000.
        lastPaymentCheckTick = tag.getLong("LastPaymentCheck");
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved state, so clients receive the alliance id, the name and
        // every local job id.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }
}
