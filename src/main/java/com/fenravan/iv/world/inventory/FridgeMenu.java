/*
 * Builds the fridge's container menu. The 36 player-inventory slots come first, then 64 storage
 * slots in four zones read from the FridgeBlockEntity's item handler at the given position: fridge
 * shelves, a bottle-only fridge door, freezer shelves and a freezer door. When no fridge entity is
 * found there, a 64-slot SimpleContainer is used with the same layout, so the slot count and order
 * stay fixed. fromNetwork decodes the position from the open packet, and quickMoveStack depends on
 * that fixed order, with menu indices 0-35 for the player and 36-99 for storage.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

public class FridgeMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final Level level;
    /**
     * Null when no FridgeBlockEntity was at pos during construction; getBlockEntity passes that
     * null on to its callers.
     */
    private final FridgeBlockEntity blockEntity;

    public static final int FRIDGE_SHELF_SLOTS = 27;
    public static final int FRIDGE_DOOR_SLOTS = 12;
    public static final int FREEZER_SHELF_SLOTS = 18;
    public static final int FREEZER_DOOR_SLOTS = 7;
    /**
     * 27 + 12 + 18 + 7 = 64 storage slots, so the handler indices used below run from 0 to 63.
     */
    public static final int TOTAL_FRIDGE_SLOTS = FRIDGE_SHELF_SLOTS + FRIDGE_DOOR_SLOTS
            + FREEZER_SHELF_SLOTS + FREEZER_DOOR_SLOTS;

    private static class BottleOnlySlot extends SlotItemHandler {
        public BottleOnlySlot(IItemHandler handler, int index, int x, int y) {
            super(handler, index, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Both this bottle test and the handler's own rule must pass, so a non-bottle is
            // refused by every door slot, whether placed by hand or by shift-click.
            return FridgeBlockEntity.isBottleItem(stack) && super.mayPlace(stack);
        }
    }

    public FridgeMenu(int id, Inventory playerInv, BlockPos pos) {
        super(ModMenus.FRIDGE.get(), id);
        this.pos = pos;
        this.level = playerInv.player.level();

        FridgeBlockEntity be = null;
        // A missing block entity, or one of another type, fails the pattern and leaves be null.
        if (level.getBlockEntity(pos) instanceof FridgeBlockEntity fbe) {
            be = fbe;
        }
        this.blockEntity = be;

        // Player inventory (main row 9-35)
        int playerInvX = 50;
        int playerInvY = 174;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory indices 9-35 fill three rows; for example, row 2, col 8 gives 8
                // + 18 + 9 = 35, placed at x 194, y 210.
                addSlot(new Slot(playerInv, col + row * 9 + 9, playerInvX + col * 18, playerInvY + row * 18));
            }
        }
        // Player hotbar (0-8)
        for (int col = 0; col < 9; col++) {
            // The hotbar sits 4 px below the third row: y = 174 + 54 + 4 = 232.
            addSlot(new Slot(playerInv, col, playerInvX + col * 18, playerInvY + 18 * 3 + 4));
        }

        if (be != null) {
            // Fridge shelves (slots 0-26): 3 rows x 9 cols
            int fridgeX = 8;
            int fridgeY = 18;
            // Shelf rows are 22 px apart rather than 18, so they sit at y 18, 40 and 62.
            for (int shelf = 0; shelf < 3; shelf++) {
                for (int col = 0; col < 9; col++) {
                    int slotIndex = shelf * 9 + col;
                    addSlot(new SlotItemHandler(be.getInventory(), slotIndex,
                            fridgeX + col * 18, fridgeY + shelf * 22));
                }
            }

            // Fridge door (slots 27-38): 3 rows x 4 cols, bottles only
            int doorX = 184;
            int doorY = 18;
            for (int i = 0; i < FRIDGE_DOOR_SLOTS; i++) {
                int col = i % 4;
                int row = i / 4;
                // The door handler index is 27 + i; i = 11 gives index 38 at col 3, row 2, so x
                // 238, y 62.
                addSlot(new BottleOnlySlot(be.getInventory(), FRIDGE_SHELF_SLOTS + i,
                        doorX + col * 18, doorY + row * 22));
            }

            // Freezer shelves (slots 39-56): 2 rows x 9 cols
            int freezerX = 8;
            int freezerY = 106;
            for (int shelf = 0; shelf < 2; shelf++) {
                for (int col = 0; col < 9; col++) {
                    // Freezer shelves take handler indices 39-56; shelf 1, col 8 gives 27 + 12 + 9
                    // + 8 = 56.
                    int slotIndex = FRIDGE_SHELF_SLOTS + FRIDGE_DOOR_SLOTS + shelf * 9 + col;
                    addSlot(new SlotItemHandler(be.getInventory(), slotIndex,
                            freezerX + col * 18, freezerY + shelf * 22));
                }
            }

            // Freezer door (slots 57-63): a row of 4 and a row of 3
            int freezerDoorX = 184;
            int freezerDoorY = 106;
            for (int i = 0; i < FREEZER_DOOR_SLOTS; i++) {
                int col = i % 4;
                int row = i / 4;
                // Freezer door indices run 57-63; i / 4 and i % 4 put i 0-3 in the first row and
                // 4-6 in the second. Unlike the fridge door, these slots take any item.
                addSlot(new SlotItemHandler(be.getInventory(), FRIDGE_SHELF_SLOTS + FRIDGE_DOOR_SLOTS
                        + FREEZER_SHELF_SLOTS + i, freezerDoorX + col * 18, freezerDoorY + row * 22));
            }
        } else {
            // No block entity found: placeholder container with the same slot layout
            SimpleContainer dummyContainer = new SimpleContainer(TOTAL_FRIDGE_SLOTS);
            for (int shelf = 0; shelf < 3; shelf++) {
                for (int col = 0; col < 9; col++) {
                    addSlot(new Slot(dummyContainer, shelf * 9 + col,
                            8 + col * 18, 18 + shelf * 22));
                }
            }
            for (int i = 0; i < FRIDGE_DOOR_SLOTS; i++) {
                int col = i % 4;
                int row = i / 4;
                addSlot(new Slot(dummyContainer, FRIDGE_SHELF_SLOTS + i,
                        184 + col * 18, 18 + row * 22));
            }
            for (int shelf = 0; shelf < 2; shelf++) {
                for (int col = 0; col < 9; col++) {
                    addSlot(new Slot(dummyContainer, FRIDGE_SHELF_SLOTS + FRIDGE_DOOR_SLOTS
                            + shelf * 9 + col, 8 + col * 18, 106 + shelf * 22));
                }
            }
            for (int i = 0; i < FREEZER_DOOR_SLOTS; i++) {
                int col = i % 4;
                int row = i / 4;
                addSlot(new Slot(dummyContainer, FRIDGE_SHELF_SLOTS + FRIDGE_DOOR_SLOTS
                        + FREEZER_SHELF_SLOTS + i, 184 + col * 18, 106 + row * 22));
            }
        }
    }

    public static FridgeMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        BlockPos blockPos;
        try {
            // A BlockPos is read as one 8-byte long, so fewer readable bytes means no position.
            // ZERO is then looked up like any other position, and if no fridge sits there the
            // constructor builds the placeholder.
            blockPos = buf != null && buf.readableBytes() >= 8
                    ? buf.readBlockPos() : BlockPos.ZERO;
        } catch (IndexOutOfBoundsException ex) {
            blockPos = BlockPos.ZERO;
        }
        return new FridgeMenu(id, inv, blockPos);
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    public FridgeBlockEntity getBlockEntity() {
        return blockEntity;
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks only that a FridgeBlockEntity still sits at pos in the player's level; once it is
        // gone the menu stops being valid.
        return player.level().getBlockEntity(pos) instanceof FridgeBlockEntity;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            itemstack = slotStack.copy();
            // Menu index ranges: player 0-35, fridge shelves 36-62, fridge door 63-74, freezer
            // shelves 75-92, freezer door 93-99.
            int playerInvEnd = 36;
            int fridgeShelvesEnd = playerInvEnd + FRIDGE_SHELF_SLOTS;
            int fridgeDoorEnd = fridgeShelvesEnd + FRIDGE_DOOR_SLOTS;
            int freezerShelvesEnd = fridgeDoorEnd + FREEZER_SHELF_SLOTS;
            int freezerDoorEnd = freezerShelvesEnd + FREEZER_DOOR_SLOTS;
            int totalEnd = freezerDoorEnd;

            if (index >= playerInvEnd && index < totalEnd) {
                // Fridge slot -> player inventory
                if (!moveItemStackTo(slotStack, 0, 36, true)) {
                    return ItemStack.EMPTY;
                }
            } else if (index < playerInvEnd) {
                // Player -> fridge
                if (FridgeBlockEntity.isBottleItem(slotStack)) {
                    // Bottles go to the door first, then to the fridge shelves; the freezer is
                    // never offered to them. If the door takes any part of the stack, the
                    // remainder is not tried on the shelves.
                    if (!moveItemStackTo(slotStack, fridgeShelvesEnd, fridgeDoorEnd, false)) {
                        if (!moveItemStackTo(slotStack, playerInvEnd, fridgeShelvesEnd, false)) {
                            return ItemStack.EMPTY;
                        }
                    }
                } else {
                    // Non-bottles try the fridge shelves, then the freezer shelves, then the
                    // freezer door. The && chain stops at the first range that takes any part of
                    // the stack, so any leftover stays in the source slot.
                    if (!moveItemStackTo(slotStack, playerInvEnd, fridgeShelvesEnd, false)
                            && !moveItemStackTo(slotStack, fridgeDoorEnd, freezerShelvesEnd, false)
                            && !moveItemStackTo(slotStack, freezerShelvesEnd, freezerDoorEnd, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            }

            // moveItemStackTo shrank slotStack in place, so an emptied source is cleared and a
            // partly moved one is marked changed.
            if (slotStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        // Returns the copy taken before the move, or EMPTY when the slot was empty or nothing
        // could move.
        return itemstack;
    }
}
