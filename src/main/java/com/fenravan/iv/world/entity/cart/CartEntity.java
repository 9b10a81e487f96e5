/*
 * Defines a horse-drawn cart entity. On the server it follows an attached horse, passes a riding
 * player's movement input to that horse, and runs a farming job based on its cart type. It can
 * plow, plant seeds, water farmland or harvest crops in a five-block strip across its heading, or
 * act as plain storage. Cart type, the horse flag and the water level live in synced entity data
 * so clients can read them. The horse UUID, the inventory and any pending watering strip are saved
 * to NBT. Clients only interpolate toward server positions and animate the wheels.
 */
package com.fenravan.iv.world.entity.cart;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.irrigation.IrrigationHydrationPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class CartEntity extends Entity {
    
    /**
     * Synced to clients as an ordinal into CartType; getCartType maps any ordinal outside the
     * enum's range to SMALL_TRANSPORT.
     */
    private static final EntityDataAccessor<Integer> DATA_CART_TYPE = SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.INT);
    /**
     * Client-visible mirror of whether a horse is attached, because the horse UUID itself exists
     * only on the server and in saved data.
     */
    private static final EntityDataAccessor<Boolean> DATA_HAS_HORSE = SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_WATER_LEVEL = SynchedEntityData.defineId(CartEntity.class, EntityDataSerializers.INT);
    
    /**
     * Persistent identity of the pulling horse; the entity reference below is only a lookup cache
     * and is rebuilt from this UUID.
     */
    @Nullable
    private UUID attachedHorseUUID;
    @Nullable
    private AbstractHorse cachedHorse;
    
    private static final double FOLLOW_DISTANCE = 2.5;
    private static final double MAX_DISTANCE = 8.0;
    
    /**
     * Always six slots, matching the largest cart; getInventorySize limits how many of them each
     * cart type actually uses.
     */
    private NonNullList<ItemStack> inventory = NonNullList.withSize(6, ItemStack.EMPTY);
    /**
     * Dry farmland positions that a watering pass failed to hydrate, kept so the next pass can
     * retry them; capped at five entries both here and when loading.
     */
    private final List<BlockPos> pendingWateringStrip = new ArrayList<>(5);
    /**
     * Block position of the last successful work pass; tick skips work while the cart stays on
     * this block.
     */
    private BlockPos lastWorkPos = null;
    private int workCooldown = 0;
    private static final int WORK_INTERVAL = 10;
    /**
     * Hydration duration passed for every watered farmland block: 1200 ticks, which is one minute
     * at 20 ticks per second.
     */
    private static final int CART_HYDRATION_DURATION_TICKS = 1200;
    
    public static final int MAX_WATER_LEVEL = 100;
    
    /**
     * Client interpolation state set by lerpTo; lerpSteps is the number of ticks left to reach the
     * target.
     */
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private double lerpYRot;
    private double lerpXRot;
    
    /**
     * Current and previous-tick wheel angle in degrees, blended by getWheelRotation for smooth
     * rendering.
     */
    private float wheelRotation;
    private float wheelRotationO;
    private double prevX;
    private double prevZ;
    
    public CartEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
    
    /**
     * setCartType runs after setPos, so a cart built here as any type other than WATER also starts
     * with an empty pending strip.
     */
    public CartEntity(Level level, double x, double y, double z, CartType cartType) {
        this(ModEntities.CART.get(), level);
        this.setPos(x, y, z);
        this.setCartType(cartType);
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_CART_TYPE, CartType.SMALL_TRANSPORT.ordinal());
        builder.define(DATA_HAS_HORSE, false);
        builder.define(DATA_WATER_LEVEL, 0);
    }
    
    /**
     * Loads the attached horse by UUID only; the horse reference itself is looked up again on the
     * next server tick.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("AttachedHorse")) {
            this.attachedHorseUUID = tag.getUUID("AttachedHorse");
            this.entityData.set(DATA_HAS_HORSE, true);
        }
        // Cart type is stored as an enum ordinal, so reordering CartType constants changes what
        // existing saves load as.
        this.setCartType(CartType.values()[tag.getInt("CartType")]);
        this.entityData.set(DATA_WATER_LEVEL, tag.getInt("WaterLevel"));
        this.pendingWateringStrip.clear();
        // A missing key yields an empty array, which leaves the strip empty; at most five
        // positions are restored.
        long[] pending = tag.getLongArray("PendingWateringStrip");
        for (int i = 0; i < Math.min(5, pending.length); i++) {
            this.pendingWateringStrip.add(BlockPos.of(pending[i]));
        }
        ContainerHelper.loadAllItems(tag, this.inventory, this.level().registryAccess());
    }
    
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (this.attachedHorseUUID != null) {
            tag.putUUID("AttachedHorse", this.attachedHorseUUID);
        }
        tag.putInt("CartType", this.getCartType().ordinal());
        tag.putInt("WaterLevel", this.entityData.get(DATA_WATER_LEVEL));
        // The pending strip is written only when non-empty, which matches the empty-array default
        // on load.
        if (!this.pendingWateringStrip.isEmpty()) {
            long[] pending = new long[this.pendingWateringStrip.size()];
            for (int i = 0; i < pending.length; i++) {
                pending[i] = this.pendingWateringStrip.get(i).asLong();
            }
            tag.putLongArray("PendingWateringStrip", pending);
        }
        ContainerHelper.saveAllItems(tag, this.inventory, this.level().registryAccess());
    }
    
    public CartType getCartType() {
        int ordinal = this.entityData.get(DATA_CART_TYPE);
        CartType[] types = CartType.values();
        return (ordinal >= 0 && ordinal < types.length) ? types[ordinal] : CartType.SMALL_TRANSPORT;
    }
    
    public void setCartType(CartType type) {
        this.entityData.set(DATA_CART_TYPE, type.ordinal());
        if (type != CartType.WATER) {
            this.pendingWateringStrip.clear();
        }
    }
    
    public boolean hasAttachedHorse() {
        return this.entityData.get(DATA_HAS_HORSE);
    }
    
    @Nullable
    public AbstractHorse getAttachedHorse() {
        // With no UUID no horse is attached, even when the cache still holds a reference.
        if (this.attachedHorseUUID == null) {
            return null;
        }
        
        // The cached horse is reused only while it is alive and still carries the stored UUID;
        // otherwise it is looked up again.
        if (this.cachedHorse != null && this.cachedHorse.isAlive() && this.cachedHorse.getUUID().equals(this.attachedHorseUUID)) {
            return this.cachedHorse;
        }
        
        // The lookup by UUID works only on the server, so on a client this returns the cache or
        // null, and clients should use hasAttachedHorse instead.
        if (this.level() instanceof ServerLevel serverLevel) {
            Entity entity = serverLevel.getEntity(this.attachedHorseUUID);
            if (entity instanceof AbstractHorse horse) {
                this.cachedHorse = horse;
                return horse;
            }
        }
        
        return null;
    }
    
    /**
     * Sets the UUID, the cache and the synced flag together, so the server and clients agree on
     * the attachment.
     */
    public void attachToHorse(AbstractHorse horse) {
        this.attachedHorseUUID = horse.getUUID();
        this.cachedHorse = horse;
        this.entityData.set(DATA_HAS_HORSE, true);
    }
    
    public void detachFromHorse() {
        this.attachedHorseUUID = null;
        this.cachedHorse = null;
        this.entityData.set(DATA_HAS_HORSE, false);
    }
    
    /**
     * Clients return SUCCESS at once so the hand swing plays; every state change happens in the
     * server branch below.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (this.level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        
        ItemStack heldItem = player.getItemInHand(hand);
        
        // With a lead in hand, the first horse within 5 blocks that is leashed to this player is
        // moved from the leash to the cart, using up one lead. If no such horse is found but a
        // horse is already attached, the click detaches it instead.
        if (heldItem.is(Items.LEAD)) {
            Entity target = player.level().getEntitiesOfClass(AbstractHorse.class, 
                player.getBoundingBox().inflate(5.0), 
                h -> h.isLeashed() && h.getLeashHolder() == player)
                .stream().findFirst().orElse(null);
            
            if (target instanceof AbstractHorse horse) {
                horse.dropLeash(true, false);
                this.attachToHorse(horse);
                heldItem.shrink(1);
                return InteractionResult.SUCCESS;
            } else if (this.hasAttachedHorse()) {
                this.detachFromHorse();
                // The detached horse's lead goes back to the player, and is dropped at their feet
                // when the inventory has no room.
                if (!player.getInventory().add(Items.LEAD.getDefaultInstance())) {
                    player.drop(Items.LEAD.getDefaultInstance(), false);
                }
                return InteractionResult.SUCCESS;
            }
        }
        
        if (this.getCartType() == CartType.WATER && heldItem.is(Items.WATER_BUCKET)) {
            // A bucket adds 20 units and is refused once the level is above 80, so a fill never
            // gets clipped at the cap. For example, a level of 80 fills to 100, while 81 returns
            // PASS.
            int bucketUnits = 20;
            if (this.getWaterLevel() > MAX_WATER_LEVEL - bucketUnits) return InteractionResult.PASS;
            this.fillWater(bucketUnits);
            // Creative players keep their water bucket; everyone else gets an empty bucket back.
            if (!player.getAbilities().instabuild) {
                player.setItemInHand(hand, new ItemStack(Items.BUCKET));
            }
            this.level().playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.BUCKET_EMPTY, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 1.0f);
            return InteractionResult.SUCCESS;
        }
        
        int invSize = this.getInventorySize();
        // Shift-click with an item deposits a copy of it; the held stack then shrinks to whatever
        // did not fit. If nothing fit, the click falls through and ends as PASS, because the
        // riding check below needs the player not to be sneaking.
        if (invSize > 0 && player.isShiftKeyDown()) {
            if (!heldItem.isEmpty()) {
                ItemStack remaining = this.addItemToInventory(heldItem.copy());
                if (remaining.getCount() < heldItem.getCount()) {
                    heldItem.setCount(remaining.getCount());
                    this.level().playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.ITEM_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.0f);
                    return InteractionResult.SUCCESS;
                }
            } else {
                // Shift-click with an empty hand removes one whole stack per click, taking the
                // highest-numbered non-empty usable slot first.
                for (int i = invSize - 1; i >= 0; i--) {
                    ItemStack stack = this.getItem(i);
                    if (!stack.isEmpty()) {
                        if (!player.getInventory().add(stack.copy())) {
                            player.drop(stack.copy(), false);
                        }
                        this.setItem(i, ItemStack.EMPTY);
                        this.level().playSound(null, this.blockPosition(), net.minecraft.sounds.SoundEvents.ITEM_PICKUP, net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.0f);
                        return InteractionResult.SUCCESS;
                    }
                }
            }
        }
        
        // Only an unmodified empty-hand click mounts, and only while a horse is attached.
        if (this.hasAttachedHorse() && !player.isShiftKeyDown() && heldItem.isEmpty()) {
            player.startRiding(this);
            return InteractionResult.SUCCESS;
        }
        
        return InteractionResult.PASS;
    }
    
    @Override
    public void tick() {
        super.tick();
        
        // The wheel angle in degrees equals the horizontal distance moved divided by the wheel
        // radius, converted from radians. For example, moving 0.375 blocks turns the wheel one
        // radian, about 57.3 degrees. Moves of 0.01 blocks or less are ignored so jitter does not
        // turn the wheels.
        this.wheelRotationO = this.wheelRotation;
        double dx = this.getX() - this.prevX;
        double dz = this.getZ() - this.prevZ;
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance > 0.01) {
            float wheelRadius = 0.375f;
            float rotationAmount = (float) (distance / wheelRadius) * (180f / (float) Math.PI);
            this.wheelRotation += rotationAmount;
            this.wheelRotation %= 360.0f;
        }
        this.prevX = this.getX();
        this.prevZ = this.getZ();
        
        if (this.level().isClientSide) {
            this.tickLerp();
        } else {
            // A horse that cannot be found or is dead clears the attachment below, which also
            // turns the free-rolling physics at the end of tick back on.
            AbstractHorse horse = this.getAttachedHorse();
            
            if (horse != null && horse.isAlive()) {
                this.followHorse(horse);
                
                if (!this.getPassengers().isEmpty()) {
                    Entity passenger = this.getPassengers().get(0);
                    if (passenger instanceof net.minecraft.world.entity.player.Player player) {
                        this.syncControlToHorse(player, horse);
                    }
                }
                
                // Work runs only after the cooldown has expired and only once the cart has moved
                // onto a new block. A failed pass leaves lastWorkPos unchanged, so the same block
                // is retried after the retry-policy cooldown.
                if (this.workCooldown > 0) {
                    this.workCooldown--;
                } else {
                    BlockPos currentPos = this.blockPosition();
                    if (this.lastWorkPos == null || !this.lastWorkPos.equals(currentPos)) {
                        if (this.performCartFunction(horse)) {
                            this.lastWorkPos = currentPos;
                            this.workCooldown = WORK_INTERVAL;
                        } else {
                            this.workCooldown = CartWateringRetryPolicy.cooldownAfter(false, WORK_INTERVAL);
                        }
                    }
                }
            } else if (this.attachedHorseUUID != null) {
                this.detachFromHorse();
            }
        }
        
        // With no horse attached the cart falls with gravity of 0.04 per tick and slows by drag.
        // On the ground its horizontal speed is cut to 70% and its vertical speed is zeroed. An
        // attached cart is positioned only by followHorse.
        if (!this.hasAttachedHorse()) {
            if (!this.isNoGravity()) {
                this.setDeltaMovement(this.getDeltaMovement().add(0.0, -0.04, 0.0));
            }
            this.move(MoverType.SELF, this.getDeltaMovement());
            this.setDeltaMovement(this.getDeltaMovement().multiply(0.95, 0.98, 0.95));
            if (this.onGround()) {
                this.setDeltaMovement(this.getDeltaMovement().multiply(0.7, 0.0, 0.7));
            }
        }
    }
    
    /**
     * Moves position and rotation 1/lerpSteps of the remaining way each tick, so the target is
     * reached exactly when lerpSteps hits zero. Yaw goes through wrapDegrees so it turns the short
     * way around.
     */
    private void tickLerp() {
        if (this.lerpSteps > 0) {
            double nextX = this.getX() + (this.lerpX - this.getX()) / this.lerpSteps;
            double nextY = this.getY() + (this.lerpY - this.getY()) / this.lerpSteps;
            double nextZ = this.getZ() + (this.lerpZ - this.getZ()) / this.lerpSteps;
            double yRotDiff = Mth.wrapDegrees(this.lerpYRot - this.getYRot());
            this.setYRot(this.getYRot() + (float)yRotDiff / this.lerpSteps);
            this.setXRot(this.getXRot() + (float)(this.lerpXRot - this.getXRot()) / this.lerpSteps);
            --this.lerpSteps;
            this.setPos(nextX, nextY, nextZ);
            this.setRot(this.getYRot(), this.getXRot());
        }
    }
    
    /**
     * Two extra steps are added to the requested count, which spreads each server update over a
     * slightly longer blend.
     */
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpXRot = xRot;
        this.lerpSteps = steps + 2;
    }
    
    /**
     * Returning true marks this block as worked and applies the normal interval. Only watering can
     * return false, which asks tick for a retry.
     */
    private boolean performCartFunction(AbstractHorse horse) {
        CartType type = this.getCartType();
        
        switch (type) {
            case SEEDER:
                this.performSeeding();
                return true;
            case PLOW:
                this.performPlow();
                return true;
            case WATER:
                return this.performWatering();
            case HARVEST:
                this.performHarvest();
                return true;
            default:
                return true;
        }
    }
    
    /**
     * Five blocks in a line across the cart's heading: the centre first, then one and two blocks
     * to the left, then one and two to the right. For example, when facing north, left is west and
     * right is east.
     */
    private List<BlockPos> getWorkPositions() {
        BlockPos center = this.blockPosition();
        float yaw = this.getYRot();
        Direction facing = Direction.fromYRot(yaw);
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        
        return List.of(
            center,
            center.relative(left),
            center.relative(left, 2),
            center.relative(right),
            center.relative(right, 2)
        );
    }
    
    /**
     * Tills the block under each work position when it is in the dirt tag or is grass. Flags 3
     * update neighbours and notify clients.
     */
    private void performPlow() {
        Level level = this.level();
        
        for (BlockPos pos : this.getWorkPositions()) {
            BlockPos groundPos = pos.below();
            BlockState groundState = level.getBlockState(groundPos);
            
            if (groundState.is(BlockTags.DIRT) || groundState.is(Blocks.GRASS_BLOCK)) {
                level.setBlock(groundPos, Blocks.FARMLAND.defaultBlockState(), 3);
                level.playSound(null, groundPos, net.minecraft.sounds.SoundEvents.HOE_TILL, 
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
            }
        }
    }
    
    private void performSeeding() {
        Level level = this.level();
        
        // The stack is the live inventory slot, so shrinking it below uses up the cart's seeds
        // directly.
        ItemStack seedStack = this.findSeedInInventory();
        if (seedStack.isEmpty()) return;
        
        for (BlockPos pos : this.getWorkPositions()) {
            BlockPos groundPos = pos.below();
            BlockState groundState = level.getBlockState(groundPos);
            BlockState airState = level.getBlockState(pos);
            
            // Plants only on farmland with air above. A seed item that has no crop mapping plants
            // nothing, and the same stack is kept for the rest of the strip.
            if (groundState.getBlock() instanceof net.minecraft.world.level.block.FarmBlock && airState.isAir()) {
                net.minecraft.world.level.block.Block cropBlock = this.getCropFromSeed(seedStack.getItem());
                if (cropBlock != null) {
                    level.setBlock(pos, cropBlock.defaultBlockState(), 3);
                    seedStack.shrink(1);
                    level.playSound(null, pos, net.minecraft.sounds.SoundEvents.CROP_PLANTED, 
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                    
                    // When a stack runs out partway through the strip, the next seed stack in the
                    // inventory continues the row.
                    if (seedStack.isEmpty()) {
                        seedStack = this.findSeedInInventory();
                        if (seedStack.isEmpty()) return;
                    }
                }
            }
        }
    }
    
    /**
     * Returns true when the pass counts as done and false when tick should retry after the retry
     * cooldown. An empty tank clears any saved strip and counts as done.
     */
    private boolean performWatering() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return true;

        int water = this.getWaterLevel();
        if (water <= 0) {
            this.pendingWateringStrip.clear();
            return true;
        }

        // A saved strip takes priority over the cart's current positions. The saved strip is
        // cleared before the scan and refilled only if this pass leaves blocks dry again.
        boolean retryingSavedStrip = !this.pendingWateringStrip.isEmpty();
        List<BlockPos> sourcePositions = retryingSavedStrip ? List.copyOf(this.pendingWateringStrip) : this.getWorkPositions();
        this.pendingWateringStrip.clear();
        List<BlockPos> dryFarmland = new ArrayList<>(5);
        for (BlockPos pos : sourcePositions) {
            BlockPos groundPos = CartWateringRetryPolicy.farmlandPosition(pos, retryingSavedStrip);
            // Blocks count only when their chunk is loaded, they are farmland, and they are not
            // yet hydrated; they are collected as immutable copies.
            if (serverLevel.hasChunkAt(groundPos)
                && serverLevel.getBlockState(groundPos).is(net.minecraft.world.level.block.Blocks.FARMLAND)
                && !IrrigationHydrationPolicy.isHydrated(serverLevel, groundPos)) {
                dryFarmland.add(groundPos.immutable());
            }
        }
        // Finding nothing dry on a fresh strip counts as success. On a retried strip it returns
        // false, and because the saved strip is already empty, the next try scans the cart's
        // current positions.
        if (dryFarmland.isEmpty()) return !retryingSavedStrip;

        // Each accepted block costs one water unit, so the request is capped by the water left.
        // For example, with 3 water and 5 dry blocks, 3 are requested; if all 3 are accepted, the
        // tank drops to 0.
        int requested = Math.min(water, dryFarmland.size());
        int accepted = IrrigationHydrationPolicy.hydrateBatch(
            serverLevel,
            dryFarmland,
            CART_HYDRATION_DURATION_TICKS,
            requested
        );
        if (accepted > 0) {
            this.setWaterLevel(water - accepted);
        }

        // If water is left but some requested blocks were refused, the strip is rebuilt from the
        // blocks that are still dry and loaded, up to five.
        if (this.getWaterLevel() > 0 && accepted < requested) {
            for (BlockPos groundPos : dryFarmland) {
                if (this.pendingWateringStrip.size() >= 5) break;
                if (serverLevel.hasChunkAt(groundPos)
                    && serverLevel.getBlockState(groundPos).is(net.minecraft.world.level.block.Blocks.FARMLAND)
                    && !IrrigationHydrationPolicy.isHydrated(serverLevel, groundPos)) {
                    this.pendingWateringStrip.add(groundPos.immutable());
                }
            }
        }

        // Success needs both an empty saved strip and a fresh scan; any pass over a retried strip
        // reports false.
        return this.pendingWateringStrip.isEmpty() && !retryingSavedStrip;
    }
    
    /**
     * Only the server calls this, which makes the ServerLevel cast below hold. Ripe crops are
     * reset to age 0 in place, so the row replants without using seeds.
     */
    private void performHarvest() {
        Level level = this.level();
        
        for (BlockPos pos : this.getWorkPositions()) {
            BlockState state = level.getBlockState(pos);
            
            if (state.getBlock() instanceof net.minecraft.world.level.block.CropBlock crop) {
                if (crop.isMaxAge(state)) {
                    // Drops are computed without a breaking entity or tool.
                    List<ItemStack> drops = net.minecraft.world.level.block.Block.getDrops(
                        state, (ServerLevel) level, pos, null);
                    
                    boolean hasSpace = true;
                    for (ItemStack drop : drops) {
                        ItemStack remaining = this.addItemToInventory(drop.copy());
                        // Any drop that does not fit in the inventory is spawned as an item entity
                        // at the centre of the crop block.
                        if (!remaining.isEmpty()) {
                            net.minecraft.world.entity.item.ItemEntity itemEntity = new net.minecraft.world.entity.item.ItemEntity(
                                level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, remaining);
                            level.addFreshEntity(itemEntity);
                            hasSpace = false;
                        }
                    }
                    
                    level.setBlock(pos, crop.getStateForAge(0), 3);
                    level.playSound(null, pos, net.minecraft.sounds.SoundEvents.CROP_BREAK, 
                        net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
                }
            }
        }
    }
    
    /**
     * Checks each slot in order, first against the villager-plantable seeds tag and then against
     * the explicit seed list, and returns the first match.
     */
    private ItemStack findSeedInInventory() {
        for (ItemStack stack : inventory) {
            if (!stack.isEmpty() && stack.is(net.minecraft.tags.ItemTags.VILLAGER_PLANTABLE_SEEDS)) {
                return stack;
            }
            if (!stack.isEmpty() && this.isSeedItem(stack.getItem())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }
    
    private boolean isSeedItem(net.minecraft.world.item.Item item) {
        return item == Items.WHEAT_SEEDS || item == Items.BEETROOT_SEEDS || item == Items.CARROT || 
               item == Items.POTATO || item == Items.MELON_SEEDS || item == Items.PUMPKIN_SEEDS;
    }
    
    @Nullable
    private net.minecraft.world.level.block.Block getCropFromSeed(net.minecraft.world.item.Item seed) {
        if (seed == Items.WHEAT_SEEDS) return Blocks.WHEAT;
        if (seed == Items.BEETROOT_SEEDS) return Blocks.BEETROOTS;
        if (seed == Items.CARROT) return Blocks.CARROTS;
        if (seed == Items.POTATO) return Blocks.POTATOES;
        if (seed == Items.MELON_SEEDS) return Blocks.MELON_STEM;
        if (seed == Items.PUMPKIN_SEEDS) return Blocks.PUMPKIN_STEM;
        return null;
    }
    
    /**
     * Scans only the usable slots in order. An empty slot takes the whole passed stack object as
     * is, while a matching slot earlier in the order absorbs what it can first. Returns the
     * leftover stack, or EMPTY when everything fit. Callers pass a copy, because the stack may be
     * stored or shrunk.
     */
    public ItemStack addItemToInventory(ItemStack stack) {
        int maxSlots = this.getInventorySize();
        for (int i = 0; i < maxSlots; i++) {
            ItemStack slotStack = this.inventory.get(i);
            
            if (slotStack.isEmpty()) {
                this.inventory.set(i, stack);
                return ItemStack.EMPTY;
            }
            
            if (ItemStack.isSameItemSameComponents(slotStack, stack)) {
                int space = slotStack.getMaxStackSize() - slotStack.getCount();
                if (space > 0) {
                    int transfer = Math.min(space, stack.getCount());
                    slotStack.grow(transfer);
                    stack.shrink(transfer);
                    if (stack.isEmpty()) return ItemStack.EMPTY;
                }
            }
        }
        return stack;
    }
    
    /**
     * Sets how many of the six slots each type uses. Plow and water carts fall to the default,
     * which gives them no storage.
     */
    public int getInventorySize() {
        return switch (this.getCartType()) {
            case SMALL_TRANSPORT -> 2;
            case LARGE_TRANSPORT -> 6;
            case SEEDER -> 2;
            case HARVEST -> 4;
            default -> 0;
        };
    }
    
    public NonNullList<ItemStack> getInventory() {
        return this.inventory;
    }
    
    /**
     * Bounds are checked against all six backing slots, not the usable count; an out-of-range slot
     * reads as EMPTY and ignores writes.
     */
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < this.inventory.size()) {
            return this.inventory.get(slot);
        }
        return ItemStack.EMPTY;
    }
    
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < this.inventory.size()) {
            this.inventory.set(slot, stack);
        }
    }
    
    public float getWheelRotation(float partialTick) {
        return Mth.lerp(partialTick, this.wheelRotationO, this.wheelRotation);
    }
    
    public int getWaterLevel() {
        return this.entityData.get(DATA_WATER_LEVEL);
    }
    
    /**
     * Clamps to 0..MAX_WATER_LEVEL, so fillWater and the watering pass can never push the synced
     * value out of range.
     */
    public void setWaterLevel(int level) {
        this.entityData.set(DATA_WATER_LEVEL, Math.max(0, Math.min(MAX_WATER_LEVEL, level)));
    }
    
    public void fillWater(int amount) {
        this.setWaterLevel(this.getWaterLevel() + amount);
    }
    
    /**
     * Puts the cart 2.5 blocks behind the horse along its yaw. For example, at yaw 0, sin is 0 and
     * cos is 1, so the cart sits at the horse's X and 2.5 less on Z. The old position and yaw are
     * stored before the jump so rendering blends between them, and momentum is cleared.
     */
    private void followHorse(AbstractHorse horse) {
        float horseYaw = horse.getYRot();
        double radians = Math.toRadians(horseYaw);
        
        double targetX = horse.getX() + Math.sin(radians) * FOLLOW_DISTANCE;
        double targetZ = horse.getZ() - Math.cos(radians) * FOLLOW_DISTANCE;
        double targetY = horse.getY();
        
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        this.yRotO = this.getYRot();
        
        this.setPos(targetX, targetY, targetZ);
        
        this.setDeltaMovement(Vec3.ZERO);
        this.setYRot(horseYaw);
    }
    
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders up to 128 blocks away; the comparison uses the squared distance.
        return distance < 128.0 * 128.0;
    }
    
    /**
     * Drives the horse only when it has no rider of its own and is tamed. Forward input pushes it
     * 0.25 times that input along the player's horizontal look. Strafe input alone turns the horse
     * to match the player but adds no push.
     */
    private void syncControlToHorse(net.minecraft.world.entity.player.Player player, AbstractHorse horse) {
        if (!horse.isVehicle() && horse.isTamed()) {
            float forward = player.zza;
            float strafe = player.xxa;
            
            if (forward != 0 || strafe != 0) {
                Vec3 look = player.getLookAngle();
                Vec3 movement = new Vec3(look.x, 0, look.z).normalize().scale(forward * 0.25);
                horse.setDeltaMovement(horse.getDeltaMovement().add(movement));
                
                horse.setYRot(player.getYRot());
                // Setting the previous yaw to the new yaw makes the turn snap instead of being
                // interpolated.
                horse.yRotO = horse.getYRot();
                horse.setXRot(player.getXRot() * 0.5f);
            }
        }
    }
    
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity entity, net.minecraft.world.entity.EntityDimensions dimensions, float scale) {
        // The seat sits 0.45 up and 0.25 toward the back, rotated with the cart's yaw so it stays
        // behind centre whichever way the cart faces.
        return new Vec3(0.0, 0.45, -0.25).yRot(-this.getYRot() * ((float) Math.PI / 180F));
    }
    
    @Override
    public net.minecraft.world.entity.LivingEntity getControllingPassenger() {
        // The first passenger, if it is a living entity, counts as controlling.
        Entity entity = this.getFirstPassenger();
        return entity instanceof net.minecraft.world.entity.LivingEntity living ? living : null;
    }
    
    @Override
    public boolean isPickable() {
        return !this.isRemoved();
    }
    
    @Override
    public boolean canBeCollidedWith() {
        return true;
    }
    
    @Override
    public boolean isPushable() {
        return true;
    }
    
    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
    }
    
    @Override
    public AABB getBoundingBoxForCulling() {
        // Widens the culling box by 3 on X, 2 on Z, 1 below and 2 above, so the model is not
        // culled early when it reaches past the hitbox.
        AABB base = super.getBoundingBoxForCulling();
        return new AABB(
            base.minX - 3, base.minY - 1, base.minZ - 2,
            base.maxX + 3, base.maxY + 2, base.maxZ + 2
        );
    }
    
    @Override
    public float getViewYRot(float partialTick) {
        // Blends yaw only while a client interpolation is running; otherwise the current yaw is
        // returned as is.
        return this.lerpSteps > 0 ? Mth.rotLerp(partialTick, this.yRotO, this.getYRot()) : this.getYRot();
    }
    
    /**
     * These return the interpolation target while one is running, otherwise the current position.
     */
    public double lerpTargetX() {
        return this.lerpSteps > 0 ? this.lerpX : this.getX();
    }
    
    public double lerpTargetY() {
        return this.lerpSteps > 0 ? this.lerpY : this.getY();
    }
    
    public double lerpTargetZ() {
        return this.lerpSteps > 0 ? this.lerpZ : this.getZ();
    }
    
    /**
     * Declaration order is the saved and synced ordinal, and each constant carries the model name
     * that its renderer looks up.
     */
    public enum CartType {
        SMALL_TRANSPORT("small_transport_cart"),
        LARGE_TRANSPORT("large_transport_cart"),
        SEEDER("horse_cart_seeder"),
        PLOW("horse_cart_plow"),
        WATER("horse_cart_water"),
        HARVEST("horse_cart_harvest");
        
        private final String modelName;
        
        CartType(String modelName) {
            this.modelName = modelName;
        }
        
        public String getModelName() {
            return modelName;
        }
    }
}
