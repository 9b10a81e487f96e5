package com.fenravan.iv.world.level.block.entity;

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
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all housing block entities.
 * Provides unified occupant tracking, validation, and persistence logic.
 */
public abstract class AbstractHousingBlockEntity extends BlockEntity implements MenuProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractHousingBlockEntity.class);
    
    // Grace period for entities marked as missing (5 minutes in milliseconds)
    private static final long GRACE_PERIOD_MS = 5 * 60 * 1000;
    
    // Track when each occupant was last seen (not persisted)
    protected final Map<UUID, Long> occupantLastSeen = new HashMap<>();
    
    /**
     * Get all occupant sets for this housing block.
     * Each map entry represents a different type/category of occupants.
     * Example: Map.of("owners", owners, "tenants", tenants)
     */
    protected abstract Map<String, Set<UUID>> getOccupantSets();

    /**
     * Get the maximum capacity of this housing.
     * @return Maximum number of occupants allowed
     */
    protected abstract int getCapacity();
    
    /**
     * Get all unique occupants across all sets (no duplicates).
     */
    public final Set<UUID> getAllOccupants() {
        Set<UUID> all = new HashSet<>();
        // Merging into a set counts a UUID in several categories once.
        getOccupantSets().values().forEach(all::addAll);
        return all;
    }
    
    /**
     * Get total number of occupants across all sets.
     */
    public final int getTotalOccupancy() {
        // Unlike getAllOccupants this counts a UUID once per set it is in, so capacity checks can
        // count one entity twice.
        return (int) getOccupantSets().values().stream()
                .mapToLong(Set::size)
                .sum();
    }
    
    /**
     * Get the number of free beds available.
     * @return Number of available spots (0 if at capacity)
     */
    public final int getFreeBedCount() {
        // Clamped to zero because occupancy can exceed capacity after loading or a capacity
        // change.
        return Math.max(0, getCapacity() - getTotalOccupancy());
    }
    
    /**
     * Check if the housing is at full capacity.
     */
    public final boolean isAtCapacity() {
        return getTotalOccupancy() >= getCapacity();
    }
    
    /**
     * Add an occupant to the specified set.
     * @param setName Name of the set (e.g., "owners", "tenants")
     * @param uuid UUID of the occupant
     * @return true if added, false if already present, at capacity, or set doesn't exist
     */
    public boolean addOccupant(String setName, UUID uuid) {
        // The capacity check comes first, so even a UUID already present is rejected with false
        // when full.
        if (isAtCapacity()) {
            return false; // Cannot add occupant - at capacity
        }
        Set<UUID> set = getOccupantSets().get(setName);
        // Unknown set names return false without error.
        if (set != null && set.add(uuid)) {
            onOccupantAdded(setName, uuid);
            setChanged();
            return true;
        }
        return false;
    }
    
    /**
     * Remove an occupant from the specified set.
     * @param setName Name of the set
     * @param uuid UUID to remove
     * @return true if removed, false if not present or set doesn't exist
     */
    public boolean removeOccupant(String setName, UUID uuid) {
        Set<UUID> set = getOccupantSets().get(setName);
        if (set != null && set.remove(uuid)) {
            onOccupantRemoved(setName, uuid);
            setChanged();
            return true;
        }
        return false;
    }
    
    /**
     * Check if a UUID is an occupant in the specified set.
     */
    public boolean hasOccupant(String setName, UUID uuid) {
        Set<UUID> set = getOccupantSets().get(setName);
        return set != null && set.contains(uuid);
    }
    
    /**
     * Get a specific occupant set by name.
     */
    @Nullable
    public Set<UUID> getOccupants(String setName) {
        return getOccupantSets().get(setName);
    }
    
    /**
     * Hook called when an occupant is added to a set.
     * Override to implement custom logic (particles, sounds, etc.)
     */
    protected void onOccupantAdded(String setName, UUID uuid) {}
    
    /**
     * Hook called when an occupant is removed from a set.
     * Override to implement custom logic (particles, sounds, etc.)
     */
    protected void onOccupantRemoved(String setName, UUID uuid) {}
    
    /**
     * Validate occupants and remove those who have been missing for too long.
     * Prevents accidental removal during chunk loading/unloading.
     */
    public boolean validateOccupants(Level level) {
        // Only a ServerLevel can look entities up by UUID; clients always get false.
        if (level == null || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        List<UUID> toRemove = new ArrayList<>();
        Map<String, Set<UUID>> allSets = getOccupantSets();
        
        // Collect all unique occupants
        Set<UUID> allOccupants = new HashSet<>();
        for (Set<UUID> set : allSets.values()) {
            allOccupants.addAll(set);
        }
        
        // Check each occupant
        for (UUID uuid : allOccupants) {
            Entity entity = serverLevel.getEntity(uuid);
            
            if (entity != null && entity.isAlive()) {
                // Entity found and alive - update last seen time
                occupantLastSeen.put(uuid, currentTime);
            } else {
                // Entity not found - check grace period
                long lastSeen = occupantLastSeen.computeIfAbsent(uuid, k -> currentTime);
                long timeSinceLastSeen = currentTime - lastSeen;
                
                // Example: last seen 301 s ago gives 301000 ms, above the 300000 ms limit, so the
                // occupant is removed.
                if (timeSinceLastSeen > GRACE_PERIOD_MS) {
                    // Been missing too long - mark for removal
                    toRemove.add(uuid);
                    LOGGER.info("{} at {}: Removing missing occupant {} (missing for {}s)", 
                            getClass().getSimpleName(),
                            getBlockPos().toShortString(), 
                            uuid, 
                            timeSinceLastSeen / 1000);
                } else {
                    // Still within grace period
                    LOGGER.debug("{} at {}: Occupant {} not found but within grace period ({}s)",
                            getClass().getSimpleName(),
                            getBlockPos().toShortString(), 
                            uuid, 
                            timeSinceLastSeen / 1000);
                }
            }
        }
        
        // Remove invalid occupants
        boolean anyRemoved = false;
        // Removal is done after the scan so the sets are not changed while being iterated; a UUID
        // is removed from every set that holds it.
        for (UUID uuid : toRemove) {
            for (Map.Entry<String, Set<UUID>> entry : allSets.entrySet()) {
                if (entry.getValue().remove(uuid)) {
                    onOccupantRemoved(entry.getKey(), uuid);
                    anyRemoved = true;
                }
            }
            occupantLastSeen.remove(uuid);
        }
        
        if (anyRemoved) {
            setChanged();
        }
        
        return anyRemoved; // Return true if any occupants were removed
    }
    
    // ===== NBT Persistence =====
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // Save all occupant sets
        for (Map.Entry<String, Set<UUID>> entry : getOccupantSets().entrySet()) {
            // Each set is stored as a list under its own name, so set names must not clash with
            // keys used by the base class or saveCustomData.
            ListTag list = new ListTag();
            for (UUID uuid : entry.getValue()) {
                CompoundTag uuidTag = new CompoundTag();
                uuidTag.putUUID("id", uuid);
                list.add(uuidTag);
            }
            tag.put(entry.getKey(), list);
        }
        
        // Allow subclasses to save additional data
        saveCustomData(tag, registries);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        // Clear and reset tracking map
        occupantLastSeen.clear();
        // All loaded occupants get a fresh last-seen time, so each gets a full grace period after
        // a reload before removal.
        long currentTime = System.currentTimeMillis();
        
        // Load all occupant sets
        for (Map.Entry<String, Set<UUID>> entry : getOccupantSets().entrySet()) {
            // Sets are cleared first so loading replaces the contents rather than merging with
            // stale entries.
            entry.getValue().clear();
            
            // A missing or wrongly typed key leaves the set empty.
            if (tag.contains(entry.getKey(), 9)) { // 9 = TAG_LIST
                ListTag list = tag.getList(entry.getKey(), 10); // 10 = TAG_COMPOUND
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag uuidTag = list.getCompound(i);
                    // Entries without an id are skipped rather than failing the load.
                    if (uuidTag.hasUUID("id")) {
                        UUID uuid = uuidTag.getUUID("id");
                        entry.getValue().add(uuid);
                        // Initialize last seen times on load
                        occupantLastSeen.put(uuid, currentTime);
                    }
                }
            }
        }
        
        // Allow subclasses to load additional data
        loadCustomData(tag, registries);
    }
    
    /**
     * Override to save additional data specific to the housing type.
     * Called after saving all occupants.
     */
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {}
    
    /**
     * Override to load additional data specific to the housing type.
     * Called after loading all occupants.
     */
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {}
    
    // ===== Network Sync =====
    
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from an empty tag and writes all occupants and custom data, so clients receive
        // the whole state.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }
    
    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt, 
                            HolderLookup.Provider registries) {
        // Reloading on the client also resets occupantLastSeen there.
        if (pkt.getTag() != null) {
            loadAdditional(pkt.getTag(), registries);
        }
    }
    
    // ===== Abstract MenuProvider Methods (must be implemented by subclasses) =====
    
    /**
     * Get the display name for this block's menu.
     */
    @Override
    public abstract Component getDisplayName();
    
    /**
     * Create the menu for this block.
     * Subclasses should return their specific menu type.
     */
    @Override
    @Nullable
    public abstract AbstractContainerMenu createMenu(int windowId, Inventory playerInventory, Player player);
    
    /**
     * Constructor for subclasses.
     */
    protected AbstractHousingBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
