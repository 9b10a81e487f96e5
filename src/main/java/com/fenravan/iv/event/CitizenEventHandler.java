/*
 * Reacts to citizen deaths and to citizens leaving a level, with different paths for plain and
 * rental citizens. A death only logs, except that a rental citizen that dies on the server thread,
 * with the event not canceled, stores a town hall recovery snapshot from its build manager on the
 * entity. Cleanup waits for the leave-level event, which checks the removal reason. A rental
 * citizen's snapshot is only committed when that removal reason is KILLED, so the capture at death
 * must run before the removal that commits it.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles citizen-related events such as death and removal from the level.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class CitizenEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenEventHandler.class);

    /**
     * React to citizen death - logs the event; rental citizens capture their pending town hall recovery.
     */
    @SubscribeEvent
    public static void onCitizenDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof CitizenEntity citizen) {
            LOGGER.info("🔴 Citizen {} received a death event - cleanup deferred until confirmed removal",
                    citizen.getCitizenName());
            // Cleanup is not done here; it happens in onCitizenRemoveFromLevel() below,
            // once the removal reason confirms the removal is permanent.

        } else if (event.getEntity() instanceof RentalCitizenEntity rental) {
            // The try covers both the detailed log and the capture, so a failure in either is
            // logged here and not thrown back into the event bus.
            try {
                DamageSource source = event.getSource();
                // The damage source has no causing entity for environmental deaths such as falling
                // or drowning, so the attacker is logged as "none" in that case.
                Entity attacker = source.getEntity();
                LOGGER.info("🔴 Rental citizen {} received a death event - cleanup deferred"
                        + "; name={} uuid={} dimension={} pos={} cause={} attacker={} health={} light={} side={}",
                        rental.getId(),
                        rental.getRentalCitizenName(),
                        rental.getUUID(),
                        rental.level().dimension().location(),
                        rental.position(),
                        source.getMsgId(),
                        attacker == null ? "none" : attacker.getType().toString(),
                        rental.getHealth(),
                        rental.level().getMaxLocalRawBrightness(rental.blockPosition()),
                        rental.level().isClientSide ? "client-echo" : "server-authoritative");
                // A death canceled by an earlier listener means the entity lives on, so nothing is
                // captured; client-side echoes and calls off the server's main thread are skipped
                // as well.
                if (!event.isCanceled() && rental.level() instanceof ServerLevel serverLevel
                        && serverLevel.getServer().isSameThread()) {
                    RentalCitizenBuildManager manager =
                            RentalCitizenBuildManager.get(rental);
                    // When the entity has no build manager, null is stored as the pending
                    // recovery.
                    rental.capturePendingTownHallRecovery(manager == null ? null : manager.captureTownHallRecovery());
                }
            } catch (Exception e) {
                LOGGER.error("❌ Error capturing rental citizen death recovery: {}", e.getMessage(), e);
            }
        }
    }

    /**
     * React to citizen being removed from the level.
     * Permanent removals trigger cleanup; rental citizens unload their BuildManager on chunk unload.
     */
    @SubscribeEvent
    public static void onCitizenRemoveFromLevel(EntityLeaveLevelEvent event) {
        // Only the server side runs removal cleanup.
        if (event.getLevel().isClientSide) return;

        if (event.getEntity() instanceof CitizenEntity citizen) {
            Entity.RemovalReason reason = citizen.getRemovalReason();
            // Plain citizens are cleaned up only when the reason's shouldDestroy() is true, which
            // in vanilla means KILLED or DISCARDED; unloads and dimension changes return without
            // cleanup.
            if (reason == null || !reason.shouldDestroy()) return;

            try {
                LOGGER.info("Citizen {} permanently removed from level (reason: {}) - initiating cleanup",
                        citizen.getCitizenName(), reason);
                citizen.cleanupOnRemoval();
            } catch (Exception e) {
                LOGGER.error("Error during citizen removal cleanup: {}", e.getMessage(), e);
            }
        } else if (event.getEntity() instanceof RentalCitizenEntity rental) {
            Entity.RemovalReason reason = rental.getRemovalReason();
            // A leave event with no removal reason recorded on the rental citizen is ignored.
            if (reason == null) return;

            // Unloading with its chunk or with a player only drops the build manager, and the
            // return keeps this case away from the permanent-removal cleanup below.
            if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                    || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER) {
                try {
                    RentalCitizenBuildManager.unload(rental);
                } catch (Exception e) {
                    LOGGER.error("Error removing rental citizen BuildManager on chunk unload: {}",
                            e.getMessage(), e);
                }
                return;
            }

            // Other reasons that do not destroy the entity, such as CHANGED_DIMENSION, leave it
            // untouched.
            if (!reason.shouldDestroy()) return;

            try {
                LOGGER.info("Rental citizen {} permanently removed from level (reason: {}) - initiating cleanup"
                        + "; name={} uuid={} pos={}",
                        rental.getId(),
                        reason,
                        rental.getRentalCitizenName(),
                        rental.getUUID(),
                        rental.position());
                // Only a death commits the recovery captured in onCitizenDeath; a discard still
                // runs cleanup but does not commit it.
                if (reason == Entity.RemovalReason.KILLED) {
                    rental.commitPendingTownHallRecovery();
                }
                rental.cleanupOnRemoval();
            } catch (Exception e) {
                LOGGER.error("Error during rental citizen removal cleanup: {}", e.getMessage(), e);
            }
        }
    }

}
