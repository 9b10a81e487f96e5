/*
 * Opens the tax office menu for players. On the server it relinks the office every 100 ticks to
 * the closest registered town hall and saves that link. The scan compares squared distances, so
 * the 64-block limit is checked as a squared distance below 4096.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.TaxOfficeMenu;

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

public class TaxOfficeBlockEntity extends BlockEntity implements MenuProvider {
    
    private BlockPos linkedTownHall = null;
    /**
     * Counts server ticks since the last scan. It is not saved, so the first scan after each load
     * comes 100 ticks later.
     */
    private int scanTimer = 0;
    private static final int SCAN_INTERVAL = 100; // Alle 5 Sekunden
    
    public TaxOfficeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TAX_OFFICE.get(), pos, state);
    }
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.tax_office");
    }
    
    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu receives only this block's position.
        return new TaxOfficeMenu(id, inv, this.worldPosition);
    }
    
    public static void serverTick(Level level, BlockPos pos, BlockState state, TaxOfficeBlockEntity blockEntity) {
        if (level.isClientSide) return;
        
        blockEntity.scanTimer++;
        
        // Periodisch nach dem nächsten TownHall suchen
        if (blockEntity.scanTimer >= SCAN_INTERVAL) {
            blockEntity.scanTimer = 0;
            blockEntity.findNearestTownHall((ServerLevel) level);
            // The entity is marked dirty after every scan, whether or not the linked hall changed.
            blockEntity.setChanged();
        }
    }
    
    private void findNearestTownHall(ServerLevel level) {
        TownHallRegistry registry = TownHallRegistry.get(level);
        BlockPos nearest = null;
        // Starting at 64 squared means only halls strictly closer than 64 blocks qualify. A hall
        // offset by 30 and 40 blocks has a distSqr of 2500 and is linked; one exactly 64 blocks
        // away is not.
        double nearestDist = 64 * 64; // 64 Blöcke Radius
        
        for (BlockPos townHallPos : registry.getAllTownHalls()) {
            double dist = townHallPos.distSqr(this.worldPosition);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = townHallPos;
            }
        }
        
        // With no hall in range this stores null and drops any earlier link.
        this.linkedTownHall = nearest;
    }
    
    public BlockPos getLinkedTownHall() {
        return linkedTownHall;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // A null link writes no key.
        if (linkedTownHall != null) {
            tag.putLong("LinkedTownHall", linkedTownHall.asLong());
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // Without the key the field keeps its current value.
        if (tag.contains("LinkedTownHall")) {
            linkedTownHall = BlockPos.of(tag.getLong("LinkedTownHall"));
        }
    }
}
