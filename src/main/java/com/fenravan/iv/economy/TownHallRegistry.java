package com.fenravan.iv.economy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * Persistent registry of TownHall positions across game sessions.
 * Tracks owners and levels.
 */
public class TownHallRegistry extends SavedData {
    
    /**
     * The key this data is stored under in the world's data storage. Changing it loses access to
     * data already saved.
     */
    private static final String DATA_NAME = "iv_townhall_registry";
    
    /**
     * townHalls is the set of registered positions. The owner and level maps may hold entries for
     * some positions only.
     */
    private final Set<BlockPos> townHalls = new HashSet<>();
    private final Map<BlockPos, UUID> townHallOwners = new HashMap<>();
    private final Map<BlockPos, Integer> townHallLevels = new HashMap<>();
    
    public static TownHallRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        TownHallRegistry registry = new TownHallRegistry();
        // Type 10 is the compound tag type. If the key is missing, an empty list is returned and
        // the registry loads empty.
        ListTag listTag = tag.getList("townhalls", 10);
        
        for (int i = 0; i < listTag.size(); i++) {
            CompoundTag posTag = listTag.getCompound(i);
            BlockPos pos = new BlockPos(
                posTag.getInt("x"),
                posTag.getInt("y"),
                posTag.getInt("z")
            );
            registry.townHalls.add(pos);
            
            // Load owner if present
            if (posTag.hasUUID("owner")) {
                registry.townHallOwners.put(pos, posTag.getUUID("owner"));
            }
            
            // Load level if present
            if (posTag.contains("level")) {
                // A stored level is loaded as it is, without the minimum of 1 that setLevel
                // enforces.
                registry.townHallLevels.put(pos, posTag.getInt("level"));
            } else {
                // Entries without a level default to 1, so older data with only x, y and z still
                // loads as level 1.
                registry.townHallLevels.put(pos, 1); // Default level 1
            }
        }
        
        return registry;
    }
    
    public static TownHallRegistry get(ServerLevel level) {
        // Loads or creates the single registry instance for this level. The registry is per level,
        // not shared across the server.
        return level.getDataStorage().computeIfAbsent(
            new Factory<>(TownHallRegistry::new, TownHallRegistry::load),
            DATA_NAME
        );
    }
    
    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        ListTag listTag = new ListTag();
        
        // A position is written only if it is in townHalls. Owner or level entries without a
        // matching position are dropped when saving.
        for (BlockPos pos : townHalls) {
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("x", pos.getX());
            posTag.putInt("y", pos.getY());
            posTag.putInt("z", pos.getZ());
            
            // Save owner if present
            UUID owner = townHallOwners.get(pos);
            if (owner != null) {
                posTag.putUUID("owner", owner);
            }
            
            // Save level
            Integer level = townHallLevels.get(pos);
            if (level != null) {
                posTag.putInt("level", level);
            }
            
            listTag.add(posTag);
        }
        
        tag.put("townhalls", listTag);
        return tag;
    }
    
    /**
     * Registers a new TownHall position with owner
     */
    public void registerTownHall(BlockPos pos, UUID ownerUUID) {
        townHalls.add(pos);
        townHallOwners.put(pos, ownerUUID);
        townHallLevels.putIfAbsent(pos, 1); // Default level 1
        // setDirty is what gets the data saved. Any change that skips it can be lost when the game
        // saves.
        setDirty();
    }
    
    /**
     * Registers a new TownHall position
     */
    public void registerTownHall(BlockPos pos) {
        // This registers a position with no owner. Such an entry never gets into TownHallManager's
        // owner map.
        townHalls.add(pos);
        townHallLevels.putIfAbsent(pos, 1); // Default level 1
        setDirty();
    }
    
    /**
     * Unregisters a TownHall position
     */
    public void unregisterTownHall(BlockPos pos) {
        townHalls.remove(pos);
        townHallOwners.remove(pos);
        townHallLevels.remove(pos);
        setDirty();
    }
    
    /**
     * Gets all registered TownHall positions
     */
    public Set<BlockPos> getAllTownHalls() {
        return new HashSet<>(townHalls);
    }
    
    /**
     * Checks if a position is a registered TownHall
     */
    public boolean isRegistered(BlockPos pos) {
        return townHalls.contains(pos);
    }
    
    // ========== Owner Management ==========
    
    /**
     * Gets the owner of a TownHall
     */
    public UUID getOwner(BlockPos pos) {
        return townHallOwners.get(pos);
    }
    
    /**
     * Sets the owner of a TownHall
     */
    public void setOwner(BlockPos pos, UUID ownerUUID) {
        // Positions that are not registered are ignored, so this cannot add a new TownHall.
        if (townHalls.contains(pos)) {
            townHallOwners.put(pos, ownerUUID);
            setDirty();
        }
    }
    
    // ========== Level Management ==========
    
    /**
     * Gets the level of a TownHall
     */
    public int getLevel(BlockPos pos) {
        return townHallLevels.getOrDefault(pos, 0);
    }
    
    /**
     * Sets the level of a TownHall
     */
    public void setLevel(BlockPos pos, int level) {
        if (townHalls.contains(pos)) {
            townHallLevels.put(pos, Math.max(1, level)); // Min level 1
            setDirty();
        }
    }
    
    /**
     * Upgrades a TownHall to the next level
     */
    public void upgradeLevel(BlockPos pos) {
        if (townHalls.contains(pos)) {
            // A registered position with no level entry is treated as level 1, so it becomes level
            // 2 after the upgrade.
            int currentLevel = townHallLevels.getOrDefault(pos, 1);
            townHallLevels.put(pos, currentLevel + 1);
            setDirty();
        }
    }
    
    // ========== Query Methods ==========
    
    /**
     * Gets all TownHalls owned by a specific player
     */
    public List<BlockPos> getTownHallsForPlayer(UUID ownerUUID) {
        List<BlockPos> result = new ArrayList<>();
        for (Map.Entry<BlockPos, UUID> entry : townHallOwners.entrySet()) {
            // The equals call is made on the argument, so a null owner argument throws here.
            if (ownerUUID.equals(entry.getValue())) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
    
    /**
     * Gets all TownHall owners
     */
    public Map<BlockPos, UUID> getAllOwners() {
        // Copies are returned, so changes made by the caller never mark the registry dirty or get
        // saved.
        return new HashMap<>(townHallOwners);
    }
    
    /**
     * Gets all TownHall levels
     */
    public Map<BlockPos, Integer> getAllLevels() {
        return new HashMap<>(townHallLevels);
    }
}
