/*
 * Links a hero hall block to the nearest registered town hall within 64 blocks, scanning again
 * every 100 server ticks, and opens a HeroHallMenu for its own position. The link is saved to NBT
 * as a packed long and restored on load.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.HeroHallMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class HeroHallBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Null when no town hall lies within range at the last scan.
     */
    private BlockPos linkedTownHall = null;
    /**
     * Not saved, so it restarts at 0 after a load and the first scan comes 100 ticks later.
     */
    private int scanTimer = 0;
    private static final int SCAN_INTERVAL = 100;

    public HeroHallBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HERO_HALL.get(), pos, state);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.hero_hall");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new HeroHallMenu(id, inv, this.worldPosition);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, HeroHallBlockEntity be) {
        if (level.isClientSide) return;

        be.scanTimer++;
        if (be.scanTimer >= SCAN_INTERVAL) {
            be.scanTimer = 0;
            be.findNearestTownHall((ServerLevel) level);
            // Marks the block dirty after every scan, even when the link did not change.
            be.setChanged();
        }
    }

    private void findNearestTownHall(ServerLevel level) {
        TownHallRegistry registry = TownHallRegistry.get(level);
        BlockPos nearest = null;
        // Compared against squared distances: a town hall 60 blocks away (3600) links, one 70 away
        // (4900) does not, and one at exactly 64 (4096) fails the strict comparison.
        double nearestDist = 64 * 64; // 64 Blöcke Radius

        for (BlockPos thPos : registry.getAllTownHalls()) {
            double dist = thPos.distSqr(this.worldPosition);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = thPos;
            }
        }
        // Overwritten with null when nothing is in range, which drops any earlier link.
        this.linkedTownHall = nearest;
    }

    public BlockPos getLinkedTownHall() {
        return linkedTownHall;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        if (linkedTownHall != null) {
            tag.putLong("LinkedTownHall", linkedTownHall.asLong());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A missing key keeps the current link rather than clearing it.
        if (tag.contains("LinkedTownHall")) {
            this.linkedTownHall = BlockPos.of(tag.getLong("LinkedTownHall"));
        }
    }
}
