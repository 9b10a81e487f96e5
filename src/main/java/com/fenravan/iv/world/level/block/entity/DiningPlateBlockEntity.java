/*
 * Holds the food stack and its remaining portions (0 to 4) for a dining plate block, and keeps
 * clients up to date. On a server it registers its position with FixtureRegistry when loaded and
 * unregisters it when removed. Each mutator marks the block dirty and sends a block update, and
 * the update tag carries the full saved data. The item and the count are kept consistent: reaching
 * zero portions clears the item.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.FixtureRegistry;
import com.fenravan.iv.registry.FixtureType;
import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DiningPlateBlockEntity extends BlockEntity {
    private ItemStack foodItem = ItemStack.EMPTY;
    private int foodPortions = 0;

    public DiningPlateBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DINING_PLATE.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only server levels register the plate, so client copies never touch the registry.
        if (level instanceof ServerLevel sl) {
            FixtureRegistry.get(sl).register(FixtureType.DINING_PLATE, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Unregistering happens before super.setRemoved, while this entity's level and position
        // are still in use.
        if (level instanceof ServerLevel sl) {
            FixtureRegistry.get(sl).unregister(FixtureType.DINING_PLATE, worldPosition);
        }
        super.setRemoved();
    }

    public ItemStack getFoodItem() { return foodItem; }

    public void setFoodItem(ItemStack stack) {
        this.foodItem = stack;
        // Any non-empty stack starts as a full plate of 4 portions; an empty stack gives 0.
        this.foodPortions = stack.isEmpty() ? 0 : 4;
        setChanged();
        syncToClient();
    }

    public void setFoodWithPortions(ItemStack stack, int portions) {
        this.foodItem = stack;
        // Clamped to 0..4, so 7 becomes 4 and -2 becomes 0; the next line then empties the plate.
        this.foodPortions = Math.max(0, Math.min(4, portions));
        if (foodPortions == 0) foodItem = ItemStack.EMPTY;
        setChanged();
        syncToClient();
    }

    /**
     * Does nothing on an already empty plate, so no dirty mark and no update are sent.
     */
    public void removeOnePortion() {
        if (foodPortions > 0) {
            foodPortions--;
            if (foodPortions == 0) foodItem = ItemStack.EMPTY;
            setChanged();
            syncToClient();
        }
    }

    public int getFoodPortions() { return foodPortions; }
    public boolean hasFood() { return !foodItem.isEmpty() && foodPortions > 0; }

    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            // Flag 3 is the usual pair of bits that both notifies neighbours and sends the change
            // to clients.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The item key is left out when the plate is empty, but the portion count is always
        // written.
        if (!foodItem.isEmpty()) tag.put("FoodItem", foodItem.save(registries));
        tag.putInt("FoodPortions", foodPortions);
    }

    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("FoodItem")) {
            // A stack that fails to parse becomes empty instead of throwing.
            foodItem = ItemStack.parse(registries, tag.getCompound("FoodItem")).orElse(ItemStack.EMPTY);
        } else {
            foodItem = ItemStack.EMPTY;
        }
        foodPortions = tag.getInt("FoodPortions");
        // A stored item with a missing or zero count loads as a full plate of 4 portions.
        if (foodPortions == 0 && !foodItem.isEmpty()) foodPortions = 4;
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = super.getUpdateTag(registries);
        // Writing the full save data into the update tag lets clients see both the item and the
        // portion count.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}
