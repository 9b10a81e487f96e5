/*
 * Defines a menu with no item slots that syncs ten integer prison stats to the client. The
 * four-argument constructor takes whatever ContainerData the caller supplies. The client builds
 * the menu through fromNetwork with a local SimpleContainerData(10), which addDataSlots keeps
 * updated. The getters read fixed indices 0 to 9, so the data's order must match them. The menu
 * stays open only while a PrisonBlockEntity sits at pos and the player is within 12 blocks of that
 * block's centre.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public class PrisonMenu extends AbstractContainerMenu {

    public final BlockPos pos;
    private final ContainerData data;

    public PrisonMenu(int id, Inventory playerInv, BlockPos pos) {
        // Ten entries, one for each index from 0 to 9 that the getters read.
        this(id, playerInv, pos, new SimpleContainerData(10));
    }

    public static PrisonMenu fromNetwork(int id, Inventory playerInv, net.minecraft.network.FriendlyByteBuf buf) {
        BlockPos pos;
        try {
            // A block position is written as one long, so at least 8 readable bytes are needed. A
            // short or null buffer yields BlockPos.ZERO, and stillValid then depends on a prison
            // entity existing at the origin.
            pos = (buf != null && buf.readableBytes() >= 8) ? buf.readBlockPos() : BlockPos.ZERO;
        } catch (IndexOutOfBoundsException e) {
            pos = BlockPos.ZERO;
        }
        return new PrisonMenu(id, playerInv, pos);
    }

    public PrisonMenu(int id, Inventory playerInv, BlockPos pos, ContainerData data) {
        super(ModMenus.PRISON.get(), id);
        this.pos = pos;
        this.data = data;
        // Registers every index for syncing, so the client copy stays in step with the server's
        // values.
        addDataSlots(data);
    }

    @Override
    public boolean stillValid(Player player) {
        // Compares squared distance to the block's centre against 144 (12 squared), which avoids a
        // square root.
        return player.level().getBlockEntity(pos) instanceof PrisonBlockEntity
                && player.distanceToSqr(pos.getX()+0.5, pos.getY()+0.5, pos.getZ()+0.5) <= 144;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // The menu has no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }

    /** Client-readable stats via synced DataSlots. */
    public int getPrisonerCount()   { return data.get(0); }
    public int getGuardCount()      { return data.get(1); }
    public int getPrisonLevel()     { return data.get(2); }
    /**
     * Any value other than 1, including 0 or 2, reads as false.
     */
    public boolean hasWarden()      { return data.get(3) == 1; }
    public int getCapacity()        { return data.get(4); }
    public int getReservedCells()   { return data.get(5); }
    public int getInvalidCells()    { return data.get(6); }
    public String getFacilityKind() {
        // Code 0 and any unknown code fall through to "prison".
        return switch (data.get(7)) {
            case 1 -> "city_prison";
            case 2 -> "alliance_prison";
            default -> "prison";
        };
    }
    public int getArchitectureVersion() { return data.get(8); }
    public int getSurveyState()         { return data.get(9); }
    public BlockPos getBlockPos()       { return pos; }
}
