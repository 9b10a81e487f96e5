/*
 * Keeps per-world temperature and weather state, saved through Minecraft's SavedData storage under
 * one fixed name and fetched with get. Values arrive either in bulk from a SeasonSnapshot through
 * store, which marks the data dirty only when something differs, or through the individual
 * setters, each of which marks it dirty every time. The initialized flag records whether any value
 * was ever written, which separates stored weather from the field defaults.
 */
package com.fenravan.iv.crypto.time;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class WorldTimeData extends SavedData {
    private static final String DATA_NAME = "iv_world_time";
    
    private boolean initialized = false;
    private float temperature = 15.0f;
    private boolean isRaining = false;
    private boolean isSnowing = false;
    private boolean isHeavyRain = false;
    private int weatherDurationTicks = 0;
    private int snowAccumulation = 0;
    
    public static WorldTimeData load(CompoundTag tag, HolderLookup.Provider provider) {
        WorldTimeData data = new WorldTimeData();
        // A save without the flag still counts as initialized if it carries a temperature. Missing
        // keys read as false or 0, so absent weather loads as clear skies.
        data.initialized = tag.getBoolean("Initialized") || tag.contains("Temperature");
        if (tag.contains("Temperature")) {
            data.temperature = tag.getFloat("Temperature");
        }
        data.isRaining = tag.getBoolean("IsRaining");
        data.isSnowing = tag.getBoolean("IsSnowing");
        data.isHeavyRain = tag.getBoolean("IsHeavyRain");
        // Clamped to the same ranges SeasonSnapshot enforces, so out-of-range tag values load as
        // 0..3 accumulation and non-negative durations.
        data.weatherDurationTicks = Math.max(0, tag.getInt("WeatherDuration"));
        data.snowAccumulation = Math.max(0, Math.min(3, tag.getInt("SnowAccumulation")));
        if (!data.isRaining) {
            data.isHeavyRain = false;
        }
        return data;
    }
    
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putBoolean("Initialized", initialized);
        tag.putFloat("Temperature", temperature);
        tag.putBoolean("IsRaining", isRaining);
        tag.putBoolean("IsSnowing", isSnowing);
        tag.putBoolean("IsHeavyRain", isHeavyRain);
        tag.putInt("WeatherDuration", weatherDurationTicks);
        tag.putInt("SnowAccumulation", snowAccumulation);
        return tag;
    }
    
    public static WorldTimeData get(ServerLevel level) {
        // computeIfAbsent returns the instance already held for this level, reads one from disk
        // through load, or creates a default one with the no-arg constructor.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(WorldTimeData::new, WorldTimeData::load), 
            DATA_NAME
        );
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void store(SeasonSnapshot snapshot) {
        // The comparison runs before any field is overwritten, so storing an identical snapshot
        // again does not mark the data dirty. An uninitialized instance always counts as changed,
        // and Float.compare treats NaN as equal to NaN, unlike ==.
        boolean changed = !initialized
                || Float.compare(temperature, snapshot.temperatureCelsius()) != 0
                || isRaining != snapshot.raining()
                || isSnowing != snapshot.snowing()
                || isHeavyRain != snapshot.heavyRain()
                || weatherDurationTicks != snapshot.weatherRemainingTicks()
                || snowAccumulation != snapshot.snowAccumulation();
        initialized = true;
        temperature = snapshot.temperatureCelsius();
        isRaining = snapshot.raining();
        isSnowing = snapshot.snowing();
        isHeavyRain = snapshot.heavyRain();
        weatherDurationTicks = snapshot.weatherRemainingTicks();
        snowAccumulation = snapshot.snowAccumulation();
        if (changed) {
            setDirty();
        }
    }
    
    public float getTemperature() {
        return temperature;
    }
    
    public void setTemperature(float temp) {
        this.temperature = temp;
        this.initialized = true;
        setDirty();
    }
    
    public boolean isRaining() {
        return isRaining;
    }
    
    public void setRaining(boolean value) {
        this.isRaining = value;
        this.initialized = true;
        setDirty();
    }
    
    public boolean isSnowing() {
        return isSnowing;
    }
    
    public void setSnowing(boolean value) {
        this.isSnowing = value;
        this.initialized = true;
        setDirty();
    }
    
    public boolean isHeavyRain() {
        return isHeavyRain;
    }
    
    /**
     * Unlike load and SeasonSnapshot, this setter does not clear heavy rain when raining is false.
     */
    public void setHeavyRain(boolean value) {
        this.isHeavyRain = value;
        this.initialized = true;
        setDirty();
    }
    
    public int getWeatherDurationTicks() {
        return weatherDurationTicks;
    }
    
    public void setWeatherDurationTicks(int value) {
        // A negative duration is stored as 0.
        this.weatherDurationTicks = Math.max(0, value);
        this.initialized = true;
        setDirty();
    }
    
    public int getSnowAccumulation() {
        return snowAccumulation;
    }
    
    public void setSnowAccumulation(int value) {
        // Clamped to 0..3, the same range that load and SeasonSnapshot use.
        this.snowAccumulation = Math.max(0, Math.min(3, value));
        this.initialized = true;
        setDirty();
    }
}
