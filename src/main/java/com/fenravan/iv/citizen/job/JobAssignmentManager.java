package com.fenravan.iv.citizen.job;

import com.fenravan.iv.economy.JobCostSystem;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the assignment of citizens to specific jobs
 * Handles citizen-to-job linking and state management
 */
public class JobAssignmentManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(JobAssignmentManager.class);
    
    /**
     * Assign a citizen to a specific job and block position
     * @param level The server level
     * @param player The player performing the assignment
     * @param citizenUUID The UUID of the citizen to assign
     * @param jobType The type of job to assign
     * @param jobBlockPos The position of the job block
     * @return CompletableFuture with assignment result
     */
    public static CompletableFuture<AssignmentResult> assignCitizenToJob(
            ServerLevel level, 
            ServerPlayer player, 
            UUID citizenUUID, 
            String jobType, 
            BlockPos jobBlockPos) {
        
        LOGGER.info("Starting job assignment: citizen {} -> {} at {}", citizenUUID, jobType, jobBlockPos);
        
        // Find the citizen entity
        CitizenEntity citizen = findCitizenEntity(level, citizenUUID);
        if (citizen == null) {
            LOGGER.warn("Citizen with UUID {} not found!", citizenUUID);
            return CompletableFuture.completedFuture(
                    new AssignmentResult(false, "Citizen not found", citizenUUID, jobType));
        }
        
        // Verify ownership
        if (citizen.getOwnerUUID() == null || !citizen.getOwnerUUID().equals(player.getUUID())) {
            LOGGER.warn("Citizen {} not owned by player {}", citizenUUID, player.getName().getString());
            return CompletableFuture.completedFuture(
                    new AssignmentResult(false, "You don't own this citizen", citizenUUID, jobType));
        }
        
        // Check if citizen already has a job assignment
        if (citizen.getPersistentData().contains("iv_workplace_pos")) {
            LOGGER.warn("Citizen {} already has a pending job assignment", citizenUUID);
            return CompletableFuture.completedFuture(
                    new AssignmentResult(false, "Citizen already has a pending job assignment", citizenUUID, jobType));
        }
        
        // Validate job type
        if (!isValidJobType(jobType)) {
            LOGGER.warn("Invalid job type: {}", jobType);
            return CompletableFuture.completedFuture(
                    new AssignmentResult(false, "Invalid job type: " + jobType, citizenUUID, jobType));
        }
        
        // Set up the job assignment immediately
        citizen.getPersistentData().putLong("iv_workplace_pos", jobBlockPos.asLong());
        citizen.getPersistentData().putString("iv_job_type", jobType);

        // Day and night differ only in the message key; the stored data is the same either way.
        boolean isNight = !level.isDay();
        
        // Send appropriate message based on time of day
        if (isNight) {
            player.sendSystemMessage(
                Component.translatable("message.intelligentvillagers.job.assigned_night", 
                                        citizen.getCitizenName(), 
                                        JobCostSystem.getJobDisplayName(jobType))
                    .withStyle(ChatFormatting.GOLD)
            );
        } else {
            player.sendSystemMessage(
                Component.translatable("message.intelligentvillagers.job.assigned_day", 
                                        citizen.getCitizenName(), 
                                        JobCostSystem.getJobDisplayName(jobType))
                    .withStyle(ChatFormatting.GOLD)
            );
        }
            
        LOGGER.info("Job assignment initiated: citizen {} -> {} at {} (night={})", 
                   citizenUUID, jobType, jobBlockPos, isNight);
        
        // The future is always already completed, so the work is synchronous despite the async
        // return type.
        return CompletableFuture.completedFuture(
                new AssignmentResult(true, "Job assignment initiated", citizenUUID, jobType));
    }
    
    /**
     * Find citizen entity by UUID
     */
    private static CitizenEntity findCitizenEntity(ServerLevel level, UUID citizenUUID) {
        // Only entities in this level are found, so a citizen in another dimension reports as not
        // found.
        Entity entity = level.getEntity(citizenUUID);
        if (entity instanceof CitizenEntity citizen) {
            return citizen;
        }
        return null;
    }
    
    /**
     * Validate if a job type is supported
     */
    private static boolean isValidJobType(String jobType) {
        // This uses the default locale, unlike the scanner's Locale.ROOT, and a null job type
        // throws here.
        return switch (jobType.toLowerCase()) {
            case "miner", "farmer", "builder", "lumberjack", "transporter", "sorter",
                 "autosorter", "soldier", "archer", "crossbow", "craftsman",
                 "merchant", "rancher",
                 "police_officer", "firefighter", "nurse", "doctor",
                 "pharmacist", "judge", "lawyer", "prosecutor", "jury" -> true;
            default -> false;
        };
    }
    
    /**
     * Cancel an active job assignment
     */
    public static boolean cancelAssignment(ServerLevel level, UUID citizenUUID) {
        CitizenEntity citizen = findCitizenEntity(level, citizenUUID);
        // Returns false when the citizen is missing or has no pending workplace; both keys are
        // removed together to keep them in step.
        if (citizen != null && citizen.getPersistentData().contains("iv_workplace_pos")) {
            citizen.getPersistentData().remove("iv_workplace_pos");
            citizen.getPersistentData().remove("iv_job_type");
            citizen.releaseReservation();
            
            LOGGER.info("Cancelled job assignment for citizen {}", citizenUUID);
            return true;
        }
        return false;
    }
    
    /**
     * Result of a job assignment operation
     */
    public record AssignmentResult(boolean success, String message, UUID citizenUUID, String jobType) {
        
        @Override
        public String toString() {
            return String.format("AssignmentResult{%s: %s for %s -> %s}", 
                    success ? "SUCCESS" : "FAILED", message, citizenUUID, jobType);
        }
    }
}
