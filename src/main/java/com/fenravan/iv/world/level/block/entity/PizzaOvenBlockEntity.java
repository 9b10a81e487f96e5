/*
 * Bakes a single pizza item in an oven over time and animates the oven's fire. While lit, tick
 * moves a sine-based flicker and the baking progress forward. When progress reaches the baking
 * time, the raw item is replaced with a cooked one chosen by the stored type. Inserting,
 * extracting and lighting changes send a block update, so clients receive the full saved state
 * through getUpdateTag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.PizzaOvenBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class PizzaOvenBlockEntity extends BlockEntity {
    
    private int animationTicks = 0;
    private boolean isLit = true;
    private float fireIntensity = 1.0f;
    
    private ItemStack currentPizza = ItemStack.EMPTY;
    private int bakingProgress = 0;
    /**
     * 200 ticks, which is 10 seconds at the standard 20 ticks per second.
     */
    private static final int BAKING_TIME = 200;
    
    /**
     * Selects the cooked result. Unrecognised values fall back to margherita.
     */
    private String pizzaType = "margherita";
    
    public PizzaOvenBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PIZZA_OVEN.get(), pos, state);
        // Starts from the block state's lit value when the block has that property, and otherwise
        // stays lit.
        if (state.hasProperty(PizzaOvenBlock.LIT)) {
            this.isLit = state.getValue(PizzaOvenBlock.LIT);
        }
    }
    
    public void tick() {
        animationTicks++;
        
        if (isLit) {
            // Flickers between 0.6 and 1.0, and sin(ticks * 0.1) repeats about every 63 ticks.
            fireIntensity = 0.8f + (float)Math.sin(animationTicks * 0.1) * 0.2f;
            
            // Progress advances only while lit, so an unlit oven pauses baking rather than
            // resetting it.
            if (!currentPizza.isEmpty() && bakingProgress < BAKING_TIME) {
                bakingProgress++;
                if (bakingProgress >= BAKING_TIME) {
                    currentPizza = getCookedPizza(pizzaType);
                    syncToClient();
                }
            }
        } else {
            // Fades by 0.01 per tick down to 0, so from 1.0 it takes 100 ticks to go out.
            fireIntensity = Math.max(0.0f, fireIntensity - 0.01f);
        }
    }
    
    public boolean insertPizza(ItemStack pizza, String type) {
        // Holds one pizza at a time. The given stack is copied and cut to one item, and the
        // caller's stack is left as it was.
        if (currentPizza.isEmpty() && !pizza.isEmpty()) {
            currentPizza = pizza.copy();
            currentPizza.setCount(1);
            pizzaType = type;
            bakingProgress = 0;
            setChanged();
            syncToClient();
            return true;
        }
        return false;
    }
    
    public ItemStack extractPizza() {
        // Returns whatever is inside, baked or not, and resets progress for the next insert.
        if (!currentPizza.isEmpty()) {
            ItemStack result = currentPizza.copy();
            currentPizza = ItemStack.EMPTY;
            bakingProgress = 0;
            setChanged();
            syncToClient();
            return result;
        }
        return ItemStack.EMPTY;
    }
    
    public boolean hasPizza() {
        return !currentPizza.isEmpty();
    }
    
    public boolean isBaking() {
        return !currentPizza.isEmpty() && bakingProgress < BAKING_TIME && isLit;
    }
    
    public boolean isPizzaDone() {
        return !currentPizza.isEmpty() && bakingProgress >= BAKING_TIME;
    }
    
    public float getBakingProgress() {
        if (currentPizza.isEmpty()) return 0.0f;
        // Fraction of BAKING_TIME: 50 ticks gives 0.25, capped at 1.
        return Math.min(1.0f, (float)bakingProgress / BAKING_TIME);
    }
    
    public ItemStack getCurrentPizza() {
        return currentPizza;
    }
    
    public String getPizzaType() {
        return pizzaType;
    }
    
    private ItemStack getCookedPizza(String type) {
        return switch (type) {
            case "salami" -> new ItemStack(ModItems.PIZZA_SALAMI.get());
            case "funghi" -> new ItemStack(ModItems.PIZZA_FUNGHI.get());
            default -> new ItemStack(ModItems.PIZZA_MARGHERITA.get());
        };
    }
    
    public int getAnimationTicks() {
        return animationTicks;
    }
    
    public boolean isLit() {
        return isLit;
    }
    
    public void setLit(boolean lit) {
        this.isLit = lit;
        if (this.level != null && !this.level.isClientSide) {
            // Flag 3 updates neighbours and sends the change to clients. On the client only the
            // field changes.
            this.level.setBlock(worldPosition, getBlockState().setValue(PizzaOvenBlock.LIT, lit), 3);
            syncToClient();
        }
    }
    
    public float getFireIntensity() {
        return fireIntensity;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Lit", isLit);
        tag.putFloat("FireIntensity", fireIntensity);
        if (!currentPizza.isEmpty()) {
            tag.put("Pizza", currentPizza.save(registries));
        }
        tag.putInt("BakingProgress", bakingProgress);
        tag.putString("PizzaType", pizzaType);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        isLit = tag.getBoolean("Lit");
        fireIntensity = tag.getFloat("FireIntensity");
        if (tag.contains("Pizza")) {
            currentPizza = ItemStack.parse(registries, tag.getCompound("Pizza")).orElse(ItemStack.EMPTY);
        } else {
            currentPizza = ItemStack.EMPTY;
        }
        bakingProgress = tag.getInt("BakingProgress");
        pizzaType = tag.getString("PizzaType");
        // A missing key reads as an empty string, which falls back to margherita.
        if (pizzaType.isEmpty()) pizzaType = "margherita";
    }

    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Sends the full saved state, so clients can render the current pizza and its progress.
        saveAdditional(tag, registries);
        return tag;
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            // Passing the same state as old and new asks for a client resync without changing the
            // block. On the client nothing is sent.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
