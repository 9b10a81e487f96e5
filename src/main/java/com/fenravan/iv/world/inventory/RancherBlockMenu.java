/*
 * Defines a menu with no item slots that syncs one integer, the upgrade level, from a rancher
 * block to the client. fromNetwork reads the block position, falling back to the origin, and
 * builds one-entry local data that addDataSlots fills. The four-argument constructor accepts the
 * caller's ContainerData instead. The client never closes the menu itself; the server requires a
 * RancherBlockEntity at pos within 8 blocks.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

public class RancherBlockMenu extends AbstractContainerMenu {

    public final BlockPos pos;
    private final ContainerData data;

    public RancherBlockMenu(int id, Inventory inv, BlockPos pos) {
        this(id, inv, pos, new SimpleContainerData(1));
    }

    public RancherBlockMenu(int id, Inventory inv, BlockPos pos, ContainerData data) {
        super(ModMenus.RANCHER_BLOCK.get(), id);
        this.pos = pos;
        this.data = data;
        addDataSlots(data);
    }

    public static RancherBlockMenu fromNetwork(
            int id, Inventory inv, net.minecraft.network.FriendlyByteBuf buf) {
        BlockPos pos = BlockPos.ZERO;
        if (buf != null && buf.readableBytes() >= 8) {
            // Any read failure is swallowed, so pos stays BlockPos.ZERO.
            try { pos = buf.readBlockPos(); } catch (Exception ignored) {}
        }
        return new RancherBlockMenu(id, inv, pos);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // The client always returns true, which leaves the decision to close the menu to the
        // server.
        if (player.level().isClientSide) return true;
        // 64.0 is 8 squared, measured to the block's centre.
        return player.level().getBlockEntity(pos) instanceof RancherBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    /**
     * Index 0 is the only entry the data holds.
     */
    public int getUpgradeLevel() { return data.get(0); }
    public BlockPos getBlockPos() { return pos; }
}
