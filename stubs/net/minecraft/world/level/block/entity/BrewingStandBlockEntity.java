// Stand-in for Minecraft's BrewingStandBlockEntity: slots 0-2 bottles, 3 ingredient, 4 fuel; blaze powder gives 20 brews, one brew takes 400 ticks.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlockEntity extends RandomizableContainerBlockEntity {
    public static final int BREW_TIME = 400;
    public static final int FUEL_PER_POWDER = 20;
    private int brewTime;
    private int fuel;

    public BrewingStandBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BREWING_STAND, pos, state, 5); }

    public static void serverTick(Level level, BlockPos pos, BlockState state, BrewingStandBlockEntity stand) {
        ItemStack powder = stand.getItem(4);
        if (stand.fuel <= 0 && powder.is(Items.BLAZE_POWDER)) {
            stand.fuel = FUEL_PER_POWDER;
            powder.shrink(1);
            stand.setChanged();
        }
        boolean brewable = isBrewable(level.potionBrewing(), stand);
        if (stand.brewTime > 0) {
            if (!brewable) stand.brewTime = 0;
            else if (--stand.brewTime == 0) brew(level.potionBrewing(), stand);
            stand.setChanged();
        } else if (brewable && stand.fuel > 0) {
            stand.fuel--;
            stand.brewTime = BREW_TIME;
            stand.setChanged();
        }
    }

    private static boolean isBrewable(PotionBrewing brewing, BrewingStandBlockEntity stand) {
        ItemStack ingredient = stand.getItem(3);
        if (ingredient.isEmpty() || !brewing.isIngredient(ingredient)) return false;
        for (int slot = 0; slot < 3; slot++) {
            ItemStack bottle = stand.getItem(slot);
            if (!bottle.isEmpty() && brewing.hasMix(bottle, ingredient)) return true;
        }
        return false;
    }

    private static void brew(PotionBrewing brewing, BrewingStandBlockEntity stand) {
        ItemStack ingredient = stand.getItem(3);
        for (int slot = 0; slot < 3; slot++) stand.setItem(slot, brewing.mix(ingredient, stand.getItem(slot)));
        // No crafting remainder is returned here, and the block state's bottle properties are
        // never updated, unlike Minecraft's brewing stand.
        ingredient.shrink(1);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        brewTime = tag.getShort("BrewTime");
        fuel = tag.getByte("Fuel");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BrewTime", (short) brewTime);
        tag.putByte("Fuel", (byte) fuel);
    }
}
