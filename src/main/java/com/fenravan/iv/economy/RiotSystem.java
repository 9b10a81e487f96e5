package com.fenravan.iv.economy;

import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles citizen riots around TownHalls
 * Citizens will attack blocks and cause chaos
 */
public class RiotSystem {
    /**
     * Riot states live in a static map that is never cleared by a world change. Entries stay until
     * stopRiots runs for their TownHall.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RiotSystem.class);
    
    // Track which citizens are currently rioting
    private static final Map<UUID, RiotState> riotingCitizens = new HashMap<>();
    
    // Configuration
    private static final int DAMAGE_CHANCE = 5; // 5% chance per update
    /**
     * Each roll is out of 100 and made once per citizen per update, so the chance per second
     * depends on how often updateRiots is called.
     */
    private static final int FIRE_CHANCE = 2; // 2% chance for fire
    /**
     * Compared against squared block distance, so this is a 32-block sphere around the TownHall
     * block.
     */
    private static final int RIOT_RADIUS = 32; // Search radius for citizens around a TownHall
    
    /**
     * State for a rioting citizen
     */
    private static class RiotState {
        BlockPos townHallPos;
        boolean isRioting = false;
        long riotStartTime;
        
        RiotState() {
            this.riotStartTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Starts riots for all citizens near a TownHall
     */
    public static void startRiots(ServerLevel level, BlockPos townHallPos) {
        LOGGER.info("Starting riots at TownHall {}", townHallPos);
        
        // Find all citizens near the TownHall
        List<CitizenEntity> citizens = findCitizensNearTownHall(level, townHallPos);
        
        for (CitizenEntity citizen : citizens) {
            // Only soldiers are immune
            String job = citizen.getCitizenJob();
            // The check ignores case. getCitizenJob must not return null, or this line throws.
            boolean isSoldier = job.equalsIgnoreCase("Soldier");
            
            if (!isSoldier) {
                // Start riot for this citizen
                RiotState state = new RiotState();
                state.townHallPos = townHallPos;
                state.isRioting = true;
                // Starting a riot again for the same citizen replaces the earlier state, moving
                // them to the new TownHall.
                riotingCitizens.put(citizen.getUUID(), state);
                
                // The riot name comes from a translation key. Its text may differ from the literal
                // suffix that stopRiots strips off.
                citizen.setCustomName(Component.translatable("message.intelligentvillagers.riot.citizen_rioting", citizen.getCitizenName()).withStyle(ChatFormatting.RED));
            }
        }
        
        // This count includes the soldiers that were skipped, not only the citizens that actually
        // started rioting.
        LOGGER.info("Started riots with {} citizens", citizens.size());
    }
    
    /**
     * Stops riots for a TownHall
     */
    public static void stopRiots(ServerLevel level, BlockPos townHallPos) {
        LOGGER.info("Stopping riots at TownHall {}", townHallPos);
        
        List<UUID> toRemove = new ArrayList<>();
        
        for (Map.Entry<UUID, RiotState> entry : riotingCitizens.entrySet()) {
            if (entry.getValue().townHallPos.equals(townHallPos)) {
                UUID citizenUUID = entry.getKey();
                // Citizens in unloaded chunks are still removed from the map, but their names are
                // not restored.
                Entity entity = level.getEntity(citizenUUID);
                
                if (entity instanceof CitizenEntity citizen) {
                    // Remove riot message
                    String cleanName = citizen.getCitizenName().replace(" (AUFSTAND!)", "");
                    // The name is rebuilt from getCitizenName with the literal suffix removed. Any
                    // other custom styling is replaced.
                    citizen.setCustomName(Component.literal(cleanName));
                }
                
                toRemove.add(citizenUUID);
            }
        }
        
        // Remove from riot system
        toRemove.forEach(riotingCitizens::remove);
        
        LOGGER.info("Stopped riots for {} citizens", toRemove.size());
    }
    
    /**
     * Updates all rioting citizens
     */
    public static void updateRiots(ServerLevel level) {
        for (Map.Entry<UUID, RiotState> entry : riotingCitizens.entrySet()) {
            UUID citizenUUID = entry.getKey();
            RiotState state = entry.getValue();
            
            Entity entity = level.getEntity(citizenUUID);
            // Entities that are not loaded are skipped but stay in the map, so they start rioting
            // again once loaded.
            if (!(entity instanceof CitizenEntity citizen)) {
                continue;
            }
            
            // Chance to damage nearby blocks
            if (level.random.nextInt(100) < DAMAGE_CHANCE) {
                damageRandomBlock(level, citizen.blockPosition());
            }
            
            // Chance to set fire
            if (level.random.nextInt(100) < FIRE_CHANCE) {
                setFireNearby(level, citizen.blockPosition());
            }
            
            // Move towards random blocks
            if (citizen.getNavigation().isDone()) {
                // The offset is in the range -10 to 9 on each axis, at the same height. The
                // destination may not be reachable.
                BlockPos randomPos = citizen.blockPosition().offset(
                    level.random.nextInt(20) - 10,
                    0,
                    level.random.nextInt(20) - 10
                );
                NavigationCommandRouter.moveToDynamic(citizen, randomPos, 1.0);
            }
        }
    }
    
    /**
     * Checks if a citizen is currently rioting
     */
    public static boolean isRioting(UUID citizenUUID) {
        return riotingCitizens.containsKey(citizenUUID);
    }
    
    /**
     * Gets the number of rioting citizens for a TownHall
     */
    public static int getRiotingCitizenCount(BlockPos townHallPos) {
        return (int) riotingCitizens.values().stream()
            .filter(state -> state.townHallPos.equals(townHallPos))
            .count();
    }
    
    /**
     * Finds all citizens within radius of TownHall
     */
    private static List<CitizenEntity> findCitizensNearTownHall(ServerLevel level, BlockPos townHallPos) {
        List<CitizenEntity> citizens = new ArrayList<>();
        
        // Squared so it can be compared with distSqr without a square root: 32 × 32 gives 1024.
        double radiusSq = RIOT_RADIUS * RIOT_RADIUS;
        
        for (CitizenEntity citizen : WorkerRegistry.getInstance().getWorkersByType(level, CitizenEntity.class)) {
            if (citizen.blockPosition().distSqr(townHallPos) <= radiusSq) {
                citizens.add(citizen);
            }
        }
        
        return citizens;
    }
    
    /**
     * Damages a random block near the citizen
     */
    private static void damageRandomBlock(ServerLevel level, BlockPos citizenPos) {
        // Pick random position near citizen
        BlockPos targetPos = citizenPos.offset(
            level.random.nextInt(6) - 3,
            level.random.nextInt(3),
            level.random.nextInt(6) - 3
        );
        
        BlockState state = level.getBlockState(targetPos);
        
        // Don't damage air, bedrock, or unbreakable blocks
        if (state.isAir() || state.is(Blocks.BEDROCK) || state.is(Blocks.BARRIER)) {
            return;
        }
        
        // Don't break important blocks (chests, crafting tables, TownHalls, etc.)
        if (isCriticalBlock(state)) {
            return;
        }
        
        // Destroy the block, dropping its items
        level.destroyBlock(targetPos, true);
        
        LOGGER.debug("Rioting citizen damaged block at {}", targetPos);
    }
    
    /**
     * Sets fire near the citizen
     */
    private static void setFireNearby(ServerLevel level, BlockPos citizenPos) {
        BlockPos targetPos = citizenPos.offset(
            level.random.nextInt(6) - 3,
            level.random.nextInt(3),
            level.random.nextInt(6) - 3
        );
        
        BlockState state = level.getBlockState(targetPos);
        
        // Only set fire on air above solid blocks
        if (state.isAir()) {
            BlockPos below = targetPos.below();
            BlockState belowState = level.getBlockState(below);
            
            if (belowState.isSolidRender(level, below)) {
                // Flag 3 updates neighbouring blocks and sends the change to clients.
                level.setBlock(targetPos, Blocks.FIRE.defaultBlockState(), 3);
                LOGGER.debug("Rioting citizen set fire at {}", targetPos);
            }
        }
    }
    
    /**
     * Checks if a block is critical and should not be destroyed
     */
    private static boolean isCriticalBlock(BlockState state) {
        // Don't break chests (storage!)
        if (state.is(Blocks.CHEST) || state.is(Blocks.BARREL)) return true;
        
        // Don't break important utility blocks
        if (state.is(Blocks.FURNACE) || state.is(Blocks.CRAFTING_TABLE)) return true;
        
        // Don't break I.V. blocks (TownHalls, etc.)
        if (state.getBlock().getName().getString().contains("townhall")) return true;
        // This matches against the block's display name, which can differ by language, so the
        // protection depends on the shown name text.
        if (state.getBlock().getName().getString().contains("barracks")) return true;
        
        return false;
    }
}
