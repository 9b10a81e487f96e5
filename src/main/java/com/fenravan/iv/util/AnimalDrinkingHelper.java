package com.fenravan.iv.util;

import com.fenravan.iv.registry.AnimalRegistry;
import com.fenravan.iv.world.level.block.entity.TroughBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Server-side helper for managing animal drinking behavior at water troughs.
 * Only runs server-side logic.
 */
public class AnimalDrinkingHelper {
    
    /**
     * Keyed by entity UUID and shared by all troughs. An animal near two troughs has one state, so
     * it can be advanced twice in a single tick.
     */
    private static final Map<UUID, DrinkingState> drinkingAnimals = new ConcurrentHashMap<>();
    
    private static final double DRINKING_RANGE = 2.0;
    
    private static final int DRINK_DURATION_TICKS = 40; // 2 seconds at 20 ticks/second
    
    private static final int DRINK_COOLDOWN_TICKS = 200; // 10 seconds cooldown
    
    private static final int WATER_CONSUMED_PER_DRINK = 5;
    
    private static class DrinkingState {
        long startTime = 0;
        long lastDrinkTime = 0;
        boolean isDrinking = false;
        float progress = 0f;
    }
    
    /**
     * Gets the drinking progress for animation purposes
     */
    public static float getDrinkingProgress(Animal animal) {
        DrinkingState state = drinkingAnimals.get(animal.getUUID());
        if (state != null && state.isDrinking) {
            return state.progress;
        }
        return 0f;
    }
    
    /**
     * Main tick method for a water trough.
     * Only runs server-side.
     */
    public static void tickAnimalDrinking(Level level, BlockPos troughPos, TroughBlockEntity trough) {
        // Drinking state and water use are decided only on the server.
        if (level.isClientSide) return;
        
        if (!trough.isWaterTrough()) return;
        
        // Check if trough has water
        if (trough.getFillLevel() <= 0) return;
        
        // Get nearby animals - use the animal registry's chunk lookup on the server
        List<Animal> nearbyAnimals;
        if (level instanceof ServerLevel serverLevel) {
            int chunkRadius = 1;
            ChunkPos center = new ChunkPos(troughPos);
            AABB rangeBox = new AABB(troughPos).inflate(DRINKING_RANGE);
            nearbyAnimals = AnimalRegistry.getInstance()
                .getAnimalsInChunkRadius(serverLevel, center, chunkRadius)
                .stream()
                .filter(a -> a.getBoundingBox().intersects(rangeBox))
                .toList();
        } else {
            // This fallback runs only for a non-server level, and the client side has already
            // returned above, so the chunk registry path is the normal one.
            AABB searchBox = new AABB(troughPos)
                .inflate(DRINKING_RANGE);
            nearbyAnimals = level.getEntitiesOfClass(Animal.class, searchBox);
        }
        
        long currentTime = level.getGameTime();
        
        for (Animal animal : nearbyAnimals) {
            UUID animalId = animal.getUUID();
            DrinkingState state = drinkingAnimals.computeIfAbsent(animalId, k -> new DrinkingState());
            
            // Check cooldown
            if (currentTime - state.lastDrinkTime < DRINK_COOLDOWN_TICKS && !state.isDrinking) {
                continue;
            }
            
            // Start drinking if not already drinking
            if (!state.isDrinking && level.random.nextFloat() < 0.01f) { // 1% chance per tick
                state.isDrinking = true;
                state.startTime = currentTime;
            }
            
            // Update drinking progress
            if (state.isDrinking) {
                long drinkDuration = currentTime - state.startTime;
                // Worked number: 20 ticks into a 40-tick drink gives a progress of 0.5. The value
                // is capped at 1.0.
                state.progress = Math.min(1.0f, drinkDuration / (float)DRINK_DURATION_TICKS);
                
                // Finish drinking after duration
                if (drinkDuration >= DRINK_DURATION_TICKS) {
                    // Consume water if available
                    if (trough.getFillLevel() >= WATER_CONSUMED_PER_DRINK) {
                        trough.consumeFill(WATER_CONSUMED_PER_DRINK);
                        
                        // Apply small heal effect
                        if (animal.getHealth() < animal.getMaxHealth()) {
                            animal.heal(1.0f);
                        }
                    }
                    
                    state.isDrinking = false;
                    state.progress = 0f;
                    state.lastDrinkTime = currentTime;
                }
            }
        }
        
        // Cleanup old drinking states
        drinkingAnimals.entrySet().removeIf(entry -> {
            DrinkingState state = entry.getValue();
            return !state.isDrinking && 
                   currentTime - state.lastDrinkTime > DRINK_COOLDOWN_TICKS * 2;
        });
    }
    
    /**
     * Sets the drinking progress for an animal
     */
    public static void setDrinkingProgress(UUID animalId, float progress) {
        DrinkingState state = drinkingAnimals.computeIfAbsent(animalId, k -> new DrinkingState());
        state.progress = progress;
        // Any positive progress marks the animal as drinking. Zero or a negative value clears that
        // flag.
        state.isDrinking = progress > 0;
    }
    
    /**
     * Gets whether an animal is currently drinking
     */
    public static boolean isAnimalDrinking(Animal animal) {
        DrinkingState state = drinkingAnimals.get(animal.getUUID());
        return state != null && state.isDrinking;
    }
    
    /**
     * Starts drinking animation for an animal
     */
    public static void startDrinking(Animal animal) {
        DrinkingState state = drinkingAnimals.computeIfAbsent(animal.getUUID(), k -> new DrinkingState());
        state.isDrinking = true;
        // The time is taken from the animal's own level. The trough tick compares it against the
        // trough level's game time.
        state.startTime = animal.level().getGameTime();
    }
    
    /**
     * Clears all drinking states (for cleanup)
     */
    public static void clearAll() {
        drinkingAnimals.clear();
    }
}
