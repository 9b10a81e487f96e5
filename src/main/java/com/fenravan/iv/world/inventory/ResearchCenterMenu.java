/*
 * Builds the menu for a research center block, pairing a nine-slot materials container with the
 * player's inventory and three integer data slots. On the server the block-entity constructor
 * supplies live data, and on the client the network constructor supplies blank containers that the
 * menu sync fills. Both constructors go through the private one, which fixes the slot order: chest
 * first, then the main inventory, then the hotbar.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Research center menu: slots 0-8 are the materials chest the active research consumes, 9-44 the
 * player's inventory. Data slots, read live from the block entity: 0 = researchers,
 * 1 = researcher capacity, 2 = knowledge points.
 */
public class ResearchCenterMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final ContainerData data;

    public ResearchCenterMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        // A BlockPos is packed into one long, so it is read only when at least 8 bytes remain.
        // With a null or short buffer the position falls back to BlockPos.ZERO, which stillValid
        // ignores on the client.
        this(id, inv, buf != null && buf.readableBytes() >= 8 ? buf.readBlockPos() : BlockPos.ZERO, new SimpleContainerData(3), new SimpleContainer(9));
    }

    public ResearchCenterMenu(int id, Inventory inv, BlockPos pos, ResearchCenterBlockEntity be) {
        // Each get reads the block entity anew, so every sync sends its current values.
        this(id, inv, pos, new ContainerData() {
            @Override public int get(int index) {
                return switch (index) {
                    case 0 -> be.getResearcherCount();
                    case 1 -> be.getResearcherCapacity();
                    case 2 -> be.getKnowledgePoints();
                    default -> 0;
                };
            }
            // Writes are ignored; the values come only from the block entity.
            @Override public void set(int index, int value) { }
            @Override public int getCount() { return 3; }
        }, be.getResearchChest());
    }

    private ResearchCenterMenu(int id, Inventory inv, BlockPos pos, ContainerData data, Container chest) {
        super(ModMenus.RESEARCH_CENTER.get(), id);
        this.pos = pos;
        this.data = data;
        addDataSlots(data);
        // Chest slots form a 3x3 grid: i = 4 gives x = 8 + 1*18 = 26 and y = 18 + 1*18 = 36.
        for (int i = 0; i < 9; i++) addSlot(new Slot(chest, i, 8 + i % 3 * 18, 18 + i / 3 * 18));
        // Inventory indices 9-35 are the main rows, skipping the hotbar: i = 10 maps to inventory
        // slot 19 at x 26, y 102.
        for (int i = 0; i < 27; i++) addSlot(new Slot(inv, i + 9, 8 + i % 9 * 18, 84 + i / 9 * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(inv, i, 8 + i * 18, 142));
    }

    public int getResearcherCount() { return data.get(0); }
    public int getResearcherCapacity() { return data.get(1); }
    public int getKnowledgePoints() { return data.get(2); }

    @Override
    public boolean stillValid(Player player) {
        if (player.level().isClientSide) return true;
        // The server closes the menu when the block entity is gone or the player is more than 8
        // blocks (64 = 8 squared) from the block centre.
        return player.level().getBlockEntity(pos) instanceof ResearchCenterBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves a stack between the materials chest and the player's inventory.
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        // Chest slots (0-8) go to player slots 9-44, filled from the end so the hotbar comes
        // first; player items go into the chest front to back. The end index is exclusive, so 45
        // covers the last slot.
        if (index < 9 ? !moveItemStackTo(stack, 9, 45, true) : !moveItemStackTo(stack, 0, 9, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Returning the pre-move copy tells the caller something moved; EMPTY ends the shift-click
        // loop.
        return before;
    }
}
