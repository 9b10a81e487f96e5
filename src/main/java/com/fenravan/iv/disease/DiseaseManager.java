/*
 * Keeps a static, shared map from entity UUID to that entity's active disease instances, adds new
 * infections by a weighted random roll, and advances each instance per tick. tickEntity calls
 * DiseaseInstance.tick, then applies effects, cures, or kills according to the result, and removes
 * finished instances after the loop. Whenever a list empties, its map entry is dropped, so a
 * present key means the entity is sick. The infection odds come from a base chance multiplied by
 * season, weather and biome factors. saveAll flattens every instance into one NBT list, and
 * loadAll rebuilds the map from each instance's stored UUID.
 */
package com.fenravan.iv.disease;

import com.fenravan.iv.crypto.time.SeasonApi;
import com.fenravan.iv.crypto.time.SeasonId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiseaseManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiseaseManager.class);

    /**
     * The map is concurrent but each per-entity list is a plain ArrayList, so operations on one
     * entity's list are not synchronised with each other.
     */
    private static final Map<UUID, List<DiseaseInstance>> activeDiseasesMap = new ConcurrentHashMap<>();
    private static final Random RANDOM = new Random();

    /**
     * This is the chance per call to tryRandomDisease (1 in 10,000) before any multiplier is
     * applied.
     */
    private static final double BASE_DISEASE_CHANCE = 0.0001;
    private static final int DISEASE_CHECK_INTERVAL = 1200;

    /**
     * These factors multiply together with the inline factors in calculateAdjustedDiseaseChance,
     * so conditions stack rather than replace each other.
     */
    private static final double WINTER_DISEASE_MULTIPLIER = 2.5;
    private static final double RAIN_DISEASE_MULTIPLIER = 1.5;
    private static final double COLD_BIOME_MULTIPLIER = 1.8;

    /**
     * An entity holds at most one instance per Disease, compared by reference; a repeat infection
     * returns false and leaves the existing instance's progress untouched.
     */
    public static boolean infectEntity(UUID entityUUID, Disease disease) {
        List<DiseaseInstance> diseases = activeDiseasesMap.computeIfAbsent(entityUUID, k -> new ArrayList<>());

        for (DiseaseInstance existing : diseases) {
            if (existing.getDisease() == disease) {
                return false;
            }
        }

        DiseaseInstance instance = new DiseaseInstance(disease, entityUUID);
        diseases.add(instance);

        LOGGER.info("Entity {} infected with {}", entityUUID, disease.getGermanName());
        return true;
    }

    /**
     * Returns a copy so callers can iterate while ticks or cures change the live list; the empty
     * case returns an immutable shared list.
     */
    public static List<DiseaseInstance> getDiseases(UUID entityUUID) {
        List<DiseaseInstance> diseases = activeDiseasesMap.get(entityUUID);
        if (diseases == null || diseases.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(diseases);
    }

    public static boolean hasDisease(UUID entityUUID) {
        List<DiseaseInstance> diseases = activeDiseasesMap.get(entityUUID);
        return diseases != null && !diseases.isEmpty();
    }

    public static boolean hasDisease(UUID entityUUID, Disease disease) {
        List<DiseaseInstance> diseases = activeDiseasesMap.get(entityUUID);
        if (diseases == null) return false;
        return diseases.stream().anyMatch(d -> d.getDisease() == disease);
    }

    /**
     * Removes every instance of the given disease and drops the emptied entry, so hasDisease(uuid)
     * turns false once the last disease is gone.
     */
    public static boolean cureDisease(UUID entityUUID, Disease disease) {
        List<DiseaseInstance> diseases = activeDiseasesMap.get(entityUUID);
        if (diseases == null) return false;

        boolean removed = diseases.removeIf(d -> d.getDisease() == disease);
        if (diseases.isEmpty()) {
            activeDiseasesMap.remove(entityUUID);
        }
        return removed;
    }

    /**
     * Drops the whole entry at once and reports how many instances it held, or 0 if the entity had
     * none.
     */
    public static int cureAllDiseases(UUID entityUUID) {
        List<DiseaseInstance> diseases = activeDiseasesMap.remove(entityUUID);
        return diseases != null ? diseases.size() : 0;
    }

    public static void tickEntity(LivingEntity entity) {
        tickEntity(entity, 1);
    }

    /**
     * tickCount is forwarded to each instance, so a caller that runs only every N ticks can
     * advance progress by N. The loop walks a copy because hurt and message calls can reach code
     * that edits the live list.
     */
    public static void tickEntity(LivingEntity entity, int tickCount) {
        UUID uuid = entity.getUUID();
        List<DiseaseInstance> diseases = activeDiseasesMap.get(uuid);
        if (diseases == null || diseases.isEmpty()) return;

        List<DiseaseInstance> toRemove = new ArrayList<>();
        List<DiseaseInstance> snapshot = new ArrayList<>(diseases);

        for (DiseaseInstance instance : snapshot) {
            DiseaseInstance.DiseaseTickResult result = instance.tick(tickCount);

            switch (result) {
                case CURED -> {
                    toRemove.add(instance);
                    if (entity instanceof Player player) {
                        player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.health.disease_cured",
                            instance.getDisease().getGermanName())
                            .withStyle(ChatFormatting.GREEN));
                    }
                }
                case FATAL -> {
                    toRemove.add(instance);
                    // Float.MAX_VALUE is damage far beyond any health value, so a FATAL result
                    // ends the entity regardless of its current health.
                    entity.hurt(entity.damageSources().magic(), Float.MAX_VALUE);
                    if (entity instanceof Player player) {
                        player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.health.disease_death",
                            instance.getDisease().getGermanName())
                            .withStyle(ChatFormatting.DARK_RED));
                    }
                }
                // Any other tick result leaves the entity and its list unchanged.
                case APPLY_EFFECT -> applyDiseaseEffects(entity, instance.getDisease());
            }
        }

        // Removal waits until after the loop so the snapshot iteration is not disturbed; emptied
        // lists are then dropped from the map as in cureDisease.
        diseases.removeAll(toRemove);
        if (diseases.isEmpty()) {
            activeDiseasesMap.remove(uuid);
        }
    }

    private static void applyDiseaseEffects(LivingEntity entity, Disease disease) {
        switch (disease.getSeverity()) {
            case MILD -> {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 400, 0, false, true));
            }
            case MODERATE -> {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 400, 1, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 400, 0, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 400, 0, false, true));
            }
            case SEVERE -> {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 2, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 1, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 1, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 600, 1, false, true));
            }
            case FATAL -> {
                entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 800, 3, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 800, 2, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.HUNGER, 800, 2, false, true));
                // Wither lasts only 100 ticks, so the damage comes in short bursts while the
                // longer debuffs keep running.
                entity.addEffect(new MobEffectInstance(MobEffects.WITHER, 100, 0, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 400, 0, false, true));
            }
        }
    }

    /**
     * nextDouble is in [0,1), so infection proceeds when the roll is at or below the adjusted
     * chance. The sick message is sent whenever a disease is selected, even if infectEntity
     * returns false.
     */
    public static void tryRandomDisease(LivingEntity entity) {
        double adjustedChance = calculateAdjustedDiseaseChance(entity);

        if (RANDOM.nextDouble() > adjustedChance) return;

        Disease selectedDisease = selectRandomDisease(entity);
        if (selectedDisease == null) return;

        infectEntity(entity.getUUID(), selectedDisease);

        if (entity instanceof Player player) {
            player.sendSystemMessage(Component.translatable(
                "message.intelligentvillagers.health.feeling_sick",
                selectedDisease.getGermanName()).withStyle(ChatFormatting.RED));
        }
    }

    /**
     * On a non-server level the base chance is returned unchanged. Worked example for winter,
     * rain, thunder, a biome below 0.3 and snow: 0.0001 × 2.5 × 1.5 × 1.2 × 1.8 × 1.5 = 0.001215.
     */
    private static double calculateAdjustedDiseaseChance(LivingEntity entity) {
        double chance = BASE_DISEASE_CHANCE;

        if (entity.level() instanceof ServerLevel serverLevel) {
            SeasonId currentSeason = SeasonApi.getSeasonId(serverLevel);

            if (currentSeason == SeasonId.WINTER) {
                chance *= WINTER_DISEASE_MULTIPLIER;
            } else if (currentSeason == SeasonId.AUTUMN) {
                chance *= 1.3;
            }

            if (serverLevel.isRaining()) {
                chance *= RAIN_DISEASE_MULTIPLIER;
            }

            if (serverLevel.isThundering()) {
                chance *= 1.2;
            }

            BlockPos entityPos = entity.blockPosition();
            Biome biome = serverLevel.getBiome(entityPos).value();

            float temperature = biome.getBaseTemperature();
            // Below 0.3 applies 1.8. From 0.3 up to below 0.5 applies 1.3. Warmer biomes add
            // nothing.
            if (temperature < 0.3f) {
                chance *= COLD_BIOME_MULTIPLIER;
            } else if (temperature < 0.5f) {
                chance *= 1.3;
            }

            // This stacks on top of the temperature factor, so snowy rain in a cold biome counts
            // twice.
            if (biome.coldEnoughToSnow(entityPos) && serverLevel.isRaining()) {
                chance *= 1.5;
            }
        }

        return chance;
    }

    @Deprecated(forRemoval = false)
    public enum Season {
        SPRING, SUMMER, AUTUMN, WINTER;

        /**
         * The lookup is by constant name, so a SeasonId without a same-named Season makes valueOf
         * throw IllegalArgumentException.
         */
        static Season fromCanonical(SeasonId seasonId) {
            return Season.valueOf(seasonId.name());
        }
    }

    public static Season getCurrentSeason(ServerLevel level) {
        return Season.fromCanonical(getCurrentSeasonId(level));
    }

    public static SeasonId getCurrentSeasonId(ServerLevel level) {
        return SeasonApi.getSeasonId(level);
    }

    /**
     * One roll picks the severity band and a second draw picks within it; a disease listed twice
     * has double weight. Winter bands are 70/20/8/2 percent, summer and other seasons 60/30/8/2. A
     * non-server level falls back to SPRING and uses the general table. Example: a winter roll of
     * 0.5 picks mild, where COMMON_COLD has a 2/5 chance.
     */
    private static Disease selectRandomDisease(LivingEntity entity) {
        double roll = RANDOM.nextDouble();
        SeasonId currentSeason = SeasonId.SPRING;

        if (entity.level() instanceof ServerLevel serverLevel) {
            currentSeason = getCurrentSeasonId(serverLevel);
        }

        if (currentSeason == SeasonId.WINTER) {
            if (roll < 0.7) {
                Disease[] winterMild = {Disease.COMMON_COLD, Disease.COMMON_COLD, Disease.MINOR_FLU, Disease.MINOR_FLU, Disease.FATIGUE};
                return winterMild[RANDOM.nextInt(winterMild.length)];
            }
            if (roll < 0.9) {
                Disease[] winterModerate = {Disease.FEVER, Disease.FEVER, Disease.INFECTION, Disease.ALLERGIC_REACTION};
                return winterModerate[RANDOM.nextInt(winterModerate.length)];
            }
            if (roll < 0.98) {
                Disease[] winterSevere = {Disease.PNEUMONIA, Disease.PNEUMONIA, Disease.SEVERE_INFECTION};
                return winterSevere[RANDOM.nextInt(winterSevere.length)];
            }
            Disease[] fatal = {Disease.PLAGUE, Disease.MYSTERY_ILLNESS, Disease.WITHER_SICKNESS};
            return fatal[RANDOM.nextInt(fatal.length)];
        }

        if (currentSeason == SeasonId.SUMMER) {
            if (roll < 0.6) {
                Disease[] summerMild = {Disease.HEADACHE, Disease.FATIGUE, Disease.COMMON_COLD};
                return summerMild[RANDOM.nextInt(summerMild.length)];
            }
            if (roll < 0.9) {
                Disease[] summerModerate = {Disease.FOOD_POISONING, Disease.FOOD_POISONING, Disease.INFECTION, Disease.ALLERGIC_REACTION, Disease.FEVER};
                return summerModerate[RANDOM.nextInt(summerModerate.length)];
            }
            if (roll < 0.98) {
                Disease[] severe = {Disease.PNEUMONIA, Disease.APPENDICITIS, Disease.SEVERE_INFECTION};
                return severe[RANDOM.nextInt(severe.length)];
            }
            Disease[] fatal = {Disease.PLAGUE, Disease.MYSTERY_ILLNESS, Disease.WITHER_SICKNESS};
            return fatal[RANDOM.nextInt(fatal.length)];
        }

        if (roll < 0.6) {
            Disease[] mild = {Disease.COMMON_COLD, Disease.HEADACHE, Disease.FATIGUE, Disease.MINOR_FLU};
            return mild[RANDOM.nextInt(mild.length)];
        }
        if (roll < 0.9) {
            Disease[] moderate = {Disease.FOOD_POISONING, Disease.INFECTION, Disease.FEVER, Disease.BROKEN_BONE, Disease.ALLERGIC_REACTION};
            return moderate[RANDOM.nextInt(moderate.length)];
        }
        if (roll < 0.98) {
            Disease[] severe = {Disease.PNEUMONIA, Disease.APPENDICITIS, Disease.SEVERE_INFECTION};
            return severe[RANDOM.nextInt(severe.length)];
        }
        Disease[] fatal = {Disease.PLAGUE, Disease.MYSTERY_ILLNESS, Disease.WITHER_SICKNESS};
        return fatal[RANDOM.nextInt(fatal.length)];
    }

    /**
     * The map keys are not written separately, because each saved instance carries its own entity
     * UUID that loadAll uses to regroup.
     */
    public static CompoundTag saveAll() {
        CompoundTag tag = new CompoundTag();

        ListTag diseasesList = new ListTag();
        for (Map.Entry<UUID, List<DiseaseInstance>> entry : activeDiseasesMap.entrySet()) {
            for (DiseaseInstance instance : entry.getValue()) {
                diseasesList.add(instance.save());
            }
        }
        tag.put("Diseases", diseasesList);

        return tag;
    }

    /**
     * Clearing first means loading always replaces the current state, even when the tag has no
     * "Diseases" key.
     */
    public static void loadAll(CompoundTag tag) {
        activeDiseasesMap.clear();

        if (!tag.contains("Diseases")) return;

        // 10 is the NBT type id for compound tags, so entries of any other type are not read as
        // diseases.
        ListTag diseasesList = tag.getList("Diseases", 10);
        for (int i = 0; i < diseasesList.size(); i++) {
            CompoundTag diseaseTag = diseasesList.getCompound(i);
            DiseaseInstance instance = DiseaseInstance.load(diseaseTag);
            if (instance != null) {
                activeDiseasesMap.computeIfAbsent(instance.getEntityUUID(), k -> new ArrayList<>()).add(instance);
            }
        }

        // The count is the list size, so it includes entries that DiseaseInstance.load rejected
        // with null.
        LOGGER.info("Loaded {} disease instances", diseasesList.size());
    }

    public static void clearAll() {
        activeDiseasesMap.clear();
    }
}
