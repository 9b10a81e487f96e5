package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.net.s2c.music.RadioPlaybackS2C;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.RadioBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The disc in a radio. Inserting it starts its song for the players nearby and taking it out
 * stops it; on the client the radio counts the ticks it has played, which turns the disc in the
 * renderer.
 */
public class RadioBlockEntity extends BlockEntity {
    private ItemStack disc = ItemStack.EMPTY;
    private int ticksPlaying;

    public RadioBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RADIO.get(), pos, state);
    }

    /** Client tick: counts up while the radio plays and starts over when it stops. */
    public void tick() {
        ticksPlaying = isPlaying() ? ticksPlaying + 1 : 0;
    }

    public boolean hasDisc() {
        return !disc.isEmpty();
    }

    public boolean isPlaying() {
        BlockState state = getBlockState();
        // hasProperty is checked first because getValue throws for a state without PLAYING; such a
        // state reads as not playing, as does an empty radio.
        return hasDisc() && state.hasProperty(RadioBlock.PLAYING) && state.getValue(RadioBlock.PLAYING);
    }

    public int getTicksPlaying() {
        return ticksPlaying;
    }

    public void insertDisc(ItemStack stack) {
        this.disc = stack;
        // The disc is stored before sendPlayback, which reads it to find the song.
        sync();
        sendPlayback(true);
    }

    /** Takes the disc out and returns it; empty if there was none. */
    public ItemStack removeDisc() {
        ItemStack removed = disc;
        disc = ItemStack.EMPTY;
        sync();
        sendPlayback(false);
        return removed;
    }

    /** Starts or stops the disc's song for the players near the radio. */
    private void sendPlayback(boolean playing) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // A disc with no jukebox song gives an empty id, and the packet then says stopped, so a
        // non-music item stays silent.
        String soundId = playing ? JukeboxSong.fromStack(serverLevel.registryAccess(), disc)
                .map(song -> song.value().soundEvent().value().getLocation().toString())
                .orElse("") : "";
        // Goes to every player tracking the radio's chunk, not to a fixed radius.
        PacketDistributor.sendToPlayersTrackingChunk(serverLevel, new ChunkPos(worldPosition),
                new RadioPlaybackS2C(worldPosition, playing && !soundId.isEmpty(), soundId));
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Flag 3 updates neighbours and sends the block to clients, whose copy then gets the
            // disc from getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty radio writes no Disc key; loading a tag without it, or with an unreadable disc,
        // leaves the radio empty.
        if (!disc.isEmpty()) tag.put("Disc", disc.save(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        disc = tag.contains("Disc") ? ItemStack.parse(registries, tag.getCompound("Disc")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the disc, so isPlaying can turn true on the client.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
