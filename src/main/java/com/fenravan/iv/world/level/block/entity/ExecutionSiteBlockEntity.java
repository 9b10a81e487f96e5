package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.court.Sentence;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Execution site block entities provide execution methods and track execution state.
 * 
 * <p>Implement this interface for blocks where executions can occur.</p>
 * 
 * @see Sentence.ExecutionMethod
 */
public interface ExecutionSiteBlockEntity {

    /**
     * Gets the city owner ID at this execution site.
     * 
     * @return the city owner UUID
     */
    UUID getCityOwnerId();

    /**
     * Gets the UUID of the prisoner currently assigned to this site.
     * 
     * @return the prisoner's player UUID
     */
    UUID getPrisonerId();

    /**
     * Gets the name of the prisoner currently assigned to this site.
     * 
     * @return the prisoner's name
     */
    String getPrisonerName();

    /**
     * Checks if an execution is currently scheduled.
     * 
     * @return true if an execution is pending
     */
    boolean isExecutionScheduled();

    /**
     * Gets the execution method for this site.
     * 
     * @return the execution method this site provides
     */
    Sentence.ExecutionMethod getExecutionMethod();

    /**
     * Checks if this site can accept new executions.
     * 
     * @return true if the site is ready for an execution to be scheduled
     */
    boolean canScheduleExecution();

    /**
     * Registers this execution site as owned by the current city owner.
     * 
     * @param level the server level
     */
    void registerExecutionOwner(ServerLevel level);

    /**
     * Handles player interaction with the execution site.
     * 
     * @param player the interacting player
     */
    void onPlayerInteract(ServerPlayer player);

    /**
     * Schedules an execution to occur on this site.
     * 
     * @param prisonerId the prisoner's UUID
     * @param prisonerName the prisoner's display name
     * @param delaySeconds first timing value
     * @param maxWaitSeconds second timing value
     * @param interactionPriority third scheduling value
     */
    void scheduleExecution(UUID prisonerId, String prisonerName, int delaySeconds, int maxWaitSeconds, int interactionPriority);

    /**
     * Executes a player at this site.
     * 
     * @param player the executed player
     * @param executor the player carrying out the execution
     */
    void executePlayer(ServerPlayer player, ServerPlayer executor);
}
