/*
 * Keeps, for one spy center block, a list of assigned spy UUIDs, a list of active mission UUIDs
 * and a spy capacity, and opens a SpyCenterMenu for players. Callers change spies and missions
 * through the management methods. Each of those methods marks the entity changed so the level
 * stores it, and saveAdditional and loadAdditional write and read the same three keys. The two
 * lists are independent: nothing here ties a mission to a spy, so any count built from both is a
 * plain difference of list sizes.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.SpyCenterMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * SpyCenterBlockEntity - Tracks assigned spies and active missions
 */
public class SpyCenterBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Ordered spy UUIDs. addSpy keeps them unique and below spyCapacity at insert time, but a
     * later setSpyCapacity can lower the limit without removing anyone.
     */
    private final List<UUID> assignedSpies = new ArrayList<>();
    /**
     * Mission UUIDs, kept unique by startMission and not linked to entries in assignedSpies.
     */
    private final List<UUID> activeMissions = new ArrayList<>();
    /**
     * The value 5 holds only for a new entity; a loaded entity takes whatever loadAdditional
     * reads.
     */
    private int spyCapacity = 5;

    public SpyCenterBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SPY_CENTER.get(), pos, blockState);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.spy_center");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu receives the block position rather than this object.
        return new SpyCenterMenu(id, inv, this.worldPosition);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SpyCenterBlockEntity be) {
        if (level.isClientSide) return;
    }

    // === Spy Management ===

    public boolean canAddSpy() {
        // True only while the count is strictly below capacity: with capacity 5 and 5 spies it
        // returns false, and a capacity of 0 refuses every spy.
        return assignedSpies.size() < spyCapacity;
    }

    public void addSpy(UUID spyId) {
        // A full center or an already assigned UUID makes the call do nothing and return silently,
        // so callers that need to know must check beforehand.
        if (canAddSpy() && !assignedSpies.contains(spyId)) {
            assignedSpies.add(spyId);
            this.setChanged();
        }
    }

    public void removeSpy(UUID spyId) {
        // The UUID argument selects List.remove(Object), so the first equal entry is removed, not
        // an index. An unknown id leaves the list as it is but still marks the entity changed.
        assignedSpies.remove(spyId);
        this.setChanged();
    }

    public List<UUID> getAssignedSpies() {
        // Returns a copy, so edits by the caller never reach the stored list or skip setChanged.
        return new ArrayList<>(assignedSpies);
    }

    public int getSpyCount() {
        return assignedSpies.size();
    }

    public int getSpyCapacity() {
        return spyCapacity;
    }

    public void setSpyCapacity(int capacity) {
        // Stored as given with no range check, and spies already above the new limit stay
        // assigned.
        this.spyCapacity = capacity;
        this.setChanged();
    }

    // === Mission Management ===

    public void startMission(UUID missionId) {
        // A UUID already present is ignored, and nothing is marked changed in that case.
        if (!activeMissions.contains(missionId)) {
            activeMissions.add(missionId);
            this.setChanged();
        }
    }

    public void completeMission(UUID missionId) {
        activeMissions.remove(missionId);
        this.setChanged();
    }

    public List<UUID> getActiveMissions() {
        return new ArrayList<>(activeMissions);
    }

    public int getActiveMissionCount() {
        return activeMissions.size();
    }

    public int getAvailableSpies() {
        // Plain difference of the two list sizes: 3 spies and 1 mission give 2.
        return assignedSpies.size() - activeMissions.size();
    }

    // === Save/Load ===

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // Each UUID is wrapped in its own compound under SpyId, because a ListTag holds tags.
        // loadAdditional reads these back as compounds.
        ListTag spiesList = new ListTag();
        for (UUID spyId : assignedSpies) {
            CompoundTag spyTag = new CompoundTag();
            spyTag.putUUID("SpyId", spyId);
            spiesList.add(spyTag);
        }
        tag.put("AssignedSpies", spiesList);
        
        ListTag missionsList = new ListTag();
        for (UUID missionId : activeMissions) {
            CompoundTag missionTag = new CompoundTag();
            missionTag.putUUID("MissionId", missionId);
            missionsList.add(missionTag);
        }
        tag.put("ActiveMissions", missionsList);
        
        tag.putInt("SpyCapacity", spyCapacity);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        // Clearing first makes a reload replace the in-memory lists instead of appending to them.
        assignedSpies.clear();
        // Type 10 asks for compound elements; a missing key yields an empty list, so the loop adds
        // nothing.
        ListTag spiesList = tag.getList("AssignedSpies", 10);
        for (int i = 0; i < spiesList.size(); i++) {
            CompoundTag spyTag = spiesList.getCompound(i);
            assignedSpies.add(spyTag.getUUID("SpyId"));
        }
        
        activeMissions.clear();
        ListTag missionsList = tag.getList("ActiveMissions", 10);
        for (int i = 0; i < missionsList.size(); i++) {
            CompoundTag missionTag = missionsList.getCompound(i);
            activeMissions.add(missionTag.getUUID("MissionId"));
        }
        
        // getInt gives 0 for an absent key, so data without SpyCapacity loads with a capacity of
        // 0.
        spyCapacity = tag.getInt("SpyCapacity");
    }
}
