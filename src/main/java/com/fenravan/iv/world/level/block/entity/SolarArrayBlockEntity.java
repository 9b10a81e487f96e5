/*
 * Reports solar power from a block that counts as active only while it is day and the block above
 * can see the sky. Each server tick recomputes the active flag and sets the current watts from the
 * blueprint's table for the upgrade level, or zero when inactive. A three-entry ContainerData
 * exposes level, active flag and watts to the menu. Upgrading raises the level and rebuilds the
 * structure around this block. Loading and removal both invalidate the level's electrical grid.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.SolarArrayBlueprint;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.energy.ElectricalGrid;
import com.fenravan.iv.world.energy.IElectricalProvider;
import com.fenravan.iv.world.inventory.SolarArrayMenu;
import com.fenravan.iv.world.item.StructurePlacerItem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class SolarArrayBlockEntity extends BlockEntity implements MenuProvider, IElectricalProvider {

    @Override
    public void onLoad() {
        super.onLoad();
        net.minecraft.world.level.Level currentLevel = this.level;
        ElectricalGrid.invalidate(currentLevel);
    }

    @Override
    public void setRemoved() {
        net.minecraft.world.level.Level currentLevel = this.level;
        ElectricalGrid.invalidate(currentLevel);
        super.setRemoved();
    }

    private int upgradeLevel = 1;
    private boolean active = false;
    private int currentWattOutput = 0;

    /**
     * Index 0 is the upgrade level, 1 is active as 0 or 1, 2 is the current watts; other indices
     * read 0 and writes to them are ignored. Writes go straight into the fields.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> upgradeLevel;
                case 1 -> active ? 1 : 0;
                case 2 -> currentWattOutput;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> upgradeLevel = value;
                case 1 -> active = value != 0;
                case 2 -> currentWattOutput = value;
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    };

    public SolarArrayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SOLAR_ARRAY.get(), pos, state);
    }

    public void tick() {
        if (level == null || level.isClientSide)
            return;

        boolean wasActive = active;
        // Both conditions are needed: at night, or with a block over the array's top, output drops
        // to zero on this same tick.
        active = level.isDay() && level.canSeeSky(getBlockPos().above());

        if (active) {
            currentWattOutput = SolarArrayBlueprint.getWattOutputForLevel(upgradeLevel);
        } else {
            currentWattOutput = 0;
        }

        // Only a flip of the active flag marks the entity dirty; the watt value is not saved and
        // is recomputed each tick.
        if (wasActive != active) {
            setChanged();
        }
    }

    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    public void setUpgradeLevel(int level) {
        // Clamps to 1 to 5, so 7 becomes 5 and 0 becomes 1.
        this.upgradeLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    public boolean canUpgrade() {
        return upgradeLevel < 5;
    }

    public void upgrade() {
        if (canUpgrade()) {
            upgradeLevel++;
            setChanged();

            // Rebuild the structure
            if (level != null && !level.isClientSide) {
                // The anchor is the bottom corner
                BlockPos anchor = getAnchorForLevel(upgradeLevel - 1); // Previous anchor
                // The anchor uses the level before the increment, so going from 2 to 3 builds the
                // level-3 blueprint from offset 5, not 6.
                BuildBlueprint blueprint = SolarArrayBlueprint.createSolarArray(anchor, upgradeLevel);
                StructurePlacerItem.buildBlueprintFast(level, blueprint);
            }
        }
    }

    private BlockPos getAnchorForLevel(int level) {
        // For levels 1 to 5 the offset is the level plus 3; any other value uses 4. Level 1 gives
        // an anchor at (-4, -1, -4) from this block.
        int offset = switch (level) {
            case 1 -> 4;
            case 2 -> 5;
            case 3 -> 6;
            case 4 -> 7;
            case 5 -> 8;
            default -> 4;
        };
        // Anchor is offset from center (this BE pos)
        // y-1 is the floor level
        return getBlockPos().offset(-offset, -1, -offset);
    }

    public int getMaxWattOutput() {
        return SolarArrayBlueprint.getWattOutputForLevel(upgradeLevel);
    }

    public int getCurrentWattOutput() {
        return currentWattOutput;
    }

    public ContainerData getContainerData() {
        return data;
    }

    @Override
    public int getWattOutput() {
        // Returns last tick's computed watts rather than the maximum, so it is 0 after a load
        // until the next server tick runs.
        return currentWattOutput;
    }

    @Override
    public BlockPos getProviderPosition() {
        return getBlockPos();
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("upgradeLevel", upgradeLevel);
        tag.putBoolean("active", active);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as 0 and is raised to 1; only the lower bound is applied here.
        upgradeLevel = tag.getInt("upgradeLevel");
        if (upgradeLevel < 1)
            upgradeLevel = 1;
        // The watt value is not read back; tick rebuilds it from this level and the active check.
        active = tag.getBoolean("active");
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers.solar_array");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu gets the live data object, so its values track these fields as they change.
        return new SolarArrayMenu(containerId, playerInventory, getBlockPos(), data);
    }
}
