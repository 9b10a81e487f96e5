/*
 * Turns one flour plus a water bucket or potion into one dough in a three-slot machine built on an
 * energy-consumer base class that supplies processTime and getSpeedMultiplier. Slot 0 holds flour,
 * slot 1 the water source, slot 2 the dough output. Each processWithEnergy call adds the speed
 * multiplier to processTime. When the counter reaches BASE_PROCESS_TIME, the inputs are consumed,
 * one dough is added and the counter restarts.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.inventory.MixerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class MixerBlockEntity extends AbstractEnergyConsumerBlockEntity {
    private static final int BASE_PROCESS_TIME = 100; // 5 seconds at 20 TPS
    private static final int REQUIRED_ENERGY = 15; // Energy per operation
    
    public MixerBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.MIXER.get(), pos, blockState);
    }

    @Override
    protected int getInventorySize() {
        return 3; // Flour, Water, Output
    }

    @Override
    protected int getRequiredEnergyAmount() {
        return REQUIRED_ENERGY;
    }

    @Override
    protected int getBaseProcessTime() {
        return BASE_PROCESS_TIME;
    }

    @Override
    protected ItemStackHandler createInventory() {
        return new ItemStackHandler(getInventorySize()) {
            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }
            
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // These checks only gate insertion through the handler, so slot 2 refuses all
                // insertion and is filled solely by setStackInSlot in processWithEnergy.
                return switch (slot) {
                    case 0 -> stack.getItem() == ModItems.FLOUR.get(); // Flour input
                    // Only the item type is compared, so any potion item passes, whatever its
                    // contents.
                    case 1 -> stack.getItem() == Items.WATER_BUCKET || stack.getItem() == Items.POTION; // Water input
                    case 2 -> false; // Output slot - only items from machine
                    default -> false;
                };
            }
        };
    }

    @Override
    protected void processWithEnergy() {
        // Check if we have inputs
        ItemStack flourInput = inventory.getStackInSlot(0);
        ItemStack waterInput = inventory.getStackInSlot(1);
        ItemStack output = inventory.getStackInSlot(2);
        
        // Requiring an empty output or dough below its max stack size keeps the later grow(1) from
        // overfilling slot 2.
        boolean canMix = !flourInput.isEmpty() && flourInput.getItem() == ModItems.FLOUR.get() &&
                        !waterInput.isEmpty() && (waterInput.getItem() == Items.WATER_BUCKET || waterInput.getItem() == Items.POTION) &&
                        (output.isEmpty() || (output.getItem() == ModItems.DOUGH.get() && output.getCount() < output.getMaxStackSize()));
        
        if (canMix) {
            float speedMultiplier = getSpeedMultiplier();
            // The cast truncates each step, so a multiplier of 1.5 moves 0 to 1, then 2.5 to 2,
            // and advances only one per call like 1.0, while 2.0 finishes in 50 calls.
            processTime = (int) (processTime + speedMultiplier); // Processing speed scaled by multiplier
            
            if (processTime >= BASE_PROCESS_TIME) {
                // Consume inputs
                flourInput.shrink(1);
                // A water bucket is replaced outright by an empty bucket instead of being shrunk,
                // so the container is returned to slot 1.
                if (waterInput.getItem() == Items.WATER_BUCKET) {
                    // Water buckets become empty buckets
                    inventory.setStackInSlot(1, new ItemStack(Items.BUCKET));
                } else {
                    // Potions are consumed
                    waterInput.shrink(1);
                }
                
                // Produce dough
                if (output.isEmpty()) {
                    inventory.setStackInSlot(2, new ItemStack(ModItems.DOUGH.get(), 1));
                } else {
                    output.grow(1);
                }
                
                processTime = 0;
            }
        } else {
            // Missing inputs or a full output drop all accumulated progress, not just pause it.
            processTime = 0;
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.mixer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new MixerMenu(containerId, playerInventory, this.getBlockPos());
    }
}
