/*
 * Holds the leather workbench's saved and client-synced state: a work stage, a progress value in
 * 0..1, a piece count, an in-progress flag, a product type in 0..3, an assigned tailor id and a
 * lifetime product counter. Each setter first normalizes its input and returns early when the
 * stored value already matches. Otherwise it calls setChanged and queues a visual update through
 * the inherited queueVisualUpdate. saveAdditional writes every field, and getUpdateTag reuses it,
 * so the client receives the same keys that go to disk. As a MenuProvider it never opens a menu;
 * on the server it only sends the player a chat message.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.tailor.TailorWorkPhase;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * BlockEntity for the Leather Workshop.
 * Used by Tailors for cutting, punching, stitching, and finishing.
 */
public class LeatherWorkbenchBlockEntity extends TailorWorkstationBlockEntity implements MenuProvider {
    
    /** Work states for leather processing */
    public enum LeatherWorkState {
        /**
         * IDLE has ordinal 0, and states are saved by ordinal. A missing or out-of-range saved
         * value therefore loads as IDLE, and reordering these constants would change what existing
         * saves mean.
         */
        IDLE,
        CUTTING,        // Cutting leather into pieces
        PUNCHING,       // Adding holes
        STITCHING,      // Sewing pieces together
        FINISHING       // Final touches
    }
    
    // Current work state
    private LeatherWorkState state = LeatherWorkState.IDLE;
    
    // Work progress (0.0 to 1.0)
    private float workProgress = 0.0f;
    private float prevWorkProgress = 0.0f;
    
    // Number of leather pieces prepared
    private int leatherPieceCount = 0;
    
    // Has a product being worked on
    private boolean hasProductInProgress = false;
    
    // Current product type being made (0 = none, clamped to 0..3)
    private int currentProductType = 0;
    
    // Assigned tailor worker
    private UUID assignedTailor = null;
    
    // Stats
    private int productsProduced = 0;
    
    /**
     * The type comes from the ModBlockEntities.LEATHER_WORKBENCH registry entry, so that entry
     * must be registered before any instance is built.
     */
    public LeatherWorkbenchBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LEATHER_WORKBENCH.get(), pos, state);
    }
    
    /**
     * Called every tick to advance the workshop visuals.
     */
    public void tick() {
        // All per-tick work is delegated to the inherited workshop visual tick; none of this
        // class's own fields change here.
        tickWorkshopVisual();
    }

    @Override
    protected void resetLegacyVisuals() {
        // Clears every local field except productsProduced, so the lifetime count survives a
        // visual reset.
        this.state = LeatherWorkState.IDLE;
        this.prevWorkProgress = 0.0f;
        this.workProgress = 0.0f;
        this.hasProductInProgress = false;
        this.leatherPieceCount = 0;
        this.currentProductType = 0;
        this.assignedTailor = null;
    }
    
    // === Work State ===
    
    public LeatherWorkState getWorkState() {
        return state;
    }
    
    public void setWorkState(LeatherWorkState state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        this.setChanged();
        syncToClient();
    }
    
    /**
     * While the inherited workshop phase is anything other than IDLE, progress comes from the
     * workshop timeline interpolated by partialTick. Otherwise the stored workProgress is
     * returned, and partialTick is ignored.
     */
    public float getWorkProgress(float partialTick) {
        return getWorkshopPhase() != TailorWorkPhase.IDLE
                ? getWorkshopProgress(partialTick)
                : this.workProgress;
    }
    
    public void setWorkProgress(float progress) {
        // The input is clamped to [0, 1] before the comparison. For example, calling with 1.5
        // while 1.0 is stored returns without marking a change, and -0.2 is stored as 0.
        if (this.workProgress == Math.max(0.0f, Math.min(1.0f, progress))) {
            return;
        }
        this.workProgress = Math.max(0.0f, Math.min(1.0f, progress));
        this.setChanged();
        syncToClient();
    }
    
    public int getLeatherPieceCount() {
        return leatherPieceCount;
    }
    
    public void setLeatherPieceCount(int count) {
        // Negative counts are treated as 0, so the field never goes below zero.
        if (this.leatherPieceCount == Math.max(0, count)) {
            return;
        }
        this.leatherPieceCount = Math.max(0, count);
        this.setChanged();
        syncToClient();
    }
    
    public boolean hasProductInProgress() {
        return hasProductInProgress;
    }
    
    public void setProductInProgress(boolean inProgress) {
        if (this.hasProductInProgress == inProgress) {
            return;
        }
        this.hasProductInProgress = inProgress;
        this.setChanged();
        syncToClient();
    }
    
    public int getCurrentProductType() {
        return currentProductType;
    }
    
    public void setCurrentProductType(int type) {
        // The product type is kept within 0..3. For example, 7 becomes 3, and -1 becomes 0, which
        // means no product.
        if (this.currentProductType == Math.max(0, Math.min(3, type))) {
            return;
        }
        this.currentProductType = Math.max(0, Math.min(3, type));
        this.setChanged();
        syncToClient();
    }
    
    // === Tailor Assignment ===
    
    public void setAssignedTailor(UUID tailor) {
        // Objects.equals treats two nulls as equal, so clearing an assignment that is already null
        // does nothing.
        if (Objects.equals(assignedTailor, tailor)) {
            return;
        }
        this.assignedTailor = tailor;
        this.setChanged();
        syncToClient();
    }
    
    public UUID getAssignedTailor() {
        return assignedTailor;
    }
    
    /**
     * Produces a completed leather product.
     */
    public void produceProduct() {
        // The counter increments on every call with no guard. Only the in-progress flag and
        // product type are cleared; the stage, progress and piece count are left unchanged.
        this.productsProduced++;
        this.hasProductInProgress = false;
        this.currentProductType = 0;
        this.setChanged();
        syncToClient();
    }
    
    public int getProductsProduced() {
        return productsProduced;
    }
    
    // === NBT Save/Load ===
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The stage is stored as its ordinal, so it depends on the enum order.
        tag.putInt("WorkState", state.ordinal());
        tag.putFloat("WorkProgress", workProgress);
        tag.putInt("LeatherPieceCount", leatherPieceCount);
        tag.putBoolean("ProductInProgress", hasProductInProgress);
        tag.putInt("CurrentProductType", currentProductType);
        tag.putInt("ProductsProduced", productsProduced);
        if (assignedTailor != null) {
            tag.putUUID("AssignedTailor", assignedTailor);
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // getInt returns 0 for a missing key, so a tag without WorkState loads as IDLE through the
        // range check below.
        int stateOrdinal = tag.getInt("WorkState");
        this.state = stateOrdinal >= 0 && stateOrdinal < LeatherWorkState.values().length 
            ? LeatherWorkState.values()[stateOrdinal] : LeatherWorkState.IDLE;
        this.workProgress = tag.getFloat("WorkProgress");
        this.prevWorkProgress = this.workProgress;
        this.leatherPieceCount = tag.getInt("LeatherPieceCount");
        this.hasProductInProgress = tag.getBoolean("ProductInProgress");
        // Loaded values are clamped to the same 0..3 range as the setter, so out-of-range saved
        // data cannot bypass it.
        this.currentProductType = Math.max(0, Math.min(3, tag.getInt("CurrentProductType")));
        this.productsProduced = tag.getInt("ProductsProduced");
        // When the tag has no UUID, the field is reset to null rather than keeping whatever was
        // held before the load.
        if (tag.hasUUID("AssignedTailor")) {
            this.assignedTailor = tag.getUUID("AssignedTailor");
        } else {
            this.assignedTailor = null;
        }
    }
    
    /**
     * Every setter and produceProduct goes through this single hook to request a client update.
     */
    private void syncToClient() {
        queueVisualUpdate();
    }
    
    // === Data Sync to Client ===
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Builds a fresh tag with saveAdditional, including the superclass data, so the client
        // sees exactly the fields written to disk.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }
    
    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The vanilla create(BlockEntity) factory fills the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    // === MenuProvider Implementation ===
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers.leather_workbench");
    }
    
    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Shows an info message instead of opening a GUI
        if (!this.level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(
                Component.literal("§7[Lederwerkstatt] §fVerarbeitungsstation für den Schneider."),
                false
            );
        }
        return null;
    }
}
