/*
 * Shows three on/off flags of a miner unload block entity and has no item slots. The constructor
 * wraps the block entity in a read-only ContainerData that turns each flag into 1 or 0.
 * addDataSlots then syncs those three ints to the client, where isEnabled, isHoldCart and
 * isCartHeld read them back.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.MinerUnloadBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MinerUnloadMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final Level level;
    private final ContainerData data;

    public MinerUnloadMenu(int id, Inventory playerInv, BlockPos pos) {
        super(ModMenus.MINER_UNLOAD.get(), id);
        this.pos = pos;
        this.level = playerInv.player.level();
        if (level.getBlockEntity(pos) instanceof MinerUnloadBlockEntity be) {
            // Reads the block entity live on each get, so synced values always reflect its current
            // state.
            this.data = new ContainerData() {
                @Override
                public int get(int index) {
                    return switch (index) {
                        case 0 -> be.isEnabled() ? 1 : 0;
                        case 1 -> be.isHoldCart() ? 1 : 0;
                        case 2 -> be.isCartHeld() ? 1 : 0;
                        default -> 0;
                    };
                }

                // Writes are discarded, so where the client level also has the block entity,
                // synced values are ignored and the getters report the client's own copy of the
                // flags.
                @Override
                public void set(int index, int value) {
                    // Read-only: values come from the block entity
                }

                @Override
                public int getCount() {
                    return 3;
                }
            };
        } else {
            // Without the block entity, a plain store of three ints is used instead; it starts at
            // zero, so every flag reads false until synced values overwrite it.
            this.data = new SimpleContainerData(3);
        }
        addDataSlots(this.data);
    }

    public static MinerUnloadMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        BlockPos p;
        try {
            // Fewer than 8 readable bytes cannot hold the packed position long, so the menu opens
            // at BlockPos.ZERO.
            if (buf != null && buf.readableBytes() >= 8) {
                p = buf.readBlockPos();
            } else {
                p = BlockPos.ZERO;
            }
        } catch (IndexOutOfBoundsException ignored) {
            p = BlockPos.ZERO;
        }
        return new MinerUnloadMenu(id, inv, p);
    }

    public BlockPos getPos() {
        return pos;
    }

    public boolean isEnabled() {
        return data.get(0) == 1;
    }

    public boolean isHoldCart() {
        return data.get(1) == 1;
    }

    public boolean isCartHeld() {
        return data.get(2) == 1;
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes once the block entity is gone or the player's squared distance to the block
        // centre exceeds 64, that is, beyond 8 blocks.
        return player.level().getBlockEntity(pos) instanceof MinerUnloadBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
