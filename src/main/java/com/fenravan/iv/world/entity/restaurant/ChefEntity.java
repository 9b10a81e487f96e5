/*
 * Models a restaurant cook mob whose name, duty flag, dish count and level live in synched entity
 * data, while experience and the restaurant position are plain fields kept on this object and in
 * save data. Each cookDish call bumps the dish counter, adds experience and recomputes the level.
 * That level then gates the advanced and gourmet checks and picks the rank name. Right-clicking on
 * the server opens a menu through CompatUtil, which createMenu builds from the entity id, and the
 * save and load methods mirror each other key for key.
 */
package com.fenravan.iv.world.entity.restaurant;

import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.goal.ChefWorkGoal;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;

/**
 * Chef entity that works in restaurants.
 * Has a level and can cook dishes.
 */
public class ChefEntity extends BaseWorkerEntity implements MenuProvider {
    
    /**
     * Each accessor gets its default in defineSynchedData below; a new chef starts named "Chef",
     * on duty, with zero dishes and level 1.
     */
    private static final EntityDataAccessor<String> DATA_NAME = 
        SynchedEntityData.defineId(ChefEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ON_DUTY = 
        SynchedEntityData.defineId(ChefEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_DISHES_COOKED = 
        SynchedEntityData.defineId(ChefEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LEVEL = 
        SynchedEntityData.defineId(ChefEntity.class, EntityDataSerializers.INT);
    
    /**
     * Null means no restaurant is assigned; the position is only saved and anchored when non-null.
     */
    private BlockPos restaurantPos = null;
    private int experiencePoints = 0;
    private ChefWorkGoal workGoal;
    
    public ChefEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_NAME, "Chef");
        builder.define(DATA_ON_DUTY, true);
        builder.define(DATA_DISHES_COOKED, 0);
        builder.define(DATA_LEVEL, 1);
    }
    
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.25)
            .add(Attributes.ATTACK_DAMAGE, 1.0);
    }
    
    @Override
    protected void registerGoals() {
        super.registerGoals();
        
        // Work goals for professional chefs
        workGoal = new ChefWorkGoal(this);
        // Lower numbers win in the goal selector, so the work goal at 7 takes precedence over the
        // idle goals at 8 to 10 when they compete.
        goalSelector.addGoal(7, workGoal);
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        goalSelector.addGoal(10, new RandomStrollGoal(this, 0.5));
    }
    
    /**
     * Gets the work goal for this chef.
     * @return The ChefWorkGoal instance
     */
    public ChefWorkGoal getWorkGoal() {
        return workGoal;
    }
    
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The screen is opened only on the server and only for a server player; the entity id
        // written into the buffer is the same id createMenu passes to GenericWorkerMenu.
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(getId()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
    
    @Override
    public Component getDisplayName() {
        // The synched name gets a fixed " (Koch)" suffix, so a new chef shows as "Chef (Koch)".
        return Component.literal(getChefName() + " (Koch)");
    }
    
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new GenericWorkerMenu(containerId, playerInventory, getId());
    }
    
    /**
     * Chef cooks a dish and gains experience.
     */
    public void cookDish() {
        incrementDishesCooked();
        // Ten experience per dish means eight dishes per level step, and the cap of level 10 is
        // reached after 72 dishes (720 experience).
        experiencePoints += 10;
        
        // Level up based on experience
        updateLevel();
    }
    
    /**
     * Updates level based on experience points.
     */
    private void updateLevel() {
        // Integer division turns experience into whole levels: 79 gives level 1, 80 gives level 2,
        // and 250 gives 1 + 3 = level 4.
        int newLevel = 1 + (experiencePoints / 80); // 80 XP per level
        // Any experience from 720 up stays at level 10; setLevel runs every time, even when the
        // level is unchanged.
        if (newLevel > 10) newLevel = 10;
        setLevel(newLevel);
    }
    
    /**
     * Checks if chef can cook advanced dishes (level 3+).
     */
    public boolean canMakeAdvancedDishes() {
        // At 10 experience per dish, level 3 is first reached after 16 dishes (160 experience).
        return getLevel() >= 3;
    }
    
    /**
     * Checks if chef can make gourmet meals (level 5+).
     */
    public boolean canMakeGourmetDishes() {
        // Level 5 is first reached after 32 dishes (320 experience).
        return getLevel() >= 5;
    }
    
    public String getChefName() {
        return this.entityData.get(DATA_NAME);
    }
    
    public void setChefName(String name) {
        this.entityData.set(DATA_NAME, name);
    }
    
    public boolean isOnDuty() {
        return this.entityData.get(DATA_ON_DUTY);
    }
    
    public void setOnDuty(boolean onDuty) {
        this.entityData.set(DATA_ON_DUTY, onDuty);
    }
    
    public int getDishesCooked() {
        return this.entityData.get(DATA_DISHES_COOKED);
    }
    
    public void incrementDishesCooked() {
        // Reads the synched value and writes it back plus one; loading bypasses this and sets the
        // accessor directly.
        this.entityData.set(DATA_DISHES_COOKED, getDishesCooked() + 1);
    }
    
    public int getLevel() {
        return this.entityData.get(DATA_LEVEL);
    }
    
    public void setLevel(int level) {
        this.entityData.set(DATA_LEVEL, level);
    }
    
    public void setRestaurantPos(BlockPos pos) {
        this.restaurantPos = pos;
        // A null position clears the stored restaurant but leaves the current anchor as it was,
        // since setAnchor only runs for a real position.
        if (pos != null) {
            setAnchor(pos);
        }
    }
    
    public BlockPos getRestaurantPos() {
        return restaurantPos;
    }
    
    public int getExperiencePoints() {
        return experiencePoints;
    }
    
    public String getRankName() {
        int level = getLevel();
        // Levels 1 to 9 map to named ranks; level 10 and any other value fall through to the top
        // rank.
        return switch (level) {
            case 1 -> "Apprentice";
            case 2 -> "Line Cook";
            case 3 -> "Cook";
            case 4 -> "Sous Chef";
            case 5 -> "Chef";
            case 6 -> "Senior Chef";
            case 7 -> "Head Chef";
            case 8 -> "Executive Chef";
            case 9 -> "Master Chef";
            default -> "Grand Master Chef";
        };
    }
    
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("ChefName", getChefName());
        tag.putBoolean("OnDuty", isOnDuty());
        tag.putInt("DishesCooked", getDishesCooked());
        tag.putInt("Level", getLevel());
        tag.putInt("ExperiencePoints", experiencePoints);
        
        // The position is stored as three int keys, written only when a restaurant is assigned.
        if (restaurantPos != null) {
            tag.putInt("RestaurantX", restaurantPos.getX());
            tag.putInt("RestaurantY", restaurantPos.getY());
            tag.putInt("RestaurantZ", restaurantPos.getZ());
        }
    }
    
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is applied only if present, so a missing key leaves the default from
        // defineSynchedData or the field initializer.
        if (tag.contains("ChefName")) setChefName(tag.getString("ChefName"));
        if (tag.contains("OnDuty")) setOnDuty(tag.getBoolean("OnDuty"));
        if (tag.contains("DishesCooked")) this.entityData.set(DATA_DISHES_COOKED, tag.getInt("DishesCooked"));
        // The level is restored as saved rather than recomputed from experience; the next cookDish
        // call recalculates it.
        if (tag.contains("Level")) setLevel(tag.getInt("Level"));
        if (tag.contains("ExperiencePoints")) experiencePoints = tag.getInt("ExperiencePoints");
        
        // Only the X key is checked; Y and Z are read unguarded, and CompoundTag.getInt yields 0
        // for a missing key.
        if (tag.contains("RestaurantX")) {
            restaurantPos = new BlockPos(
                tag.getInt("RestaurantX"),
                tag.getInt("RestaurantY"),
                tag.getInt("RestaurantZ")
            );
            setAnchor(restaurantPos);
        }
    }
}
