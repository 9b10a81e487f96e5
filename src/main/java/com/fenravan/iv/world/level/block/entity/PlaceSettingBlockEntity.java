/*
 * Tracks one laid place: a food stack with its remaining portions, a drink type, and whether the
 * glass has been picked up. Every setter ends in sync, which marks the entity for saving and, on
 * the server, sends a block update whose tag is what saveAdditional writes. onLoad and setRemoved
 * add and remove the position in the per-level FixtureRegistry, only on server levels. The
 * registry therefore lists only places whose entities are loaded there.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.FixtureRegistry;
import com.fenravan.iv.registry.FixtureType;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.PlaceSettingBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A laid place at a table: the dish on the plate with its portions left, and the drink in the
 * glass. While a citizen holds the glass it is not drawn on the table.
 */
public class PlaceSettingBlockEntity extends BlockEntity {
    private ItemStack foodItem = ItemStack.EMPTY;
    /**
     * setFoodWithPortions keeps this at 0 for an empty plate and between 1 and 4 otherwise.
     * loadAdditional also gives at least 1 for a saved dish, but sets no upper cap.
     */
    private int foodPortions = 0;
    private PlaceSettingBlock.DrinkType drinkType = PlaceSettingBlock.DrinkType.EMPTY;
    private boolean glassPickedUp = false;

    public PlaceSettingBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PLACE_SETTING.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Loaded places are kept in the per-level fixture registry, so diners find them without
        // scanning.
        if (level instanceof ServerLevel sl) FixtureRegistry.get(sl).register(FixtureType.PLACE_SETTING, worldPosition);
    }

    @Override
    public void setRemoved() {
        // Only server levels hold the registry, matching the registration in onLoad.
        if (level instanceof ServerLevel sl) FixtureRegistry.get(sl).unregister(FixtureType.PLACE_SETTING, worldPosition);
        super.setRemoved();
    }

    public ItemStack getFoodItem() { return foodItem; }

    /** Serves a full dish of 4 portions; an empty stack clears the plate. */
    public void setFoodItem(ItemStack stack) {
        // A full dish is 4 portions; an empty stack still leads to 0 through setFoodWithPortions.
        setFoodWithPortions(stack, 4);
    }

    public void setFoodWithPortions(ItemStack stack, int portions) {
        // Portions are clamped to 0 to 4. For example, 6 becomes 4 and -1 becomes 0, and an empty
        // stack always gives 0 whatever count is passed.
        this.foodPortions = stack.isEmpty() ? 0 : Math.max(0, Math.min(4, portions));
        // Zero portions empties the plate, so no stack stays behind with no portions. For example,
        // removeOnePortion at 1 passes 0 and clears the item.
        this.foodItem = foodPortions == 0 ? ItemStack.EMPTY : stack;
        sync();
    }

    public void removeOnePortion() {
        // An empty plate is left alone, so the count never drops below 0.
        if (foodPortions > 0) setFoodWithPortions(foodItem, foodPortions - 1);
    }

    public int getFoodPortions() { return foodPortions; }
    /**
     * Both checks are needed, although the setters already keep the item and the count consistent
     * with each other.
     */
    public boolean hasFood() { return !foodItem.isEmpty() && foodPortions > 0; }

    public PlaceSettingBlock.DrinkType getDrinkType() { return drinkType; }

    public void setDrinkType(PlaceSettingBlock.DrinkType drinkType) {
        this.drinkType = drinkType;
        sync();
    }

    /** RGB colour of the drink in the glass. */
    public int getDrinkColor() { return drinkType.color; }

    public boolean isGlassPickedUp() { return glassPickedUp; }

    public void setGlassPickedUp(boolean pickedUp) {
        // The flag is synced, so the renderer on each client can hide the glass while it is held.
        this.glassPickedUp = pickedUp;
        sync();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The food key is written only for a dish; the portion count is always written and is
        // ignored on load when there is no dish.
        if (!foodItem.isEmpty()) tag.put("FoodItem", foodItem.save(registries));
        tag.putInt("FoodPortions", foodPortions);
        // The drink is saved by its numeric id and turned back into a type by fromId.
        tag.putInt("Drink", drinkType.id);
        tag.putBoolean("GlassPickedUp", glassPickedUp);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        foodItem = tag.contains("FoodItem")
                ? ItemStack.parse(registries, tag.getCompound("FoodItem")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
        // A saved dish whose portion count is 0 or missing comes back with 1, so a loaded plate
        // with food never shows 0 portions.
        foodPortions = foodItem.isEmpty() ? 0 : Math.max(1, tag.getInt("FoodPortions"));
        drinkType = PlaceSettingBlock.DrinkType.fromId(tag.getInt("Drink"));
        // A missing key reads as false, so the glass counts as on the table.
        glassPickedUp = tag.getBoolean("GlassPickedUp");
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
