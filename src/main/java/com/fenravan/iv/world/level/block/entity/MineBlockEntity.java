package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.inventory.MineMenu;
import com.fenravan.iv.world.shaft.ShaftRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mine Block Entity - Manages mining operations and miner assignments
 */
public class MineBlockEntity extends AbstractSimpleWorkstationBlockEntity implements UpgradableBlockEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(MineBlockEntity.class);
    private BlockPos mineArea1 = null;
    private BlockPos mineArea2 = null;
    private int miningDepth = 10;
    private int upgradeLevel = 1;

    // Blueprint structure bounds (used to auto-track supply-point storages like chests/barrels)
    private BlockPos structureAnchor = null; // min corner
    private int structureW = 0;
    private int structureH = 0;
    private int structureD = 0;

    // Cached list of registered supply storages inside the structure bounds (chests/barrels)
    // This list is rebuilt on demand (e.g., when storages are placed/removed) and persisted.
    private final List<BlockPos> registeredSupplyStorages = new ArrayList<>();
    private boolean supplyStoragesDirty = true;

    // Pallet storage area configuration
    private BlockPos palletAreaStart = null;
    private int palletAreaX = 5; // Number of pallets in X direction
    private int palletAreaZ = 5; // Number of pallets in Z direction

    // State management
    private final Map<UUID, MinerData> assignedMiners = new HashMap<>();
    private final Map<String, ShaftData> shafts = new LinkedHashMap<>(); // id -> shaft data
    private int shaftCounter = 0;

    // Shaft data class - enhanced with structure and equipment upgrades
    public static class ShaftData {
        public String id;
        public String name;
        public BlockPos startPos;           // Shaft entrance position
        public BlockPos currentEndPos;      // Current excavation progress
        public int targetDepth;
        public int direction;               // Direction from entrance (0-3)
        public List<UUID> assignedMiners;   // Support for multiple miners per shaft
        public boolean railsPlaced = false;
        public int progressBlocks = 0;
        public int minecartEntityId = -1;
        public BlockPos firstStopBlockPos = null;  // Where first minecart stops
        public BlockPos lastStopBlockPos = null;   // Last stop position

        // Structure and equipment upgrade tracking
        public int containerSize = 1;        // Linear container count
        public int containerSizeX = 3;       // Container grid X dimension (columns)
        public int containerSizeZ = 3;       // Container grid Z dimension (rows)
        public int transportLevel = 0;       // 0-3: Cart type
        public int unloadStationLevel = 0;   // 0-3: Unload station

        // Assigned worker UUIDs for upgrade operations
        public UUID cartDriverMiner = null;  // Miner assigned to drive automated cart
        public UUID unloadCraneMiner = null; // Miner assigned to crane hopper operation

        // Entity IDs for upgrade equipment
        public int horseCartEntityId = -1;   // Horse cart entity
        public int horseEntityId = -1;       // Horse entity for horse cart

        // Pending upgrade flags - when true, requires worker action to complete
        public boolean pendingExpansion = false;         // Container was expanded, workers need to add positions
        public boolean pendingTransportUpgrade = false;  // Tier changed, workers need to build new transport
        public boolean pendingUnloadUpgrade = false;     // Unload station changed, workers need to build station

        // Pallet storage area configuration
        public BlockPos palletAreaStart = null;  // Starting corner of pallet storage area
        public int palletAreaSizeX = 5;          // Pallets in X direction
        public int palletAreaSizeZ = 5;          // Pallets in Z direction
        public int palletPlaceX = 0;             // Current place position X
        public int palletPlaceZ = 0;             // Current place position Z
        public int palletDigY = 0;               // Current mining level for pallet area
        public boolean palletNeedsExpansion = false; // Flag when current level is full, signals need for +Y

        public ShaftData(String id, String name, BlockPos startPos, int targetDepth, int direction) {
            this.id = id;
            this.name = name;
            this.startPos = startPos;
            this.currentEndPos = startPos;
            this.targetDepth = targetDepth;
            this.direction = direction;
            this.assignedMiners = new ArrayList<>();
        }

        public String getDisplayName() {
            return name + " (" + startPos.getX() + ", " + startPos.getY() + ", " + startPos.getZ() + ")";
        }

        public String getProgressInfo() {
            return "Depth: " + targetDepth + ", Progress: " + progressBlocks + " blocks";
        }

        // Serialization
        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", id);
            tag.putString("name", name);
            // A null start is written as 0L, which loads back as the position packed from 0, not
            // as null.
            tag.putLong("startPos", startPos != null ? startPos.asLong() : 0L);
            // Store current end position (fallback to startPos if null)
            BlockPos endPosToSave = currentEndPos != null ? currentEndPos : startPos;
            tag.putLong("currentEndPos", endPosToSave != null ? endPosToSave.asLong() : 0L);
            tag.putInt("targetDepth", targetDepth);
            tag.putInt("direction", direction);
            tag.putBoolean("railsPlaced", railsPlaced);
            tag.putInt("progressBlocks", progressBlocks);
            tag.putInt("minecartEntityId", minecartEntityId);

            // Save BlockPos fields
            if (firstStopBlockPos != null) {
                tag.putLong("firstStopBlockPos", firstStopBlockPos.asLong());
            }
            if (lastStopBlockPos != null) {
                tag.putLong("lastStopBlockPos", lastStopBlockPos.asLong());
            }

            // Save structure and upgrade data
            tag.putInt("containerSize", containerSize);
            tag.putInt("containerSizeX", containerSizeX);
            tag.putInt("containerSizeZ", containerSizeZ);
            tag.putInt("transportLevel", transportLevel);
            tag.putInt("unloadStationLevel", unloadStationLevel);
            if (cartDriverMiner != null) {
                tag.putUUID("cartDriverMiner", cartDriverMiner);
            }
            if (unloadCraneMiner != null) {
                tag.putUUID("unloadCraneMiner", unloadCraneMiner);
            }
            tag.putInt("horseCartEntityId", horseCartEntityId);
            tag.putInt("horseEntityId", horseEntityId);
            tag.putBoolean("pendingExpansion", pendingExpansion);
            tag.putBoolean("pendingTransportUpgrade", pendingTransportUpgrade);
            tag.putBoolean("pendingUnloadUpgrade", pendingUnloadUpgrade);

            // Save pallet storage area data
            if (palletAreaStart != null) tag.putLong("palletAreaStart", palletAreaStart.asLong());
            tag.putInt("palletAreaSizeX", palletAreaSizeX);
            tag.putInt("palletAreaSizeZ", palletAreaSizeZ);
            tag.putInt("palletPlaceX", palletPlaceX);
            tag.putInt("palletPlaceZ", palletPlaceZ);
            tag.putInt("palletDigY", palletDigY);
            tag.putBoolean("palletNeedsExpansion", palletNeedsExpansion);

            ListTag minerList = new ListTag();
            // Order is preserved because index 0 is the lead miner (see isLeadMiner).
            for (UUID uuid : assignedMiners) {
                CompoundTag uuidTag = new CompoundTag();
                uuidTag.putUUID("uuid", uuid);
                minerList.add(uuidTag);
            }
            tag.put("assignedMiners", minerList);

            return tag;
        }

        public static ShaftData load(CompoundTag tag) {
            String id = tag.getString("id");
            String name = tag.getString("name");
            BlockPos startPos = BlockPos.of(tag.getLong("startPos"));
            int targetDepth = tag.getInt("targetDepth");
            // The saved direction is wrapped into 0..3 with floorMod, so a stored -1 becomes 3 and
            // 5 becomes 1; a plain % would keep negatives.
            int direction = Math.floorMod(tag.getInt("direction"), 4);

            ShaftData shaft = new ShaftData(id, name, startPos, targetDepth, direction);
            // Load current end position (default to startPos if not saved)
            shaft.currentEndPos = tag.contains("currentEndPos")
                    ? BlockPos.of(tag.getLong("currentEndPos"))
                    : startPos;
            shaft.railsPlaced = tag.getBoolean("railsPlaced");
            shaft.progressBlocks = Math.max(0, tag.getInt("progressBlocks"));
            shaft.minecartEntityId = tag.contains("minecartEntityId") ? tag.getInt("minecartEntityId") : -1;

            // Load BlockPos fields
            if (tag.contains("firstStopBlockPos")) {
                shaft.firstStopBlockPos = BlockPos.of(tag.getLong("firstStopBlockPos"));
            }
            if (tag.contains("lastStopBlockPos")) {
                shaft.lastStopBlockPos = BlockPos.of(tag.getLong("lastStopBlockPos"));
            }

            // Load structure and upgrade data
            shaft.containerSize = tag.contains("containerSize") ? tag.getInt("containerSize") : 1;
            shaft.containerSizeX = tag.contains("containerSizeX") ? tag.getInt("containerSizeX") : 3;
            shaft.containerSizeZ = tag.contains("containerSizeZ") ? tag.getInt("containerSizeZ") : 3;

            // Migration: if old saves only have containerSize, convert to a single row
            if (!tag.contains("containerSizeX") && shaft.containerSize > 1) {
                shaft.containerSizeX = shaft.containerSize;
                shaft.containerSizeZ = 1; // Old linear mode
            }

            // Clamp values to valid ranges
            shaft.containerSize = Math.max(1, Math.min(10, shaft.containerSize));
            shaft.containerSizeX = Math.max(1, Math.min(20, shaft.containerSizeX));
            shaft.containerSizeZ = Math.max(1, Math.min(20, shaft.containerSizeZ));
            shaft.transportLevel = Math.max(0, Math.min(3, tag.contains("transportLevel") ? tag.getInt("transportLevel") : 0));
            shaft.unloadStationLevel = Math.max(0, Math.min(3, tag.contains("unloadStationLevel") ? tag.getInt("unloadStationLevel") : 0));

            // Load assigned worker UUIDs
            if (tag.hasUUID("cartDriverMiner")) {
                shaft.cartDriverMiner = tag.getUUID("cartDriverMiner");
            }
            if (tag.hasUUID("unloadCraneMiner")) {
                shaft.unloadCraneMiner = tag.getUUID("unloadCraneMiner");
            }

            shaft.horseCartEntityId = tag.contains("horseCartEntityId") ? tag.getInt("horseCartEntityId") : -1;
            shaft.horseEntityId = tag.contains("horseEntityId") ? tag.getInt("horseEntityId") : -1;

            // Load pending upgrade flags
            shaft.pendingExpansion = tag.getBoolean("pendingExpansion");
            shaft.pendingTransportUpgrade = tag.getBoolean("pendingTransportUpgrade");
            shaft.pendingUnloadUpgrade = tag.getBoolean("pendingUnloadUpgrade");

            // Load pallet storage data
            if (tag.contains("palletAreaStart")) shaft.palletAreaStart = BlockPos.of(tag.getLong("palletAreaStart"));
            shaft.palletAreaSizeX = Math.max(1, Math.min(20, tag.contains("palletAreaSizeX") ? tag.getInt("palletAreaSizeX") : 5));
            shaft.palletAreaSizeZ = Math.max(1, Math.min(20, tag.contains("palletAreaSizeZ") ? tag.getInt("palletAreaSizeZ") : 5));
            // The place cursor is clamped against the container grid (containerSizeX), not
            // palletAreaSizeX, because advanceShaftPalletPosition wraps on the container grid;
            // this must run after containerSizeX is loaded and clamped.
            shaft.palletPlaceX = Math.max(0, Math.min(shaft.containerSizeX - 1, tag.contains("palletPlaceX") ? tag.getInt("palletPlaceX") : 0));
            shaft.palletPlaceZ = Math.max(0, Math.min(shaft.containerSizeZ - 1, tag.contains("palletPlaceZ") ? tag.getInt("palletPlaceZ") : 0));
            // palletDigY is kept within 0..4 on load, but setShaftPalletDigY stores any value
            // unclamped.
            shaft.palletDigY = Math.max(0, Math.min(4, tag.contains("palletDigY") ? tag.getInt("palletDigY") : 0));
            shaft.palletNeedsExpansion = tag.getBoolean("palletNeedsExpansion");

            // Load assigned miners
            if (tag.contains("assignedMiners", 9)) {
                ListTag minerList = tag.getList("assignedMiners", 10);
                for (int i = 0; i < minerList.size(); i++) {
                    shaft.assignedMiners.add(minerList.getCompound(i).getUUID("uuid"));
                }
            }

            return shaft;
        }
    }

    // Miner data class
    public static class MinerData {
        public UUID uuid;
        public String name;
        public BlockPos position;
        public long lastSeen;
        public String assignedShaftId = null; // null if unassigned
        public boolean recalling = false;
        public int recallTimeout = 0; // Timeout in recall ticks before teleporting to the mine block

        // Track shaft state for resume after recall
        public String previousShaftId = null; // Shaft to resume after return to surface
        public boolean everHadShaftAssignment = false; // Track if miner was ever assigned to a shaft (for new hire vs resume logic)

        public MinerData(UUID uuid, String name, BlockPos position) {
            this.uuid = uuid;
            this.name = name;
            this.position = position;
            this.lastSeen = System.currentTimeMillis();
        }

        public void updatePosition(BlockPos newPos) {
            this.position = newPos;
            this.lastSeen = System.currentTimeMillis();
        }
    }

    public MineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MINE.get(), pos, state);
    }

    // Ticking counter to periodically verify supply storages while loaded
    private int tickCounter = 0;
    
    // Flag to trigger registry synchronization on first tick after load
    private boolean needsRegistrySync = true;

    /**
     * Server-side tick method
     * Handles periodic tasks for mine management
     */
    public void serverTick() {
        tickCounter++;

        // Periodic validation of supply storages (every 200 ticks)
        if (tickCounter % 200 == 0) {
            // Only validate if we have registered storages
            if (!registeredSupplyStorages.isEmpty() && level != null) {
                for (BlockPos p : registeredSupplyStorages) {
                    BlockState st = level.getBlockState(p);
                    // Only vanilla chests and barrels count as storages here and in
                    // rescanSupplyStorages; adding a block type needs both places changed.
                    if (!st.is(Blocks.CHEST) && !st.is(Blocks.BARREL)) {
                        // At least one registered storage vanished; force rescan on next access
                        supplyStoragesDirty = true;
                        break;
                    }
                }
            }
        }
        
        // POST-LOAD SYNC: Restore shaft state from ShaftRegistry on first tick after world load
        // Note: level is inherited from BlockEntity, so we check directly
        if (needsRegistrySync && level instanceof ServerLevel serverLevel) {
            // Cleared before the work so a thrown exception does not retry the sync every tick.
            needsRegistrySync = false;
            try {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);

                // Sync shaft progress from registry for shafts that have missing/zero data locally
                for (ShaftData shaft : shafts.values()) {
                    ShaftRegistry.ShaftProgress regProgress = registry.getShaftProgress(shaft.id);
                    if (regProgress != null) {
                        boolean changed = false;

                        // Also sync currentEndPos if currentEndPos equals startPos
                        // (indicating it was never properly initialized) but registry has progress
                        boolean endpointUninitialized = (shaft.currentEndPos == null ||
                            shaft.currentEndPos.equals(shaft.startPos));

                        // Sync progress if registry has more progress or local currentEndPos is uninitialized
                        if (regProgress.progressBlocks > shaft.progressBlocks ||
                            (regProgress.progressBlocks == shaft.progressBlocks && endpointUninitialized &&
                             regProgress.currentEndPos != null && !regProgress.currentEndPos.equals(regProgress.startPos))) {
                            shaft.progressBlocks = regProgress.progressBlocks;
                            // immutable() prevents later mutation of a shared BlockPos
                            shaft.currentEndPos = regProgress.currentEndPos.immutable();
                            changed = true;
                        }

                        // Sync station positions if missing locally
                        if (regProgress.firstStopBlockPos != null && shaft.firstStopBlockPos == null) {
                            shaft.firstStopBlockPos = regProgress.firstStopBlockPos;
                            changed = true;
                        }
                        if (regProgress.lastStopBlockPos != null && shaft.lastStopBlockPos == null) {
                            shaft.lastStopBlockPos = regProgress.lastStopBlockPos;
                            changed = true;
                        }
                        
                        // Sync minecart entity ID if missing
                        if (regProgress.minecartEntityId != -1 && shaft.minecartEntityId == -1) {
                            shaft.minecartEntityId = regProgress.minecartEntityId;
                            changed = true;
                        }
                        
                        // Sync station/rail status if registry shows complete but local doesn't
                        if ((regProgress.stationCreated || regProgress.railsPlaced) && !shaft.railsPlaced) {
                            shaft.railsPlaced = true;
                            changed = true;
                        }
                        
                        if (changed) {
                            setChanged();
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Failed to sync shaft data from ShaftRegistry: {}", e.getMessage());
            }
        }

        // Process recalling miners every 20 ticks
        if (tickCounter % 20 == 0) {
            tickRecalls();
        }
    }

    // Data persistence
    @Override
    protected void saveWorkstationData(CompoundTag tag, HolderLookup.Provider provider) {
        LOGGER.info("MineBlockEntity SAVE at {}: miners={}, shafts={}", getBlockPos().toShortString(), assignedMiners.size(), shafts.size());
        saveBlockPos(tag, "mineArea1", mineArea1);
        saveBlockPos(tag, "mineArea2", mineArea2);
        tag.putInt("miningDepth", miningDepth);
        tag.putInt("upgradeLevel", upgradeLevel);
        tag.putInt("shaftCounter", shaftCounter);
        // Persist structure bounds and registry
        saveBlockPos(tag, "structureAnchor", structureAnchor);
        tag.putInt("structureW", structureW);
        tag.putInt("structureH", structureH);
        tag.putInt("structureD", structureD);
        // The dirty flag is saved so a pending rescan survives a reload; load treats a missing
        // flag as dirty.
        tag.putBoolean("supplyStoragesDirty", supplyStoragesDirty);
        // Persist registered supply storages as compound list with long pos
        ListTag storages = new ListTag();
        for (BlockPos p : registeredSupplyStorages) {
            CompoundTag e = new CompoundTag();
            e.putLong("p", p.asLong());
            storages.add(e);
        }
        tag.put("registeredSupplyStorages", storages);

        // Pallet area
        saveBlockPos(tag, "palletAreaStart", palletAreaStart);
        tag.putInt("palletAreaX", palletAreaX);
        tag.putInt("palletAreaZ", palletAreaZ);

        // Save miner data
        ListTag minerList = new ListTag();
        for (MinerData miner : assignedMiners.values()) {
            CompoundTag minerTag = new CompoundTag();
            minerTag.putUUID("uuid", miner.uuid);
            minerTag.putString("name", miner.name);
            // Assumes every miner has a position; MinerData built in this class always receives
            // one.
            minerTag.putLong("position", miner.position.asLong());
            minerTag.putLong("lastSeen", miner.lastSeen);
            // Null shaft ids are saved as "" and turned back into null on load, so "" cannot be
            // used as a shaft id.
            minerTag.putString("assignedShaftId", miner.assignedShaftId != null ? miner.assignedShaftId : "");
            minerTag.putBoolean("recalling", miner.recalling);
            minerTag.putInt("recallTimeout", miner.recallTimeout);
            minerTag.putString("previousShaftId", miner.previousShaftId != null ? miner.previousShaftId : "");
            minerTag.putBoolean("everHadShaftAssignment", miner.everHadShaftAssignment);
            minerList.add(minerTag);
            LOGGER.debug("MineBlockEntity SAVE miner: {} shaftId={}", miner.name, miner.assignedShaftId);
        }
        tag.put("assignedMiners", minerList);

        // Save shaft data - each ShaftData.save() includes all upgrade fields
        ListTag shaftList = new ListTag();
        for (ShaftData shaft : shafts.values()) {
            CompoundTag shaftTag = shaft.save();  // Includes all upgrade fields
            shaftList.add(shaftTag);
            LOGGER.debug("MineBlockEntity SAVE shaft: {} at {}", shaft.id, shaft.startPos.toShortString());
        }
        tag.put("shafts", shaftList);
        
        LOGGER.info("MineBlockEntity SAVE COMPLETE: minerList.size={}, shaftList.size={}", minerList.size(), shaftList.size());
    }

    @Override
    protected void loadWorkstationData(CompoundTag tag, HolderLookup.Provider provider) {
        LOGGER.info("MineBlockEntity LOAD: tag keys={}", tag.getAllKeys());
        mineArea1 = loadBlockPos(tag, "mineArea1");
        mineArea2 = loadBlockPos(tag, "mineArea2");
        miningDepth = tag.getInt("miningDepth");
        upgradeLevel = tag.getInt("upgradeLevel");
        // Older or empty tags read 0, so the level is raised to the minimum of 1; the upper bound
        // of 5 is not reapplied here.
        if (upgradeLevel < 1) upgradeLevel = 1;
        shaftCounter = tag.getInt("shaftCounter");

        // Load pallet area
        palletAreaStart = loadBlockPos(tag, "palletAreaStart");
        palletAreaX = tag.contains("palletAreaX") ? tag.getInt("palletAreaX") : 5;
        palletAreaZ = tag.contains("palletAreaZ") ? tag.getInt("palletAreaZ") : 5;
        // Load structure bounds and registry
        structureAnchor = loadBlockPos(tag, "structureAnchor");
        structureW = tag.contains("structureW") ? tag.getInt("structureW") : 0;
        structureH = tag.contains("structureH") ? tag.getInt("structureH") : 0;
        structureD = tag.contains("structureD") ? tag.getInt("structureD") : 0;
        supplyStoragesDirty = !tag.contains("supplyStoragesDirty") || tag.getBoolean("supplyStoragesDirty");
        registeredSupplyStorages.clear();
        if (tag.contains("registeredSupplyStorages", 9)) {
            ListTag storages = tag.getList("registeredSupplyStorages", 10);
            for (int i = 0; i < storages.size(); i++) {
                CompoundTag e = storages.getCompound(i);
                if (e.contains("p")) {
                    registeredSupplyStorages.add(BlockPos.of(e.getLong("p")));
                }
            }
        }

        // Load miner data
        assignedMiners.clear();
        if (tag.contains("assignedMiners", 9)) {
            ListTag minerList = tag.getList("assignedMiners", 10);
            LOGGER.info("MineBlockEntity LOAD: found {} miners in NBT", minerList.size());
            for (int i = 0; i < minerList.size(); i++) {
                CompoundTag minerTag = minerList.getCompound(i);
                UUID uuid = minerTag.getUUID("uuid");
                String name = minerTag.getString("name");
                BlockPos position = BlockPos.of(minerTag.getLong("position"));
                // The saved lastSeen is read but discarded; the grace period in validateMiners
                // restarts from load time.
                minerTag.getLong("lastSeen");

                MinerData minerData = new MinerData(uuid, name, position);
                // Reset lastSeen to now since we just loaded (grace period starts fresh)
                minerData.lastSeen = System.currentTimeMillis();
                minerData.assignedShaftId = minerTag.getString("assignedShaftId");
                if (minerData.assignedShaftId.isEmpty()) minerData.assignedShaftId = null;
                minerData.recalling = minerTag.getBoolean("recalling");
                minerData.recallTimeout = minerTag.getInt("recallTimeout");
                // Load previousShaftId for resume after recall
                minerData.previousShaftId = minerTag.getString("previousShaftId");
                if (minerData.previousShaftId.isEmpty()) minerData.previousShaftId = null;

                // Load everHadShaftAssignment - defaults to false for backward compatibility
                minerData.everHadShaftAssignment = minerTag.getBoolean("everHadShaftAssignment");
                // MIGRATION: If miner has assignedShaftId but flag is false (old data), set it to true
                // This ensures existing miners who were assigned to shafts retain their shaft assignment
                if (!minerData.everHadShaftAssignment && (minerData.assignedShaftId != null || minerData.previousShaftId != null)) {
                    minerData.everHadShaftAssignment = true;
                }

                assignedMiners.put(uuid, minerData);
                LOGGER.debug("MineBlockEntity LOAD miner: {} shaftId={}", name, minerData.assignedShaftId);
            }
        } else {
            LOGGER.warn("MineBlockEntity LOAD: NO 'assignedMiners' tag found!");
        }

        // Load shaft data
        shafts.clear();
        if (tag.contains("shafts", 9)) {
            ListTag shaftList = tag.getList("shafts", 10);
            LOGGER.info("MineBlockEntity LOAD: found {} shafts in NBT", shaftList.size());
            for (int i = 0; i < shaftList.size(); i++) {
                ShaftData shaft = ShaftData.load(shaftList.getCompound(i));
                // A duplicate id in the list overwrites the earlier shaft while keeping its
                // original insertion position.
                shafts.put(shaft.id, shaft);
                LOGGER.debug("MineBlockEntity LOAD shaft: {} at {}", shaft.id, shaft.startPos.toShortString());
            }
        } else {
            LOGGER.warn("MineBlockEntity LOAD: NO 'shafts' tag found!");
        }

        LOGGER.info("MineBlockEntity LOAD COMPLETE: miners={}, shafts={}", assignedMiners.size(), shafts.size());
        // Validate data consistency after loading
        validateDataConsistency();
    }

    /**
     * Validate and repair data consistency between miners and shafts
     * Fixes issues where miner assignments don't match between MinerData and ShaftData
     */
    private void validateDataConsistency() {
        boolean changed = false;

        // Validate miner assignments to shafts
        for (ShaftData shaft : shafts.values()) {
            // Remove assignments for miners that no longer exist
            Iterator<UUID> minerIter = shaft.assignedMiners.iterator();
            while (minerIter.hasNext()) {
                UUID minerId = minerIter.next();
                if (!assignedMiners.containsKey(minerId)) {
                    LOGGER.warn("Data consistency: Removing missing miner {} from shaft {}", minerId, shaft.name);
                    minerIter.remove();
                    changed = true;
                }
            }

            // Clear invalid role assignments
            if (shaft.cartDriverMiner != null && !assignedMiners.containsKey(shaft.cartDriverMiner)) {
                LOGGER.warn("Data consistency: Clearing missing cart driver {} from shaft {}", shaft.cartDriverMiner, shaft.name);
                shaft.cartDriverMiner = null;
                changed = true;
            }
            if (shaft.unloadCraneMiner != null && !assignedMiners.containsKey(shaft.unloadCraneMiner)) {
                LOGGER.warn("Data consistency: Clearing missing crane operator {} from shaft {}", shaft.unloadCraneMiner, shaft.name);
                shaft.unloadCraneMiner = null;
                changed = true;
            }
        }

        // Validate miner shaft references
        for (MinerData miner : assignedMiners.values()) {
            if (miner.assignedShaftId != null && !shafts.containsKey(miner.assignedShaftId)) {
                LOGGER.warn("Data consistency: Clearing invalid shaft reference {} for miner {}", miner.assignedShaftId, miner.name);
                miner.assignedShaftId = null;
                changed = true;
            }

            // Ensure miners are in their assigned shaft's miner list
            if (miner.assignedShaftId != null) {
                ShaftData shaft = shafts.get(miner.assignedShaftId);
                if (shaft != null && !shaft.assignedMiners.contains(miner.uuid)) {
                    LOGGER.warn("Data consistency: Adding miner {} to shaft {} assignedMiners list", miner.name, shaft.name);
                    // Appending puts a repaired miner last, so it never becomes lead through this
                    // repair.
                    shaft.assignedMiners.add(miner.uuid);
                    changed = true;
                }
            }
        }

        if (changed) {
            LOGGER.info("Data consistency validation completed with repairs at {}", getBlockPos().toShortString());
            setChanged();
        }
    }

    // Menu provider
    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.mine");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Slot order 0 miners, 1 depth, 2 level is what MineMenu reads; values are a snapshot at
        // open time.
        SimpleContainerData data = new SimpleContainerData(3);
        data.set(0, assignedMiners.size());
        data.set(1, miningDepth);
        data.set(2, upgradeLevel);
        return new MineMenu(id, inv, getBlockPos(), data);
    }

    // Upgrade system
    @Override
    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    @Override
    public void setUpgradeLevel(int level) {
        this.upgradeLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    public int getMiningRadius() {
        // Each upgrade level adds 6 blocks: level 1 gives 12, level 5 gives 36.
        return 12 + ((upgradeLevel - 1) * 6); // 12, 18, 24, 30, 36
    }

    // Mine area management
    public BlockPos getMineArea1() { return mineArea1; }
    public void setMineArea1(BlockPos pos) {
        this.mineArea1 = pos;
        setChanged();
    }
    public BlockPos getMineArea2() { return mineArea2; }
    public void setMineArea2(BlockPos pos) {
        this.mineArea2 = pos;
        setChanged();
    }
    public int getMiningDepth() { return miningDepth; }
    public void setMiningDepth(int depth) {
        this.miningDepth = depth;
        setChanged();
    }

    // Miner management
    // This handles post-load scenarios where miners may not be loaded as entities yet
    public void addAssignedMiner(UUID uuid) {
        if (level != null && level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // Try to get the entity and use the full registration
            net.minecraft.world.entity.Entity entity = serverLevel.getEntity(uuid);
            if (entity instanceof MinerEntity miner) {
                // Full registration with all miner data
                addAssignedMiner(miner);
            } else {
                // Entity not loaded yet
                // This can happen during chunk loading after a save/load
                LOGGER.warn("\u26a0\ufe0f MinerEntity {} not found via UUID lookup - deferring full registration", uuid);
                // Create minimal entry
                MinerData minerData = new MinerData(uuid, "Miner " + (assignedMiners.size() + 1), getBlockPos());
                assignedMiners.put(uuid, minerData);
                setChanged();
            }
        }
    }

    /**
     * Add a MinerEntity to this mine with proper initialization
     * Registers the miner with the entity's workerName
     */
    public void addAssignedMiner(MinerEntity miner) {
        if (miner == null) {
            LOGGER.error("\u274c Cannot add null miner to mine at {}", getBlockPos());
            return;
        }

        UUID uuid = miner.getUUID();
        String name = miner.getWorkerName();

        // Fallback to default if workerName not set yet
        if (name == null || name.isEmpty()) {
            name = miner.hasCustomName() ? miner.getCustomName().getString() : "Miner " + (assignedMiners.size() + 1);
        }

        BlockPos position = miner.blockPosition();
        MinerData minerData = new MinerData(uuid, name, position);

        assignedMiners.put(uuid, minerData);
        setChanged();
        LOGGER.info("\u2705 Added miner {} ({}) to mine at {}", name, uuid, getBlockPos());
    }

    // Alternative method using entity ID
    public void addAssignedMiner(int entityId) {
        if (level != null && level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            net.minecraft.world.entity.Entity entity = serverLevel.getEntity(entityId);
            if (entity != null) {
                addAssignedMiner(entity.getUUID());
            }
        }
    }

    public void removeAssignedMiner(UUID uuid) {
        MinerData removed = assignedMiners.remove(uuid);
        if (removed != null) {
            setChanged();
            LOGGER.info("\ud83d\uddd1\ufe0f Removed miner {} from mine at {}", removed.name, getBlockPos());
        }
    }

    public int getAssignedMiners() { return assignedMiners.size(); }

    /**
     * Runs validateMiners first, so calling this can remove miners and mark the entity changed;
     * the returned list is a copy.
     */
    public List<MinerData> getMinerData() {
        // Validate miners before returning
        validateMiners();
        return new ArrayList<>(assignedMiners.values());
    }

    public MinerData getMinerData(UUID uuid) {
        return assignedMiners.get(uuid);
    }

    public void updateMinerPosition(UUID uuid, BlockPos position) {
        MinerData miner = assignedMiners.get(uuid);
        if (miner != null) {
            miner.updatePosition(position);
            setChanged();
        }
    }

    /**
     * Validate miners - remove any that are dead or missing
     * IMPORTANT: Uses grace period for miners that might just not be loaded
     * - Dead miners are removed immediately
     * - Missing miners get a grace period (5 minutes) before removal
     *   This handles chunk loading/unloading between save/load cycles
     */
    public void validateMiners() {
        if (level == null || !(level instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            // Can't validate on client side or without level
            return;
        }

        long currentTime = System.currentTimeMillis();
        // 300_000 ms is 5 * 60 * 1000; lastSeen is wall-clock time, so server pauses count toward
        // it.
        long MAX_MISSING_TIME_MS = 300_000; // 5 minutes grace period for unloaded chunks

        Iterator<Map.Entry<UUID, MinerData>> iterator = assignedMiners.entrySet().iterator();
        boolean changed = false;

        while (iterator.hasNext()) {
            Map.Entry<UUID, MinerData> entry = iterator.next();
            UUID uuid = entry.getKey();
            MinerData data = entry.getValue();

            // Check if miner entity is dead or gone
            net.minecraft.world.entity.Entity entity = serverLevel.getEntity(uuid);

            // Dead miner - remove immediately
            if (entity != null && !entity.isAlive()) {
                // Also remove from shaft's miner list if assigned
                if (data.assignedShaftId != null) {
                    ShaftData shaft = shafts.get(data.assignedShaftId);
                    if (shaft != null) {
                        shaft.assignedMiners.remove(uuid);
                    }
                }
                iterator.remove();
                changed = true;
                LOGGER.info("Removed DEAD miner {} from mine at {} (was in shaft {})",
                    data.name, getBlockPos(), data.assignedShaftId);
                continue;
            }

            // Miner entity not loaded - apply grace period
            if (entity == null) {
                long timeSinceLastSeen = currentTime - data.lastSeen;

                if (timeSinceLastSeen > MAX_MISSING_TIME_MS) {
                    // Miner has been missing for too long - remove
                    if (data.assignedShaftId != null) {
                        ShaftData shaft = shafts.get(data.assignedShaftId);
                        if (shaft != null) {
                            shaft.assignedMiners.remove(uuid);
                        }
                    }
                    iterator.remove();
                    changed = true;
                    LOGGER.info("Cleaned up missing miner {} (missing for {}s) from mine at {}",
                        data.name, timeSinceLastSeen / 1000, getBlockPos());
                } else {
                    // Within grace period - just log and keep
                    LOGGER.debug("Miner {} not loaded but within grace period ({}s), keeping",
                        data.name, timeSinceLastSeen / 1000);
                }
                continue;
            }

            // Check if entity is actually a miner (not some other entity)
            if (!(entity instanceof MinerEntity)) {
                // Entity at that UUID is no longer a miner
                if (data.assignedShaftId != null) {
                    ShaftData shaft = shafts.get(data.assignedShaftId);
                    if (shaft != null) {
                        shaft.assignedMiners.remove(uuid);
                    }
                }
                iterator.remove();
                changed = true;
                LOGGER.info("Cleaned up non-miner entity {} from mine at {}", data.name, getBlockPos());
                continue;
            }

            // Miner exists and is alive - update lastSeen timestamp
            data.lastSeen = currentTime;
        }

        if (changed) {
            setChanged();
        }
    }

    // Shaft management
    public String createShaft(BlockPos startPos, int targetDepth, int direction) {
        // Check if a shaft already exists at this start position (prevent duplicates)
        for (ShaftData existingShaft : shafts.values()) {
            if (existingShaft.startPos != null && existingShaft.startPos.equals(startPos)) {
                LOGGER.info("Shaft already exists at {} - returning existing shaft {}", startPos, existingShaft.id);
                return existingShaft.id;
            }
        }
        
        // The counter only grows and is persisted, so ids stay unique even after shafts are
        // removed.
        shaftCounter++;
        String id = "shaft_" + shaftCounter;
        String name = "Shaft " + shaftCounter;
        ShaftData shaft = new ShaftData(id, name, startPos, targetDepth, direction);
        shafts.put(id, shaft);
        
        // Register with centralized ShaftRegistry
        if (level instanceof ServerLevel serverLevel) {
            try {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                registry.registerShaft(id, startPos, targetDepth, direction);
            } catch (Exception e) {
                LOGGER.warn("Failed to register shaft {} in ShaftRegistry: {}", id, e.getMessage());
            }
        }
        
        setChanged();
        LOGGER.info("Created shaft {} at {}", name, startPos);
        return id;
    }

    /**
     * Clears miners' shaft ids but not the registry entry or the miner entities' own shaft state.
     */
    public void removeShaft(String shaftId) {
        ShaftData shaft = shafts.remove(shaftId);
        if (shaft != null) {
            // Remove miner assignments
            for (UUID minerId : shaft.assignedMiners) {
                MinerData miner = assignedMiners.get(minerId);
                if (miner != null) {
                    miner.assignedShaftId = null;
                }
            }
            setChanged();
            LOGGER.info("Removed shaft {}", shaft.name);
        }
    }

    public List<ShaftData> getShaftData() {
        return new ArrayList<>(shafts.values());
    }

    public ShaftData getShaft(String shaftId) {
        return shafts.get(shaftId);
    }

    // Determine if a given miner is the current lead of the shaft (first in list)
    public boolean isLeadMiner(UUID minerId, String shaftId) {
        if (shaftId == null) return false;
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null || shaft.assignedMiners.isEmpty()) return false;
        return shaft.assignedMiners.get(0).equals(minerId);
    }

    // =========================================================================
    // PALLET AREA MANAGEMENT PER SHAFT
    // =========================================================================

    /**
     * Get the pallet area start position for a specific shaft
     * @param shaftId The shaft ID
     * @return The start position, or null if not configured
     */
    public BlockPos getShaftPalletAreaStart(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.palletAreaStart : null;
    }

    /**
     * Set the pallet area start position for a specific shaft.
     * @param shaftId The shaft ID
     * @param pos The start position
     */
    public void setShaftPalletAreaStart(String shaftId, BlockPos pos) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft != null) {
            shaft.palletAreaStart = pos != null ? pos.immutable() : null;
            setChanged();
        }
    }

    /**
     * Get the pallet grid X size for a specific shaft (container grid X dimension)
     */
    public int getShaftPalletSizeX(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.containerSizeX : 3;
    }

    /**
     * Get the pallet grid Z size for a specific shaft (container grid Z dimension)
     */
    public int getShaftPalletSizeZ(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.containerSizeZ : 3;
    }

    /**
     * Set the pallet area size for a specific shaft
     * @param shaftId The shaft ID
     * @param sizeX Number of pallets in X direction
     * @param sizeZ Number of pallets in Z direction
     */
    public void setShaftPalletSize(String shaftId, int sizeX, int sizeZ) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft != null) {
            shaft.palletAreaSizeX = Math.max(1, Math.min(20, sizeX));
            shaft.palletAreaSizeZ = Math.max(1, Math.min(20, sizeZ));
            setChanged();
        }
    }

    // =========================================================================
    // DEPOT PALLET PLACEMENT TRACKING
    // =========================================================================

    /**
     * Get the current pallet placement X position for a shaft
     * @param shaftId The shaft ID
     * @return Current X position (0 to containerSizeX-1)
     */
    public int getShaftPalletPlaceX(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.palletPlaceX : 0;
    }

    /**
     * Get the current pallet placement Z position for a shaft
     * @param shaftId The shaft ID
     * @return Current Z position (0 to containerSizeZ-1)
     */
    public int getShaftPalletPlaceZ(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.palletPlaceZ : 0;
    }

    /**
     * Advance to the next pallet placement position after placing a pallet
     * Moves forward in X, wraps to next Z row when X is full
     * Sets palletNeedsExpansion flag when area is full
     * @param shaftId The shaft ID
     * @return true if there's room for more pallets, false if area is full
     */
    public boolean advanceShaftPalletPosition(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return false;

        shaft.palletPlaceX++;
        if (shaft.palletPlaceX >= shaft.containerSizeX) {
            shaft.palletPlaceX = 0;
            shaft.palletPlaceZ++;
            if (shaft.palletPlaceZ >= shaft.containerSizeZ) {
                // Area is full - signal that we need to expand upward
                shaft.palletPlaceX = 0;
                shaft.palletPlaceZ = 0;
                shaft.palletNeedsExpansion = true;
                setChanged();
                return false;
            }
        }
        setChanged();
        return true;
    }

    /**
     * Get the absolute world position for the next pallet placement
     * @param shaftId The shaft ID
     * @return The world position for placing the next pallet, or null if area not configured
     */
    public BlockPos getNextShaftPalletPos(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null || shaft.palletAreaStart == null) return null;

        // The cursor only moves in X and Z; the dig level is kept separately in palletDigY.
        return shaft.palletAreaStart.offset(shaft.palletPlaceX, 0, shaft.palletPlaceZ);
    }

    // =========================================================================
    // PALLET MINING LEVEL
    // =========================================================================

    /**
     * Get the current pallet mining level (Y) for a shaft
     * @param shaftId The shaft ID
     * @return Current mining Y level
     */
    public int getShaftPalletDigY(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.palletDigY : 0;
    }

    /**
     * Set the pallet mining level (Y) for a shaft
     * @param shaftId The shaft ID
     * @param y The mining Y level
     */
    public void setShaftPalletDigY(String shaftId, int y) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft != null) {
            shaft.palletDigY = y;
            setChanged();
        }
    }

    /**
     * Check if the pallet area at current level is full and needs expansion
     * @param shaftId The shaft ID
     * @return true if the shaft needs to mine a new level (+Y)
     */
    public boolean shaftNeedsPalletExpansion(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null && shaft.palletNeedsExpansion;
    }

    /**
     * Clear the pallet expansion flag
     * @param shaftId The shaft ID
     */
    public void clearShaftPalletExpansionFlag(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft != null) {
            shaft.palletNeedsExpansion = false;
            setChanged();
        }
    }

    /**
     * Reset the pallet placement position back to start (0,0)
     * @param shaftId The shaft ID
     */
    public void resetShaftPalletPosition(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft != null) {
            shaft.palletPlaceX = 0;
            shaft.palletPlaceZ = 0;
            shaft.palletNeedsExpansion = false;
            setChanged();
        }
    }

    // =========================================================================
    // MINER ASSIGNMENT AND RECALL
    // =========================================================================

    public void assignMinerToShaft(UUID minerId, String shaftId) {
        MinerData miner = assignedMiners.get(minerId);
        ShaftData shaft = shafts.get(shaftId);

        if (miner != null && shaft != null) {
            // Remove from old shaft
            if (miner.assignedShaftId != null) {
                ShaftData oldShaft = shafts.get(miner.assignedShaftId);
                if (oldShaft != null) {
                    oldShaft.assignedMiners.remove(minerId);
                }
            }

            // Add to new shaft - track that miner HAD a shaft assignment
            miner.assignedShaftId = shaftId;
            miner.everHadShaftAssignment = true;  // Mark that miner ever had shaft work
            // An already-listed miner keeps its list position, so reassigning to the same shaft
            // does not change who is lead.
            if (!shaft.assignedMiners.contains(minerId)) {
                shaft.assignedMiners.add(minerId);
            }

            // Configure the actual miner entity
            // Clear all old miner state when reassigning to a new shaft
            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                Entity entity = serverLevel.getEntity(minerId);
                if (entity instanceof MinerEntity minerEntity) {
                    LOGGER.info("Assigning miner {} to shaft {} - clearing ALL old state first (old workPhase={}, stationCreated={})",
                        miner.name, shaft.name, minerEntity.getWorkPhase(), minerEntity.isStationCreated());

                    // Prepare miner for new shaft (clears old state)
                    minerEntity.prepareForNewShaft(shaft.startPos);

                    // Set the new shaft configuration
                    minerEntity.setTargetDepth(shaft.targetDepth);
                    minerEntity.setTunnelDir(shaft.direction);
                    minerEntity.setShaftId(shaftId);
                    minerEntity.setMineBlockPos(this.getBlockPos());
                    minerEntity.setActive(true);

                    // Determine if we have pre-existing shaft data
                    // Condition 1: Tunneling was in progress (progressBlocks > 0 AND currentEndPos has moved beyond startPos)
                    // Condition 2: Station was created (railsPlaced OR firstStopBlockPos != null)
                    boolean hasTunnelProgress = shaft.progressBlocks > 0 && 
                                                 shaft.currentEndPos != null && 
                                                 !shaft.currentEndPos.equals(shaft.startPos);
                    boolean stationExists = shaft.railsPlaced || shaft.firstStopBlockPos != null;
                    // Read after the miner was added, so a miner joining an empty shaft is the
                    // lead.
                    boolean isLead = shaft.assignedMiners.indexOf(minerId) == 0;
                    
                    // Calculate tunnel start position (station location)
                    BlockPos shaftBottom = new BlockPos(shaft.startPos.getX(), shaft.startPos.getY() + shaft.targetDepth, shaft.startPos.getZ());
                    // The miner's getDirection() returns the shaft's direction set above; the
                    // tunnel starts 6 blocks out along it.
                    BlockPos tunnelStart = shaftBottom.relative(minerEntity.getDirection(), 6); // 6 blocks out from shaft bottom
                    
                    // Pre-populate minecart ID so miner doesn't spawn a new one
                    if (shaft.minecartEntityId != -1) {
                        minerEntity.setMinecartId(shaft.minecartEntityId);
                    }
                    if (shaft.horseCartEntityId != -1) {
                        minerEntity.setHorseCartId(shaft.horseCartEntityId);
                    }
                    
                    if (hasTunnelProgress && stationExists) {
                        // Condition 1: Tunnel in progress - resume work at current end position
                        minerEntity.setTunnelStartPos(tunnelStart);
                        minerEntity.setCurrentDigPos(shaft.currentEndPos);
                        minerEntity.setWorkPhase(2);
                        minerEntity.setStationCreated(stationExists);
                        minerEntity.setProgressed(shaft.progressBlocks); // Resume from where we left off
                        if (shaft.minecartEntityId != -1) minerEntity.setMinecartId(shaft.minecartEntityId);
                        if (shaft.firstStopBlockPos != null) minerEntity.setFirstStopBlockPos(shaft.firstStopBlockPos);
                        if (shaft.lastStopBlockPos != null) minerEntity.setLastStopBlockPos(shaft.lastStopBlockPos);

                        LOGGER.info("Assigned miner {} ({}) to shaft {} at existing dig position {}, minecart={}, workPhase=2",
                            miner.name, isLead ? "lead" : "co-worker", shaft.name, shaft.currentEndPos, shaft.minecartEntityId);
                    } else if (stationExists) {
                        // Condition 2: Station exists but no tunnel progress - start at the tunnel start
                        minerEntity.setTunnelStartPos(tunnelStart);
                        minerEntity.setCurrentDigPos(tunnelStart.relative(minerEntity.getDirection())); // Start at tunnel start
                        minerEntity.setProgressed(Math.max(0, shaft.progressBlocks));
                        // Phase 4 is given to the lead and phase 2 to others; the meaning of the
                        // phase numbers is defined by MinerEntity.
                        minerEntity.setWorkPhase(isLead ? 4 : 2); // Phase 4 for lead, Phase 2 for others
                        minerEntity.setStationCreated(true);
                        minerEntity.setFirstStopBlockPos(shaft.firstStopBlockPos);

                        LOGGER.info("Assigned miner {} ({}) to shaft {} - station exists, workPhase={}",
                            miner.name, isLead ? "lead" : "co-worker", shaft.name, isLead ? 4 : 2);
                    } else {
                        // No progress and no station - fresh start
                        minerEntity.setWorkPhase(0);
                        LOGGER.info("Assigned miner {} ({}) to shaft {} - starting in Phase 0", miner.name, isLead ? "lead" : "waiting co-worker", shaft.name);
                    }

                    LOGGER.info("Miner {} final state: workPhase={}, stationCreated={}, start={}, shaftId={}",
                        miner.name, minerEntity.getWorkPhase(), minerEntity.isStationCreated(), shaft.startPos, shaftId);
                }
            }

            // Also sync to ShaftRegistry for centralized tracking
            if (level instanceof ServerLevel serverLevel) {
                try {
                    ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                    // Ensure shaft is registered
                    if (!registry.hasShaft(shaftId)) {
                        registry.registerShaft(shaftId, shaft.startPos, shaft.targetDepth, shaft.direction);
                    }
                    registry.assignMinerToShaft(shaftId, minerId);
                } catch (Exception e) {
                    LOGGER.warn("Failed to sync miner assignment to ShaftRegistry: {}", e.getMessage());
                }
            }
            setChanged();
        }
    }

    public void unassignMinerFromShaft(UUID minerId) {
        MinerData miner = assignedMiners.get(minerId);
        if (miner == null) return;

        // Remove from shaft
        if (miner.assignedShaftId != null) {
            ShaftData shaft = shafts.get(miner.assignedShaftId);
            if (shaft != null) {
                shaft.assignedMiners.remove(minerId);
            }
        }
        miner.assignedShaftId = null;

        // Also unassign from ShaftRegistry
        if (level instanceof ServerLevel serverLevel) {
            ShaftRegistry registry = ShaftRegistry.get(serverLevel);
            registry.removeMinerFromShaft(minerId);
        }

        // Deactivate the actual miner entity
        if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(minerId);
            if (entity instanceof MinerEntity minerEntity) {
                minerEntity.setActive(false);
                minerEntity.setShaftId(null);
            }
        }

        setChanged();
    }

    /**
     * Recall a miner to the mine block.
     * Sets recall target to the position above the mine block (where miner stands).
     * IMPORTANT: Clears shaft assignment to prevent miner from being "stuck" to shaft.
     * The miner will receive a new assignment when reactivated.
     */
    public void recallMiner(UUID minerId) {
        MinerData miner = assignedMiners.get(minerId);
        if (miner == null) return;

        miner.recalling = true;
        // Recall timeout, counted down once per recall tick before teleporting
        miner.recallTimeout = 600;

        if (level instanceof ServerLevel serverLevel) {
            // Clear shaft association first to prevent stuck state
            if (miner.assignedShaftId != null) {
                ShaftData shaft = shafts.get(miner.assignedShaftId);
                if (shaft != null) {
                    shaft.assignedMiners.remove(minerId);
                }
                miner.assignedShaftId = null;

                // Remove from ShaftRegistry (clears all centralized shaft tracking)
                ShaftRegistry.get(serverLevel).removeMinerFromShaft(minerId);
            }

            // Don't resume the old shaft automatically; the miner is treated as a new hire on return
            miner.previousShaftId = null;
            miner.everHadShaftAssignment = false;

            // Tell miner entity to return to the position above mine block
            Entity entity = serverLevel.getEntity(minerId);
            if (entity instanceof MinerEntity minerEntity) {
                minerEntity.setActive(false);
                minerEntity.setRecalling(true);

                // Set recall target to position above mine block (where miner should stand)
                BlockPos recallTarget = getBlockPos().above();
                minerEntity.setRecallTarget(recallTarget);

                // Clear all shaft-related fields so there's no auto-binding
                minerEntity.setShaftId(null);  // Clear shaft ID so miner won't auto-bind to shaft
                minerEntity.setStart(null);    // Clear old start position
                minerEntity.setWorkPhase(0);   // Reset to initial phase
                // Gravity is restored so the miner can walk back if it was left floating in a
                // shaft.
                minerEntity.setNoGravity(false); // Restore gravity so miner can walk back

                // Clear shaft exit state so miner doesn't think they're still in a shaft
                minerEntity.resetShaftExitState();

                LOGGER.info("Recalling miner {} to mine block at {} - cleared shaft assignment, ready for new assignment",
                    miner.name, getBlockPos());
            }
        }

        setChanged();
    }

    /**
     * Process recall timeouts. Called periodically from mine tick.
     * If miner doesn't make it back within timeout, teleport them to the mine block.
     * This handles cases where miners get stuck in caves or unloaded chunks.
     */
    public void tickRecalls() {
        if (level == null || !(level instanceof ServerLevel serverLevel)) return;

        for (MinerData miner : assignedMiners.values()) {
            if (!miner.recalling) continue;

            miner.recallTimeout--;

            // Try to find the miner entity
            Entity entity = serverLevel.getEntity(miner.uuid);
            if (entity instanceof MinerEntity minerEntity) {
                BlockPos target = getBlockPos().above();

                // Check if miner arrived (within 3 blocks of target)
                double dist = minerEntity.blockPosition().distSqr(target);
                // distSqr is squared, so 9.0 means fewer than 3 blocks from the spot above the
                // mine block.
                if (dist < 9.0) {
                    // Arrived! Mark as complete
                    completeRecall(miner, minerEntity, "arrived");
                } else if (miner.recallTimeout <= 0) {
                    // Timeout reached - teleport miner to the position above the mine block
                    minerEntity.teleportTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
                    minerEntity.fallDistance = 0f;
                    completeRecall(miner, minerEntity, "teleported");
                }
            } else {
                // Entity not found (maybe in unloaded chunk or dead)
                // Extended timeout before giving up - much longer since entity might just not be loaded yet
                if (miner.recallTimeout <= -400) {
                    miner.recalling = false;
                    miner.recallTimeout = 0;
                    LOGGER.warn("Miner {} recall abandoned - entity never loaded after extended timeout", miner.name);
                }
            }

            // Runs for each recalling miner on every pass, even when nothing but the timeout
            // changed.
            setChanged();
        }
    }

    /**
     * Complete the recall process for a miner.
     * Handles NEW HIRE logic: miners who never had a shaft assignment only get activated for gathering,
     * not auto-assigned to shafts.
     */
    private void completeRecall(MinerData miner, MinerEntity minerEntity, String reason) {
        miner.recalling = false;
        miner.recallTimeout = 0;
        minerEntity.setRecalling(false);
        minerEntity.setRecallTarget(null);
        minerEntity.setNoGravity(false); // Ensure gravity is restored

        // Reset shaft exit state so miner doesn't think they're still in shaft
        minerEntity.resetShaftExitState();

        // NEW HIRE DETECTION: Check if miner was ever assigned to a shaft
        // Miners who NEVER had a shaft assignment only get activated for gathering
        if (!miner.everHadShaftAssignment) {
            // NEW HIRE: never been assigned to shaft, only activate for gathering tasks
            minerEntity.setActive(true);
            miner.previousShaftId = null;  // No shaft to resume - they never had one
            LOGGER.info("Miner {} {} at mine block - NEW HIRE, activated for gathering only (no shaft assignment)",
                miner.name, reason);
            return;
        }

        // EXISTING MINER with shaft work history
        // Priority: resume previous shaft or re-assign to available shaft
        String targetShaft = miner.previousShaftId;

        // Drop the previous shaft if it no longer exists or has no start position
        if (targetShaft != null) {
            ShaftData previousShaft = shafts.get(targetShaft);
            if (previousShaft == null || previousShaft.startPos == null) {
                targetShaft = null;
            }
        }

        // If no previous shaft, try to assign to any available shaft
        if (targetShaft == null) {
            // Find first available shaft
            for (Map.Entry<String, ShaftData> entry : shafts.entrySet()) {
                if (entry.getValue().startPos != null) {
                    targetShaft = entry.getKey();
                    break;
                }
            }
        }

        if (targetShaft != null) {
            // Assign to shaft - this will set up the miner for duty
            assignMinerToShaft(miner.uuid, targetShaft);
            LOGGER.info("Miner {} {} at mine block - reassigned to shaft {} (previous={})",
                miner.name, reason, targetShaft, miner.previousShaftId);
        } else {
            // No shaft available, just activate
            minerEntity.setActive(true);
            LOGGER.info("Miner {} {} at mine block - reactivated (no shaft available)", miner.name, reason);
        }

        // Clear previous shaft tracking (preserve everHadShaftAssignment!)
        miner.previousShaftId = null;
    }

    /**
     * Update shaft progress information.
     */
    public void updateShaftProgress(String shaftId, BlockPos currentEndPos, int progressBlocks, boolean railsPlaced) {
        // Call the full overload with default values for the tracking parameters
        updateShaftProgress(shaftId, currentEndPos, progressBlocks, railsPlaced, -1, null, null);
    }

    /**
     * Update shaft progress information with minecart tracking data.
     */
    public void updateShaftProgress(String shaftId, BlockPos currentEndPos, int progressBlocks, boolean railsPlaced,
                                     int minecartEntityId, BlockPos firstStopBlockPos, BlockPos lastStopBlockPos) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft != null) {
            boolean endpointUninitialized = shaft.currentEndPos == null || shaft.currentEndPos.equals(shaft.startPos);
            // Update current end position if:
            // 1. Progress is higher than before, OR
            // 2. Progress is equal AND endpoint was uninitialized (this is a NEW endpoint being set)
            if (currentEndPos != null && (progressBlocks > shaft.progressBlocks || 
                    (progressBlocks == shaft.progressBlocks && endpointUninitialized))) {
                shaft.currentEndPos = currentEndPos.immutable(); // Create immutable copy to prevent mutation
            }

            // Progress never decreases, so a lower report from a co-worker cannot roll the shaft
            // back.
            shaft.progressBlocks = Math.max(shaft.progressBlocks, progressBlocks);
            if (railsPlaced) {
                shaft.railsPlaced = true; // Once set to true, don't change back to false
            }

            // Update minecart tracking data (only if valid values provided)
            if (minecartEntityId != -1) {
                shaft.minecartEntityId = minecartEntityId;
            }
            if (firstStopBlockPos != null) {
                shaft.firstStopBlockPos = firstStopBlockPos;
            }
            if (lastStopBlockPos != null) {
                shaft.lastStopBlockPos = lastStopBlockPos;
            }
            
            setChanged();
        }
    }

    /**
     * Check if a shaft's rails have been placed (railsPlaced flag only).
     */
    public boolean areRailsPlacedInShaft(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return false;
        return shaft.railsPlaced;
    }

    // Get number of miners currently assigned to a shaft
    public int getMinerCountInShaft(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.assignedMiners.size() : 0;
    }

    // Get list of miner UUIDs assigned to a shaft
    public List<UUID> getMinersInShaft(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? new ArrayList<>(shaft.assignedMiners) : new ArrayList<>();
    }

    // Pallet area management
    public BlockPos getPalletAreaStart() { return palletAreaStart; }
    public void setPalletAreaStart(BlockPos pos) {
        this.palletAreaStart = pos;
        setChanged();
    }

    public int getPalletAreaX() { return palletAreaX; }
    public void setPalletAreaX(int x) {
        this.palletAreaX = Math.max(1, Math.min(20, x));
        setChanged();
    }

    public int getPalletAreaZ() { return palletAreaZ; }
    public void setPalletAreaZ(int z) {
        this.palletAreaZ = Math.max(1, Math.min(20, z));
        setChanged();
    }

    public void setPalletArea(BlockPos start, int sizeX, int sizeZ) {
        this.palletAreaStart = start;
        this.palletAreaX = Math.max(1, Math.min(20, sizeX));
        this.palletAreaZ = Math.max(1, Math.min(20, sizeZ));
        setChanged();
    }

    /**
     * Set the container size for a shaft and mark for expansion if grew
     * This DOES NOT immediately modify the world - just updates the target size.
     */
    public void setShaftContainerSize(String shaftId, int newSize) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return;

        // The linear setter clamps to 1..5, below the 1..10 limit applied on load.
        newSize = Math.max(1, Math.min(5, newSize));
        if (newSize != shaft.containerSize) {
            int oldSize = shaft.containerSize;
            shaft.containerSize = newSize;

            // If size increased and station already exists, mark for pending expansion
            if (shaft.firstStopBlockPos != null && newSize > oldSize) {
                shaft.pendingExpansion = true;
                LOGGER.info("Shaft {} container size changed from {} to {}. Pending expansion.",
                    shaft.name, oldSize, newSize);
            }
            setChanged();
        }
    }

    /**
     * Set the X dimension for 2D container grid and mark for expansion if grew
     */
    public void setShaftContainerSizeX(String shaftId, int newSizeX) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return;

        newSizeX = Math.max(1, Math.min(10, newSizeX)); // Limit to 10
        if (newSizeX != shaft.containerSizeX) {
            int oldSizeX = shaft.containerSizeX;
            shaft.containerSizeX = newSizeX;
            // Update backward-compatible linear size
            shaft.containerSize = shaft.containerSizeX * shaft.containerSizeZ;

            // If size increased and station already exists, mark for pending expansion
            if (shaft.firstStopBlockPos != null && newSizeX > oldSizeX) {
                shaft.pendingExpansion = true;
                LOGGER.info("Shaft {} container X changed from {} to {}. Pending expansion.",
                    shaft.name, oldSizeX, newSizeX);
            }
            setChanged();
        }
    }

    /**
     * Set the Z dimension for 2D container grid and mark for expansion if grew
     */
    public void setShaftContainerSizeZ(String shaftId, int newSizeZ) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return;

        newSizeZ = Math.max(1, Math.min(10, newSizeZ)); // Limit to 10
        if (newSizeZ != shaft.containerSizeZ) {
            int oldSizeZ = shaft.containerSizeZ;
            shaft.containerSizeZ = newSizeZ;
            // Update backward-compatible linear size
            shaft.containerSize = shaft.containerSizeX * shaft.containerSizeZ;

            // If size increased and station already exists, mark for pending expansion
            if (shaft.firstStopBlockPos != null && newSizeZ > oldSizeZ) {
                shaft.pendingExpansion = true;
                LOGGER.info("Shaft {} container Z changed from {} to {}. Pending expansion.",
                    shaft.name, oldSizeZ, newSizeZ);
            }
            setChanged();
        }
    }

    /**
     * Set the unload station level for a shaft and mark for pending work if station exists
     * If station already exists, workers will execute upgrade work.
     */
    public void setShaftUnloadStationLevel(String shaftId, int newLevel) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return;

        newLevel = Math.max(0, Math.min(3, newLevel));
        if (newLevel != shaft.unloadStationLevel) {
            int oldLevel = shaft.unloadStationLevel;
            shaft.unloadStationLevel = newLevel;

            // If level changed AND station has been built (progress exists), mark for pending upgrade
            boolean hasBuiltStation = shaft.railsPlaced || shaft.progressBlocks > 0 || shaft.firstStopBlockPos != null;
            if (hasBuiltStation) {
                shaft.pendingUnloadUpgrade = true;
                LOGGER.info("Shaft {} unload station level changed from {} to {}. Pending station work.",
                    shaft.name, oldLevel, newLevel);
            }
            setChanged();
        }
    }

    /**
     * Set the transport level for a shaft and mark for pending work if station exists
     * If station already exists, workers will execute upgrade work.
     */
    public void setShaftTransportLevel(String shaftId, int newLevel) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return;

        newLevel = Math.max(0, Math.min(3, newLevel));
        if (newLevel != shaft.transportLevel) {
            int oldLevel = shaft.transportLevel;
            shaft.transportLevel = newLevel;

            // If level changed AND station has been built (progress exists), mark for pending transport work
            boolean hasBuiltStation = shaft.railsPlaced || shaft.progressBlocks > 0 || shaft.firstStopBlockPos != null;
            if (hasBuiltStation) {
                shaft.pendingTransportUpgrade = true;
                LOGGER.info("Shaft {} transport level changed from {} to {}. Pending transport work.",
                    shaft.name, oldLevel, newLevel);
            }
            setChanged();
        }
    }

    /**
     * Get the container size for a specific shaft
     */
    public int getShaftContainerSize(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.containerSize : 1;
    }

    /**
     * Get the transport level for a specific shaft
     */
    public int getShaftTransportLevel(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.transportLevel : 0;
    }

    /**
     * Get the unload station level for a specific shaft
     */
    public int getShaftUnloadStationLevel(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.unloadStationLevel : 0;
    }

    /**
     * Assign a miner to operate the unload crane hopper for a specific shaft.
     * The miner will be added to the shaft's assignedMiners list so they participate
     * in all shaft operations.
     */
    public void assignUnloadCraneMiner(String shaftId, UUID minerUUID) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return;

        // Ensure miner is added to shaft workforce when assigned to crane
        if (minerUUID != null) {
            MinerData miner = assignedMiners.get(minerUUID);
            if (miner != null) {
                // Remove from old shaft if assigned to different one
                if (miner.assignedShaftId != null && !miner.assignedShaftId.equals(shaftId)) {
                    ShaftData oldShaft = shafts.get(miner.assignedShaftId);
                    if (oldShaft != null) {
                        oldShaft.assignedMiners.remove(minerUUID);
                    }
                }
                // Add to this shaft's workforce
                if (miner.assignedShaftId == null || !miner.assignedShaftId.equals(shaftId)) {
                    miner.assignedShaftId = shaftId;
                    if (!shaft.assignedMiners.contains(minerUUID)) {
                        shaft.assignedMiners.add(minerUUID);
                    }
                    LOGGER.info("Miner {} also assigned to shaft {} for crane operation", minerUUID, shaft.name);
                }
            }
        }

        shaft.unloadCraneMiner = minerUUID;
        setChanged();
        LOGGER.info("Miner {} assigned to unload crane in shaft {}", minerUUID, shaft.name);
    }

    /**
     * Get the miner assigned to operate the unload crane hopper for a specific shaft
     */
    public UUID getUnloadCraneMiner(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.unloadCraneMiner : null;
    }

    /**
     * Assign a miner as cart driver for automated transport in a specific shaft.
     * The miner will be added to the shaft's assignedMiners list so they participate
     * in all shaft operations.
     */
    public void assignCartDriverMiner(String shaftId, UUID minerUUID) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return;

        // Ensure miner is added to shaft workforce when assigned as cart driver
        if (minerUUID != null) {
            MinerData miner = assignedMiners.get(minerUUID);
            if (miner != null) {
                // Remove from old shaft if assigned to different one
                if (miner.assignedShaftId != null && !miner.assignedShaftId.equals(shaftId)) {
                    ShaftData oldShaft = shafts.get(miner.assignedShaftId);
                    if (oldShaft != null) {
                        oldShaft.assignedMiners.remove(minerUUID);
                    }
                }
                // Add to this shaft's workforce
                if (miner.assignedShaftId == null || !miner.assignedShaftId.equals(shaftId)) {
                    miner.assignedShaftId = shaftId;
                    if (!shaft.assignedMiners.contains(minerUUID)) {
                        shaft.assignedMiners.add(minerUUID);
                    }
                    LOGGER.info("Miner {} also assigned to shaft {} for cart driving", minerUUID, shaft.name);
                }
            }
        }

        shaft.cartDriverMiner = minerUUID;
        setChanged();
        LOGGER.info("Miner {} assigned as cart driver in shaft {}", minerUUID, shaft.name);
    }

    /**
     * Get the miner assigned as cart driver for a specific shaft
     */
    public UUID getCartDriverMiner(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        return shaft != null ? shaft.cartDriverMiner : null;
    }

    /**
     * Clear pending expansion flag after workers complete the expansion work
     */
    public void markExpansionCompleted(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft != null && shaft.pendingExpansion) {
            shaft.pendingExpansion = false;
            LOGGER.info("Shaft {} expansion completed.", shaft.name);
            setChanged();
        }
    }

    /**
     * Clear pending transport upgrade flag after workers complete the transport work
     */
    public void markTransportUpgradeCompleted(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft != null && shaft.pendingTransportUpgrade) {
            shaft.pendingTransportUpgrade = false;
            LOGGER.info("Shaft {} transport upgrade completed.", shaft.name);
            setChanged();
        }
    }

    /**
     * Clear pending unload upgrade flag after workers complete the unload station work
     */
    public void markUnloadUpgradeCompleted(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft != null && shaft.pendingUnloadUpgrade) {
            shaft.pendingUnloadUpgrade = false;
            LOGGER.info("Shaft {} unload station upgrade completed.", shaft.name);
            setChanged();
        }
    }

    /**
     * Check if a shaft has any pending upgrades that require worker action
     */
    public boolean hasShaftPendingWork(String shaftId) {
        ShaftData shaft = shafts.get(shaftId);
        if (shaft == null) return false;
        return shaft.pendingExpansion || shaft.pendingTransportUpgrade || shaft.pendingUnloadUpgrade;
    }

    // Build structure bounds when a blueprint is applied
    public void applyBlueprintStructure(BlockPos anchor, int w, int h, int d, int upgradeLevel, List<BlockPos> supplyStorages) {
        this.structureAnchor = anchor == null ? null : anchor.immutable();
        this.structureW = Math.max(0, w);
        this.structureH = Math.max(0, h);
        this.structureD = Math.max(0, d);
        this.upgradeLevel = Math.max(1, Math.min(5, upgradeLevel));
        registeredSupplyStorages.clear();
        if (supplyStorages != null) {
            for (BlockPos p : supplyStorages) registeredSupplyStorages.add(p.immutable());
        }
        this.supplyStoragesDirty = false;
        setChanged();
    }

    // Public access to get registered supply storages, rebuilding if dirty
    public List<BlockPos> getRegisteredSupplyStorages() {
        if (level == null) {
            return registeredSupplyStorages; // offline best-effort
        }
        if (supplyStoragesDirty) {
            rescanSupplyStorages();
        }
        return registeredSupplyStorages;
    }

    public void markSupplyStoragesDirty() {
        this.supplyStoragesDirty = true;
        setChanged();
    }

    private void rescanSupplyStorages() {
        // Any non-positive dimension or missing anchor skips the scan and clears the dirty flag,
        // keeping the old list.
        if (level == null || structureAnchor == null || structureW <= 0 || structureH <= 0 || structureD <= 0) {
            // Can't scan without level or valid bounds
            supplyStoragesDirty = false; // avoid repeated attempts
            return;
        }
        BlockPos min = structureAnchor;
        // Bounds are inclusive: width 5 from the anchor covers offsets 0..4.
        BlockPos max = structureAnchor.offset(structureW - 1, structureH - 1, structureD - 1);
        List<BlockPos> found = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            BlockState st = level.getBlockState(p);
            if (st.is(Blocks.CHEST) || st.is(Blocks.BARREL)) {
                // betweenClosed reuses one mutable position, so each hit is copied with
                // immutable().
                found.add(p.immutable());
            }
        }
        registeredSupplyStorages.clear();
        registeredSupplyStorages.addAll(found);
        supplyStoragesDirty = false;
        setChanged();
    }
}
