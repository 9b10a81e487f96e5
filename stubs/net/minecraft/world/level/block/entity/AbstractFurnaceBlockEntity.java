// Stand-in for Minecraft's AbstractFurnaceBlockEntity: slot 0 input, 1 fuel, 2 result; burns fuel (lit while burning) and cooks one input in 200 ticks.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractFurnaceBlockEntity extends RandomizableContainerBlockEntity {
    public static final int BURN_TIME_STANDARD = 200;
    /** Smelting results by input item id; logs of every kind give charcoal. */
    private static final Map<String, String> RESULTS = Map.of(
            "minecraft:raw_iron", "minecraft:iron_ingot", "minecraft:raw_gold", "minecraft:gold_ingot",
            "minecraft:raw_copper", "minecraft:copper_ingot", "minecraft:sand", "minecraft:glass",
            "minecraft:cobblestone", "minecraft:stone");
    private int litTime;
    private int cookingProgress;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state, 3); }

    private static ItemStack result(ItemStack input) {
        if (input.getItem() instanceof BlockItem block && block.getBlock().defaultBlockState().is(BlockTags.LOGS)) {
            return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("minecraft:charcoal")));
        }
        // Results come only from this fixed table and the log rule, unlike Minecraft, which looks
        // up smelting recipes for the furnace's recipe type.
        String out = RESULTS.get(BuiltInRegistries.ITEM.getKey(input.getItem()).toString());
        return out == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(out)));
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity furnace) {
        ItemStack input = furnace.getItem(0);
        ItemStack fuel = furnace.getItem(1);
        ItemStack out = furnace.getItem(2);
        ItemStack cooked = input.isEmpty() ? ItemStack.EMPTY : result(input);
        boolean canCook = !cooked.isEmpty() && (out.isEmpty()
                || ItemStack.isSameItemSameComponents(out, cooked) && out.getCount() < out.getMaxStackSize());
        boolean wasLit = furnace.litTime > 0;
        if (furnace.litTime > 0) furnace.litTime--;
        if (furnace.litTime == 0 && canCook && !fuel.isEmpty() && fuel.getBurnTime(RecipeType.SMELTING) > 0) {
            furnace.litTime = fuel.getBurnTime(RecipeType.SMELTING);
            // Fuel is only shrunk here, so a lava bucket leaves no empty bucket behind, unlike
            // Minecraft, which puts back the item's crafting remainder.
            fuel.shrink(1);
        }
        if (furnace.litTime > 0 && canCook) {
            // Every input takes 200 ticks here, while Minecraft reads the cook time from the
            // matched recipe.
            if (++furnace.cookingProgress >= BURN_TIME_STANDARD) {
                furnace.cookingProgress = 0;
                input.shrink(1);
                if (out.isEmpty()) furnace.setItem(2, cooked);
                else out.grow(1);
            }
            furnace.setChanged();
        } else if (furnace.cookingProgress > 0) {
            furnace.cookingProgress = Math.max(0, furnace.cookingProgress - 2);
        }
        if (wasLit != furnace.litTime > 0) level.setBlock(pos, state.setValue(AbstractFurnaceBlock.LIT, furnace.litTime > 0), Block.UPDATE_ALL);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        litTime = tag.getShort("BurnTime");
        cookingProgress = tag.getShort("CookTime");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putShort("BurnTime", (short) litTime);
        tag.putShort("CookTime", (short) cookingProgress);
    }
}
