/*
 * Keeps a fixed number of item slots for a placed cart and keeps clients in step with them. The
 * slot count comes from the constructor and never changes. setItem is the write path: on the
 * server, each write marks the block changed and sends a block update. That update's tag, built by
 * getUpdateTag, carries the same item list as the save.
 */
package com.fenravan.iv.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A placed transport cart holding a few stacks, one per slot; the renderer draws the stored
 * blocks, so every change is sent to the client.
 */
public class TransportCartBlockEntity extends HorseCartBlockEntity {
    /**
     * Sized once by the constructor's slots; every slot starts as EMPTY.
     */
    private final NonNullList<ItemStack> items;

    public TransportCartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots) {
        super(type, pos, state);
        this.items = NonNullList.withSize(slots, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        // Out-of-range slots read as EMPTY instead of throwing; for example, slot 5 of a 3-slot
        // cart gives EMPTY.
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        // slot must lie between 0 and size-1, because this method does not check the range as
        // getItem does.
        items.set(slot, stack);
        setChanged();
        // The client only stores the stack; only the server sends the update.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // true writes the item list even when every slot is empty, so an emptied cart is saved and
        // synced as empty.
        ContainerHelper.saveAllItems(tag, items, true, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Slots are cleared first because loadAllItems only sets the slots present in the tag.
        // Without this, an update after a slot was emptied would leave the old stack on the
        // client.
        for (int i = 0; i < items.size(); i++) items.set(i, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
