/*
 * Manages a lumberjack hut: two work-area corners, an auto-replant flag, an upgrade level clamped
 * to 1..5 that sets the work radius, a blueprint structure box, a cached list of chest and barrel
 * positions inside that box, and a WorkerRegistry of assigned lumberjacks. serverTick keeps a tick
 * count. Every 200 ticks it checks that the cached storage positions still hold a chest or barrel,
 * and every 100 ticks it validates the workers. The storage cache is filled by
 * applyBlueprintStructure, invalidated by markSupplyStoragesDirty or by the tick check, and
 * rebuilt lazily in getRegisteredSupplyStorages. All fields are saved and loaded through the base
 * class's workstation data hooks.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.LumberjackHutMenu;
import com.fenravan.iv.world.level.block.entity.worker.WorkerData;
import com.fenravan.iv.world.level.block.entity.worker.WorkerRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the upgrade contract through getUpgradeLevel and setUpgradeLevel, which keep the
 * level within 1..5.
 */
public class LumberjackHutBlockEntity extends AbstractSimpleWorkstationBlockEntity implements UpgradableBlockEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(LumberjackHutBlockEntity.class);
    
    // Work areas (forestry zones)
    private BlockPos workArea1 = null;
    /**
     * The corners are only stored and saved here; they stay null until set.
     */
    private BlockPos workArea2 = null;
    
    // Assigned lumberjacks
    private final WorkerRegistry lumberjackRegistry = new WorkerRegistry("LumberjackHut", "lumberjack");
    
    // Settings
    private boolean autoReplant = true;
    /**
     * Kept within 1..5 by setUpgradeLevel, loadWorkstationData and applyBlueprintStructure.
     */
    private int upgradeLevel = 1; // 1 = 20 blocks, 5 = 60 blocks
    /**
     * Not saved, so it restarts at 0 after a load; the 100- and 200-tick schedules count from
     * there.
     */
    private int tickCounter = 0;
    
    // Blueprint structure bounds (set via applyBlueprintStructure)
    private BlockPos structureAnchor = null;
    /**
     * A size of 0 on any axis means there is no structure box, and rescanSupplyStorages then skips
     * the scan.
     */
    private int structureW = 0;
    private int structureH = 0;
    private int structureD = 0;

    // Cache der supply-storages (CHEST/BARREL im Blueprint-Footprint).
    // Gefuellt ueber applyBlueprintStructure(), zur Laufzeit via
    // rescanSupplyStorages() neu bestimmbar.
    private final List<BlockPos> registeredSupplyStorages = new ArrayList<>();
    /**
     * Starts dirty so that a newly placed hut scans its box on the first storage lookup.
     */
    private boolean supplyStoragesDirty = true;
    
    public LumberjackHutBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LUMBERJACK_HUT.get(), pos, state);
    }
    
    @Override
    protected void saveWorkstationData(CompoundTag tag, HolderLookup.Provider provider) {
        saveBlockPos(tag, "workArea1", workArea1);
        saveBlockPos(tag, "workArea2", workArea2);
        tag.putBoolean("autoReplant", autoReplant);
        tag.putInt("upgradeLevel", upgradeLevel);
        saveBlockPos(tag, "structureAnchor", structureAnchor);
        tag.putInt("structureW", structureW);
        tag.putInt("structureH", structureH);
        tag.putInt("structureD", structureD);
        // The dirty flag is saved so that a pending rescan survives a reload.
        tag.putBoolean("supplyStoragesDirty", supplyStoragesDirty);
        ListTag storages = new ListTag();
        for (BlockPos p : registeredSupplyStorages) {
            CompoundTag e = new CompoundTag();
            // Each position is packed into a long under the key "p".
            e.putLong("p", p.asLong());
            storages.add(e);
        }
        tag.put("registeredSupplyStorages", storages);
        
        lumberjackRegistry.save(tag, "lumberjacks");
        tag.putInt("assignedLumberjacks", lumberjackRegistry.getWorkerCount());
        LOGGER.info("LumberjackHutBlockEntity SAVE at {}: {} lumberjacks", getBlockPos().toShortString(), lumberjackRegistry.getWorkerCount());
    }
    
    @Override
    protected void loadWorkstationData(CompoundTag tag, HolderLookup.Provider provider) {
        workArea1 = loadBlockPos(tag, "workArea1");
        workArea2 = loadBlockPos(tag, "workArea2");
        autoReplant = tag.getBoolean("autoReplant");
        upgradeLevel = tag.getInt("upgradeLevel");
        // A missing key reads as 0 and is raised to 1; values above 5 are lowered to 5.
        if (upgradeLevel < 1) upgradeLevel = 1;
        if (upgradeLevel > 5) upgradeLevel = 5;
        structureAnchor = loadBlockPos(tag, "structureAnchor");
        structureW = tag.contains("structureW") ? tag.getInt("structureW") : 0;
        structureH = tag.contains("structureH") ? tag.getInt("structureH") : 0;
        structureD = tag.contains("structureD") ? tag.getInt("structureD") : 0;
        // A tag without the key counts as dirty and forces a rescan; otherwise the saved flag is
        // used.
        supplyStoragesDirty = !tag.contains("supplyStoragesDirty") || tag.getBoolean("supplyStoragesDirty");
        // The list is cleared first so that reloading cannot duplicate entries. Entries without
        // "p" are skipped.
        registeredSupplyStorages.clear();
        if (tag.contains("registeredSupplyStorages", Tag.TAG_LIST)) {
            ListTag storages = tag.getList("registeredSupplyStorages", Tag.TAG_COMPOUND);
            for (int i = 0; i < storages.size(); i++) {
                CompoundTag e = storages.getCompound(i);
                if (e.contains("p")) {
                    registeredSupplyStorages.add(BlockPos.of(e.getLong("p")));
                }
            }
        }

        lumberjackRegistry.load(tag, "lumberjacks");
        LOGGER.info("LumberjackHutBlockEntity LOAD at {}: {} lumberjacks", getBlockPos().toShortString(), lumberjackRegistry.getWorkerCount());
    }
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.lumberjack_hut");
    }
    
    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Workers are validated only on the server before the count is taken.
        if (level instanceof ServerLevel) {
            lumberjackRegistry.validateWorkers(level);
        }
        
        // There are three slots: 0 holds the worker count, 1 holds auto-replant as 1 or 0, and 2
        // holds the upgrade level. These are plain values captured when the menu is created.
        SimpleContainerData data = new SimpleContainerData(3);
        data.set(0, lumberjackRegistry.getWorkerCount());
        data.set(1, autoReplant ? 1 : 0);
        data.set(2, upgradeLevel);
        
        return new LumberjackHutMenu(id, inv, getBlockPos(), data);
    }
    
    public void serverTick() {
        tickCounter++;
        // Alle 10 Sekunden pruefen, ob die registrierten Supply-Storages noch
        // CHEST/BARREL sind; sonst den Cache als dirty markieren.
        if (tickCounter % 200 == 0 && !registeredSupplyStorages.isEmpty() && level != null) {
            for (BlockPos p : registeredSupplyStorages) {
                BlockState st = level.getBlockState(p);
                if (!st.is(Blocks.CHEST) && !st.is(Blocks.BARREL)) {
                    supplyStoragesDirty = true;
                    break;
                }
            }
        }
        // Periodische Validierung der Lumberjacks (alle 5 Sekunden)
        if (tickCounter % 100 == 0 && level instanceof ServerLevel) {
            // A true result from validateWorkers triggers setChanged so that the registry change
            // is saved.
            if (lumberjackRegistry.validateWorkers(level)) {
                setChanged();
            }
        }
    }
    
    public BlockPos getWorkArea1() {
        return workArea1;
    }
    
    public void setWorkArea1(BlockPos pos) {
        // There is no validation: any position, including null, is stored as given.
        this.workArea1 = pos;
        setChanged();
    }
    
    public BlockPos getWorkArea2() {
        return workArea2;
    }
    
    public void setWorkArea2(BlockPos pos) {
        this.workArea2 = pos;
        setChanged();
    }
    
    public int getAssignedLumberjacks() {
        return lumberjackRegistry.getWorkerCount();
    }
    
    public WorkerRegistry getLumberjackRegistry() {
        return lumberjackRegistry;
    }
    
    // Get list of lumberjack data
    public List<WorkerData> getLumberjackData() {
        // Returns whatever list the registry hands out, without copying it here.
        return lumberjackRegistry.getWorkers();
    }
    
    // Add a lumberjack
    public boolean addAssignedLumberjack(UUID uuid, String name, BlockPos position) {
        // The hut is marked changed, and the addition is logged, only when the registry accepts
        // the worker.
        boolean added = lumberjackRegistry.addWorker(uuid, name, position);
        if (added) {
            setChanged();
            LOGGER.info("LumberjackHut at {}: Added lumberjack {} ({})", getBlockPos().toShortString(), name, uuid);
        }
        return added;
    }
    
    // Overload for entity ID
    public void addAssignedLumberjack(int entityId) {
        // Works only on the server. An entity id that no longer resolves is silently ignored.
        if (level instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(entityId);
            if (entity != null) {
                // Without a custom name, the default uses the current count plus one. For example,
                // with two workers assigned, the name is "Lumberjack 3".
                String name = entity.hasCustomName() ? entity.getCustomName().getString() : "Lumberjack " + (lumberjackRegistry.getWorkerCount() + 1);
                addAssignedLumberjack(entity.getUUID(), name, entity.blockPosition());
            }
        }
    }
    
    // Remove a lumberjack
    public boolean removeAssignedLumberjack(UUID uuid) {
        boolean removed = lumberjackRegistry.removeWorker(uuid);
        if (removed) {
            setChanged();
        }
        return removed;
    }
    
    // Check if lumberjack is assigned
    public boolean hasLumberjack(UUID uuid) {
        return lumberjackRegistry.hasWorker(uuid);
    }
    
    // Update lumberjack's position
    public void updateLumberjackPosition(UUID uuid, BlockPos position) {
        // The position is updated in the registry without calling setChanged.
        lumberjackRegistry.updateWorkerPosition(uuid, position);
    }
    
    public boolean isAutoReplant() {
        return autoReplant;
    }
    
    public void setAutoReplant(boolean auto) {
        this.autoReplant = auto;
        setChanged();
    }
    
    // === UpgradableBlockEntity ===
    
    @Override
    public int getUpgradeLevel() {
        return upgradeLevel;
    }
    
    @Override
    public void setUpgradeLevel(int level) {
        // For example, 0 becomes 1, and 9 becomes 5.
        this.upgradeLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }
    
    /**
     * Gets the work radius in blocks based on upgrade level.
     * Level 1: 20 blocks, Level 5: 60 blocks
     */
    public int getWorkRadius() {
        // The radius grows by 10 blocks per level: level 1 gives 20, level 3 gives 40, and level 5
        // gives 60.
        return 20 + (upgradeLevel - 1) * 10;
    }

    // === Blueprint bounds API ===

    /**
     * Speichert die Strukturbox, das Upgrade-Level und die Liste der supply-Storages.
     * Setzt den Supply-Cache als gueltig (kein initialer Re-Scan).
     */
    public void applyBlueprintStructure(BlockPos anchor, int w, int h, int d, int upgradeLevel,
                                         List<BlockPos> supplyStorages) {
        // Immutable copies keep the stored positions from changing if the caller later mutates a
        // mutable BlockPos.
        this.structureAnchor = anchor == null ? null : anchor.immutable();
        this.structureW = Math.max(0, w);
        this.structureH = Math.max(0, h);
        this.structureD = Math.max(0, d);
        // This overwrites any level set earlier, clamped to the same 1..5 range.
        this.upgradeLevel = Math.max(1, Math.min(5, upgradeLevel));
        this.registeredSupplyStorages.clear();
        if (supplyStorages != null) {
            for (BlockPos p : supplyStorages) this.registeredSupplyStorages.add(p.immutable());
        }
        // The list was supplied directly, so the cache counts as valid and no scan runs.
        this.supplyStoragesDirty = false;
        setChanged();
    }

    /** Liste der registrierten supply-Storages. Scannt neu, wenn der Cache dirty ist. */
    public List<BlockPos> getRegisteredSupplyStorages() {
        // The cache is rescanned only when a level is present. The internal list itself is
        // returned, so callers see later rescans as they happen.
        if (level != null && supplyStoragesDirty) rescanSupplyStorages();
        return registeredSupplyStorages;
    }

    /** Erzwingt einen Re-Scan beim naechsten Zugriff. */
    public void markSupplyStoragesDirty() {
        this.supplyStoragesDirty = true;
        setChanged();
    }

    private void rescanSupplyStorages() {
        // Without a complete box, the dirty flag is cleared but the existing list is kept, so the
        // scan is not retried on every lookup.
        if (level == null || structureAnchor == null || structureW <= 0 || structureH <= 0 || structureD <= 0) {
            supplyStoragesDirty = false;
            return;
        }
        BlockPos min = structureAnchor;
        // The box is inclusive: anchor plus (w-1, h-1, d-1). For example, w=5, h=4, d=6 covers 120
        // positions.
        BlockPos max = structureAnchor.offset(structureW - 1, structureH - 1, structureD - 1);
        List<BlockPos> found = new ArrayList<>();
        // betweenClosed reuses one mutable position while iterating, which is why each match is
        // copied with immutable().
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            BlockState st = level.getBlockState(p);
            if (st.is(Blocks.CHEST)
                || st.is(Blocks.BARREL)) {
                found.add(p.immutable());
            }
        }
        // The cached list is replaced only after the full scan, so it never holds a partial
        // result.
        registeredSupplyStorages.clear();
        registeredSupplyStorages.addAll(found);
        supplyStoragesDirty = false;
        setChanged();
    }
}
