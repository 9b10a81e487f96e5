/*
 * Records which log a half-log block came from and carries the same value on its item form.
 * createItem writes the log state into the stack's block entity data under "SourceLog", the same
 * key loadAdditional reads, so placing the item restores the log; readSourceLogState reads it back
 * from a stack. Each of these paths falls back to oak when the value is null or missing, and
 * changes reach clients through the update tag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SawmillHalfLogBlockEntity extends BlockEntity {
    public static final String NBT_SOURCE_LOG = "SourceLog";
    private BlockState sourceLogState = Blocks.OAK_LOG.defaultBlockState();

    public SawmillHalfLogBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SAWMILL_HALF_LOG.get(), pos, state);
    }

    /**
     * Null never leaves this getter; oak is returned in its place.
     */
    public BlockState getSourceLogState() {
        return sourceLogState == null ? Blocks.OAK_LOG.defaultBlockState() : sourceLogState;
    }

    /**
     * Marks the entity dirty and sends a block update so clients redraw with the new log.
     */
    public void setSourceLogState(BlockState state) {
        this.sourceLogState = state == null ? Blocks.OAK_LOG.defaultBlockState() : state;
        setChangedAndNotify();
    }

    /**
     * The tag is attached as block entity data for the half-log type, which the game applies to
     * the new block entity when the item is placed.
     */
    public static ItemStack createItem(BlockState sourceLogState, int amount) {
        ItemStack stack = new ItemStack(ModItems.SAWMILL_HALF_LOG.get(), amount);
        CompoundTag tag = new CompoundTag();
        tag.put(NBT_SOURCE_LOG, NbtUtils.writeBlockState(sourceLogState == null ? Blocks.OAK_LOG.defaultBlockState() : sourceLogState));
        BlockItem.setBlockEntityData(stack, ModBlockEntities.SAWMILL_HALF_LOG.get(), tag);
        return stack;
    }

    public static BlockState readSourceLogState(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        // Stacks with no data, or with data lacking the key, read as oak.
        if (custom == null || custom.isEmpty() || !custom.contains(NBT_SOURCE_LOG)) {
            return Blocks.OAK_LOG.defaultBlockState();
        }
        return NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), custom.copyTag().getCompound(NBT_SOURCE_LOG));
    }

    private void setChangedAndNotify() {
        setChanged();
        // Flag 3 notifies neighbours and sends the block to clients. With no level yet, only the
        // dirty mark applies.
        if (level != null) {
            BlockState state = getBlockState();
            level.sendBlockUpdated(getBlockPos(), state, state, 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put(NBT_SOURCE_LOG, NbtUtils.writeBlockState(getSourceLogState()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A tag without the key leaves the current value, which is oak on a fresh entity.
        if (tag.contains(NBT_SOURCE_LOG)) {
            sourceLogState = NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound(NBT_SOURCE_LOG));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Puts the source log into the client sync tag so the client shows the right wood.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
