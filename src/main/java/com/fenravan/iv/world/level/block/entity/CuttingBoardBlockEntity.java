package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Cutting Board block entity - allows villagers to cut items for meal recipes.
 * Handles salami, cheese, and mushrooms.
 */
public class CuttingBoardBlockEntity extends BlockEntity {
    private ItemStack itemOnBoard = ItemStack.EMPTY;
    private ItemStack cutResult = ItemStack.EMPTY;
    private int cutProgress = 0;
    private boolean isCutting = false;

    /**
     * 60 ticks at 20 ticks per second is 3 seconds.
     */
    private static final int CUT_TIME = 60; // 3 seconds to cut (20 ticks = 1 second)
    /**
     * Also drives the renderer slice count, while cheese and mushrooms actually yield 4 items.
     */
    private static final int MAX_SLICES = 6; // Number of slices to produce

    public CuttingBoardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CUTTING_BOARD.get(), pos, state);
    }

    /**
     * Places an item on the cutting board for cutting.
     */
    public boolean placeItem(ItemStack item) {
        // Rejects placement while either slot is occupied or the given stack is empty.
        if (itemOnBoard.isEmpty() && cutResult.isEmpty() && !item.isEmpty()) {
            // Check if item can be cut
            if (canCut(item)) {
                // Copies and sets count to 1 so the caller's stack is untouched and exactly one
                // item is consumed from the board's point of view; the caller must shrink its own
                // stack.
                this.itemOnBoard = item.copy();
                this.itemOnBoard.setCount(1);
                this.cutProgress = 0;
                this.isCutting = false;
                syncToClient();
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if an item can be cut on the board.
     */
    public boolean canCut(ItemStack stack) {
        return stack.is(ModItems.SALAMI_WHOLE.get()) ||
               stack.is(ModItems.CHEESE_BLOCK.get()) ||
               stack.is(Items.BROWN_MUSHROOM) ||
               stack.is(Items.RED_MUSHROOM);
    }

    /**
     * Checks if an item is on the board to be cut.
     */
    public boolean hasItemToCut() {
        return !itemOnBoard.isEmpty() && cutResult.isEmpty();
    }

    /**
     * Begin cutting process.
     */
    public void startCutting() {
        if (hasItemToCut() && !isCutting) {
            isCutting = true;
            syncToClient();
        }
    }

    /**
     * Advances the cutting progress by one tick.
     * Returns true if cutting just completed.
     */
    public boolean tickCutting() {
        if (!isCutting || itemOnBoard.isEmpty()) {
            return false;
        }

        cutProgress++;

        // On completion the input is replaced by the result in one step, so hasItemToCut turns
        // false and a second start has no effect.
        if (cutProgress >= CUT_TIME) {
            // Transform item into cut result
            cutResult = getCutResult(itemOnBoard);
            itemOnBoard = ItemStack.EMPTY;
            isCutting = false;
            // Keeps progress at 60 so the percent reads 1.0 until collectResult resets it to 0.
            cutProgress = CUT_TIME; // Cap progress at max
            syncToClient(); // Sync immediately so client knows it's complete
            return true;
        }

        // Sends progress to the client every 10 ticks (6 updates per cut) rather than every tick
        // to limit packets.
        if (cutProgress % 10 == 0) {
            syncToClient(); // Update progress every 10 ticks
        }
        return false;
    }

    /**
     * Server tick - processes cutting automatically.
     */
    public void serverTick() {
        if (isCutting) {
            tickCutting();
        }
    }

    /**
     * Checks if cutting is complete and result is ready.
     */
    public boolean isCuttingComplete() {
        return !cutResult.isEmpty();
    }

    /**
     * Gets the cut result for an item.
     */
    private ItemStack getCutResult(ItemStack input) {
        if (input.is(ModItems.SALAMI_WHOLE.get())) {
            return new ItemStack(ModItems.SALAMI_SLICES.get(), MAX_SLICES);
        } else if (input.is(ModItems.CHEESE_BLOCK.get())) {
            return new ItemStack(ModItems.CHEESE_GRATED.get(), 4); // 4 portions of cheese
        } else if (input.is(Items.BROWN_MUSHROOM) || input.is(Items.RED_MUSHROOM)) {
            return new ItemStack(ModItems.MUSHROOM_SLICED.get(), 4); // 4 slices
        }
        // Unreachable for items accepted by canCut; anything else would produce an empty result.
        return ItemStack.EMPTY;
    }

    /**
     * Collects the cut result from the board.
     */
    public ItemStack collectResult() {
        if (!cutResult.isEmpty()) {
            ItemStack result = cutResult.copy();
            cutResult = ItemStack.EMPTY;
            cutProgress = 0;
            syncToClient();
            return result;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Gets the item currently on the board (before cutting).
     */
    public ItemStack getItemOnBoard() {
        return itemOnBoard;
    }

    /**
     * Gets the cut result (after cutting).
     */
    public ItemStack getCutResult() {
        return cutResult;
    }

    /**
     * Gets the cutting progress (0.0 to 1.0).
     */
    public float getCutProgressPercent() {
        // Example: 30 of 60 ticks gives 0.5.
        return (float) cutProgress / CUT_TIME;
    }

    /**
     * Gets the number of slices currently cut (for renderer).
     */
    public int getSliceCount() {
        // Finished board shows all 6 slices whatever the result count.
        if (!isCutting && itemOnBoard.isEmpty() && !cutResult.isEmpty()) {
            return MAX_SLICES; // All slices shown when done
        }
        if (isCutting) {
            // Show progress as slices appear
            return (int) (getCutProgressPercent() * MAX_SLICES);
        }
        return 0;
    }

    /**
     * Checks if currently cutting.
     */
    public boolean isCutting() {
        return isCutting;
    }

    /**
     * Gets the item type for rendering.
     */
    public String getItemType() {
        // Check item on board first, then cut result
        ItemStack item = !itemOnBoard.isEmpty() ? itemOnBoard : cutResult;

        if (item.isEmpty()) {
            return "none";
        }

        // Salami
        if (item.is(ModItems.SALAMI_WHOLE.get()) || item.is(ModItems.SALAMI_SLICES.get())) {
            return "salami";
        }

        // Cheese
        if (item.is(ModItems.CHEESE_BLOCK.get()) || item.is(ModItems.CHEESE_GRATED.get())) {
            return "cheese";
        }

        // Mushroom
        if (item.is(Items.BROWN_MUSHROOM) || item.is(Items.RED_MUSHROOM) ||
            item.is(ModItems.MUSHROOM_SLICED.get())) {
            return "mushroom";
        }

        return "none";
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);

        // Empty stacks are skipped; load treats an absent key as empty, so both sides agree.
        if (!itemOnBoard.isEmpty()) {
            tag.put("ItemOnBoard", itemOnBoard.save(registries));
        }
        if (!cutResult.isEmpty()) {
            tag.put("CutResult", cutResult.save(registries));
        }
        tag.putInt("CutProgress", cutProgress);
        tag.putBoolean("IsCutting", isCutting);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);

        if (tag.contains("ItemOnBoard")) {
            // An unparsable stack falls back to empty instead of failing the load.
            itemOnBoard = ItemStack.parse(registries, tag.getCompound("ItemOnBoard")).orElse(ItemStack.EMPTY);
        } else {
            itemOnBoard = ItemStack.EMPTY;
        }

        if (tag.contains("CutResult")) {
            cutResult = ItemStack.parse(registries, tag.getCompound("CutResult")).orElse(ItemStack.EMPTY);
        } else {
            cutResult = ItemStack.EMPTY;
        }

        cutProgress = tag.getInt("CutProgress");
        isCutting = tag.getBoolean("IsCutting");
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Reuses the save format so the client receives the item, result and progress it needs for
        // rendering.
        saveAdditional(tag, registries);
        return tag;
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            // Flag 3 notifies neighbours and sends the change to clients; setChanged also marks
            // the chunk for saving. Skipped on the client and before the level is set.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            setChanged();
        }
    }
}
