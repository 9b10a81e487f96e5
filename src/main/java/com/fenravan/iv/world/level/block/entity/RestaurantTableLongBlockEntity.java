/*
 * Holds the item stacks lying on the four places of one table. Reads are bounds-checked and return
 * EMPTY outside the range. Writes go through setItemInSlot, which marks the entity for saving and,
 * on the server, sends a block update. The list is saved and loaded with ContainerHelper, which
 * records each stack with its slot index, and the update tag reuses that saved data for clients.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The four places of a long restaurant table, two at the front and two at the back; whatever lies
 * on them is drawn by the table renderer.
 */
public class RestaurantTableLongBlockEntity extends BlockEntity {
    private static final int SLOTS = 4;
    /**
     * The list has a fixed size of 4, and none of its entries is null; empty places hold
     * ItemStack.EMPTY.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    public RestaurantTableLongBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RESTAURANT_TABLE_LONG.get(), pos, state);
    }

    public int getSlotCount() {
        return SLOTS;
    }

    public ItemStack getItemInSlot(int slot) {
        // A slot outside 0 to 3 gives EMPTY instead of throwing.
        return slot >= 0 && slot < SLOTS ? items.get(slot) : ItemStack.EMPTY;
    }

    public void setItemInSlot(int slot, ItemStack stack) {
        // This method has no bounds check: slot must be 0 to 3, or the list throws.
        items.set(slot, stack);
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * This returns the live list, so changes made through it skip both the save mark and the
     * client update.
     */
    public NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Passing true writes the item list even when every slot is empty, so a client still
        // receives and applies an all-empty table.
        ContainerHelper.saveAllItems(tag, items, true, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // loadAllItems sets only the slots listed in the tag. Without clearing first, a slot
        // emptied on the server would keep its old stack on the client.
        for (int i = 0; i < SLOTS; i++) items.set(i, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag is the full saved data, so a client that loads the chunk sees all four
        // places at once.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
