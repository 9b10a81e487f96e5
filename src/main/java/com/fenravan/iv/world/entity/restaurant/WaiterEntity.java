/*
 * Models a restaurant waiter mob on the chef's pattern: name, duty flag, served count, level and
 * two carrying flags sit in synched entity data, while experience, tips, the restaurant position
 * and the carried stack are plain fields. Each serveCustomer call raises the served count and
 * experience, may add a random tip whose chance and size grow with level, and then recomputes the
 * level. Chat messages and listening checks are forwarded to the WaiterServiceGoal created in
 * registerGoals. setCarriedItem and clearCarriedItem keep the carried stack and the food and drink
 * flags in step.
 */
package com.fenravan.iv.world.entity.restaurant;

import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.goal.WaiterServiceGoal;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Waiter entity that serves customers in restaurants.
 * Has a level and can carry food or drinks.
 */
public class WaiterEntity extends BaseWorkerEntity implements MenuProvider {
    
    private static final EntityDataAccessor<String> DATA_NAME = 
        SynchedEntityData.defineId(WaiterEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ON_DUTY = 
        SynchedEntityData.defineId(WaiterEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_CUSTOMERS_SERVED = 
        SynchedEntityData.defineId(WaiterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_LEVEL = 
        SynchedEntityData.defineId(WaiterEntity.class, EntityDataSerializers.INT);
    /**
     * The carrying flags are synched entity data, whereas the carried stack and its type string
     * below are plain fields.
     */
    private static final EntityDataAccessor<Boolean> DATA_CARRYING_FOOD = 
        SynchedEntityData.defineId(WaiterEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CARRYING_DRINK = 
        SynchedEntityData.defineId(WaiterEntity.class, EntityDataSerializers.BOOLEAN);
    
    private BlockPos restaurantPos = null;
    private int experiencePoints = 0;
    private int tipsCollected = 0;
    /**
     * Starts as the empty stack, and setCarriedItem stores a copy, so getCarriedItem never returns
     * null.
     */
    private ItemStack carriedItem = ItemStack.EMPTY;
    private String carriedItemType = "";
    private WaiterServiceGoal serviceGoal;
    
    public WaiterEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // A new waiter starts named "Waiter", on duty, at level 1, with nothing served and nothing
        // carried.
        builder.define(DATA_NAME, "Waiter");
        builder.define(DATA_ON_DUTY, true);
        builder.define(DATA_CUSTOMERS_SERVED, 0);
        builder.define(DATA_LEVEL, 1);
        builder.define(DATA_CARRYING_FOOD, false);
        builder.define(DATA_CARRYING_DRINK, false);
    }
    
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.3)
            .add(Attributes.ATTACK_DAMAGE, 1.0);
    }
    
    @Override
    protected void registerGoals() {
        super.registerGoals();
        
        // Waiter-specific behaviors
        serviceGoal = new WaiterServiceGoal(this);
        // The service goal at 7 takes precedence over the idle goals at 8 to 10, since lower
        // numbers win in the goal selector.
        goalSelector.addGoal(7, serviceGoal);
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));
        goalSelector.addGoal(10, new RandomStrollGoal(this, 0.6));
    }
    
    /**
     * Passes a player's chat message on to the service goal.
     * @param player The player who sent the message
     * @param message The chat message
     */
    public void onPlayerChatMessage(Player player, String message) {
        // serviceGoal stays null until registerGoals runs, so a message arriving before then is
        // dropped instead of throwing.
        if (serviceGoal != null) {
            serviceGoal.onPlayerChat(player, message);
        }
    }
    
    /**
     * Checks if waiter is paying attention to a player.
     * @param player The player to check
     * @return true if waiter is listening to the player
     */
    public boolean isListeningToPlayer(Player player) {
        // Short-circuits to false when there is no goal; otherwise the goal is asked by the
        // player's UUID.
        return serviceGoal != null && serviceGoal.isListeningToPlayer(player.getUUID());
    }
    
    /**
     * Gets the service goal for this waiter.
     * @return The WaiterServiceGoal instance
     */
    public WaiterServiceGoal getServiceGoal() {
        return serviceGoal;
    }
    
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            // Opens the screen only on the server for a server player, writing the entity id that
            // createMenu also passes to GenericWorkerMenu.
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(getId()));
        }
        // Returns success on the client and consume on the server, so both sides treat the
        // interaction as handled.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }
    
    @Override
    public Component getDisplayName() {
        // The synched name gets a fixed " (Kellner)" suffix, so a new waiter shows as "Waiter
        // (Kellner)".
        return Component.literal(getWaiterName() + " (Kellner)");
    }
    
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new GenericWorkerMenu(containerId, playerInventory, getId());
    }
    
    /**
     * Waiter serves a customer and may receive a tip.
     */
    public void serveCustomer() {
        incrementCustomersServed();
        // Five experience per customer against 60 per level means twelve customers per level step;
        // level 10 is reached after 108 customers (540 experience).
        experiencePoints += 5;
        
        // Random tip based on level
        if (this.level().random.nextFloat() < (0.2f + getLevel() * 0.05f)) {
            // The tip chance is 0.2 + 0.05 × level, so 25% at level 1 and 70% at level 10, and the
            // tip is 1 plus nextInt(level), for example 1 to 4 at level 4. Both use the level from
            // before this serve, since updateLevel runs afterwards. nextInt needs a positive
            // bound, and updateLevel never sets less than 1.
            int tip = 1 + this.level().random.nextInt(getLevel());
            tipsCollected += tip;
        }
        
        updateLevel();
    }
    
    /**
     * Updates level based on experience points.
     */
    private void updateLevel() {
        // 59 experience gives level 1, 60 gives level 2, and 200 gives 1 + 3 = level 4.
        int newLevel = 1 + (experiencePoints / 60); // 60 XP per level
        // Any experience from 540 up stays at level 10; setLevel runs even when the level is
        // unchanged.
        if (newLevel > 10) newLevel = 10;
        setLevel(newLevel);
    }
    
    /**
     * Checks if waiter can handle VIP customers (level 3+).
     */
    public boolean canServeVIP() {
        // Level 3 is first reached after 24 customers (120 experience).
        return getLevel() >= 3;
    }
    
    /**
     * Checks if waiter can manage section (level 5+).
     */
    public boolean canManageSection() {
        // Level 5 is first reached after 48 customers (240 experience).
        return getLevel() >= 5;
    }
    
    public String getWaiterName() {
        return this.entityData.get(DATA_NAME);
    }
    
    public void setWaiterName(String name) {
        this.entityData.set(DATA_NAME, name);
    }
    
    public boolean isOnDuty() {
        return this.entityData.get(DATA_ON_DUTY);
    }
    
    public void setOnDuty(boolean onDuty) {
        this.entityData.set(DATA_ON_DUTY, onDuty);
    }
    
    public int getCustomersServed() {
        return this.entityData.get(DATA_CUSTOMERS_SERVED);
    }
    
    public void incrementCustomersServed() {
        // Reads the synched count and writes it back plus one; loading sets the accessor directly
        // instead.
        this.entityData.set(DATA_CUSTOMERS_SERVED, getCustomersServed() + 1);
    }
    
    public int getLevel() {
        return this.entityData.get(DATA_LEVEL);
    }
    
    public void setLevel(int level) {
        this.entityData.set(DATA_LEVEL, level);
    }
    
    public void setRestaurantPos(BlockPos pos) {
        this.restaurantPos = pos;
        // A null position clears the stored restaurant but leaves the anchor as it was.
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
    
    public int getTipsCollected() {
        return tipsCollected;
    }
    
    public String getRankName() {
        int level = getLevel();
        // Levels 1 to 9 map to named ranks; level 10 and any other value fall through to the top
        // rank.
        return switch (level) {
            case 1 -> "Busboy";
            case 2 -> "Junior Waiter";
            case 3 -> "Waiter";
            case 4 -> "Senior Waiter";
            case 5 -> "Captain";
            case 6 -> "Head Waiter";
            case 7 -> "Maitre d'";
            case 8 -> "Service Manager";
            case 9 -> "Restaurant Manager";
            default -> "Director of Service";
        };
    }
    
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("WaiterName", getWaiterName());
        tag.putBoolean("OnDuty", isOnDuty());
        tag.putInt("CustomersServed", getCustomersServed());
        tag.putInt("Level", getLevel());
        tag.putInt("ExperiencePoints", experiencePoints);
        // Tips are not synched entity data, so this key is their only record across a reload.
        tag.putInt("TipsCollected", tipsCollected);
        
        if (restaurantPos != null) {
            tag.putInt("RestaurantX", restaurantPos.getX());
            tag.putInt("RestaurantY", restaurantPos.getY());
            tag.putInt("RestaurantZ", restaurantPos.getZ());
        }
    }
    
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("WaiterName")) setWaiterName(tag.getString("WaiterName"));
        if (tag.contains("OnDuty")) setOnDuty(tag.getBoolean("OnDuty"));
        // Each key is applied only if present, so a missing key keeps its default.
        if (tag.contains("CustomersServed")) this.entityData.set(DATA_CUSTOMERS_SERVED, tag.getInt("CustomersServed"));
        if (tag.contains("Level")) setLevel(tag.getInt("Level"));
        if (tag.contains("ExperiencePoints")) experiencePoints = tag.getInt("ExperiencePoints");
        if (tag.contains("TipsCollected")) tipsCollected = tag.getInt("TipsCollected");
        
        // Only the X key is checked; Y and Z are read unguarded and yield 0 if missing, and the
        // anchor is re-applied as in setRestaurantPos.
        if (tag.contains("RestaurantX")) {
            restaurantPos = new BlockPos(
                tag.getInt("RestaurantX"),
                tag.getInt("RestaurantY"),
                tag.getInt("RestaurantZ")
            );
            setAnchor(restaurantPos);
        }
    }
    
    /**
     * Sets the carried item for this waiter.
     * @param item The item to carry
     * @param itemType The type of item; "drink" marks a drink, anything else counts as food
     */
    public void setCarriedItem(ItemStack item, String itemType) {
        // A copy is stored so later changes to the caller's stack do not alter what the waiter
        // holds; itemType must be non-null whenever item is non-empty, because equals is only
        // reached then.
        this.carriedItem = item.copy();
        this.carriedItemType = itemType;
        // For a non-empty item exactly one flag is set: drink for the type "drink" and food for
        // any other type, so ("food") gives food true and drink false. An empty item clears both
        // flags even though its type string is still stored.
        this.entityData.set(DATA_CARRYING_FOOD, !item.isEmpty() && !itemType.equals("drink"));
        this.entityData.set(DATA_CARRYING_DRINK, !item.isEmpty() && itemType.equals("drink"));
    }
    
    /**
     * Clears the carried item.
     */
    public void clearCarriedItem() {
        // Resets the stack, the type and both flags together so they cannot disagree.
        this.carriedItem = ItemStack.EMPTY;
        this.carriedItemType = "";
        this.entityData.set(DATA_CARRYING_FOOD, false);
        this.entityData.set(DATA_CARRYING_DRINK, false);
    }
    
    /**
     * Gets whether waiter is carrying food.
     */
    public boolean isCarryingFood() {
        return this.entityData.get(DATA_CARRYING_FOOD);
    }
    
    /**
     * Gets whether waiter is carrying a drink.
     */
    public boolean isCarryingDrink() {
        return this.entityData.get(DATA_CARRYING_DRINK);
    }
    
    /**
     * Gets whether waiter is carrying any item.
     */
    public boolean isCarryingItem() {
        // Built only from the synched flags, not from the stored stack.
        return isCarryingFood() || isCarryingDrink();
    }
    
    /**
     * Gets the item the waiter is carrying.
     */
    public ItemStack getCarriedItem() {
        // Returns the stored copy itself, so a caller changing it changes what the waiter holds.
        return carriedItem;
    }
    
    /**
     * Gets the type of item being carried.
     */
    public String getCarriedItemType() {
        return carriedItemType;
    }
}
