package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.world.energy.ElectricalGrid;
import com.fenravan.iv.world.energy.IElectricalProvider;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Shared base of the electricity producers (solar panel, turbines, generators). It keeps the
 * active flag, saves it with the subclass's own data, and rebuilds the electrical grid when the
 * producer is loaded or removed.
 */
public abstract class AbstractElectricalProviderBlockEntity extends BlockEntity implements IElectricalProvider {

    /**
     * Changed by subclasses; saved with the block and sent in the update tag.
     */
    protected boolean active = false;

    public AbstractElectricalProviderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public BlockPos getProviderPosition() {
        return worldPosition;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    protected void saveElectricalData(CompoundTag tag, HolderLookup.Provider provider) {}

    protected void loadElectricalData(CompoundTag tag, HolderLookup.Provider provider) {}

    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putBoolean("active", active);
        saveElectricalData(tag, provider);
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        // A missing key loads as inactive.
        active = tag.getBoolean("active");
        loadElectricalData(tag, provider);
    }

    /** Sends the current state to the clients, for the renderers. */
    protected void syncToClients() {
        // Does nothing on the client or before the entity has a level.
        if (level != null && !level.isClientSide) {
            // Old and new state are the same; the call only serves to resend this entity's data.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The grid is rebuilt with this producer in it, and again without it once removed.
        ElectricalGrid.invalidate(level);
    }

    @Override
    public void setRemoved() {
        ElectricalGrid.invalidate(level);
        super.setRemoved();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full saved data, active flag included, so clients see it.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag above.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
