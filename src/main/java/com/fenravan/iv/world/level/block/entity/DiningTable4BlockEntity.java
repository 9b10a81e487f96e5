/*
 * Holds a four-place table where each place has an item slot and a seat that a villager UUID can
 * reserve. On the server, the table adds its position to the per-level FixtureRegistry under
 * DINING_TABLE when it loads, and removes it when it is removed. Each change marks the entity
 * dirty and sends a block update, and that update's packet carries the item slots through
 * getUpdateTag. Item slots go to and from NBT as Item0 to Item3, while seat reservations live only
 * in memory.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.FixtureRegistry;
import com.fenravan.iv.registry.FixtureType;
import com.fenravan.iv.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class DiningTable4BlockEntity extends BlockEntity {
    /**
     * No entry is ever null: the constructor fills every slot with ItemStack.EMPTY, and loading
     * puts EMPTY back for missing or unparsable entries, so callers can call isEmpty() without a
     * null check.
     */
    private final ItemStack[] items = new ItemStack[4];
    /**
     * A null entry means the seat is free; indices 0 to 3 match the item slots.
     */
    private final UUID[] seatOccupants = new UUID[4];

    public DiningTable4BlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DINING_TABLE_4.get(), pos, state);
        for (int i = 0; i < 4; i++) {
            items[i] = ItemStack.EMPTY;
            seatOccupants[i] = null;
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server-side instance registers; the client copy of the same block skips the
        // registry.
        if (level instanceof ServerLevel sl) {
            FixtureRegistry.get(sl).register(FixtureType.DINING_TABLE, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        // Unregistering runs before the superclass call, while this entity still has its level.
        if (level instanceof ServerLevel sl) {
            FixtureRegistry.get(sl).unregister(FixtureType.DINING_TABLE, worldPosition);
        }
        super.setRemoved();
    }

    public ItemStack getItemInSlot(int slot) {
        // An out-of-range index reads as an empty stack instead of throwing; for example,
        // getItemInSlot(4) returns EMPTY.
        if (slot >= 0 && slot < 4) {
            return items[slot];
        }
        return ItemStack.EMPTY;
    }

    public void setItemInSlot(int slot, ItemStack stack) {
        // An out-of-range write is ignored, with no dirty mark and no client update.
        if (slot >= 0 && slot < 4) {
            items[slot] = stack;
            this.setChanged();
            this.syncToClient();
        }
    }

    public boolean hasItemInSlot(int slot) {
        // The range check short-circuits before the array access, so hasItemInSlot(-1) returns
        // false instead of throwing.
        return slot >= 0 && slot < 4 && !items[slot].isEmpty();
    }

    public boolean isEmpty() {
        for (ItemStack item : items) {
            if (!item.isEmpty()) return false;
        }
        return true;
    }

    // ===== SYSTEM POZYCJI SIEDZEŃ =====

    /**
     * Sprawdza czy pozycja jest zajęta przez innego Villagera
     */
    public boolean isSeatOccupied(int slot) {
        return slot >= 0 && slot < 4 && seatOccupants[slot] != null;
    }

    /**
     * Zwraca UUID Villagera zajmującego daną pozycję (null jeśli wolna)
     */
    @Nullable
    public UUID getSeatOccupant(int slot) {
        return (slot >= 0 && slot < 4) ? seatOccupants[slot] : null;
    }

    /**
     * Zajmuje pozycję dla Villagera
     * @return true jeśli pozycja została zajęta, false jeśli była już zajęta
     */
    public boolean occupySeat(int slot, UUID villagerUUID) {
        // A null UUID is rejected so that null keeps its meaning of "free".
        if (slot < 0 || slot >= 4 || villagerUUID == null) return false;

        // Only this seat is checked; a villager that already holds another seat can still take
        // this one.
        if (seatOccupants[slot] != null) {
            return false; // Pozycja już zajęta
        }

        seatOccupants[slot] = villagerUUID;
        this.setChanged();
        this.syncToClient();
        return true;
    }

    /**
     * Zwalnia pozycję
     */
    public void vacateSeat(int slot) {
        if (slot >= 0 && slot < 4) {
            seatOccupants[slot] = null;
            this.setChanged();
            this.syncToClient();
        }
    }

    /**
     * Zwalnia pozycję zajmowaną przez danego Villagera
     */
    public void vacateSeatByNpc(UUID villagerUUID) {
        // The loop stops at the first match, so if one UUID holds two seats only the lower index
        // is cleared; with no match, nothing is marked dirty.
        if (villagerUUID == null) return;
        for (int i = 0; i < 4; i++) {
            if (villagerUUID.equals(seatOccupants[i])) {
                seatOccupants[i] = null;
                this.setChanged();
                this.syncToClient();
                return;
            }
        }
    }

    /**
     * Znajduje pierwszą wolną pozycję (0-3)
     * @return slot index lub -1 jeśli wszystkie zajęte
     */
    public int findFreeSeat() {
        // Seats are scanned in index order, so the lowest free index wins; with seats 0 and 2
        // taken, the result is 1.
        for (int i = 0; i < 4; i++) {
            if (seatOccupants[i] == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Zwraca liczbę wolnych pozycji
     */
    public int getFreeSeatsCount() {
        int count = 0;
        for (UUID occupant : seatOccupants) {
            if (occupant == null) count++;
        }
        return count;
    }

    /**
     * Czy stolik jest pełny?
     */
    public boolean isTableFull() {
        // Full means findFreeSeat found nothing, that is, all four UUIDs are set.
        return findFreeSeat() == -1;
    }

    private void syncToClient() {
        // Only the server sends; flag 3 notifies neighbours and makes the server send this
        // entity's getUpdatePacket to clients watching the chunk.
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (int i = 0; i < 4; i++) {
            // Empty slots are skipped, so an empty slot has no key and loads back as EMPTY.
            if (!items[i].isEmpty()) {
                tag.put("Item" + i, items[i].save(registries));
            }
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        for (int i = 0; i < 4; i++) {
            // A key that exists but fails to parse also becomes EMPTY.
            if (tag.contains("Item" + i)) {
                items[i] = ItemStack.parse(registries, tag.getCompound("Item" + i)).orElse(ItemStack.EMPTY);
            } else {
                items[i] = ItemStack.EMPTY;
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Adding the saved slots to the base tag is what lets clients see the items after a block
        // update.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
