package com.fenravan.iv.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central registry for building entry points (doors, gates, trapdoors).
 * 
 * Uses SavedData for persistence across save/load cycles.
 */
public class EntryPointRegistry extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(EntryPointRegistry.class);
    private static final String DATA_NAME = "iv_entry_points";
    
    /** Types of entry points */
    public enum EntryType {
        DOOR,           // Ordinary door
        GATE,           // Fence gate
        TRAPDOOR,       // Vertical access between floors
        REDSTONE_DOOR,  // Iron door with a button or lever nearby
        VAULT_DOOR,     // Vault door or hex vault door
        GARAGE_DOOR,
        GLADIATOR_GATE,
        CELL_DOOR
    }
    
    /** Single entry point record */
    public record EntryPoint(BlockPos pos, int yLevel, EntryType type, Direction facing) {
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", pos.asLong());
            tag.putInt("yLevel", yLevel);
            tag.putString("type", type.name());
            tag.putString("facing", facing.name());
            return tag;
        }
        
        public static EntryPoint load(CompoundTag tag) {
            // pos is stored as BlockPos.asLong, so it must be decoded with BlockPos.of to
            // round-trip; yLevel is stored separately and may differ from pos.getY().
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            int yLevel = tag.getInt("yLevel");
            // valueOf throws on an unknown or empty name; the caller in load catches this per
            // entry so one bad record does not drop the whole building.
            EntryType type = EntryType.valueOf(tag.getString("type"));
            Direction facing = Direction.valueOf(tag.getString("facing"));
            return new EntryPoint(pos, yLevel, type, facing);
        }
    }
    
    // Registry per building anchor position (long hash -> list of entry points)
    // ConcurrentHashMap provides thread-safe reads without external synchronization
    private final Map<Long, List<EntryPoint>> registry = new ConcurrentHashMap<>();
    
    /**
     * Returns the single per-level instance held by the level's data storage, creating an empty
     * one under DATA_NAME on first use.
     */
    public static EntryPointRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(EntryPointRegistry::new, EntryPointRegistry::load),
            DATA_NAME
        );
    }
    
    public static EntryPointRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        EntryPointRegistry reg = new EntryPointRegistry();
        
        // A missing or wrongly typed "buildings" list yields an empty registry rather than an
        // error.
        if (tag.contains("buildings", Tag.TAG_LIST)) {
            ListTag buildingsList = tag.getList("buildings", Tag.TAG_COMPOUND);
            
            for (int i = 0; i < buildingsList.size(); i++) {
                CompoundTag buildingTag = buildingsList.getCompound(i);
                long anchor = buildingTag.getLong("anchor");
                
                List<EntryPoint> entries = new ArrayList<>();
                if (buildingTag.contains("entries", Tag.TAG_LIST)) {
                    ListTag entriesList = buildingTag.getList("entries", Tag.TAG_COMPOUND);
                    for (int j = 0; j < entriesList.size(); j++) {
                        // Each entry is decoded in isolation: a malformed record is logged and
                        // skipped, and the rest of the building still loads.
                        try {
                            entries.add(EntryPoint.load(entriesList.getCompound(j)));
                        } catch (Exception e) {
                            LOGGER.warn("[ENTRY-REGISTRY] Failed to load entry point: {}", e.getMessage());
                        }
                    }
                }
                
                // Buildings whose entries all failed or were absent are not kept, matching
                // unregister, which removes a key once its list empties.
                if (!entries.isEmpty()) {
                    reg.registry.put(anchor, entries);
                }
            }
        }
        
        LOGGER.info("[ENTRY-REGISTRY] Loaded {} buildings with entry points", reg.registry.size());
        return reg;
    }
    
    @Override
    @NotNull
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        ListTag buildingsList = new ListTag();
        
        // Writes every building, including one whose list was emptied by direct use of the list
        // from getAllEntries' backing store; load later drops such empty lists.
        for (var entry : registry.entrySet()) {
            CompoundTag buildingTag = new CompoundTag();
            buildingTag.putLong("anchor", entry.getKey());
            
            ListTag entriesList = new ListTag();
            for (EntryPoint ep : entry.getValue()) {
                entriesList.add(ep.save());
            }
            buildingTag.put("entries", entriesList);
            buildingsList.add(buildingTag);
        }
        
        tag.put("buildings", buildingsList);
        return tag;
    }
    
    /**
     * Register an entry point for a building.
     * @param buildingAnchor The building's anchor position
     * @param entry The entry point to register
     */
    public void register(BlockPos buildingAnchor, EntryPoint entry) {
        long key = buildingAnchor.asLong();
        // The per-building list is a plain ArrayList; the map is concurrent but list mutation and
        // iteration are not synchronized with each other.
        List<EntryPoint> entries = registry.computeIfAbsent(key, k -> new ArrayList<>());
        
        // Avoid duplicates at same position
        entries.removeIf(e -> e.pos().equals(entry.pos()));
        entries.add(entry);
        
        // Marks the data for saving; without it the change is lost on the next save.
        setDirty();
        LOGGER.debug("[ENTRY-REGISTRY] Registered {} at {} for building {}", 
            entry.type(), entry.pos(), buildingAnchor);
    }
    
    /**
     * Remove an entry point (e.g., when a door is broken).
     */
    public void unregister(BlockPos buildingAnchor, BlockPos entryPos) {
        long key = buildingAnchor.asLong();
        List<EntryPoint> entries = registry.get(key);
        if (entries != null) {
            boolean removed = entries.removeIf(e -> e.pos().equals(entryPos));
            if (removed) {
                setDirty();
                LOGGER.debug("[ENTRY-REGISTRY] Unregistered entry at {} for building {}", 
                    entryPos, buildingAnchor);
            }
            // Drops the key even when nothing matched, so an already-empty list never lingers in
            // the map.
            if (entries.isEmpty()) {
                registry.remove(key);
            }
        }
    }
    
    /**
     * Clear all entries for a building.
     */
    public void clearBuilding(BlockPos buildingAnchor) {
        if (registry.remove(buildingAnchor.asLong()) != null) {
            setDirty();
            LOGGER.debug("[ENTRY-REGISTRY] Cleared all entries for building {}", buildingAnchor);
        }
    }
    
    /**
     * Get all entry points for a building.
     */
    public List<EntryPoint> getAllEntries(BlockPos buildingAnchor) {
        List<EntryPoint> entries = registry.get(buildingAnchor.asLong());
        // A read-only view of the live list, not a copy: later register or unregister calls show
        // through it.
        return entries != null ? Collections.unmodifiableList(entries) : Collections.emptyList();
    }

    /** All registered entry positions for one building. The returned list is a fresh snapshot. */
    public List<BlockPos> getAllEntryPositions(BlockPos buildingAnchor) {
        List<EntryPoint> entries = registry.get(buildingAnchor.asLong());
        if (entries == null || entries.isEmpty()) {
            return Collections.emptyList();
        }
        List<BlockPos> positions = new ArrayList<>(entries.size());
        for (EntryPoint ep : entries) {
            positions.add(ep.pos());
        }
        return positions;
    }
    
    /**
     * Get entries at a specific Y level (for multi-level buildings).
     */
    public List<EntryPoint> getEntriesAtY(BlockPos buildingAnchor, int yLevel) {
        List<EntryPoint> entries = registry.get(buildingAnchor.asLong());
        // Unlike getAllEntryPositions, the result here is always a new list the caller may modify,
        // except for the shared empty list.
        if (entries == null) return Collections.emptyList();
        
        List<EntryPoint> result = new ArrayList<>();
        for (EntryPoint ep : entries) {
            if (ep.yLevel() == yLevel) {
                result.add(ep);
            }
        }
        return result;
    }
    
    /**
     * Find the best entry point for a target position from a worker's position.
     * @param buildingAnchor Building to search within
     * @param workerPos Worker's current position
     * @param target Final destination
     * @return Best entry point, or null if none available
     */
    public EntryPoint findBestEntry(BlockPos buildingAnchor, BlockPos workerPos, BlockPos target) {
        return findBestEntry(buildingAnchor, workerPos, target, false);
    }

    /** Like findBestEntry, but skips trapdoors. */
    public EntryPoint findBestHorizontalEntry(BlockPos buildingAnchor, BlockPos workerPos, BlockPos target) {
        return findBestEntry(buildingAnchor, workerPos, target, true);
    }

    private EntryPoint findBestEntry(BlockPos buildingAnchor, BlockPos workerPos, BlockPos target,
            boolean horizontalOnly) {
        List<EntryPoint> entries = registry.get(buildingAnchor.asLong());
        if (entries == null || entries.isEmpty()) return null;
        EntryPoint best = null;
        // Returns null when every entry is skipped, e.g. a building with only trapdoors in
        // horizontal mode.
        double bestScore = Double.MAX_VALUE;
        
        // Lowest score wins; entries on the target's Y level are preferred
        for (EntryPoint ep : entries) {
            if (horizontalOnly && ep.type() == EntryType.TRAPDOOR) {
                continue;
            }
            // Example: worker 10 blocks away, target 4 blocks away, same Y gives 10*0.5 + 4*0.3 =
            // 6.2; one level off adds 5, giving 11.2.
            double distFromWorker = Math.sqrt(workerPos.distSqr(ep.pos()));
            double distToTarget = Math.sqrt(ep.pos().distSqr(target));
            // Strong Y-level penalty: 5 per block of level difference
            double yPenalty = Math.abs(ep.yLevel() - target.getY()) * 5.0;
            // Score: 0.5 x worker distance + 0.3 x target distance + Y-penalty
            double score = distFromWorker * 0.5 + distToTarget * 0.3 + yPenalty;
            // Strict less-than keeps the earliest-registered entry on a tie.
            if (score < bestScore) {
                bestScore = score;
                best = ep;
            }
        }
        return best;
    }
    
    /**
     * Find the nearest entry point to a position.
     */
    public EntryPoint findNearestEntry(BlockPos buildingAnchor, BlockPos pos) {
        return findNearestEntry(buildingAnchor, pos, false);
    }

    /** Nearest horizontal door/gate. Trapdoors bridge floors and are not ground exits. */
    public EntryPoint findNearestHorizontalEntry(BlockPos buildingAnchor, BlockPos pos) {
        return findNearestEntry(buildingAnchor, pos, true);
    }

    private EntryPoint findNearestEntry(BlockPos buildingAnchor, BlockPos pos, boolean horizontalOnly) {
        List<EntryPoint> entries = registry.get(buildingAnchor.asLong());
        if (entries == null || entries.isEmpty()) return null;
        
        EntryPoint nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        for (EntryPoint ep : entries) {
            if (horizontalOnly && ep.type() == EntryType.TRAPDOOR) {
                continue;
            }
            // Squared distance is enough here because only the ordering matters.
            double dist = pos.distSqr(ep.pos());
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = ep;
            }
        }
        return nearest;
    }
    
    /**
     * Check if a building has any registered entry points.
     */
    public boolean hasEntries(BlockPos buildingAnchor) {
        List<EntryPoint> entries = registry.get(buildingAnchor.asLong());
        return entries != null && !entries.isEmpty();
    }
    
    /**
     * Check if a block is an entry point type.
     */
    public static boolean isEntryPointBlock(BlockState state) {
        Block block = state.getBlock();
        
        // Only the lower half of a door counts as an entry point
        if (block instanceof DoorBlock) {
            // Check if this is the upper half of a door (would create duplicate entry)
            if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
                // Checked through hasProperty so a DoorBlock subclass without the half property
                // still counts as one entry.
                DoubleBlockHalf half = state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF);
                if (half == DoubleBlockHalf.UPPER) {
                    return false;  // Skip upper half, lower half already registered
                }
            }
            return true;  // Lower half or door without halves
        }
        if (block instanceof FenceGateBlock) return true;
        if (block instanceof TrapDoorBlock) return true;
        // IV Core custom doors
        if (block instanceof com.fenravan.iv.world.level.block.VaultDoorBlock) return true;
        if (block instanceof com.fenravan.iv.world.level.block.HexVaultDoorBlock) return true;
        if (block instanceof com.fenravan.iv.world.level.block.GarageDoorBlock) return true;
        if (block instanceof com.fenravan.iv.world.level.block.GladiatorGateBlock) return true;
        if (block instanceof com.fenravan.iv.world.level.block.CellDoorBlock) return true;
        return false;
    }
    
    /**
     * Get the entry type for a block state.
     * For iron doors, checks for nearby redstone mechanisms to determine if it's a redstone door.
     */
    public static EntryType getEntryType(BlockState state, Level level, BlockPos pos) {
        Block block = state.getBlock();
        
        // IV Core custom doors - check first for proper type
        if (block instanceof com.fenravan.iv.world.level.block.VaultDoorBlock ||
            block instanceof com.fenravan.iv.world.level.block.HexVaultDoorBlock) {
            return EntryType.VAULT_DOOR;
        }
        if (block instanceof com.fenravan.iv.world.level.block.GarageDoorBlock) {
            return EntryType.GARAGE_DOOR;
        }
        if (block instanceof com.fenravan.iv.world.level.block.GladiatorGateBlock) {
            return EntryType.GLADIATOR_GATE;
        }
        if (block instanceof com.fenravan.iv.world.level.block.CellDoorBlock) {
            return EntryType.CELL_DOOR;
        }
        
        if (block instanceof FenceGateBlock) return EntryType.GATE;
        if (block instanceof TrapDoorBlock) return EntryType.TRAPDOOR;
        if (block instanceof DoorBlock) {
            // Iron doors require redstone - check for nearby button/lever
            if (state.is(Blocks.IRON_DOOR)) {
                // Only iron doors get the redstone check; the scan covers dx and dz in -5..5 and
                // dy in -1..2, 11x4x11 = 484 positions.
                if (hasRedstoneMechanismNearby(level, pos, 5)) {
                    return EntryType.REDSTONE_DOOR;
                }
            }
            return EntryType.DOOR;
        }
        // Blocks that are not entry points still come back as DOOR; callers should filter with
        // isEntryPointBlock first.
        return EntryType.DOOR; // Default fallback
    }
    
    /**
     * Get the facing direction for a block state.
     */
    public static Direction getFacing(BlockState state) {
        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        }
        if (state.hasProperty(HorizontalDirectionalBlock.FACING)) {
            return state.getValue(HorizontalDirectionalBlock.FACING);
        }
        // NORTH is used for blocks without a horizontal facing, such as some custom doors, so
        // facing is never null when saved.
        return Direction.NORTH; // Default
    }
    
    /**
     * Create an EntryPoint from a block state.
     */
    public static EntryPoint createFromBlock(BlockState state, BlockPos pos, Level level) {
        EntryType type = getEntryType(state, level, pos);
        Direction facing = getFacing(state);
        // immutable() prevents a mutable position passed in from changing the stored key later.
        return new EntryPoint(pos.immutable(), pos.getY(), type, facing);
    }
    
    // ==================== REDSTONE DETECTION ====================
    
    /**
     * Check if there's a redstone mechanism (button or lever) near a position.
     * Used to automatically identify iron doors that require redstone to open.
     * 
     * @param level The level to check in
     * @param pos Center position
     * @param radius Search radius (5 = 11x11x4 box around position)
     * @return true if a button or lever is found nearby
     */
    private static boolean hasRedstoneMechanismNearby(Level level, BlockPos pos, int radius) {
        if (level == null) return false;
        
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    // Unloaded positions are skipped, not loaded, so a button in an unloaded chunk
                    // is not found and the door stays DOOR.
                    if (!level.isLoaded(checkPos)) continue;
                    
                    BlockState checkState = level.getBlockState(checkPos);
                    if (checkState.getBlock() instanceof ButtonBlock || 
                        checkState.getBlock() instanceof LeverBlock) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
