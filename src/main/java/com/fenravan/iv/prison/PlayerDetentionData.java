/*
 * Stores detention records keyed by player UUID as saved data on the running server's overworld,
 * so one map covers every dimension. Callers get the map through store(), which falls back to the
 * static in-memory map when no server exists. They change that map directly and must then call
 * markChanged so the change is written. save and load turn each PlayerPrisonHandler.PrisonData
 * into one compound tag in a list and back again.
 */
package com.fenravan.iv.prison;

import com.fenravan.iv.event.PlayerPrisonHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.jetbrains.annotations.NotNull;

/**
 * Persists player detention state as SavedData on the overworld.
 */
public class PlayerDetentionData extends SavedData {
    private static final String DATA_NAME = "iv_player_detention";

    // Fallback in-memory store used while no server is running; entries here are never saved.
    private static final Map<UUID, PlayerPrisonHandler.PrisonData> DETACHED = new HashMap<>();

    private final Map<UUID, PlayerPrisonHandler.PrisonData> entries = new HashMap<>();

    /**
     * Returns null when no server is running; otherwise it loads the data from the overworld's
     * storage or creates it.
     */
    public static PlayerDetentionData get() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return null;
        return server.overworld().getDataStorage().computeIfAbsent(
                new Factory<>(PlayerDetentionData::new, PlayerDetentionData::load), DATA_NAME);
    }

    /** The persisted detention map, or the fallback map when no server is running. */
    public static Map<UUID, PlayerPrisonHandler.PrisonData> store() {
        PlayerDetentionData data = get();
        // Hands back the live map rather than a copy, so edits go straight into the saved data.
        return data != null ? data.entries : DETACHED;
    }

    /** Call after any add/remove on the map returned by store(). No-op when no server is running. */
    public static void markChanged() {
        PlayerDetentionData data = get();
        if (data != null) data.setDirty();
    }

    public Map<UUID, PlayerPrisonHandler.PrisonData> entries() { return entries; }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, PlayerPrisonHandler.PrisonData> entry : entries.entrySet()) {
            PlayerPrisonHandler.PrisonData d = entry.getValue();
            CompoundTag t = new CompoundTag();
            t.putUUID("Player", entry.getKey());
            // Null fields are left out, and load turns missing keys back into null, except for
            // CaseId, which load replaces with a new random UUID.
            if (d.caseId != null) t.putUUID("CaseId", d.caseId);
            t.putLong("SentenceEnd", d.sentenceEndTime);
            t.putBoolean("ReleasePending", d.releasePending);
            if (d.releasePos != null) t.putLong("ReleasePos", d.releasePos.asLong());
            if (d.facilityPos != null) t.putLong("Facility", d.facilityPos.asLong());
            if (d.cellPos != null) t.putLong("Cell", d.cellPos.asLong());
            if (d.dimension != null) t.putString("Dimension", d.dimension.location().toString());
            // A null type is saved as CITY_PRISON and a null previous game mode as SURVIVAL, so
            // those nulls do not survive a reload.
            t.putString("Type", d.type != null ? d.type.name()
                    : PlayerPrisonHandler.DetentionType.CITY_PRISON.name());
            t.putString("PrevMode", d.previousGameType != null
                    ? d.previousGameType.getName() : GameType.SURVIVAL.getName());
            list.add(t);
        }
        tag.put("Detained", list);
        return tag;
    }

    public static PlayerDetentionData load(CompoundTag tag, HolderLookup.Provider registries) {
        PlayerDetentionData data = new PlayerDetentionData();
        if (tag == null || !tag.contains("Detained")) return data;
        // 10 is the NBT id for compound tags, so only compound elements are read.
        ListTag list = tag.getList("Detained", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            // Entries without a Player UUID are skipped.
            if (!t.hasUUID("Player")) continue;
            PlayerPrisonHandler.DetentionType type;
            // valueOf throws IllegalArgumentException for an unknown or missing type name, and in
            // that case the type falls back to CITY_PRISON.
            try {
                type = PlayerPrisonHandler.DetentionType.valueOf(t.getString("Type"));
            } catch (IllegalArgumentException e) {
                type = PlayerPrisonHandler.DetentionType.CITY_PRISON;
            }
            ResourceKey<Level> dimension = null;
            if (t.contains("Dimension", net.minecraft.nbt.Tag.TAG_STRING)) {
                // A malformed dimension string leaves dimension null instead of failing the whole
                // load.
                try {
                    dimension = ResourceKey.create(Registries.DIMENSION,
                            ResourceLocation.parse(t.getString("Dimension")));
                } catch (RuntimeException ignored) { }
            }
            PlayerPrisonHandler.PrisonData d = new PlayerPrisonHandler.PrisonData(
                    t.hasUUID("CaseId") ? t.getUUID("CaseId") : UUID.randomUUID(),
                    t.getLong("SentenceEnd"),
                    t.contains("Facility") ? BlockPos.of(t.getLong("Facility")) : null,
                    t.contains("Cell") ? BlockPos.of(t.getLong("Cell")) : null,
                    type, dimension);
            // A game mode name that is not recognised falls back to SURVIVAL.
            GameType prev = GameType.byName(t.getString("PrevMode"), GameType.SURVIVAL);
            d.previousGameType = prev;
            // A missing flag reads as false, and a missing release position stays null.
            d.releasePending = t.getBoolean("ReleasePending");
            d.releasePos = t.contains("ReleasePos") ? BlockPos.of(t.getLong("ReleasePos")) : null;
            data.entries.put(t.getUUID("Player"), d);
        }
        return data;
    }
}
