/*
 * Keeps a 27-slot farm storage block that records two farm-area corner positions, an auto-replant
 * flag, an upgrade level from 1 to 5 and a roster of assigned farmers keyed by UUID and held in a
 * WorkerRegistry. The roster is saved and loaded with the other settings. It is checked against
 * the server level every 100 server ticks and again each time the menu is opened. Mutators call
 * setChanged so changes get persisted. The menu receives the farmer count, the replant flag and
 * the level as three data slots.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.FarmMenu;
import com.fenravan.iv.world.level.block.entity.worker.WorkerData;
import com.fenravan.iv.world.level.block.entity.worker.WorkerRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FarmBlockEntity extends AbstractInventoryBlockEntity implements UpgradableBlockEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(FarmBlockEntity.class);

    /**
     * Opposite corners of the farm area. They are null until set and are written to NBT only when
     * non-null, packed with BlockPos.asLong.
     */
    private BlockPos farmArea1 = null;
    private BlockPos farmArea2 = null;

    // Assigned farmers, tracked by UUID
    private final WorkerRegistry farmerRegistry = new WorkerRegistry("Farm", "farmer");

    // Auto-replant feature
    private boolean autoReplant = true;

    // Upgrade level (1-5)
    private int upgradeLevel = 1;

    // Tick counter for periodic farmer validation
    private int tickCounter = 0;

    public FarmBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.FARM.get(), pos, blockState);
    }

    @Override
    protected int getInventorySize() {
        return 27; // 27 storage slots
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        if (farmArea1 != null) {
            tag.putLong("farmArea1", farmArea1.asLong());
        }
        if (farmArea2 != null) {
            tag.putLong("farmArea2", farmArea2.asLong());
        }

        tag.putBoolean("autoReplant", autoReplant);
        tag.putInt("upgradeLevel", upgradeLevel);

        // Save farmer list with UUIDs
        farmerRegistry.save(tag, "farmers");

        // Farmer count only
        tag.putInt("assignedFarmers", farmerRegistry.getWorkerCount());

        LOGGER.info("FarmBlockEntity SAVE at {}: {} farmers",
            getBlockPos().toShortString(), farmerRegistry.getWorkerCount());
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        // A corner is only overwritten when its key is present, so an absent key leaves the
        // current value in place.
        if (tag.contains("farmArea1")) {
            farmArea1 = BlockPos.of(tag.getLong("farmArea1"));
        }
        if (tag.contains("farmArea2")) {
            farmArea2 = BlockPos.of(tag.getLong("farmArea2"));
        }

        // getBoolean yields false for an absent key, so a tag without this entry loads with
        // auto-replant off, even though the field starts as true.
        autoReplant = tag.getBoolean("autoReplant");
        upgradeLevel = tag.getInt("upgradeLevel");
        // Clamps the level into 1..5. An absent key reads as 0 and becomes 1, and a stored 9
        // becomes 5.
        if (upgradeLevel < 1) upgradeLevel = 1;
        if (upgradeLevel > 5) upgradeLevel = 5;

        // Load farmer list with UUIDs
        farmerRegistry.load(tag, "farmers");

        LOGGER.info("FarmBlockEntity LOAD at {}: {} farmers",
            getBlockPos().toShortString(), farmerRegistry.getWorkerCount());
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.farm");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Validate farmers before sending to client
        if (this.level instanceof ServerLevel serverLevel) {
            // Revalidates the roster first so that slot 0 below counts only farmers that still
            // pass validation. This only happens on the server side.
            farmerRegistry.validateWorkers(serverLevel);
        }

        // FarmMenu reads three slots: 0 is the farmer count, 1 is auto-replant as 1 or 0, and 2 is
        // the upgrade level.
        SimpleContainerData data = new SimpleContainerData(3);
        data.set(0, farmerRegistry.getWorkerCount()); // Real-time count of assigned farmers
        data.set(1, autoReplant ? 1 : 0);
        data.set(2, upgradeLevel);
        return new FarmMenu(containerId, playerInventory, getBlockPos(), this.inventory, data);
    }

    /**
     * Not static, so the caller must invoke it once per server tick. The counter is incremented
     * before the check, so the first validation runs on the 100th call, then on the 200th and so
     * on.
     */
    public void serverTick() {
        tickCounter++;

        // Validate farmers every 100 ticks (5 seconds)
        if (tickCounter % 100 == 0 && this.level instanceof ServerLevel serverLevel) {
            // validateWorkers reports whether the roster changed, and only then is the entity
            // marked dirty for saving.
            if (farmerRegistry.validateWorkers(serverLevel)) {
                setChanged(); // Mark dirty if the farmer list changed
            }
        }
    }

    // Farm area management
    public BlockPos getFarmArea1() { return farmArea1; }
    public void setFarmArea1(BlockPos pos) {
        this.farmArea1 = pos;
        setChanged();
    }

    public BlockPos getFarmArea2() { return farmArea2; }
    public void setFarmArea2(BlockPos pos) {
        this.farmArea2 = pos;
        setChanged();
    }

    // Farmer management (UUID-based)
    public int getAssignedFarmers() {
        return farmerRegistry.getWorkerCount();
    }

    public WorkerRegistry getFarmerRegistry() {
        return farmerRegistry;
    }

    public List<WorkerData> getFarmerData() {
        return farmerRegistry.getWorkers();
    }

    /**
     * Add farmer by entity ID; resolves the entity and registers it by UUID.
     */
    public void addAssignedFarmer(int entityId) {
        // Does nothing on the client, or when no entity with this id exists in the server level.
        if (this.level instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(entityId);
            if (entity != null) {
                // A custom name is kept. Otherwise the name is numbered from the current count,
                // e.g. with 2 farmers registered the new one becomes Farmer 3.
                String name = entity.hasCustomName() ? entity.getCustomName().getString() : "Farmer " + (farmerRegistry.getWorkerCount() + 1);
                // Delegates to the UUID overload and discards its boolean result.
                addAssignedFarmer(entity.getUUID(), name, entity.blockPosition());
            }
        }
    }

    /**
     * Add farmer using UUID
     */
    public boolean addAssignedFarmer(UUID entityUUID, String name, BlockPos position) {
        // setChanged and the log line happen only when addWorker reports the farmer as added.
        boolean added = farmerRegistry.addWorker(entityUUID, name, position);
        if (added) {
            setChanged();
            LOGGER.info("Farm at {}: Added farmer {} ({})", getBlockPos().toShortString(), name, entityUUID);
        }
        return added;
    }

    public boolean removeAssignedFarmer(UUID farmerUUID) {
        boolean removed = farmerRegistry.removeWorker(farmerUUID);
        if (removed) {
            setChanged();
        }
        return removed;
    }

    public boolean hasFarmer(UUID farmerUUID) {
        return farmerRegistry.hasWorker(farmerUUID);
    }

    /**
     * Does not call setChanged, so a position change alone does not mark the entity dirty.
     */
    public void updateFarmerPosition(UUID farmerUUID, BlockPos newPos) {
        farmerRegistry.updateWorkerPosition(farmerUUID, newPos);
    }

    // Auto-replant feature
    public boolean isAutoReplant() {
        return autoReplant;
    }

    public void setAutoReplant(boolean autoReplant) {
        this.autoReplant = autoReplant;
        setChanged();
    }

    // Upgrade system
    @Override
    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    @Override
    public void setUpgradeLevel(int level) {
        // Clamped into 1..5, e.g. 7 becomes 5 and 0 becomes 1.
        this.upgradeLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    /**
     * Get farm radius based on upgrade level
     * Base: 16 blocks (1 chunk)
     * +8 blocks per level
     */
    public int getFarmRadius() {
        // Base: 16, Level 5: 48
        return 16 + (upgradeLevel - 1) * 8;
    }
}
