/*
 * Keeps a water purifier table's upgrade level (1 to 3) and the UUID of its assigned worker, shows
 * both in its menu and saves them to NBT. createMenu copies the two values into a two-slot
 * SimpleContainerData when the menu opens. fireWorker looks up the worker on the server, discards
 * it if it is a WaterPurifierEntity, and then clears the UUID. Every mutator calls setChanged so
 * the new state is saved.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.WaterPurifierEntity;
import com.fenravan.iv.world.inventory.WaterPurifierTableMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class WaterPurifierTableBlockEntity extends BlockEntity implements MenuProvider, UpgradableBlockEntity {
    private UUID assignedWorkerId = null;
    private int upgradeLevel = 1;

    public WaterPurifierTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WATER_PURIFIER_TABLE.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers.water_purifier_table");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The values are copied once, when the menu opens: slot 0 is 1 if a worker is assigned and
        // 0 if not, and slot 1 is the current level.
        SimpleContainerData data = new SimpleContainerData(2); // 2 значения: hasWorker и upgradeLevel
        data.set(0, hasWorker() ? 1 : 0);
        data.set(1, upgradeLevel);
        return new WaterPurifierTableMenu(id, inv, getBlockPos(), data);
    }

    /**
     * Получает уровень улучшения водоочистительного стола
     * @return уровень улучшения от 1 до 3
     */
    @Override
    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    /**
     * Устанавливает уровень улучшения водоочистительного стола
     * @param level новый уровень (1-3)
     */
    @Override
    public void setUpgradeLevel(int level) {
        // Out-of-range input is clamped rather than rejected: 0 becomes 1, 5 becomes 3, and 2
        // stays 2.
        this.upgradeLevel = Math.max(1, Math.min(3, level));
        setChanged();
    }

    /**
     * Улучшает водоочистительный стол на один уровень
     */
    public void upgrade() {
        // At level 3 the call does nothing and does not mark the entity changed.
        if (upgradeLevel < 3) {
            upgradeLevel++;
            setChanged();
        }
    }

    public boolean hasWorker() {
        return assignedWorkerId != null;
    }

    public UUID getAssignedWorkerId() {
        return assignedWorkerId;
    }

    public void assignWorker(UUID workerId) {
        // Any UUID is stored as given, and passing null has the same effect as removeWorker.
        this.assignedWorkerId = workerId;
        setChanged();
    }

    public void removeWorker() {
        this.assignedWorkerId = null;
        setChanged();
    }

    public void fireWorker() {
        // The cast to ServerLevel below is reached only on the server.
        if (level == null || level.isClientSide()) return;
        if (assignedWorkerId == null) return;

        ServerLevel serverLevel = (ServerLevel) level;
        // If the entity is not found, or is some other type, nothing is discarded, but the UUID is
        // still cleared below.
        Entity worker = serverLevel.getEntity(assignedWorkerId);
        if (worker instanceof WaterPurifierEntity purifierEntity) {
            purifierEntity.discard();
        }
        removeWorker();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The key is written only when a worker is assigned, and on load an absent key leaves the
        // field as it is.
        if (assignedWorkerId != null) {
            tag.putUUID("AssignedWorker", assignedWorkerId);
        }
        tag.putInt("upgradeLevel", upgradeLevel);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("AssignedWorker")) {
            assignedWorkerId = tag.getUUID("AssignedWorker");
        }
        // getInt returns 0 for a missing key, and the checks below clamp any stored value into 1
        // to 3, the same range setUpgradeLevel enforces.
        upgradeLevel = tag.getInt("upgradeLevel");
        // Если уровня нет (старые сохранения), устанавливаем по умолчанию 1
        if (upgradeLevel < 1) {
            upgradeLevel = 1;
        }
        if (upgradeLevel > 3) {
            upgradeLevel = 3;
        }
    }
}
