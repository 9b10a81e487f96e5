package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.BankVaultBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the Bank Vault - stores money linked to a bank.
 * <p>
 * The bank vault stores money up to a capacity limit of 1 billion.
 * </p>
 */
public class BankVaultBlockEntity extends BlockEntity {

    /** Maximum capacity: 1 billion */
    public static final long MAX_CAPACITY = 1_000_000_000L;

    /** Current amount stored in the vault */
    private long storedAmount = 0L;

    /** Reference to the linked bank block position */
    private BlockPos linkedBankPos = null;

    public BankVaultBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BANK_VAULT.get(), pos, state);
    }

    /**
     * Gets the current stored amount.
     *
     * @return The stored amount
     */
    public long getStoredAmount() {
        return storedAmount;
    }

    /**
     * Gets the maximum capacity of the vault.
     *
     * @return The maximum capacity
     */
    public long getMaxCapacity() {
        return MAX_CAPACITY;
    }

    /**
     * Gets the fill percentage (0-100).
     *
     * @return The fill percentage
     */
    public int getFillPercentage() {
        if (storedAmount <= 0) return 0;
        // Multiplying before dividing keeps precision: 250,000,000 stored gives 25,000,000,000 /
        // 1,000,000,000 = 25 percent, which fits in a long.
        return (int) Math.min(100, (storedAmount * 100) / MAX_CAPACITY);
    }

    /**
     * Checks if the vault can store more money.
     *
     * @param amount The amount to check
     * @return true if amount can be stored
     */
    public boolean canStore(long amount) {
        return storedAmount + amount <= MAX_CAPACITY;
    }

    /**
     * Gets the available space in the vault.
     *
     * @return The available space
     */
    public long getAvailableSpace() {
        return MAX_CAPACITY - storedAmount;
    }

    /**
     * Adds money to the vault.
     *
     * @param amount The amount to add
     * @return true if successful
     */
    public boolean addMoney(long amount) {
        if (amount <= 0) return false;
        // A deposit that would pass 1 billion is refused whole rather than partly stored.
        if (storedAmount + amount > MAX_CAPACITY) return false;

        storedAmount += amount;
        updateVisualState();
        setChanged();
        return true;
    }

    /**
     * Removes money from the vault.
     *
     * @param amount The amount to remove
     * @return true if successful
     */
    public boolean removeMoney(long amount) {
        if (amount <= 0) return false;
        // Refuses rather than going below zero, so the stored amount stays within 0..MAX_CAPACITY
        // through add and remove.
        if (storedAmount < amount) return false;

        storedAmount -= amount;
        updateVisualState();
        setChanged();
        return true;
    }

    /**
     * Sets the stored amount directly.
     *
     * @param amount The new amount
     */
    public void setStoredAmount(long amount) {
        // Clamped to 0..MAX_CAPACITY, the same range addMoney and removeMoney keep.
        this.storedAmount = Math.max(0, Math.min(MAX_CAPACITY, amount));
        updateVisualState();
        setChanged();
    }

    /**
     * Updates the visual fill level.
     */
    private void updateVisualState() {
        // The fill level block state is only changed on the server; clients get it from the block
        // update.
        if (level != null && !level.isClientSide) {
            BankVaultBlock.updateFillLevel(level, worldPosition, storedAmount, MAX_CAPACITY);
        }
    }

    /**
     * Sets the linked bank position.
     *
     * @param pos The bank's position
     */
    public void setLinkedBankPos(BlockPos pos) {
        this.linkedBankPos = pos;
        setChanged();
    }

    /**
     * Gets the linked bank position.
     *
     * @return The bank's position, or null if not linked
     */
    @Nullable
    public BlockPos getLinkedBankPos() {
        return linkedBankPos;
    }

    // ==================== Save/Load ====================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("StoredAmount", storedAmount);

        if (linkedBankPos != null) {
            tag.putInt("LinkedBankX", linkedBankPos.getX());
            tag.putInt("LinkedBankY", linkedBankPos.getY());
            tag.putInt("LinkedBankZ", linkedBankPos.getZ());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        storedAmount = tag.getLong("StoredAmount");

        // The linked position is only read when X was saved; otherwise the field keeps its current
        // value.
        if (tag.contains("LinkedBankX")) {
            linkedBankPos = new BlockPos(
                    tag.getInt("LinkedBankX"),
                    tag.getInt("LinkedBankY"),
                    tag.getInt("LinkedBankZ")
            );
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Only the stored amount goes to clients; the linked bank position stays server-side.
        tag.putLong("StoredAmount", storedAmount);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
