/*
 * Models a stove with four burners. Each burner holds a BurnerState that moves through EMPTY,
 * POT_PLACED, INGREDIENTS_IN, COOKING and DONE. The gameplay methods check the burner index and
 * the current phase, step the burner forward, and call syncAndSave so the change is stored and
 * sent to clients. serverTick only advances COOKING burners and switches them to DONE, and
 * startCooking also lights the matching BURNER_n property on the block. Burner states are saved
 * under burner_0 to burner_3, and the same data fills the client update tag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.FoodPotBlock;
import com.fenravan.iv.world.level.block.StoveTopBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/**
 * StoveTopBlockEntity - Cooking with 4 burners.
 *
 * Supports placing pots on the stove, adding ingredients,
 * and cooking over the burner fire.
 */
public class StoveTopBlockEntity extends BlockEntity {

    /**
     * Cooking phases for a single burner position.
     */
    public enum CookingPhase {
        /** No pot on this burner */
        EMPTY,
        /** Pot is on the stove but empty — ready for ingredients */
        POT_PLACED,
        /** Ingredients have been added — ready to cook */
        INGREDIENTS_IN,
        /** Cooking in progress */
        COOKING,
        /** Cooking complete — food is ready */
        DONE
    }

    /** Per-burner cooking state */
    public static class BurnerState {
        /**
         * hasPot, isCooking and isDone are all derived from this value alone.
         */
        private CookingPhase phase = CookingPhase.EMPTY;
        /**
         * Set by addIngredients; null before that and after reset.
         */
        @Nullable private FoodPotBlock.FoodType foodType = null;
        private int cookingProgress = 0;
        /**
         * Ticks needed to reach DONE. The same 200 is restored by reset and passed by the
         * one-argument startCooking.
         */
        private int maxCookingTime = 200; // 10 seconds default

        public CookingPhase getPhase() { return phase; }
        public void setPhase(CookingPhase phase) { this.phase = phase; }
        @Nullable public FoodPotBlock.FoodType getFoodType() { return foodType; }
        public void setFoodType(@Nullable FoodPotBlock.FoodType type) { this.foodType = type; }
        public int getCookingProgress() { return cookingProgress; }
        public void setCookingProgress(int progress) { this.cookingProgress = progress; }
        public int getMaxCookingTime() { return maxCookingTime; }
        public void setMaxCookingTime(int time) { this.maxCookingTime = time; }

        public float getCookingProgressPercent() {
            // Casting to float avoids integer division, so 50 of 200 ticks gives 0.25. A max of 0
            // or less returns 0 instead of dividing by zero.
            return maxCookingTime > 0 ? (float) cookingProgress / maxCookingTime : 0;
        }

        public boolean hasPot() { return phase != CookingPhase.EMPTY; }
        public boolean isCooking() { return phase == CookingPhase.COOKING; }
        public boolean isDone() { return phase == CookingPhase.DONE; }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            // The phase is stored by ordinal, so reordering or inserting CookingPhase constants
            // changes how existing saves load.
            tag.putInt("phase", phase.ordinal());
            if (foodType != null) {
                // The food type is stored by serialized name, not ordinal, and load matches it
                // back by name.
                tag.putString("foodType", foodType.getSerializedName());
            }
            tag.putInt("cookingProgress", cookingProgress);
            tag.putInt("maxCookingTime", maxCookingTime);
            return tag;
        }

        public void load(CompoundTag tag) {
            int phaseOrd = tag.getInt("phase");
            // An out-of-range ordinal leaves the current phase untouched; a missing key reads as
            // 0, which is EMPTY.
            if (phaseOrd >= 0 && phaseOrd < CookingPhase.values().length) {
                phase = CookingPhase.values()[phaseOrd];
            }
            // If the saved name matches no FoodType, foodType keeps its previous value, because
            // the loop only assigns on a match.
            if (tag.contains("foodType")) {
                String ft = tag.getString("foodType");
                for (FoodPotBlock.FoodType t : FoodPotBlock.FoodType.values()) {
                    if (t.getSerializedName().equals(ft)) {
                        foodType = t;
                        break;
                    }
                }
            } else {
                foodType = null;
            }
            cookingProgress = tag.getInt("cookingProgress");
            // Missing keys load as 0; a maxCookingTime of 0 makes a cooking burner finish on its
            // next tick.
            maxCookingTime = tag.getInt("maxCookingTime");
        }

        /**
         * Restores exactly the values a new BurnerState starts with.
         */
        public void reset() {
            phase = CookingPhase.EMPTY;
            foodType = null;
            cookingProgress = 0;
            maxCookingTime = 200;
        }
    }

    /**
     * Fixed at four slots, all filled in the constructor; indices 0 to 3 correspond to BURNER_1 to
     * BURNER_4 in ensureBurnerLit.
     */
    private final BurnerState[] burners = new BurnerState[4];
    private int lastStateHash = -1;

    public StoveTopBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.STOVE_TOP.get(), pos, blockState);
        // Every slot gets an object here, so the rest of the class never handles null entries.
        for (int i = 0; i < burners.length; i++) {
            burners[i] = new BurnerState();
        }
    }

    // ============= Gameplay API =============

    /**
     * Place a pot on a specific burner. Returns true if successful.
     */
    public boolean placePot(int burner) {
        // An out-of-range index returns false without touching any state.
        if (burner < 0 || burner >= burners.length) return false;
        BurnerState b = burners[burner];
        // Only an EMPTY burner accepts a pot; every other phase, DONE included, refuses.
        if (b.hasPot()) return false;
        b.setPhase(CookingPhase.POT_PLACED);
        // Clears food type and progress; maxCookingTime is left alone until startCooking sets it.
        b.setFoodType(null);
        b.setCookingProgress(0);
        syncAndSave();
        return true;
    }

    /**
     * Add ingredients (food type) to a pot. Returns true if successful.
     */
    public boolean addIngredients(int burner, FoodPotBlock.FoodType type) {
        if (burner < 0 || burner >= burners.length) return false;
        BurnerState b = burners[burner];
        // Ingredients go only into an empty pot, so a second call on the same burner returns
        // false.
        if (b.getPhase() != CookingPhase.POT_PLACED) return false;
        b.setPhase(CookingPhase.INGREDIENTS_IN);
        b.setFoodType(type);
        syncAndSave();
        return true;
    }

    /**
     * Start cooking on a specific burner with configurable cooking time. Returns true if successful.
     * Also ensures the burner is lit.
     */
    public boolean startCooking(int burner, int cookingTimeTicks) {
        if (burner < 0 || burner >= burners.length) return false;
        BurnerState b = burners[burner];
        if (b.getPhase() != CookingPhase.INGREDIENTS_IN) return false;
        b.setPhase(CookingPhase.COOKING);
        // Progress restarts at 0 and the caller's time becomes the target. With 100 ticks, the
        // burner reaches DONE on the 100th server tick.
        b.setCookingProgress(0);
        b.setMaxCookingTime(cookingTimeTicks);
        // This only ever switches a burner property on; nothing in this class switches one off.
        ensureBurnerLit(burner);
        syncAndSave();
        return true;
    }

    /**
     * Start cooking with default cooking time (200 ticks). Convenience overload.
     */
    public boolean startCooking(int burner) {
        return startCooking(burner, 200);
    }

    /**
     * Remove a pot from the stove (returns the food type as a result).
     */
    @Nullable
    public FoodPotBlock.FoodType removePot(int burner) {
        if (burner < 0 || burner >= burners.length) return null;
        BurnerState b = burners[burner];
        if (!b.hasPot()) return null;
        // Any burner with a pot can be cleared, even mid-cook. null comes back for a bad index, a
        // missing pot, or a pot without ingredients, so null alone does not tell these cases
        // apart.
        FoodPotBlock.FoodType result = b.getFoodType();
        b.reset();
        syncAndSave();
        return result;
    }

    /**
     * Find the first burner that needs a pot placed (no pot currently).
     */
    public int findEmptyBurner() {
        for (int i = 0; i < burners.length; i++) {
            // Returns the lowest free index; -1 means all four burners hold pots.
            if (!burners[i].hasPot()) return i;
        }
        return -1; // all occupied
    }

    /**
     * Find the first burner with a pot that's done cooking.
     */
    public int findDoneBurner() {
        for (int i = 0; i < burners.length; i++) {
            // Returns the lowest DONE index, or -1 if no burner is finished.
            if (burners[i].isDone()) return i;
        }
        return -1;
    }

    /**
     * Check if any burner is currently cooking.
     */
    public boolean hasActiveCooking() {
        for (BurnerState b : burners) {
            if (b.isCooking()) return true;
        }
        return false;
    }

    public BurnerState getBurnerState(int burner) {
        // An out-of-range index falls back to burner 0 instead of failing, so the returned state
        // may not be the one asked for.
        if (burner < 0 || burner >= burners.length) return burners[0];
        return burners[burner];
    }

    public BurnerState[] getBurnerStates() {
        // Hands out the live array, so changes made through it skip syncAndSave.
        return burners;
    }

    /**
     * Compute a hash representing the full state of all burners.
     */
    public int computeStateHash() {
        int hash = 0;
        for (int i = 0; i < burners.length; i++) {
            BurnerState b = burners[i];
            // Mixes phase and food type (ordinal + 1, or 0 for none) for each burner with
            // multiplier 31, leaving progress out. Burner 0 in COOKING (ordinal 3) with the first
            // food type gives 3, then 3*31 + 1 = 94.
            hash = hash * 31 + b.getPhase().ordinal();
            hash = hash * 31 + (b.getFoodType() != null ? b.getFoodType().ordinal() + 1 : 0);
        }
        return hash;
    }

    // ============= Tick =============

    public static void serverTick(Level level, BlockPos pos, BlockState state, StoveTopBlockEntity be) {
        // Progress ticks alone neither mark the entity changed nor notify clients; only a switch
        // to DONE triggers syncAndSave.
        boolean changed = false;
        for (int i = 0; i < be.burners.length; i++) {
            BurnerState b = be.burners[i];
            if (b.isCooking()) {
                b.setCookingProgress(b.getCookingProgress() + 1);
                // Checked after incrementing: with a max of 200, the burner turns DONE on the
                // 200th tick after startCooking.
                if (b.getCookingProgress() >= b.getMaxCookingTime()) {
                    b.setPhase(CookingPhase.DONE);
                    changed = true;
                }
            }
        }
        if (changed) {
            be.syncAndSave();
        }
    }

    // ============= Persistence =============

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        for (int i = 0; i < burners.length; i++) {
            // One compound per burner under burner_0 to burner_3, the same keys loadAdditional
            // reads.
            tag.put("burner_" + i, burners[i].save());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        for (int i = 0; i < burners.length; i++) {
            // A missing key resets that burner, so no stale in-memory state survives a load.
            if (tag.contains("burner_" + i)) {
                burners[i].load(tag.getCompound("burner_" + i));
            } else {
                burners[i].reset();
            }
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Reusing saveAdditional puts every burner's phase, food and progress into the data
        // clients receive.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Sent in response to sendBlockUpdated in syncAndSave, carrying the getUpdateTag data to
        // clients.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ============= Internal =============

    private void syncAndSave() {
        // setChanged marks the entity for saving. sendBlockUpdated with identical old and new
        // states only prompts clients to refresh, and it runs on the server only.
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    private void ensureBurnerLit(int burner) {
        if (level == null) return;
        BlockState state = getBlockState();
        BooleanProperty property;
        // Burners 0 to 3 map to BURNER_1 to BURNER_4; any other index gets no property, so nothing
        // is lit.
        switch (burner) {
            case 0 -> property = StoveTopBlock.BURNER_1;
            case 1 -> property = StoveTopBlock.BURNER_2;
            case 2 -> property = StoveTopBlock.BURNER_3;
            case 3 -> property = StoveTopBlock.BURNER_4;
            default -> property = null;
        }
        // Writes the block only when the burner is unlit, which avoids a redundant block update.
        if (property != null && !state.getValue(property)) {
            level.setBlock(worldPosition, state.setValue(property, true), 3);
        }
    }
}
