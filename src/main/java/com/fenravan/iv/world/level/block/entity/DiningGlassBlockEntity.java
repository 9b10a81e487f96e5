/*
 * Keeps the drink held by one dining glass and mirrors it to clients. setDrink stores the drink,
 * marks the entity for saving and, on the server, sends a block update. The client then receives
 * the tag that saveAdditional writes, through getUpdateTag or the data packet, and reads it back
 * in loadAdditional. The drink is stored by the name of its enum constant, so a name that no
 * longer matches a constant loads as an empty glass.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.DiningGlassBlock;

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
 * The drink in a dining glass; null while the glass is empty.
 */
public class DiningGlassBlockEntity extends BlockEntity {
    @Nullable
    private DiningGlassBlock.DrinkType drink;

    public DiningGlassBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DINING_GLASS.get(), pos, state);
    }

    @Nullable
    public DiningGlassBlock.DrinkType getDrink() {
        return drink;
    }

    public void setDrink(@Nullable DiningGlassBlock.DrinkType drink) {
        this.drink = drink;
        // setChanged only marks the entity for saving; the update below is sent only from the
        // server, because a client has no one to send it to.
        setChanged();
        if (level != null && !level.isClientSide) {
            // The same state is passed as old and new, so the block itself stays as it is. Flag 3
            // notifies neighbours and re-sends the block to clients, which carries the new drink
            // with it.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // An empty glass writes no key, and loadAdditional reads a missing key as null.
        if (drink != null) tag.putString("Drink", drink.name());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // The drink is reset first, so an update tag without "Drink" empties a glass that a client
        // still shows as full.
        drink = null;
        if (tag.contains("Drink")) {
            try {
                drink = DiningGlassBlock.DrinkType.valueOf(tag.getString("Drink"));
            } catch (IllegalArgumentException ignored) {
                // An unknown saved drink leaves the glass empty.
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag is the full saved data, so a client that loads the chunk sees the current
        // drink at once.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
