/*
 * Simulates season, temperature, weather and snow for one server level and publishes the result as
 * a SeasonSnapshot. One manager per level is kept in a static weak map through get and remove. The
 * constructor restores state from WorldTimeData, or takes the temperature from TimeSystem when
 * nothing is stored yet. Each tick then updates TimeSystem, temperature and weather in that order,
 * rebuilds the snapshot, and stores it back. Weather changes are pushed into the level's own
 * weather with setWeatherParameters, and the growth and snow helpers read the current season and
 * temperature.
 */
package com.fenravan.iv.crypto.time;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;

/**
 * Per-ServerLevel logical season simulator.
 *
 * Lifecycle ownership:
 * - Instances are keyed by ServerLevel in a synchronized WeakHashMap.
 * - The map value does not retain its key, so Minecraft may collect a level after dimension unload.
 * - Managers are removed explicitly on LevelEvent.Unload and their weak level reference is cleared.
 */
public final class SeasonManager {
    /**
     * Used only to turn the elapsed ticks into a count of rain checks when working out the rain
     * probability.
     */
    private static final long WEATHER_CHECK_INTERVAL_TICKS = 40L;
    private static final Map<ServerLevel, SeasonManager> INSTANCES =
        Collections.synchronizedMap(new WeakHashMap<>());

    public static SeasonManager get(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        // The compound computeIfAbsent runs under the map's own lock, so two threads asking for
        // the same level get one manager.
        synchronized (INSTANCES) {
            return INSTANCES.computeIfAbsent(level, SeasonManager::new);
        }
    }

    public static void remove(ServerLevel level) {
        if (level == null) {
            return;
        }
        SeasonManager removed;
        synchronized (INSTANCES) {
            removed = INSTANCES.remove(level);
        }
        if (removed != null) {
            // Clearing the reference makes a manager still held elsewhere stop work: tick returns
            // early, and the snow helpers return false.
            removed.levelRef.clear();
        }
    }

    private final WeakReference<ServerLevel> levelRef;
    private final TimeSystem timeSystem;
    private final WorldTimeData persistedData;
    private final Random random = new Random();

    private float currentTemperature = 15.0f;
    private boolean isRaining = false;
    private boolean isSnowing = false;
    private boolean isHeavyRain = false;

    private int weatherDurationTicks = 0;
    private int snowAccumulation = 0;
    private long lastGameTick = 0L;
    /**
     * volatile so that threads calling snapshot see the most recently published object.
     */
    private volatile SeasonSnapshot snapshot;

    private SeasonManager(ServerLevel level) {
        this.levelRef = new WeakReference<>(level);
        this.timeSystem = new TimeSystem();
        this.timeSystem.updateFromLevel(level);
        this.persistedData = WorldTimeData.get(level);
        this.lastGameTick = level.getGameTime();

        if (persistedData.isInitialized()) {
            currentTemperature = persistedData.getTemperature();
            isRaining = persistedData.isRaining();
            isSnowing = persistedData.isSnowing();
            // Heavy rain is restored only together with rain, so a stored heavy flag without rain
            // is dropped.
            isHeavyRain = isRaining && persistedData.isHeavyRain();
            weatherDurationTicks = persistedData.getWeatherDurationTicks();
            snowAccumulation = persistedData.getSnowAccumulation();
            // A stored duration of 0 means no active event, so any stored flags are cleared;
            // otherwise the restored weather is pushed into the level.
            if (weatherDurationTicks == 0) {
                clearWeatherFlags();
            } else {
                syncWeatherToLevel(level);
            }
        } else {
            currentTemperature = timeSystem.getCurrentTemperature();
        }
        refreshSnapshot();
        // Storing right away gives WorldTimeData its initialized state on the level's first load.
        persistedData.store(snapshot);
    }

    /** Advances the season model by the actual elapsed level time. */
    public void tick() {
        ServerLevel level = levelRef.get();
        if (level == null) {
            return;
        }

        long gameTick = level.getGameTime();
        // The elapsed ticks come from the previous and current game time, so a slow, skipped or
        // repeated tick advances weather by the time that actually passed.
        long elapsedTicks = TimeSystem.actualTickDelta(lastGameTick, gameTick, 0L);
        lastGameTick = gameTick;

        // TimeSystem is refreshed first so that the season used below is current, and temperature
        // is updated before weather because startWeatherEvent reads it to choose snow or rain.
        timeSystem.updateFromLevel(level);
        updateTemperature(level);
        updateWeather(level, elapsedTicks);

        refreshSnapshot();
        persistedData.store(snapshot);
    }

    private void updateTemperature(ServerLevel level) {
        TimeSystem.Season season = timeSystem.getCurrentSeason();
        // The base is the midpoint of the season's range, e.g. a range of 10 to 20 gives 15.
        float baseTemp = (season.minTemp + season.maxTemp) / 2.0f;

        // floorMod keeps dayTime within 0 to 23999 even for a negative value.
        long dayTime = Math.floorMod(level.dayTime(), 24000L);
        float hourProgress = dayTime / 24000.0f;
        // The curve bottoms out at -8 at dayTime 0, is 0 at 6000 and 18000, and peaks at +8 at
        // 12000.
        float dailyVariation = (float) Math.sin((hourProgress - 0.25) * 2 * Math.PI) * 8.0f;

        float weatherModifier = 0.0f;
        if (isRaining) weatherModifier -= 3.0f;
        if (isSnowing) weatherModifier -= 5.0f;
        // Heavy rain stacks with rain, giving -5 in total.
        if (isHeavyRain) weatherModifier -= 2.0f;

        // Adds between -2 and +2; temperature is recomputed from scratch each tick, with no
        // carry-over from the previous value.
        float randomVariation = (random.nextFloat() - 0.5f) * 4.0f;
        currentTemperature = baseTemp + dailyVariation + weatherModifier + randomVariation;
    }

    private void updateWeather(ServerLevel level, long elapsedTicks) {
        // While an event lasts it only counts down, and no new event is rolled until it ends.
        if (weatherDurationTicks > 0) {
            if (elapsedTicks <= 0) {
                return;
            }
            int remainingTicks = remainingWeatherTicks(weatherDurationTicks, elapsedTicks);
            if (remainingTicks == 0) {
                weatherDurationTicks = 0;
                clearWeatherFlags();
                // On expiry the level gets clear weather with a duration of 0.
                syncWeatherToLevel(level);
            } else {
                weatherDurationTicks = remainingTicks;
            }
            return;
        }
        if (elapsedTicks <= 0) {
            return;
        }

        TimeSystem.Season season = timeSystem.getCurrentSeason();
        float rainChance = season.getBaseRainChance();
        if (season == TimeSystem.Season.AUTUMN) rainChance += 0.10f;
        // The season's rain chance is a percent per 40-tick check. E.g. 2% over 80 elapsed ticks
        // is two checks: 1 - 0.98^2 ≈ 0.0396. Autumn adds 0.10 percentage points.
        double chancePerDispatch = rainChance / 100.0;
        double dispatchesElapsed = elapsedTicks / (double) WEATHER_CHECK_INTERVAL_TICKS;
        double elapsedChance = 1.0 - Math.pow(1.0 - chancePerDispatch, dispatchesElapsed);
        if (random.nextDouble() < elapsedChance) {
            startWeatherEvent(level);
        }
    }

    /** Computes the remaining weather duration after the elapsed ticks, saturating at zero. */
    static int remainingWeatherTicks(int currentTicks, long elapsedTicks) {
        // Examples: (4321, 73) gives 4248, and (40, 73) saturates to 0. The subtraction is done in
        // long so that a huge elapsed count cannot wrap, and the result never exceeds
        // currentTicks, so the int cast holds.
        if (currentTicks <= 0) {
            return 0;
        }
        if (elapsedTicks <= 0) {
            return currentTicks;
        }
        return (int) Math.max(0L, (long) currentTicks - elapsedTicks);
    }

    private void startWeatherEvent(ServerLevel level) {
        TimeSystem.Season season = timeSystem.getCurrentSeason();
        // The duration is 2400 to 7199 ticks, and heavy rain stretches it by half to at most
        // 10798.
        weatherDurationTicks = 2400 + random.nextInt(4800);
        clearWeatherFlags();

        // Snow needs both a temperature at or below 0 and a season that allows snow; otherwise the
        // event is rain.
        if (currentTemperature <= 0.0f && season.canSnow()) {
            isSnowing = true;
            // At -10 or colder there is a 15% chance per snow event to raise accumulation by one,
            // capped at 3.
            if (currentTemperature <= -10.0f && random.nextFloat() < 0.15f) {
                snowAccumulation = Math.min(snowAccumulation + 1, 3);
            }
        } else {
            isRaining = true;
            if (season == TimeSystem.Season.AUTUMN && random.nextFloat() < 0.30f) {
                isHeavyRain = true;
                weatherDurationTicks += weatherDurationTicks / 2;
            }
        }
        syncWeatherToLevel(level);
    }

    private void clearWeatherFlags() {
        isRaining = false;
        isSnowing = false;
        isHeavyRain = false;
    }

    private void syncWeatherToLevel(ServerLevel level) {
        // The arguments are clear time, weather time, raining and thundering: snow also sets the
        // level's raining flag, and heavy rain is passed as thunder.
        if (isRaining || isSnowing) {
            level.setWeatherParameters(0, weatherDurationTicks, true, isHeavyRain);
        } else {
            level.setWeatherParameters(weatherDurationTicks, 0, false, false);
        }
    }

    private void refreshSnapshot() {
        TimeSystem.GameTime current = timeSystem.getCurrentTime();
        snapshot = new SeasonSnapshot(
            1,
            timeSystem.getCurrentSeasonId(),
            timeSystem.getAbsoluteDay(),
            current.year,
            timeSystem.getDayOfYear(),
            current.month.number,
            current.day,
            current.dayTime,
            timeSystem.getDayProgress(),
            timeSystem.getYearProgress(),
            timeSystem.getSeasonProgress(),
            currentTemperature,
            isRaining,
            isSnowing,
            isHeavyRain,
            snowAccumulation,
            weatherDurationTicks
        );
    }

    public SeasonSnapshot snapshot() {
        return snapshot;
    }

    /**
     * Multiplier by season for crops and for the listed saplings; both get 0 in winter, and any
     * other block gets 1.0.
     */
    public float getGrowthModifier(Block block) {
        TimeSystem.Season season = timeSystem.getCurrentSeason();
        if (block instanceof CropBlock) {
            return switch (season) {
                case SPRING -> 1.0f;
                case SUMMER -> 1.2f;
                case AUTUMN -> 0.6f;
                case WINTER -> 0.0f;
            };
        }
        if (isTreeSapling(block)) {
            return switch (season) {
                case SPRING -> 1.2f;
                case SUMMER -> 1.0f;
                case AUTUMN -> 0.3f;
                case WINTER -> 0.0f;
            };
        }
        return 1.0f;
    }

    private boolean isTreeSapling(Block block) {
        return block == Blocks.OAK_SAPLING || block == Blocks.SPRUCE_SAPLING ||
               block == Blocks.BIRCH_SAPLING || block == Blocks.JUNGLE_SAPLING ||
               block == Blocks.ACACIA_SAPLING || block == Blocks.DARK_OAK_SAPLING ||
               block == Blocks.CHERRY_SAPLING;
    }

    public boolean canPlantGrow(Block block) {
        // Winter crops already have modifier 0, so in effect this is getGrowthModifier(block) > 0.
        return (timeSystem.getCurrentSeason() != TimeSystem.Season.WINTER || !(block instanceof CropBlock)) &&
            getGrowthModifier(block) > 0;
    }

    public boolean shouldAccumulateSnow(BlockPos pos) {
        ServerLevel level = levelRef.get();
        // Snow can build only while it is snowing at or below 0 and the block above pos sees the
        // sky.
        if (level == null || !isSnowing || currentTemperature > 0.0f) return false;
        if (!level.canSeeSky(pos.above())) return false;

        // Chance per call: 0.1%, 0.2% at -5 or colder, and 0.5% at -10 or colder.
        float chance = 0.001f;
        if (currentTemperature <= -5.0f) chance = 0.002f;
        if (currentTemperature <= -10.0f) chance = 0.005f;
        return random.nextFloat() < chance;
    }

    public int getMaxSnowLayers(BlockPos pos) {
        // At -15 or colder a failed 1% roll still falls through to the 5% roll for 2 layers.
        if (currentTemperature <= -15.0f && random.nextFloat() < 0.01f) return 3;
        if (currentTemperature <= -10.0f && random.nextFloat() < 0.05f) return 2;
        return 1;
    }

    public boolean shouldSnowMelt(BlockPos pos) {
        ServerLevel level = levelRef.get();
        if (level == null || currentTemperature <= 0.0f) return false;

        // Chance rises in steps with temperature and doubles under open sky, e.g. 12 degrees with
        // sky gives 0.002 × 2 = 0.004.
        float meltChance = 0.0005f;
        if (currentTemperature >= 5.0f) meltChance = 0.001f;
        if (currentTemperature >= 10.0f) meltChance = 0.002f;
        if (currentTemperature >= 15.0f) meltChance = 0.005f;
        if (level.canSeeSky(pos)) meltChance *= 2.0f;
        return random.nextFloat() < meltChance;
    }

    public TimeSystem getTimeSystem() { return timeSystem; }
    public float getCurrentTemperature() { return currentTemperature; }
    public boolean isRaining() { return isRaining; }
    public boolean isSnowing() { return isSnowing; }
    public boolean isHeavyRain() { return isHeavyRain; }
    public TimeSystem.Season getCurrentSeason() { return timeSystem.getCurrentSeason(); }
    public SeasonId getCurrentSeasonId() { return timeSystem.getCurrentSeasonId(); }
    public TimeSystem.Month getCurrentMonth() { return timeSystem.getCurrentMonth(); }
    public int getSnowAccumulation() { return snowAccumulation; }
    public int getWeatherDurationTicks() { return weatherDurationTicks; }

    public void setSnowAccumulation(int accumulation) {
        // Clamped to 0 to 3 (5 becomes 3, -1 becomes 0), then published and stored at once rather
        // than on the next tick.
        snowAccumulation = Math.max(0, Math.min(3, accumulation));
        refreshSnapshot();
        persistedData.store(snapshot);
    }
}
