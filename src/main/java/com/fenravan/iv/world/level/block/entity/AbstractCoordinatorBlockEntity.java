/*
 * Keeps named sets of block positions for a block that coordinates other structures, and opens a
 * menu. Subclasses supply the map of sets; register and unregister change it, fire hooks and mark
 * the entity dirty. Saving writes each set under its own name, followed by subclass data. Client
 * sync sends the same full save tag, and the client loads it through the normal load path.
 */
package com.fenravan.iv.world.level.block.entity;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractCoordinatorBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * The subclass fixes which set names exist. Register and unregister calls with a name that is
     * not a key here are silently ignored.
     */
    protected abstract Map<String, Set<BlockPos>> getRegisteredSets();

    public final Set<BlockPos> getAllRegisteredStructures() {
        // Builds a new union, so a position held in two sets appears once, and changing the result
        // does not touch the stored sets.
        Set<BlockPos> all = new HashSet<>();
        getRegisteredSets().values().forEach(all::addAll);
        return all;
    }

    public void registerStructure(String setName, BlockPos pos) {
        Set<BlockPos> set = getRegisteredSets().get(setName);
        // Set.add returns false for a duplicate, so the hook and setChanged run only when the set
        // really grows.
        if (set != null && set.add(pos)) {
            onStructureRegistered(setName, pos);
            setChanged();
        }
    }

    public void unregisterStructure(String setName, BlockPos pos) {
        Set<BlockPos> set = getRegisteredSets().get(setName);
        if (set != null && set.remove(pos)) {
            onStructureUnregistered(setName, pos);
            setChanged();
        }
    }

    @Nullable
    public Set<BlockPos> getRegisteredStructures(String setName) {
        return getRegisteredSets().get(setName);
    }

    protected void onStructureRegistered(String setName, BlockPos pos) {}
    protected void onStructureUnregistered(String setName, BlockPos pos) {}
    public void calculateCustomStats() {}

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);

        // Each set becomes a list of compounds holding the packed "pos" long, stored under the
        // set's name, so subclass keys must not reuse a set name. An empty set still writes an
        // empty list.
        for (Map.Entry<String, Set<BlockPos>> entry : getRegisteredSets().entrySet()) {
            ListTag list = new ListTag();
            for (BlockPos pos : entry.getValue()) {
                CompoundTag posTag = new CompoundTag();
                posTag.putLong("pos", pos.asLong());
                list.add(posTag);
            }
            tag.put(entry.getKey(), list);
        }
        saveCustomData(tag, provider);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);

        for (Map.Entry<String, Set<BlockPos>> entry : getRegisteredSets().entrySet()) {
            // Clearing first makes the loaded tag the whole truth: a set whose key is absent ends
            // up empty, not stale, and tag keys that match no set are ignored.
            entry.getValue().clear();
            if (tag.contains(entry.getKey(), Tag.TAG_LIST)) {
                ListTag list = tag.getList(entry.getKey(), Tag.TAG_COMPOUND);
                for (int i = 0; i < list.size(); i++) {
                    CompoundTag posTag = list.getCompound(i);
                    entry.getValue().add(BlockPos.of(posTag.getLong("pos")));
                }
            }
        }
        loadCustomData(tag, provider);
    }

    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {}
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {}

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // The update tag is the full save tag, so clients receive every set plus the custom data.
        this.saveAdditional(tag, provider);
        return tag;
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider provider) {
        if (packet.getTag() != null) {
            // Goes through loadAdditional, so each client-side set is replaced by the server's
            // copy rather than merged into it.
            this.loadAdditional(packet.getTag(), provider);
        }
    }

    @Override
    public abstract Component getDisplayName();

    @Nullable
    @Override
    public abstract AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);

    protected AbstractCoordinatorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
