/*
 * Holds the state of a table where one dough item is rolled over repeated calls, topped with up to
 * four single-item toppings, and then turned into a raw pizza item whose custom name carries a
 * type derived from the toppings. The steps must run in order: addDough, then rollDough until it
 * returns true, then addTopping, then assemblePizza. Each guard rejects an out-of-order step by
 * returning false or an empty stack. Each step method and clear call syncToClient, which on the
 * server marks the entity changed and sends the saved tag to clients through getUpdateTag and
 * getUpdatePacket.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block Entity for the Preparation Table.
 * Stores dough, toppings, and preparation steps (roll → add toppings → assemble).
 */
public class PreparationTableBlockEntity extends BlockEntity {
    private ItemStack dough = ItemStack.EMPTY;
    private final List<ItemStack> toppings = new ArrayList<>();
    /**
     * Counts successful rollDough calls and is held at ROLL_TIME once the dough counts as rolled.
     */
    private int rollProgress = 0; // 0 to ROLL_TIME
    private boolean isRolled = false;
    private static final int ROLL_TIME = 60;
    private static final int MAX_TOPPINGS = 4;

    public PreparationTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PREPARATION_TABLE.get(), pos, state);
    }

    /**
     * Adds dough to the table.
     */
    public boolean addDough(ItemStack doughStack) {
        // Dough is accepted only while the table holds none. The stored stack is a copy with its
        // count forced to 1, so the stack passed in is not shrunk here. Roll state and toppings
        // are reset for the new dough.
        if (dough.isEmpty() && !doughStack.isEmpty()) {
            this.dough = doughStack.copy();
            this.dough.setCount(1);
            this.isRolled = false;
            this.rollProgress = 0;
            this.toppings.clear();
            syncToClient();
            return true;
        }
        return false;
    }

    public boolean hasDough() {
        return !dough.isEmpty();
    }

    public boolean isRolled() {
        return isRolled;
    }

    /**
     * Advances rolling by one step; returns true once the dough is rolled.
     */
    public boolean rollDough() {
        // Each call adds one step. With ROLL_TIME at 60, the 60th call on fresh dough sets
        // isRolled and returns true, and the earlier calls return false. Calls made with no dough,
        // or after the dough is rolled, change nothing and return false.
        if (!dough.isEmpty() && !isRolled) {
            rollProgress++;
            if (rollProgress >= ROLL_TIME) {
                isRolled = true;
                rollProgress = ROLL_TIME;
            }
            syncToClient();
            return isRolled;
        }
        return false;
    }

    public float getRollProgress() {
        // Gives a fraction from 0 to 1; for example, 30 steps yields 30 / 60 = 0.5.
        return rollProgress / (float) ROLL_TIME;
    }

    /**
     * Adds a topping (only if dough is rolled).
     */
    public boolean addTopping(ItemStack topping) {
        // Toppings are accepted only after rolling and only up to MAX_TOPPINGS. Duplicates are
        // allowed, and each one is stored as a copy with count 1.
        if (isRolled && toppings.size() < MAX_TOPPINGS && !topping.isEmpty()) {
            ItemStack toppingCopy = topping.copy();
            toppingCopy.setCount(1);
            toppings.add(toppingCopy);
            syncToClient();
            return true;
        }
        return false;
    }

    public List<ItemStack> getToppings() {
        // Returns a new list, so callers cannot add to or remove from the table's own list,
        // although the stacks in it are the same objects.
        return new ArrayList<>(toppings);
    }

    public boolean canAssemble() {
        return isRolled && !toppings.isEmpty();
    }

    /**
     * Assembles all ingredients into a raw pizza.
     * Returns the pizza ItemStack.
     */
    public ItemStack assemblePizza() {
        // Needs rolled dough and at least one topping; otherwise nothing is consumed and an empty
        // stack is returned.
        if (!canAssemble()) {
            return ItemStack.EMPTY;
        }

        // Determine pizza type based on toppings
        String pizzaType = determinePizzaType();

        // Create raw pizza
        ItemStack rawPizza = new ItemStack(ModItems.PIZZA_RAW.get());
        // Store pizza type in the custom name
        rawPizza.set(DataComponents.CUSTOM_NAME,
            Component.literal("raw_pizza_" + pizzaType));

        // Clear table
        this.dough = ItemStack.EMPTY;
        // Resets the table after the pizza stack is built, so the next addDough is accepted.
        this.toppings.clear();
        this.isRolled = false;
        this.rollProgress = 0;
        syncToClient();

        return rawPizza;
    }

    /**
     * Salami takes priority over mushroom. For example, a mushroom plus a porkchop gives "salami",
     * while any other mix, such as cheese alone, falls through to "margherita".
     */
    private String determinePizzaType() {
        boolean hasSalami = false;
        boolean hasMushroom = false;
        boolean hasCheese = false;

        for (ItemStack topping : toppings) {
            Item item = topping.getItem();
            if (item == ModItems.SALAMI_SLICES.get() || item == Items.PORKCHOP) {
                hasSalami = true;
            }
            if (item == Items.BROWN_MUSHROOM || item == Items.RED_MUSHROOM) {
                hasMushroom = true;
            }
            if (item == ModItems.CHEESE_GRATED.get() || item == ModItems.CHEESE_BLOCK.get()) {
                hasCheese = true;
            }
        }

        if (hasSalami) return "salami";
        if (hasMushroom) return "funghi";
        return "margherita"; // Default
    }

    /**
     * Returns "none" under the same condition that makes canAssemble false.
     */
    public String getCurrentPizzaType() {
        if (!isRolled || toppings.isEmpty()) {
            return "none";
        }
        // Use same logic as determinePizzaType() for consistency
        return determinePizzaType();
    }

    /**
     * Clears the table (removes all items).
     */
    public void clear() {
        this.dough = ItemStack.EMPTY;
        this.toppings.clear();
        this.isRolled = false;
        this.rollProgress = 0;
        syncToClient();
    }

    /**
     * Gets the dough item.
     */
    public ItemStack getDough() {
        return dough;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The Dough key is written only when dough is present, and loadAdditional reads a missing
        // key as an empty table.
        if (!dough.isEmpty()) {
            tag.put("Dough", dough.save(registries));
        }
        tag.putInt("RollProgress", rollProgress);
        tag.putBoolean("IsRolled", isRolled);

        // Save toppings
        ListTag toppingsList = new ListTag();
        for (ItemStack topping : toppings) {
            toppingsList.add(topping.save(registries));
        }
        tag.put("Toppings", toppingsList);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Dough")) {
            this.dough = ItemStack.parse(registries, tag.getCompound("Dough")).orElse(ItemStack.EMPTY);
        } else {
            this.dough = ItemStack.EMPTY;
        }
        // Missing keys read as 0 and false, so older saves load as unrolled.
        this.rollProgress = tag.getInt("RollProgress");
        this.isRolled = tag.getBoolean("IsRolled");

        // Load toppings
        this.toppings.clear();
        if (tag.contains("Toppings")) {
            // 10 is the compound tag type. Entries that fail to parse or come out empty are
            // dropped instead of being stored.
            ListTag toppingsList = tag.getList("Toppings", 10);
            for (int i = 0; i < toppingsList.size(); i++) {
                ItemStack topping = ItemStack.parse(registries, toppingsList.getCompound(i)).orElse(ItemStack.EMPTY);
                if (!topping.isEmpty()) {
                    toppings.add(topping);
                }
            }
        }
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Starts from an empty tag, so clients receive exactly the state that saveAdditional
        // writes.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    private void syncToClient() {
        // setChanged runs only on the server side, together with the block update.
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            setChanged();
        }
    }
}
