// Stand-in for Minecraft's JukeboxBlockEntity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.block.state.BlockState;

public class JukeboxBlockEntity extends BlockEntity {
    private ItemStack item = ItemStack.EMPTY;
    private final JukeboxSongPlayer songPlayer = new JukeboxSongPlayer();

    public JukeboxBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.JUKEBOX, pos, state); }

    public JukeboxSongPlayer getSongPlayer() { return songPlayer; }

    public ItemStack getTheItem() { return item; }

    /**
     * Only stores the stack. Minecraft's setTheItem also starts or stops the song and updates the
     * block's record state.
     */
    public void setTheItem(ItemStack stack) {
        item = stack;
        setChanged();
    }

    public ItemStack removeTheItem() {
        ItemStack old = item;
        item = ItemStack.EMPTY;
        setChanged();
        return old;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        item = tag.contains("RecordItem") ? ItemStack.parse(registries, tag.getCompound("RecordItem")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (!item.isEmpty()) tag.put("RecordItem", item.save(registries));
    }
}
