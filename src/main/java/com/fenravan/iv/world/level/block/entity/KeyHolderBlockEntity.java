/*
 * Stores the single item stack hung on a key holder and keeps clients in step with it. setItem
 * stores the stack, marks the entity for saving and, on the server, sends a block update. That
 * update carries the tag that saveAdditional writes, and the client reads it back in
 * loadAdditional.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The item hanging on a key holder (a key ring or a cell key), drawn by the key holder renderer.
 */
public class KeyHolderBlockEntity extends BlockEntity {
    /**
     * The item starts empty rather than null, and loadAdditional also falls back to EMPTY, so
     * callers never see null.
     */
    private ItemStack item = ItemStack.EMPTY;

    public KeyHolderBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.KEY_HOLDER.get(), pos, state);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
        setChanged();
        if (level != null && !level.isClientSide) {
            // The same state is passed as old and new; flag 3 re-sends the block to clients along
            // with the new item.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The key is written only for a non-empty stack; loadAdditional reads a missing key as
        // empty.
        if (!item.isEmpty()) tag.put("Item", item.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key and a stack that fails to parse both give EMPTY instead of breaking the
        // load. The missing-key case also clears a client when the item is taken off.
        item = tag.contains("Item") ? ItemStack.parse(registries, tag.getCompound("Item")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag is the full saved data, so a newly loaded chunk shows the hanging item
        // right away.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
