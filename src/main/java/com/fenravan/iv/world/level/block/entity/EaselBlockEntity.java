/*
 * Stores painting state for an easel: a progress value clamped to 0..1, the artist's UUID and the
 * position of a linked portrait. Each setter and resetToIdle marks the entity dirty and, on the
 * server, sends a block update, so clients receive the new values through getUpdateTag and
 * getUpdatePacket. isActive reports a painting in progress: progress strictly between 0 and 1 with
 * an artist set.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent painting state attached to an Easel block.
 *
 * <p>Tracks paint progress, artist UUID, and linked portrait for client animation.</p>
 */
public class EaselBlockEntity extends BlockEntity {
    private float paintProgress = 0f;
    /**
     * Null means no artist; resetToIdle returns it to null.
     */
    @Nullable private UUID paintingArtistUuid = null;
    @Nullable private BlockPos linkedPortraitPos = null;

    public EaselBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.EASEL.get(), pos, state);
    }

    public float getPaintProgress() {
        return paintProgress;
    }

    public void setPaintProgress(float p) {
        // Clamps the value into 0..1; for example 1.3 becomes 1 and -0.2 becomes 0.
        paintProgress = Math.max(0f, Math.min(1f, p));
        setChanged();
        syncToClient();
    }

    @Nullable
    public UUID getPaintingArtistUuid() {
        return paintingArtistUuid;
    }

    public void setPaintingArtistUuid(@Nullable UUID uuid) {
        this.paintingArtistUuid = uuid;
        setChanged();
        syncToClient();
    }

    @Nullable
    public BlockPos getLinkedPortraitPos() {
        return linkedPortraitPos;
    }

    public void setLinkedPortraitPos(@Nullable BlockPos pos) {
        // Stores an immutable copy, so a mutable position passed in cannot change the stored link
        // afterwards.
        this.linkedPortraitPos = pos == null ? null : pos.immutable();
        setChanged();
        syncToClient();
    }

    /**
     * Returns true when paint progress is in the active progress range and an artist is set.
     */
    public boolean isActive() {
        // Both end values count as inactive. For example, 0.5 with an artist gives true, while 0.0
        // or 1.0 gives false.
        return paintProgress > 0f && paintProgress < 1f && paintingArtistUuid != null;
    }

    /**
     * Resets progress, artist and linked portrait.
     */
    public void resetToIdle() {
        this.paintProgress = 0f;
        this.paintingArtistUuid = null;
        this.linkedPortraitPos = null;
        setChanged();
        syncToClient();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("PaintProgress", paintProgress);
        // When the artist is null the key is left out, and loadAdditional reads its absence as
        // null.
        if (paintingArtistUuid != null) {
            tag.putUUID("PaintingArtistUuid", paintingArtistUuid);
        }
        // Save linkedPortraitPos so it also reaches the client
        if (linkedPortraitPos != null) {
            // Written as three separate ints; loading needs all three to rebuild the position.
            tag.putInt("LinkedPortraitX", linkedPortraitPos.getX());
            tag.putInt("LinkedPortraitY", linkedPortraitPos.getY());
            tag.putInt("LinkedPortraitZ", linkedPortraitPos.getZ());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key gives 0. The value is clamped again because the tag may come from disk or
        // the network rather than from the setter.
        this.paintProgress = tag.contains("PaintProgress") ? tag.getFloat("PaintProgress") : 0f;
        if (this.paintProgress < 0f) this.paintProgress = 0f;
        if (this.paintProgress > 1f) this.paintProgress = 1f;

        // The artist is set to null explicitly when the key is absent, so an update without it
        // clears a stale artist on the client.
        this.paintingArtistUuid = tag.hasUUID("PaintingArtistUuid") ? tag.getUUID("PaintingArtistUuid") : null;
        if (tag.contains("LinkedPortraitX") && tag.contains("LinkedPortraitY") && tag.contains("LinkedPortraitZ")) {
            this.linkedPortraitPos = new BlockPos(
                    tag.getInt("LinkedPortraitX"),
                    tag.getInt("LinkedPortraitY"),
                    tag.getInt("LinkedPortraitZ"));
        } else {
            // Cleared when any coordinate is missing, so a link removed on the server is also
            // removed on the client.
            this.linkedPortraitPos = null;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void syncToClient() {
        // Runs only on the server. A setter called on the client changes just the local copy.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }
}
