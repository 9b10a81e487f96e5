package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.citizen.blueprint.AnimalPenArea;
import com.fenravan.iv.citizen.blueprint.RancherFarmBlueprint;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.RancherBlockMenu;
import com.fenravan.iv.world.level.block.entity.worker.WorkerData;
import com.fenravan.iv.world.level.block.entity.worker.WorkerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block entity for the Rancher workstation.
 * 
 * Tracks assigned ranchers (livestock workers) and animal pen areas.
 * Once a rancher is assigned, builds a fenced ranch area and a small house
 * next to the block.
 */
public class RancherBlockEntity extends AbstractSimpleWorkstationBlockEntity implements UpgradableBlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(RancherBlockEntity.class);
    
    // Rancher data
    private UUID rancherId;
    private boolean ranchStructureGenerated = false;
    private BlockPos ranchStructureOrigin = null;
    
    // Upgrade tier, clamped to 1-5
    private int upgradeLevel = 1;
    
    // Assigned ranchers registry
    private final WorkerRegistry rancherRegistry = new WorkerRegistry("Rancher", "rancher");
    
    // Rancher work area corners
    private BlockPos rancherArea1 = null;
    private BlockPos rancherArea2 = null;
    
    // Processing counter
    private int tickCounter = 0;
    
    // Animal pen areas
    private final List<AnimalPenArea> penAreas = new ArrayList<>();
    
    // Custom pen areas created by users (beyond blueprint)
    private final List<AnimalPenArea> customPenAreas = new ArrayList<>();
    
    // Flag to track if pen areas have been initialized
    private boolean penAreasInitialized = false;

    public RancherBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.RANCHER.get(), pos, blockState);
    }

    // ========== Upgrade System (implements UpgradableBlockEntity) ==========
    
    @Override
    public int getUpgradeLevel() {
        return upgradeLevel;
    }
    
    @Override
    public void setUpgradeLevel(int level) {
        int oldLevel = this.upgradeLevel;
        // Clamps to the 1-5 tier range, so 0 becomes 1 and 9 becomes 5. A value that clamps to the
        // current tier counts as unchanged and keeps the pen list and its settings.
        this.upgradeLevel = Math.max(1, Math.min(5, level));
        
        // Only reinitialize if level actually changed
        if (oldLevel != this.upgradeLevel) {
            // Rebuilding replaces every blueprint pen, so animal types and breeding flags set on
            // the old pens are lost. Custom pens are left untouched.
            initializePenAreas();
        }
        setChanged();
    }

    /**
     * Initialize pen areas based on the farm blueprint and current tier.
     * Called when the tier changes.
     */
    public void initializePenAreas() {
        // Only blueprint pens are rebuilt here. Custom pens live in their own list and survive a
        // tier change.
        penAreas.clear();
        
        // Use the ranch structure origin if available, otherwise use the block position
        BlockPos anchor = ranchStructureOrigin != null ? ranchStructureOrigin : worldPosition;
        
        // Get available pen areas based on tier
        penAreas.addAll(RancherFarmBlueprint.getPenAreas(anchor, upgradeLevel));
        penAreasInitialized = true;
        
        // Sync to client
        setChanged();
        syncToClient();
        
        LOGGER.info("Initialized {} pen areas for level {} at {}", 
            penAreas.size(), upgradeLevel, worldPosition);
    }
    
    /**
     * Get all pen areas (both blueprint-based and custom).
     */
    public List<AnimalPenArea> getAllPenAreas() {
        // Lazy first build. It is skipped while the entity has no level, so the result can be
        // custom pens only.
        if (!penAreasInitialized && level != null) {
            initializePenAreas();
        }
        
        // Returns a fresh list: blueprint pens first, then custom ones. Adding or removing entries
        // does not touch the stored lists, but the AnimalPenArea objects are shared.
        List<AnimalPenArea> all = new ArrayList<>(penAreas);
        all.addAll(customPenAreas);
        return all;
    }
    
    /**
     * Get only blueprint-based pen areas.
     */
    public List<AnimalPenArea> getBlueprintPenAreas() {
        if (!penAreasInitialized && level != null) {
            initializePenAreas();
        }
        return new ArrayList<>(penAreas);
    }
    
    /**
     * Get only custom user-defined pen areas.
     */
    public List<AnimalPenArea> getCustomPenAreas() {
        return new ArrayList<>(customPenAreas);
    }
    
    /**
     * Add a custom pen area.
     * @param area The pen area to add
     * @return true if added successfully
     */
    public boolean addCustomPenArea(AnimalPenArea area) {
        if (area == null) return false;
        // Marks the area as custom before storing it. The same object is kept, not a copy, and
        // nothing stops the same area being added twice.
        area.setCustom(true);
        customPenAreas.add(area);
        setChanged();
        syncToClient();
        LOGGER.info("Added custom pen area '{}' at {}", area.getDisplayName(), worldPosition);
        return true;
    }
    
    /**
     * Remove a custom pen area by ID.
     * @param areaId The UUID of the area to remove
     * @return true if removed
     */
    public boolean removeCustomPenArea(UUID areaId) {
        // Only custom pens can be removed. Blueprint pens come back on every rebuild, so an id
        // belonging to one just returns false.
        boolean removed = customPenAreas.removeIf(area -> area.getId().equals(areaId));
        if (removed) {
            setChanged();
            syncToClient();
        }
        return removed;
    }
    
    /**
     * Get a pen area by ID.
     */
    public AnimalPenArea getPenAreaById(UUID id) {
        // Blueprint pens are searched before custom ones, so if an id appears in both lists the
        // blueprint pen wins. Returns null when no pen matches.
        for (AnimalPenArea area : penAreas) {
            if (area.getId().equals(id)) {
                return area;
            }
        }
        for (AnimalPenArea area : customPenAreas) {
            if (area.getId().equals(id)) {
                return area;
            }
        }
        return null;
    }
    
    /**
     * Set the animal type for a pen area by ID.
     */
    public boolean setPenAnimalType(UUID penId, String animalType) {
        AnimalPenArea area = getPenAreaById(penId);
        if (area != null) {
            area.setAnimalType(animalType);
            setChanged();
            syncToClient();
            return true;
        }
        return false;
    }
    
    /**
     * Toggle breeding for a pen.
     */
    public boolean togglePenBreeding(UUID penId) {
        AnimalPenArea area = getPenAreaById(penId);
        if (area != null) {
            area.setBreedingEnabled(!area.isBreedingEnabled());
            setChanged();
            syncToClient();
            return true;
        }
        return false;
    }
    
    /**
     * Force sync this block entity to the client.
     */
    private void syncToClient() {
        // Only the server pushes updates. Flag 3 notifies neighbours and sends the change to
        // clients, and the unchanged block state makes the client read the block entity's update
        // tag.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    // ========== Ticker ==========
    
    public static void serverTick(Level level, BlockPos pos, BlockState state, RancherBlockEntity be) {
        if (level.isClientSide) return;
        
        be.tickCounter++;
        
        // Validate workers every 100 ticks (5 seconds)
        if (be.tickCounter % 100 == 0 && level instanceof ServerLevel) {
            if (be.rancherRegistry.validateWorkers(level)) {
                be.setChanged();
            }
        }
        
        // Generate ranch structure if needed
        if (!be.ranchStructureGenerated && be.rancherId != null) {
            generateRanchStructure(level, pos, be);
            be.ranchStructureGenerated = true;
            be.setChanged();
        }
    }
    
    // ========== Structure Generation ==========
    
    private static void generateRanchStructure(Level level, BlockPos pos, RancherBlockEntity be) {
        // The origin is the fence's north-west corner, offset (-10, 0, -10) from the block. This
        // same anchor is used for the blueprint pen positions.
        BlockPos origin = pos.offset(-10, 0, -10);
        be.ranchStructureOrigin = origin;
        if (be.penAreasInitialized) {
            List<AnimalPenArea> oldPens = new ArrayList<>(be.penAreas);
            be.initializePenAreas();
            for (int i = 0; i < Math.min(oldPens.size(), be.penAreas.size()); i++) {
                AnimalPenArea oldArea = oldPens.get(i);
                AnimalPenArea area = be.penAreas.get(i);
                area.setAnimalType(oldArea.getAnimalType());
                area.setBreedingEnabled(oldArea.isBreedingEnabled());
                area.setMaxCapacity(oldArea.getMaxCapacity());
            }
            be.syncToClient();
        }
        
        // Fence the border of the 21x21 area around the block, only on air
        for (int x = -10; x <= 10; x++) {
            for (int z = -10; z <= 10; z++) {
                BlockPos fencePos = pos.offset(x, 0, z);
                // Only the outer ring where |x| or |z| is 10 gets fence: 21*21 - 19*19 = 80 posts
                // at the block's own Y. Existing non-air blocks are never replaced.
                if (Math.abs(x) == 10 || Math.abs(z) == 10) {
                    BlockState blockState = level.getBlockState(fencePos);
                    if (blockState.isAir()) {
                        level.setBlock(fencePos, Blocks.OAK_FENCE.defaultBlockState(), 3);
                    }
                }
            }
        }
        
        // Generate small house
        BlockPos houseOrigin = pos.offset(12, 0, -10);
        generateRanchHouse(level, houseOrigin);
    }
    
    /**
     * Helper to set a block and, on the server, notify the chunk source of the change.
     */
    private static void setBlockSafe(Level level, BlockPos pos, BlockState state) {
        level.setBlock(pos, state, 3); // 3 = update neighbors + notify listeners
        
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            // Trigger chunk update to sync with client
            serverLevel.getChunkSource().blockChanged(pos);
        }
    }
    
    /**
     * Builds a 5x5 footprint: floor at y=0, log walls at y=1..3, and a slab roof at y=4. The
     * interior is 3x3 and is not cleared.
     */
    private static void generateRanchHouse(Level level, BlockPos origin) {
        // Floor
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                setBlockSafe(level, origin.offset(x, 0, z), Blocks.OAK_PLANKS.defaultBlockState());
            }
        }
        
        // Walls
        for (int h = 0; h < 3; h++) {
            for (int x = 0; x < 5; x++) {
                setBlockSafe(level, origin.offset(x, 1 + h, 0), Blocks.OAK_LOG.defaultBlockState());
                setBlockSafe(level, origin.offset(x, 1 + h, 4), Blocks.OAK_LOG.defaultBlockState());
            }
            // z only runs from 1 to 3 because the corners were already placed by the x loops
            // above.
            for (int z = 1; z < 4; z++) {
                setBlockSafe(level, origin.offset(0, 1 + h, z), Blocks.OAK_LOG.defaultBlockState());
                setBlockSafe(level, origin.offset(4, 1 + h, z), Blocks.OAK_LOG.defaultBlockState());
            }
        }
        
        // Roof
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                setBlockSafe(level, origin.offset(x, 4, z), Blocks.OAK_SLAB.defaultBlockState());
            }
        }
        
        // Door
        setBlockSafe(level, origin.offset(2, 1, 4), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER));
        setBlockSafe(level, origin.offset(2, 2, 4), Blocks.OAK_DOOR.defaultBlockState().setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER));
        
        // Chest
        setBlockSafe(level, origin.offset(1, 1, 1), Blocks.CHEST.defaultBlockState());
    }
    
    // ========== Getters/Setters ==========
    
    public void setRancherId(UUID id) {
        this.rancherId = id;
        setChanged();
    }
    
    public UUID getRancherId() {
        return rancherId;
    }
    
    public BlockPos getRanchOrigin() {
        return ranchStructureOrigin;
    }
    
    public int getRanchRadius() {
        // The radius is 20 at tier 1 and grows by 10 per tier, so tier 5 gives 60. It is not tied
        // to the fixed 21x21 fence.
        return 20 + (upgradeLevel - 1) * 10; // Scales with upgrades
    }
    
    // ========== Rancher Management ==========
    
    public WorkerRegistry getRancherRegistry() {
        return rancherRegistry;
    }
    
    public List<WorkerData> getRancherData() {
        return rancherRegistry.getWorkers();
    }
    
    public int getAssignedRanchers() {
        return rancherRegistry.getWorkerCount();
    }
    
    public boolean addAssignedRancher(UUID uuid, String name, BlockPos position) {
        boolean added = rancherRegistry.addWorker(uuid, name, position);
        if (added) {
            // The first rancher added becomes the primary rancherId. That primary id is what
            // triggers structure generation on the next tick.
            if (rancherId == null) rancherId = uuid;
            setChanged();
            LOGGER.info("Rancher at {}: Added rancher {} ({})", getBlockPos().toShortString(), name, uuid);
        }
        return added;
    }
    
    public void addAssignedRancher(int entityId) {
        if (level instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(entityId);
            if (entity != null) {
                // Unnamed entities get a number based on the current count, so removals can lead
                // to repeated names.
                String name = entity.hasCustomName() ? entity.getCustomName().getString() : "Rancher " + (rancherRegistry.getWorkerCount() + 1);
                addAssignedRancher(entity.getUUID(), name, entity.blockPosition());
            }
        }
    }
    
    public boolean removeAssignedRancher(UUID uuid) {
        boolean removed = rancherRegistry.removeWorker(uuid);
        if (removed) {
            if (uuid.equals(rancherId)) {
                // The next primary rancher is whichever id the registry's iteration order yields
                // first, or null when none remain. Once the structure exists, a null primary does
                // not undo it.
                rancherId = rancherRegistry.getWorkerCount() > 0 ? rancherRegistry.getWorkerUUIDs().iterator().next() : null;
            }
            setChanged();
        }
        return removed;
    }
    
    public boolean hasRancher(UUID uuid) {
        return rancherRegistry.hasWorker(uuid);
    }
    
    public void updateRancherPosition(UUID uuid, BlockPos position) {
        rancherRegistry.updateWorkerPosition(uuid, position);
    }
    
    // ========== Rancher Work Area ==========
    
    public BlockPos getRancherArea1() {
        return rancherArea1;
    }
    
    public void setRancherArea1(BlockPos pos) {
        this.rancherArea1 = pos != null ? pos.immutable() : null;
        setChanged();
    }
    
    public BlockPos getRancherArea2() {
        return rancherArea2;
    }
    
    public void setRancherArea2(BlockPos pos) {
        this.rancherArea2 = pos != null ? pos.immutable() : null;
        setChanged();
    }
    
    // ========== Menu ==========
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.rancher");
    }
    
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Create ContainerData for upgrade level sync
        SimpleContainerData data = new SimpleContainerData(1);
        // This is a snapshot of the tier taken when the menu opens. Changes made while the menu is
        // open are not pushed through this data.
        data.set(0, upgradeLevel);
        return new RancherBlockMenu(id, inv, this.getBlockPos(), data);
    }
    
    // ========== Persistence & Sync ==========
    
    @Override
    protected void saveWorkstationData(CompoundTag tag, HolderLookup.Provider provider) {
        if (rancherId != null) tag.putUUID("RancherId", rancherId);
        tag.putBoolean("RanchGenerated", ranchStructureGenerated);
        saveBlockPos(tag, "RanchOrigin", ranchStructureOrigin);
        tag.putInt("upgradeLevel", upgradeLevel);
        saveBlockPos(tag, "RancherArea1", rancherArea1);
        saveBlockPos(tag, "RancherArea2", rancherArea2);
        rancherRegistry.save(tag, "ranchers");
        tag.putInt("assignedRanchers", rancherRegistry.getWorkerCount());
        
        // Save pen areas (only blueprint-based, custom ones saved separately)
        ListTag penAreasTag = new ListTag();
        for (AnimalPenArea area : penAreas) {
            // Only save configuration data if it's been modified
            if (area.getAnimalType() != null || !area.isBreedingEnabled()) {
                penAreasTag.add(area.save());
            }
        }
        tag.put("PenAreas", penAreasTag);
        
        // Save custom pen areas separately
        ListTag customPensTag = new ListTag();
        for (AnimalPenArea area : customPenAreas) {
            customPensTag.add(area.save());
        }
        tag.put("CustomPenAreas", customPensTag);
        tag.putBoolean("PenAreasInitialized", penAreasInitialized);
        
        LOGGER.info("RancherBlockEntity SAVE at {}: {} ranchers, {} pens", 
            getBlockPos().toShortString(), rancherRegistry.getWorkerCount(), penAreas.size() + customPenAreas.size());
    }
    
    @Override
    protected void loadWorkstationData(CompoundTag tag, HolderLookup.Provider provider) {
        if (tag.hasUUID("RancherId")) rancherId = tag.getUUID("RancherId");
        ranchStructureGenerated = tag.getBoolean("RanchGenerated");
        ranchStructureOrigin = loadBlockPos(tag, "RanchOrigin");
        // A loaded level is not clamped here, unlike in setUpgradeLevel.
        if (tag.contains("upgradeLevel")) upgradeLevel = tag.getInt("upgradeLevel");
        rancherArea1 = loadBlockPos(tag, "RancherArea1");
        rancherArea2 = loadBlockPos(tag, "RancherArea2");
        rancherRegistry.load(tag, "ranchers");
        
        // Load pen areas
        penAreasInitialized = tag.getBoolean("PenAreasInitialized");
        // Blueprint pens are only rebuilt if they existed before saving. Otherwise they stay empty
        // until first accessed.
        if (penAreasInitialized) {
            // Reinitialize pen areas from blueprint first
            BlockPos anchor = ranchStructureOrigin != null ? ranchStructureOrigin : worldPosition;
            penAreas.clear();
            // The rebuild must happen before saved settings are applied. Blueprint pens get new
            // ids on every rebuild, so settings are matched by pen position; a pen that moved
            // (other anchor or tier) gets no saved settings.
            penAreas.addAll(RancherFarmBlueprint.getPenAreas(anchor, upgradeLevel));
            
            // Then apply saved configurations (animal types, breeding states)
            if (tag.contains("PenAreas")) {
                // Type 10 is the NBT compound tag type.
                ListTag penAreasTag = tag.getList("PenAreas", 10);
                for (int i = 0; i < penAreasTag.size(); i++) {
                    AnimalPenArea savedArea = new AnimalPenArea(penAreasTag.getCompound(i));
                    // Find matching area by position and update configuration
                    for (AnimalPenArea area : penAreas) {
                        if (area.getMinPos().equals(savedArea.getMinPos())) {
                            area.setAnimalType(savedArea.getAnimalType());
                            area.setBreedingEnabled(savedArea.isBreedingEnabled());
                            area.setMaxCapacity(savedArea.getMaxCapacity());
                            break;
                        }
                    }
                }
            }
        }
        
        // Load custom pen areas
        customPenAreas.clear();
        if (tag.contains("CustomPenAreas")) {
            ListTag customPensTag = tag.getList("CustomPenAreas", 10);
            for (int i = 0; i < customPensTag.size(); i++) {
                customPenAreas.add(new AnimalPenArea(customPensTag.getCompound(i)));
            }
        }
        
        LOGGER.info("RancherBlockEntity LOAD at {}: {} ranchers, {} pens", 
            getBlockPos().toShortString(), rancherRegistry.getWorkerCount(), penAreas.size() + customPenAreas.size());
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Unlike the disk save, the client gets every blueprint pen in full, so it never needs the
        // blueprint or the ranch origin.
        tag.putInt("upgradeLevel", upgradeLevel);
        tag.putBoolean("PenAreasInitialized", penAreasInitialized);
        
        // Sync blueprint pen areas (full data including calculated positions)
        ListTag penAreasTag = new ListTag();
        for (AnimalPenArea area : penAreas) {
            penAreasTag.add(area.save());
        }
        tag.put("PenAreas", penAreasTag);
        
        // Sync custom pen areas
        ListTag customPensTag = new ListTag();
        for (AnimalPenArea area : customPenAreas) {
            customPensTag.add(area.save());
        }
        tag.put("CustomPenAreas", customPensTag);
        
        return tag;
    }
    
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.handleUpdateTag(tag, registries);
        // Missing keys read as 0, so the client's tier can be 0 if the tag lacks it.
        this.upgradeLevel = tag.getInt("upgradeLevel");
        this.penAreasInitialized = tag.getBoolean("PenAreasInitialized");
        
        // Load blueprint pen areas from sync (full data including calculated positions)
        penAreas.clear();
        if (tag.contains("PenAreas")) {
            ListTag penAreasTag = tag.getList("PenAreas", 10);
            for (int i = 0; i < penAreasTag.size(); i++) {
                penAreas.add(new AnimalPenArea(penAreasTag.getCompound(i)));
            }
        }
        
        // Load custom pen areas from sync
        customPenAreas.clear();
        if (tag.contains("CustomPenAreas")) {
            ListTag customPensTag = tag.getList("CustomPenAreas", 10);
            for (int i = 0; i < customPensTag.size(); i++) {
                customPenAreas.add(new AnimalPenArea(customPensTag.getCompound(i)));
            }
        }
    }
}
