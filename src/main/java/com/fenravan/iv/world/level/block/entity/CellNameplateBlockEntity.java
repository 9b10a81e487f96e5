/*
 * Holds the cell number and prisoner name shown on a nameplate. Each setter marks the entity for
 * saving and, on the server, pushes a block update so clients get the new text through
 * getUpdatePacket; the same fields are written to disk and to the update tag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Text of a cell nameplate: the cell number and the name of the prisoner held there (empty while
 * the cell is free). The prison cell manager writes it; the nameplate renderer shows it.
 */
public class CellNameplateBlockEntity extends BlockEntity {
    /**
     * An empty name means the cell is free.
     */
    private String prisonerName = "";
    /**
     * Stays 0 until setCellNumber is called.
     */
    private int cellNumber;

    public CellNameplateBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CELL_NAMEPLATE.get(), pos, state);
    }

    public String getPrisonerName() {
        return prisonerName;
    }

    public void setPrisonerName(String prisonerName) {
        this.prisonerName = prisonerName;
        // Syncs right away, so setting name and number costs two block updates.
        sync();
    }

    public int getCellNumber() {
        return cellNumber;
    }

    public void setCellNumber(int cellNumber) {
        this.cellNumber = cellNumber;
        sync();
    }

    private void sync() {
        // Marks the chunk dirty so the new text is saved.
        setChanged();
        if (level != null && !level.isClientSide) {
            // Server only; clients receive the data through getUpdatePacket and getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("PrisonerName", prisonerName);
        tag.putInt("CellNumber", cellNumber);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key loads as an empty name and cell number 0.
        prisonerName = tag.getString("PrisonerName");
        cellNumber = tag.getInt("CellNumber");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Puts the saved fields in the update tag, so a client loading the chunk sees the text at
        // once.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries getUpdateTag, so both sync paths send the same data.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
