package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.FixtureRegistry;
import com.fenravan.iv.registry.FixtureType;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.BathroomSinkCabinetBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Cabinet / cupboard storage block entity. 9 slots, shown as a one-row chest menu.
 */
public class CabinetBlockEntity extends AbstractInventoryBlockEntity {

     /**
      * Matches the one-row GENERIC_9x1 chest menu; a different value would not fit that menu.
      */
     public static final int SLOTS = 9;

     public CabinetBlockEntity(BlockPos pos, BlockState state) {
          super(ModBlockEntities.CABINET.get(), pos, state);
     }

     /** Constructor for subclasses using their own block entity type. */
     public CabinetBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
          super(type, pos, state);
     }

     /** Registers sink cabinets as fixtures when loaded into the world. */
     @Override
     public void onLoad() {
          super.onLoad();
          // Checks the block at this position, so plain cabinets sharing this entity type are not
          // registered as sinks.
          if (level instanceof ServerLevel sl
                    && level.getBlockState(worldPosition).getBlock() instanceof BathroomSinkCabinetBlock) {
               FixtureRegistry.get(sl).register(FixtureType.SINK, worldPosition);
          }
     }

     /** Unregisters the sink fixture at this position before the block entity is removed. */
     @Override
     public void setRemoved() {
          if (level instanceof ServerLevel sl) {
               // Unregisters on removal even for plain cabinets; registration happens only for
               // sink blocks.
               FixtureRegistry.get(sl).unregister(FixtureType.SINK, worldPosition);
          }
          super.setRemoved();
     }

     @Override
     protected int getInventorySize() {
          return SLOTS;
     }

     @Override
     public Component getDisplayName() {
          return Component.translatable("container.intelligentvillagers.cabinet");
     }

     @Override
     public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
          // Container view that writes every change back to this block entity's inventory
          Container container = new SimpleContainer(inventory.getSlots()) {
               {
                    // The initializer copies stacks into the view's own list, but reads go to the
                    // handler itself (getItem below), so every open menu shows the cabinet's
                    // current contents; each override mirrors edits back to the handler.
                    for (int i = 0; i < CabinetBlockEntity.this.inventory.getSlots(); i++) {
                         setItem(i, CabinetBlockEntity.this.inventory.getStackInSlot(i));
                    }
               }

               @Override
               public ItemStack getItem(int slot) {
                    return CabinetBlockEntity.this.inventory.getStackInSlot(slot);
               }

               @Override
               public void setItem(int slot, ItemStack stack) {
                    super.setItem(slot, stack);
                    CabinetBlockEntity.this.inventory.setStackInSlot(slot, stack);
                    CabinetBlockEntity.this.setChanged();
               }

               @Override
               public ItemStack removeItem(int slot, int amount) {
                    ItemStack result = getItem(slot).split(amount);
                    // Writes back what is left in the slot after the split, so partial removals
                    // stay in step.
                    CabinetBlockEntity.this.inventory.setStackInSlot(slot, getItem(slot));
                    CabinetBlockEntity.this.setChanged();
                    return result;
               }

               @Override
               public ItemStack removeItemNoUpdate(int slot) {
                    ItemStack result = getItem(slot);
                    CabinetBlockEntity.this.inventory.setStackInSlot(slot, ItemStack.EMPTY);
                    CabinetBlockEntity.this.setChanged();
                    return result;
               }

               @Override
               public boolean stillValid(Player player) {
                    return Container.stillValidBlockEntity(CabinetBlockEntity.this, player);
               }
          };
          return new ChestMenu(MenuType.GENERIC_9x1, id, inv, container, 1);
     }
}
