/*
 * A server-side soldier mob that combines vanilla goal AI with its own per-tick order handling.
 * The orders are following, rally, hold, guard, patrol and night sleep at barracks, and it also
 * manages guns from a 27-slot inventory. Each server tick keeps the soldier registry's chunk index
 * current and may hand the tick to hibernation. It then runs the vanilla tick, the gun system and
 * needs, and finally one movement mode picked by a fixed priority chain. Order setters clear the
 * flags of competing modes so that chain sees a consistent state. Targets set through setTarget
 * are filtered by isValidSoldierTarget, which weighs ownership, diplomacy and an AI-event raid
 * state kept in persistent data.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.combat.SoldierBuffs;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.pathfinding.AlternativeWaypointFinder;
import com.fenravan.iv.pathfinding.HostileTargetCache;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.NavigationContext;
import com.fenravan.iv.pathfinding.NavigationLOD;
import com.fenravan.iv.pathfinding.NavigationObstacleClearer;
import com.fenravan.iv.pathfinding.SmartNavigatingMob;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.VanillaCollisionActionHandler;
import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.performance.EntityHibernationSystem;
import com.fenravan.iv.performance.EntityTickThrottler;
import com.fenravan.iv.registry.FridgeRegistry;
import com.fenravan.iv.registry.MilitaryEntityRegistry;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.registry.UniversalEntityRegistry;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.util.EntityNameGenerator;
import com.fenravan.iv.war.RaidSoldierAI;
import com.fenravan.iv.world.entity.goal.SoldierGunAttackGoal;
import com.fenravan.iv.world.entity.goal.SoldierSiegeGoal;
import com.fenravan.iv.world.entity.group.SoldierGroupManager;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.item.BatonItem;
import com.fenravan.iv.world.item.TaserItem;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;
import com.fenravan.iv.world.item.weapon.MagazineItem;
import com.fenravan.iv.world.item.weapon.ShotgunShellItem;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;
import com.fenravan.iv.world.soldier.FormationType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ArrowItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class BaseSoldierEntity extends PathfinderMob implements MenuProvider, SmartNavigatingMob {

    /**
     * Entity-data keys synced to clients: the name, group, needs, consuming animation and gun
     * state. Defaults come from defineSynchedData, where the gun type uses -1 for no gun and the
     * last shot tick uses Long.MIN_VALUE for never fired.
     */
    private static final EntityDataAccessor<String> SOLDIER_NAME = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_GROUP_NAME = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Float> DATA_HUNGER = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_THIRST = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HYGIENE = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<ItemStack> DATA_CONSUMING_ITEM = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> DATA_CONSUMING_TICKS = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GUN_TYPE = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_RELOADING = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_RELOAD_PROGRESS = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Long> DATA_LAST_SHOT_TICK = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Integer> DATA_MAGAZINE_COUNT = SynchedEntityData.defineId(BaseSoldierEntity.class, EntityDataSerializers.INT);
    /**
     * Backpack for ammo, spare weapons and food, separate from the equipment slots. Weapon
     * switching moves stacks between a slot here and MAINHAND, and reload and ammo searches scan
     * every slot.
     */
    private SimpleContainer inventory;
    /**
     * Owning player. When null, isValidSoldierTarget refuses every player and soldier target, the
     * soldier follows whichever player is nearest, and mobInteract refuses to open the menu.
     */
    protected UUID ownerUUID = null;

    /**
     * Persistent-data keys for the AI-event raid state. configureAiEventRaidTarget writes them and
     * clearAiEventRaidTarget removes all six together. They live in getPersistentData rather than
     * in the tags handled by addAdditionalSaveData.
     */
    public static final String AI_EVENT_RAIDER_TAG = "VRRW_AiEventRaider";
    public static final String AI_EVENT_TARGET_PLAYER_TAG = "VRRW_AiEventTargetPlayer";
    public static final String AI_EVENT_ID_TAG = "VRRW_AiEventId";
    public static final String AI_EVENT_ANCHOR_TAG = "VRRW_AiEventAnchor";
    public static final String AI_EVENT_EXPIRES_TAG = "VRRW_AiEventExpires";
    public static final String AI_EVENT_AMMO_FREE_TAG = "VRRW_AiEventAmmoFree";

    /**
     * Order or rally position. A null rally with followPlayer true means the soldier follows a
     * player. A non-null rally with followPlayer false pulls it back whenever it is more than 2.5
     * blocks away.
     */
    protected BlockPos rally = null;
    protected boolean followPlayer = true;
    protected FormationType formation = FormationType.LINE;
    protected int soldierLevel = 1;

    /**
     * Night sleeping needs sleepOrder, a barracks position and no current target all at once; tick
     * checks all three before walking to the barracks.
     */
    protected boolean sleepOrder = false;
    protected BlockPos barracksPos = null;
    protected BlockPos fridgePos = null;

    /**
     * Set by setOrderTarget and AI events, and cleared once the soldier reaches its rally while
     * not holding. It is shown to the menu as data index 0.
     */
    protected boolean underCommand = false;
    /**
     * Formation spacing in blocks. The hundredths setters clamp it to 1.0–20.0 for the circle and
     * 0.5–5.0 for the line, and the menu receives it as hundredths, so 3.0 is sent as 300.
     */
    protected double circleRadius = 3.0;
    protected double lineSpacing = 1.5;

    public enum SoldierBehavior {
        PASSIVE,
        DEFENSIVE,
        AGGRESSIVE
    }

    /**
     * PASSIVE disables both target goals, the melee goal and group combat. AGGRESSIVE widens the
     * threat scan from 12 to 20 blocks and the vehicle scan from 20 to 30.
     */
    protected SoldierBehavior behavior = SoldierBehavior.DEFENSIVE;

    /**
     * Waypoints are visited in list order and wrap around. The isPatrolling flag alone is not
     * enough: isPatrolling() also requires a non-empty list.
     */
    protected List<BlockPos> patrolWaypoints = new ArrayList<>();
    protected int currentPatrolIndex = 0;
    protected boolean isPatrolling = false;

    protected boolean holdPosition = false;

    /**
     * guardPos is the post. A standing guard stays within 1.5 blocks of it. A wandering guard is
     * only pulled back beyond guardWanderRadius, compared squared, so a radius of 10 means more
     * than 100 squared blocks.
     */
    protected BlockPos guardPos = null;
    protected boolean isGuarding = false;
    protected double guardWanderRadius = 10.0;
    protected boolean guardStanding = false;

    /**
     * Line spoken to a nearby player; an empty message disables guard speech. lastGuardSpeakTick
     * keeps successive lines at least 200 ticks apart.
     */
    protected String guardMessage = "";
    protected String guardVoice = "";
    protected double guardTtsRadius = 16.0;
    protected int lastGuardSpeakTick = 0;

    /**
     * With chat mode on, a spoken greeting waits for that player's chat reply. The comma-separated
     * match words choose between the match and no-match branches, each with its own response,
     * block to press and attack flag.
     */
    protected boolean guardChatMode = false;
    protected String guardMatchWords = "";
    protected String guardMatchResponse = "";
    protected String guardNoMatchResponse = "";
    protected BlockPos guardMatchBlockPos = null;
    protected BlockPos guardNoMatchBlockPos = null;
    protected boolean guardMatchAttack = false;
    protected boolean guardNoMatchAttack = false;

    /**
     * Player whose reply is awaited and the tick the wait began. tickGuard drops the wait after
     * 600 ticks, and neither field is written to NBT.
     */
    protected transient UUID awaitingChatFrom = null;
    protected transient int awaitingChatTick = 0;
    /** The player whose last chat reply set off an attack option; a target whatever the diplomacy. */
    protected transient UUID guardChatTarget = null;

    /**
     * Tick of the last group-settings pull; tickGroupBehavior compares against it so the pull runs
     * at most once per 20 ticks.
     */
    protected int lastGroupSyncTick = 0;
    /**
     * Formation slot supplied by SoldierGroupManager and recomputed while following. Every order
     * setter clears it so that a stale slot is not walked to after the order changes.
     */
    @Nullable
    protected BlockPos groupFormationTarget = null;
    /**
     * Group target this soldier last accepted. It is written only by tickGroupBehavior, and only
     * after canAttackTarget approves it.
     */
    @Nullable
    protected LivingEntity groupSharedTarget = null;
    /**
     * Non-living or ordered target such as a vehicle, kept apart from the vanilla target. Setting
     * a valid living target clears it, and setting it clears the living target.
     */
    @Nullable
    protected transient Entity commandedVehicleTarget = null;

    /**
     * Mobs from the MONSTER category within the scan radius. scanNearbyThreats refreshes it every
     * 20 ticks and selectTacticalTarget ranks it.
     */
    protected List<LivingEntity> nearbyThreats = new ArrayList<>();
    protected int lastThreatScanTick = 0;

    /**
     * Stuck detection state: the block last seen while a path is active, the ticks spent on it and
     * the retries used. At 20 ticks per second, 40 ticks on one block is two seconds.
     */
    private net.minecraft.core.BlockPos lastStuckCheckPos = null;
    private int stuckTicks = 0;
    private int pathRetryCount = 0;
    private static final int STUCK_THRESHOLD = 40;
    private static final int MAX_PATH_RETRIES = 5;
    /**
     * Serves the nearest-hostile lookups that decide whether a sleeping soldier wakes up.
     */
    private final HostileTargetCache hostileTargetCache = new HostileTargetCache();

    /**
     * Hunger, thirst and hygiene model. The server owns the values, and getCitizenNeeds copies the
     * synced values into it on the client.
     */
    protected CitizenNeeds citizenNeeds = null;
    private NavigationContext navigationContext = null;

    /**
     * Obtained lazily from the navigation context. usingSmartNav marks that this soldier started a
     * smart route; isUsingSmartNavigation also checks that the manager is still navigating.
     */
    protected SmartNavigationManager smartNav = null;
    private boolean usingSmartNav = false;
    /**
     * Server-only reload countdown. reloadTotalTicks keeps the start value so progress can be
     * computed as a fraction of it.
     */
    private int reloadTicksRemaining = 0;
    private int reloadTotalTicks = 0;
    /**
     * Whether this soldier is in SoldierRegistry and the chunk it is indexed under. tick uses
     * these to report chunk moves, and remove uses them to unregister only once.
     */
    private boolean registeredInSoldierRegistry = false;
    private ChunkPos lastTrackedChunk = null;

    protected BaseSoldierEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.inventory = new SimpleContainer(27);
        this.citizenNeeds = new CitizenNeeds();
    }
    
    /**
     * Creates one context per soldier on first use; the smart navigation manager is taken from it.
     */
    public NavigationContext getNavigationContext() {
        if (navigationContext == null) {
            navigationContext = new NavigationContext(this);
        }
        return navigationContext;
    }
    
    /**
     * Pushes the barracks as home and the rally as workplace on every call. Changes to either
     * position therefore reach the manager the next time navigation is requested, without a
     * separate update.
     */
    @Override
    public SmartNavigationManager getSmartNavigation() {
        if (smartNav == null) {
            smartNav = getNavigationContext().getSmartNav();
        }
        if (barracksPos != null) {
            smartNav.setHomePosition(barracksPos);
        }
        if (rally != null) {
            smartNav.setWorkplacePosition(rally);
        }
        return smartNav;
    }
    
    /**
     * Sets the flag before routing. The flag stays set even if navigateTo returns false, but
     * isUsingSmartNavigation also asks the manager whether it is navigating, so a failed start
     * does not capture movement.
     */
    public boolean smartNavigateTo(BlockPos target) {
        usingSmartNav = true;
        return getSmartNavigation().navigateTo(target);
    }
    
    /**
     * Advances only a route that is running. It returns false when no manager exists yet or the
     * manager is idle.
     */
    public boolean tickSmartNavigation() {
        if (smartNav != null && smartNav.isNavigating()) {
            return smartNav.tick();
        }
        return false;
    }
    
    /**
     * Resets the manager if one exists and always clears the flag, so it is safe to call before
     * any smart route was started.
     */
    public void stopSmartNavigation() {
        if (smartNav != null) {
            smartNav.reset();
        }
        usingSmartNav = false;
    }
    
    public boolean isUsingSmartNavigation() {
        return usingSmartNav && smartNav != null && smartNav.isNavigating();
    }
    
    /**
     * Creates the model on first use. On the client it copies synced hunger, thirst and hygiene
     * into the local model on each call, so client readers see server values; on the server the
     * model itself is the source.
     */
    public CitizenNeeds getCitizenNeeds() {
        if (citizenNeeds == null) {
            citizenNeeds = new CitizenNeeds();
        }
        if (level().isClientSide) {
            citizenNeeds.setHunger(this.entityData.get(DATA_HUNGER));
            citizenNeeds.setThirst(this.entityData.get(DATA_THIRST));
            citizenNeeds.setHygiene(this.entityData.get(DATA_HYGIENE));
        }
        return citizenNeeds;
    }

    /**
     * Needs start at 100. A gun type of -1 means no gun is held, and a last shot tick of
     * Long.MIN_VALUE means the fire animation has never started, which getGunFireProgress tests
     * for.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(SOLDIER_NAME, "");
        builder.define(DATA_GROUP_NAME, "");
        builder.define(DATA_HUNGER, 100.0F);
        builder.define(DATA_THIRST, 100.0F);
        builder.define(DATA_HYGIENE, 100.0F);
        builder.define(DATA_CONSUMING_ITEM, ItemStack.EMPTY);
        builder.define(DATA_CONSUMING_TICKS, 0);
        builder.define(DATA_GUN_TYPE, -1);
        builder.define(DATA_RELOADING, false);
        builder.define(DATA_RELOAD_PROGRESS, 0.0f);
        builder.define(DATA_LAST_SHOT_TICK, Long.MIN_VALUE);
        builder.define(DATA_MAGAZINE_COUNT, 0);
    }

    /**
     * Stores a copy so later changes to the caller's stack do not change the synced display item.
     * tick counts the ticks down and clears both values at zero.
     */
    public void setConsumingItem(ItemStack stack, int ticks) {
        this.entityData.set(DATA_CONSUMING_ITEM, stack.copy());
        this.entityData.set(DATA_CONSUMING_TICKS, ticks);
    }

    public void clearConsumingItem() {
        this.entityData.set(DATA_CONSUMING_ITEM, ItemStack.EMPTY);
        this.entityData.set(DATA_CONSUMING_TICKS, 0);
    }

    public ItemStack getConsumingItem() {
        return this.entityData.get(DATA_CONSUMING_ITEM);
    }

    public int getConsumingTicks() {
        return this.entityData.get(DATA_CONSUMING_TICKS);
    }

    /**
     * Requires both an item and a positive tick count, so clearing either one ends the consuming
     * state.
     */
    public boolean isConsuming() {
        return !this.entityData.get(DATA_CONSUMING_ITEM).isEmpty() && this.entityData.get(DATA_CONSUMING_TICKS) > 0;
    }

    public int getGunTypeId() {
        return this.entityData.get(DATA_GUN_TYPE);
    }

    public void setGunTypeId(int typeId) {
        this.entityData.set(DATA_GUN_TYPE, typeId);
    }

    public boolean isGunReloading() {
        return this.entityData.get(DATA_RELOADING);
    }

    public void setGunReloading(boolean reloading) {
        this.entityData.set(DATA_RELOADING, reloading);
    }

    public float getGunReloadProgress() {
        return this.entityData.get(DATA_RELOAD_PROGRESS);
    }

    public void setGunReloadProgress(float progress) {
        this.entityData.set(DATA_RELOAD_PROGRESS, progress);
    }

    /**
     * Records the current game time. Clients turn it into animation progress in
     * getGunFireProgress.
     */
    public void markGunFired() {
        this.entityData.set(DATA_LAST_SHOT_TICK, level().getGameTime());
    }

    /**
     * Returns the fire animation fraction in [0,1), or -1 when there is nothing to animate. For
     * example, a shot at game time 100, a current time of 102, partialTick 0.5 and animationTicks
     * 5 give (2 + 0.5) / 5 = 0.5. At an elapsed time of 5 or more, or before any shot, it returns
     * -1.
     */
    public float getGunFireProgress(float animationTicks, float partialTick) {
        long shot = this.entityData.get(DATA_LAST_SHOT_TICK);
        if (shot == Long.MIN_VALUE || animationTicks <= 0.0F) {
            return -1.0F;
        }
        float elapsed = (float) (level().getGameTime() - shot) + partialTick;
        if (elapsed < 0.0F || elapsed >= animationTicks) {
            return -1.0F;
        }
        return elapsed / animationTicks;
    }

    /**
     * Synced ammo item count for display. tickGunWeaponSystem caps it at 5 and refreshes it every
     * 20 ticks.
     */
    public int getMagazineCount() {
        return this.entityData.get(DATA_MAGAZINE_COUNT);
    }

    /**
     * Returns null when the main hand is empty or holds anything other than a gun.
     */
    public GunType getHeldGunType() {
        ItemStack mainHand = getMainHandItem();
        if (!mainHand.isEmpty() && mainHand.getItem() instanceof GunItem gun) {
            return gun.getGunType();
        }
        return null;
    }

    /**
     * Runs once per server tick after super.tick. Without a gun it resets gun state once; the gun
     * type id check stops the synced fields being rewritten every tick. With a gun it publishes
     * the type and then does one of three things: keeps the gun full for ammo-free events,
     * advances an ongoing reload, or starts a reload when the gun is empty.
     */
    private void tickGunWeaponSystem() {
        ItemStack mainHand = getMainHandItem();
        if (mainHand.isEmpty() || !(mainHand.getItem() instanceof GunItem)) {
            if (getGunTypeId() != -1) {
                setGunTypeId(-1);
                setGunReloading(false);
                setGunReloadProgress(0.0f);
                reloadTicksRemaining = 0;
                this.entityData.set(DATA_MAGAZINE_COUNT, 0);
            }
            return;
        }

        GunItem gun = (GunItem) mainHand.getItem();
        GunType gunType = gun.getGunType();
        setGunTypeId(gunType.ordinal());

        // Ammo-free raiders are refilled to magSize every tick and never reload, and their
        // displayed magazine count is pinned at 5.
        if (hasAiEventAmmoOverride()) {
            GunDataHelper.setAmmoCount(mainHand, gunType.magSize);
            setGunReloading(false);
            setGunReloadProgress(0.0f);
            reloadTicksRemaining = 0;
            this.entityData.set(DATA_MAGAZINE_COUNT, 5);
            return;
        }

        // Every 20 ticks it counts matching ammo in the inventory and publishes the count capped
        // at 5; with 12 magazines the client sees 5.
        if (tickCount % 20 == 0) {
            int magCount = countMagazinesInInventory(gunType.ammoType);
            this.entityData.set(DATA_MAGAZINE_COUNT, Math.min(magCount, 5));
        }

        // Progress is 1 - remaining/total. With reloadTicks 40, after 10 ticks 30 remain and
        // progress is 0.25. When the count reaches 0 the ammo is set to the full magSize, so one
        // consumed ammo item fills the whole gun.
        if (reloadTicksRemaining > 0) {
            reloadTicksRemaining--;
            float progress = 1.0f - ((float) reloadTicksRemaining / reloadTotalTicks);
            setGunReloadProgress(progress);

            if (reloadTicksRemaining <= 0) {
                GunDataHelper.setAmmoCount(mainHand, gunType.magSize);
                setGunReloading(false);
                setGunReloadProgress(0.0f);
            }
            return;
        }

        // The ammo item is removed from the inventory as the reload starts, not when it ends. With
        // no matching ammo, the soldier tries another weapon, with bow and melee fallback allowed.
        int ammo = GunDataHelper.getAmmoCount(mainHand);
        if (ammo <= 0) {
            int ammoSlot = findAmmoInInventory(gunType.ammoType);
            if (ammoSlot >= 0) {
                inventory.removeItem(ammoSlot, 1);
                reloadTotalTicks = gunType.reloadTicks;
                reloadTicksRemaining = reloadTotalTicks;
                setGunReloading(true);
                setGunReloadProgress(0.0f);
                playSound(net.minecraft.sounds.SoundEvents.IRON_DOOR_OPEN, 0.5f, 1.5f);
            } else {
                switchToAvailableWeapon(true);
            }
        }
    }

    /**
     * Returns the first slot holding ammo for ammoType: a magazine or shotgun shell whose ammo
     * type matches, or throwing stars when ammoType equals the STAR_THROWER's ammo type. Returns
     * -1 if none is found.
     */
    private int findAmmoInInventory(String ammoType) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof MagazineItem mag && mag.getAmmoType().equals(ammoType)) {
                return i;
            }
            if (stack.getItem() instanceof ShotgunShellItem shell && shell.getAmmoType().equals(ammoType)) {
                return i;
            }
            if (GunType.STAR_THROWER.ammoType.equals(ammoType) && stack.is(ModItems.THROWING_STAR.get())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Sums stack counts over the same three matches as findAmmoInInventory, so it counts ammo
     * items, not rounds.
     */
    private int countMagazinesInInventory(String ammoType) {
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof MagazineItem mag && mag.getAmmoType().equals(ammoType)) {
                count += stack.getCount();
            }
            if (stack.getItem() instanceof ShotgunShellItem shell && shell.getAmmoType().equals(ammoType)) {
                count += stack.getCount();
            }
            if (GunType.STAR_THROWER.ammoType.equals(ammoType) && stack.is(ModItems.THROWING_STAR.get())) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Acts only on ticks divisible by 20, so it may be called every tick. Preference order: a
     * STAR_THROWER with ammo when a damageable enemy vehicle is near, then the highest-scoring gun
     * with ammo. Only with allowFallback does it then try a crossbow or bow when arrows exist, and
     * then the melee item with the highest damage value.
     */
    private void switchToAvailableWeapon(boolean allowFallback) {
        if (tickCount % 20 != 0) {
            return;
        }

        ItemStack currentMainHand = getMainHandItem();
        boolean vehiclesNearby = hasNearbyEnemyVehicles();
        // currentGunScore stays at -1 unless the held gun still has ammo, so any usable gun in the
        // inventory beats an empty held gun.
        float currentGunScore = -1.0F;
        if (currentMainHand.getItem() instanceof GunItem currentGun) {
            GunType currentType = currentGun.getGunType();
            boolean currentHasAmmo = GunDataHelper.getAmmoCount(currentMainHand) > 0
                    || findAmmoInInventory(currentType.ammoType) >= 0;
            if (currentHasAmmo) {
                currentGunScore = scoreGunForSituation(currentType, vehiclesNearby);
            }
        }

        // Vehicles bypass scoring. The first STAR_THROWER with ammo is taken at once, and if one
        // is already held the method returns without looking further.
        if (vehiclesNearby) {
            int starThrowerSlot = findGunInInventory(GunType.STAR_THROWER);
            if (starThrowerSlot >= 0) {
                if (currentMainHand.getItem() instanceof GunItem currentGun && currentGun.getGunType() == GunType.STAR_THROWER) {
                    return;
                }
                swapToInventorySlot(starThrowerSlot);
                return;
            }
        }

        int bestGunSlot = -1;
        float bestGunScore = -1.0F;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty() || !(stack.getItem() instanceof GunItem otherGun)) {
                continue;
            }
            GunType otherType = otherGun.getGunType();
            boolean hasAmmo = GunDataHelper.getAmmoCount(stack) > 0 || findAmmoInInventory(otherType.ammoType) >= 0;
            if (!hasAmmo) {
                continue;
            }
            float score = scoreGunForSituation(otherType, vehiclesNearby);
            if (score < 0.0F) {
                continue;
            }
            if (score > bestGunScore) {
                bestGunScore = score;
                bestGunSlot = i;
            }
        }

        // Without fallback, a swap needs a gain of more than one point. A held gun scoring 18 is
        // kept against a spare scoring 18.5 but replaced by one scoring 19.5. With fallback the
        // best gun is always taken.
        if (bestGunSlot >= 0) {
            if (allowFallback || bestGunScore > currentGunScore + 1.0F) {
                swapToInventorySlot(bestGunSlot);
            }
            return;
        }

        if (!allowFallback) {
            return;
        }

        int rangedFallbackSlot = findRangedFallbackInInventory();
        if (rangedFallbackSlot >= 0) {
            swapToInventorySlot(rangedFallbackSlot);
            return;
        }

        // The value must be strictly above 0, so items with no melee value are never equipped. On
        // a tie the earlier slot is kept.
        int bestMeleeSlot = -1;
        float bestMeleeDamage = 0.0F;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            float meleeDmg = getMeleeDamageValue(stack);
            if (meleeDmg > bestMeleeDamage) {
                bestMeleeDamage = meleeDmg;
                bestMeleeSlot = i;
            }
        }
        if (bestMeleeSlot >= 0) {
            swapToInventorySlot(bestMeleeSlot);
        }
    }

    /**
     * The base score is the gun's damage. A STAR_THROWER scores -1, which excludes it, when no
     * vehicle is near, and gets +30 when one is. With a target only the first matching rule
     * applies: rifle beyond 22 blocks +12, blaze crossbow at 9–24 blocks +8, shotgun under 8 +10,
     * pistol under 5 +3. Without a target the blaze crossbow gets +2.
     */
    private float scoreGunForSituation(GunType type, boolean vehiclesNearby) {
        if (type == GunType.STAR_THROWER && !vehiclesNearby) {
            return -1.0F;
        }

        float score = type.damage;
        if (vehiclesNearby && type == GunType.STAR_THROWER) {
            score += 30.0F;
        }

        LivingEntity target = getTarget();
        if (target != null) {
            double dist = this.distanceTo(target);
            if (dist > 22.0 && type == GunType.RIFLE) {
                score += 12.0F;
            } else if (dist >= 9.0 && dist <= 24.0 && type == GunType.BLAZE_CROSSBOW) {
                score += 8.0F;
            } else if (dist < 8.0 && type == GunType.SHOTGUN) {
                score += 10.0F;
            } else if (dist < 5.0 && type == GunType.PISTOL) {
                score += 3.0F;
            }
        } else if (type == GunType.BLAZE_CROSSBOW) {
            score += 2.0F;
        }

        return score;
    }

    /**
     * Requires at least one arrow item anywhere in the inventory. A crossbow in any slot wins over
     * a bow; otherwise the first bow slot is returned, or -1.
     */
    private int findRangedFallbackInInventory() {
        if (!hasArrowAmmoInInventory()) {
            return -1;
        }
        int bowSlot = -1;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) {
                continue;
            }
            if (stack.getItem() instanceof CrossbowItem) {
                return i;
            }
            if (bowSlot < 0 && stack.getItem() instanceof BowItem) {
                bowSlot = i;
            }
        }
        return bowSlot;
    }

    private boolean hasArrowAmmoInInventory() {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof ArrowItem) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first slot holding a gun of this type that is either loaded or has matching ammo
     * in the inventory.
     */
    private int findGunInInventory(GunType type) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof GunItem gun && gun.getGunType() == type) {
                boolean hasAmmo = GunDataHelper.getAmmoCount(stack) > 0 || findAmmoInInventory(type.ammoType) >= 0;
                if (hasAmmo) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Exchanges the held item with the inventory slot, placing copies of both stacks. Any reload
     * is cancelled so the synced reload state does not carry over to the new weapon.
     */
    private void swapToInventorySlot(int slot) {
        ItemStack currentHand = getMainHandItem();
        ItemStack newWeapon = inventory.getItem(slot);
        inventory.setItem(slot, currentHand.copy());
        setItemSlot(EquipmentSlot.MAINHAND, newWeapon.copy());
        setGunReloading(false);
        setGunReloadProgress(0.0f);
        reloadTicksRemaining = 0;
    }

    /**
     * Fixed melee ranking per item. Named vanilla items are tested before the generic sword and
     * axe classes so they keep their own values; anything else scores 0 and is never chosen by
     * switchToAvailableWeapon.
     */
    private static float getMeleeDamageValue(ItemStack stack) {
        var item = stack.getItem();
        if (item == net.minecraft.world.item.Items.NETHERITE_SWORD) return 8.0F;
        if (item == net.minecraft.world.item.Items.DIAMOND_SWORD) return 7.0F;
        if (item == net.minecraft.world.item.Items.IRON_SWORD) return 6.0F;
        if (item == net.minecraft.world.item.Items.STONE_SWORD) return 5.0F;
        if (item == net.minecraft.world.item.Items.GOLDEN_SWORD) return 4.0F;
        if (item == net.minecraft.world.item.Items.WOODEN_SWORD) return 3.0F;
        if (item == net.minecraft.world.item.Items.NETHERITE_AXE) return 7.5F;
        if (item == net.minecraft.world.item.Items.DIAMOND_AXE) return 6.5F;
        if (item == net.minecraft.world.item.Items.IRON_AXE) return 5.5F;
        if (item == net.minecraft.world.item.Items.STONE_AXE) return 4.5F;
        if (item == net.minecraft.world.item.Items.GOLDEN_AXE) return 3.5F;
        if (item == net.minecraft.world.item.Items.WOODEN_AXE) return 2.5F;
        if (item == net.minecraft.world.item.Items.MACE) return 8.5F;
        if (item == net.minecraft.world.item.Items.TRIDENT) return 7.0F;
        if (item instanceof BatonItem) return 4.5F;
        if (item instanceof TaserItem) return 4.0F;
        if (item instanceof net.minecraft.world.item.SwordItem) return 5.0F;
        if (item instanceof net.minecraft.world.item.AxeItem) return 4.0F;
        return 0.0F;
    }

    /**
     * Generates a name from the entity id the first time it is read while empty and stores it in
     * synced data. Later reads and saves therefore keep that name.
     */
    public String getSoldierName() {
        String name = this.entityData.get(SOLDIER_NAME);
        if (name == null || name.isEmpty()) {
            name = EntityNameGenerator.generateName(this.getId());
            setSoldierName(name);
        }
        return name;
    }

    public void setSoldierName(String name) {
        this.entityData.set(SOLDIER_NAME, name);
    }

    /**
     * Scales hunger down by 5 and rounds, so a hunger of 73 gives round(14.6) = 15 and the default
     * 100 gives 20. Returns 20 when there is no needs model.
     */
    public int getHungerLevel() {
        if (citizenNeeds == null) return 20;
        return (int)Math.round(citizenNeeds.getHunger() / 5.0);
    }

    public static AttributeSupplier.Builder baseAttr() {
        return net.minecraft.world.entity.Mob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 24.0)
            .add(Attributes.MOVEMENT_SPEED, 0.30)
            .add(Attributes.ATTACK_DAMAGE, 4.0);
    }

    /**
     * Ground navigation that plans paths through doors and may float in water. OpenDoorGoal in
     * registerGoals does the actual opening.
     */
    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        return nav;
    }

    /**
     * Lower numbers take priority: floating and doors first, then moving to an order above the gun
     * attack, and the gun attack above melee. Combat comes before the eat/drink and toilet needs
     * and sieging, and random strolling is last. Among target goals, retaliation runs before the
     * search for the nearest valid target.
     */
    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        goalSelector.addGoal(2, new com.fenravan.iv.world.entity.goal.MoveToOrderGoal(this));
        goalSelector.addGoal(3, new SoldierGunAttackGoal(this, 1.0, 30.0f));
        goalSelector.addGoal(4, new FallbackMeleeAttackGoal(this, 1.2, true));
        goalSelector.addGoal(5, new com.fenravan.iv.citizen.needs.SoldierEatAndDrinkGoal(this, getCitizenNeeds()));
        goalSelector.addGoal(6, new com.fenravan.iv.citizen.needs.SoldierToiletGoal(this, getCitizenNeeds()));
        goalSelector.addGoal(7, new SoldierSiegeGoal(this));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        goalSelector.addGoal(9, new ModeAwareStrollGoal(this, 0.8));

        targetSelector.addGoal(1, new BehaviorAwareHurtByTargetGoal(this));
        targetSelector.addGoal(2, new BehaviorAwareNearestAttackableTargetGoal(this));
    }

    /**
     * Random strolling only for a soldier with no standing order: not guarding, patrolling,
     * holding, following or sent to a rally point.
     */
    private static class ModeAwareStrollGoal extends RandomStrollGoal {
        private final BaseSoldierEntity soldier;
        public ModeAwareStrollGoal(BaseSoldierEntity soldier, double speed) {
            super(soldier, speed);
            this.soldier = soldier;
        }
        @Override
        public boolean canUse() {
            if (soldier.isGuarding || soldier.isPatrolling || soldier.holdPosition) return false;
            if (soldier.followPlayer) return false;
            if (soldier.rally != null) return false;
            return super.canUse();
        }
    }

    /**
     * Retaliation goes through the same target rules, so an owner or ally who hurts the soldier is
     * not attacked back. PASSIVE also ends a retaliation already in progress.
     */
    private static class BehaviorAwareHurtByTargetGoal extends HurtByTargetGoal {
        private final BaseSoldierEntity soldier;
        public BehaviorAwareHurtByTargetGoal(BaseSoldierEntity soldier) {
            super(soldier);
            this.soldier = soldier;
        }
        @Override
        public boolean canUse() {
            if (soldier.behavior == SoldierBehavior.PASSIVE) return false;
            if (!super.canUse()) return false;
            return soldier.canAttackTarget(soldier.getLastHurtByMob());
        }
        @Override
        public boolean canContinueToUse() {
            if (soldier.behavior == SoldierBehavior.PASSIVE) return false;
            return super.canContinueToUse();
        }
    }

    /**
     * Searches living entities with a random interval of 10. Line of sight is required but
     * reachability is not, and every candidate must pass isValidSoldierTarget. PASSIVE blocks both
     * starting and continuing.
     */
    private static class BehaviorAwareNearestAttackableTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {
        private final BaseSoldierEntity soldier;
        public BehaviorAwareNearestAttackableTargetGoal(BaseSoldierEntity soldier) {
            super(soldier, LivingEntity.class, 10, true, false, t -> isValidSoldierTarget(soldier, t));
            this.soldier = soldier;
        }
        @Override
        public boolean canUse() {
            if (soldier.behavior == SoldierBehavior.PASSIVE) return false;
            return super.canUse();
        }
        @Override
        public boolean canContinueToUse() {
            if (soldier.behavior == SoldierBehavior.PASSIVE) return false;
            return super.canContinueToUse();
        }
    }

    /**
     * Order matters here. The AI-event check runs before the monster shortcut and ownership rules,
     * so a raider can hit its target player's units whatever the diplomacy. Spectator or creative
     * players, the owner, allies and any player when unowned are refused; a player marked by a
     * guard chat attack is accepted before the ally check. Other soldiers need two distinct owners
     * at war. A spy is a target when unowned, or when its owner is neither the soldier's owner nor
     * an ally.
     */
    private static boolean isValidSoldierTarget(BaseSoldierEntity soldier, LivingEntity target) {
        if (target == null || !target.isAlive() || target.isDeadOrDying()) return false;
        if (target == soldier) return false;
        if (soldier.canAttackAiEventTarget(target)) return true;
        if (target instanceof Monster) return true;
        if (target instanceof Enemy) return true;

        var ownerUUID = soldier.getOwnerUUID();
        if (target instanceof Player player) {
            if (player.isSpectator() || player.isCreative()) return false;
            if (ownerUUID == null) return false;
            var pid = player.getUUID();
            if (pid.equals(ownerUUID)) return false;
            if (pid.equals(soldier.guardChatTarget)) return true;
            if (DiplomacyManager.isAlly(ownerUUID, pid)) return false;
            return DiplomacyManager.isAtWar(ownerUUID, pid);
        }

        if (target instanceof BaseSoldierEntity other) {
            var oOwner = other.getOwnerUUID();
            if (ownerUUID == null || oOwner == null) return false;
            if (oOwner.equals(ownerUUID)) return false;
            if (DiplomacyManager.isAlly(ownerUUID, oOwner)) return false;
            return DiplomacyManager.isAtWar(ownerUUID, oOwner);
        }

        if (target instanceof com.fenravan.iv.world.entity.SpyEntity spy) {
            var spyOwner = spy.getOwnerPlayerId();
            if (ownerUUID == null) return false;
            if (spyOwner == null) return true;
            if (spyOwner.equals(ownerUUID)) return false;
            return !DiplomacyManager.isAlly(ownerUUID, spyOwner);
        }

        return false;
    }

    public boolean canAttackTarget(LivingEntity target) {
        return isValidSoldierTarget(this, target);
    }

    /**
     * Silently ignores an invalid target and keeps the current one. A valid living target replaces
     * any commanded vehicle target. Null skips the check, so clearing the target always works.
     */
    @Override
    public void setTarget(LivingEntity target) {
        if (target != null && !canAttackTarget(target)) {
            return;
        }
        if (target != null) {
            this.commandedVehicleTarget = null;
        }
        super.setTarget(target);
    }

    /**
     * Accepts a target the AI event allows or that projectiles can damage, and ignores anything
     * else. On success it clears the living target through super.setTarget, bypassing the filter,
     * and stops smart navigation so the combat goals take over.
     */
    public void setCommandedVehicleTarget(@Nullable Entity target) {
        if (target != null && !canAttackAiEventTarget(target)
                && !CombatTargetingUtil.canProjectileDamage(this, target)) {
            return;
        }
        this.commandedVehicleTarget = target;
        if (target != null) {
            super.setTarget(null);
            stopSmartNavigation();
        }
    }

    /**
     * Re-checks the stored target on every read and drops it once neither rule accepts it any
     * longer.
     */
    public Entity getCommandedVehicleTarget() {
        if (commandedVehicleTarget != null && !canAttackAiEventTarget(commandedVehicleTarget)
                && !CombatTargetingUtil.canProjectileDamage(this, commandedVehicleTarget)) {
            commandedVehicleTarget = null;
        }
        return commandedVehicleTarget;
    }

    public void clearCommandedVehicleTarget() {
        this.commandedVehicleTarget = null;
    }

    /**
     * Melee is used only when the main hand holds no gun, bow or crossbow. canContinueToUse
     * re-checks PASSIVE and guns only.
     */
    private static class FallbackMeleeAttackGoal extends net.minecraft.world.entity.ai.goal.MeleeAttackGoal {
        private final BaseSoldierEntity soldier;
        public FallbackMeleeAttackGoal(BaseSoldierEntity soldier, double speedModifier, boolean followingTarget) {
            super(soldier, speedModifier, followingTarget);
            this.soldier = soldier;
        }
        @Override
        public boolean canUse() {
            if (soldier.behavior == SoldierBehavior.PASSIVE) return false;
            ItemStack mainHand = soldier.getMainHandItem();
            if (mainHand.getItem() instanceof GunItem) {
                return false;
            }
            if (mainHand.getItem() instanceof net.minecraft.world.item.BowItem) {
                return false;
            }
            if (mainHand.getItem() instanceof net.minecraft.world.item.CrossbowItem) {
                return false;
            }
            return super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            if (soldier.behavior == SoldierBehavior.PASSIVE) return false;
            ItemStack mainHand = soldier.getMainHandItem();
            if (mainHand.getItem() instanceof GunItem) {
                return false;
            }
            return super.canContinueToUse();
        }
    }

    /**
     * Passes this tick's game time to the collision handler. tick ends early when this returns
     * true and no target is set.
     */
    private boolean applyCollisionResolutionAction() {
        return VanillaCollisionActionHandler.applyCurrent(this, level().getGameTime(), 0.85D, 0.85D, 1.0D);
    }

    /**
     * Together with removeWhenFarAway returning false, this keeps soldiers from despawning however
     * far the players are.
     */
    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    /**
     * Squared distance to the nearest player and its LOD tier, refreshed every 40 ticks.
     * Navigation, needs and syncing are throttled by this tier. It starts at NEAR, so a new
     * soldier runs at full rate until the first refresh.
     */
    private double cachedDistSqToPlayer = Double.MAX_VALUE;
    private NavigationLOD.LODTier cachedLODTier = NavigationLOD.LODTier.NEAR;

    @Override
    public void tick() {
        // On the first server tick the soldier registers and records its chunk. Later ticks report
        // chunk changes, so chunk-radius lookups in the registry find it where it is now.
        if (!level().isClientSide) {
            if (!registeredInSoldierRegistry) {
                SoldierRegistry.getInstance().register(this);
                registeredInSoldierRegistry = true;
                lastTrackedChunk = new ChunkPos(blockPosition());
            } else {
                ChunkPos currentChunk = new ChunkPos(blockPosition());
                if (lastTrackedChunk != null && !lastTrackedChunk.equals(currentChunk)) {
                    SoldierRegistry.getInstance().updateChunkPosition(this, lastTrackedChunk, currentChunk);
                    lastTrackedChunk = currentChunk;
                }
            }

            // Refreshes on ticks where tickCount % 40 == 13. Passing -1 to getNearestPlayer means
            // no distance limit, and with no player at all the distance stays at MAX_VALUE.
            if (tickCount % 40 == 13) {
                Player nearest = level().getNearestPlayer(this, -1.0);
                cachedDistSqToPlayer = nearest != null ? nearest.distanceToSqr(this) : Double.MAX_VALUE;
                cachedLODTier = NavigationLOD.getTier(cachedDistSqToPlayer);
            }

            // Raiders retarget before the hibernation check and are exempt from hibernation, so
            // raids keep moving even far from every player. Hibernating soldiers return before
            // super.tick and skip everything below.
            boolean aiEventRaider = isAiEventRaider();
            if (aiEventRaider) {
                tickAiEventTargeting();
            }

            if (!aiEventRaider && EntityHibernationSystem.shouldHibernate(this, cachedLODTier)) {
                EntityHibernationSystem.performHibernateTick(this);
                return;
            }
        }

        super.tick();

        if (level().isClientSide) return;

        // The raid AI runs on every server tick that gets past hibernation, before collision
        // handling can end the tick early.
        RaidSoldierAI.tickSoldierRaid(getUUID(), this, (ServerLevel) level());

        // An idle soldier whose collision resolution acts this tick skips sleep, guns, needs,
        // orders and stuck detection until the next tick.
        if (getTarget() == null && applyCollisionResolutionAction()) {
            return;
        }

        // A sleeping soldier stays asleep only while it is night, it is ordered to sleep, it has
        // barracks, it has no target and no hostile is within 10 blocks. Otherwise it stands up.
        if (getPose() == Pose.SLEEPING) {
            if (isNight() && sleepOrder && barracksPos != null && getTarget() == null && findNearestHostile(10.0) == null) {
                getNavigation().stop();
            } else {
                setPose(Pose.STANDING);
            }
        }

        tickGunWeaponSystem();

        // Drops a target that has become invalid, for example a player who switched to creative or
        // whose owner made peace.
        if (getTarget() != null && !canAttackTarget(getTarget())) {
            setTarget(null);
        }

        // Counts the consuming animation down, for example 3, 2, 1, 0, and clears the item on the
        // tick that reaches 0.
        int consumingTicks = getConsumingTicks();
        if (consumingTicks > 0) {
            this.entityData.set(DATA_CONSUMING_TICKS, consumingTicks - 1);
            if (consumingTicks - 1 <= 0) {
                clearConsumingItem();
            }
        }

        // The throttler gives a multiplier for this tier and tick; 0 skips the needs tick. Having
        // a target or following counts as working.
        if (citizenNeeds != null) {
            float soldierNeedsMult = EntityTickThrottler.getNeedsTickMultiplier(cachedLODTier, false, tickCount, getId());
            if (soldierNeedsMult > 0) {
                boolean isWorking = getTarget() != null || followPlayer;
                citizenNeeds.tick(isWorking, soldierNeedsMult);
            }

            // Needs reach clients only on the throttled sync ticks, so client readings may lag
            // behind the server model.
            if (EntityTickThrottler.shouldSyncEntityData(cachedLODTier, false, tickCount, getId())) {
                this.entityData.set(DATA_HUNGER, citizenNeeds.getHunger());
                this.entityData.set(DATA_THIRST, citizenNeeds.getThirst());
                this.entityData.set(DATA_HYGIENE, citizenNeeds.getHygienePercentage());
            }

            if (EntityTickThrottler.shouldUpdateSpeedModifier(cachedLODTier, false, tickCount, getId())) {
                applyNeedsSpeedModifier();
            }
        }

        // A night sleep order overrides every movement mode below. The soldier walks to the
        // barracks until within 1.8 blocks and then sleeps, and the tick returns either way.
        if (isNight() && sleepOrder && barracksPos != null && getTarget() == null) {
            if (getPose() == Pose.SLEEPING) return;
            if (!blockPosition().closerThan(barracksPos, 1.8)) {
                if (getNavigation().isDone()) {
                    NavigationCommandRouter.moveToAnchor(this, barracksPos, 1.0);
                }
            } else {
                setPose(Pose.SLEEPING);
            }
            return;
        }

        // Wakes the soldier during the day or when a hostile comes within 10 blocks.
        if ((!isNight() || findNearestHostile(10.0) != null) && getPose() == Pose.SLEEPING) {
            setPose(Pose.STANDING);
        }

        tickGroupBehavior();

        // tickGroupCombat returns at once for PASSIVE, so this condition only adds calls for a
        // passive soldier that already has a target.
        if (getTarget() != null || behavior != SoldierBehavior.PASSIVE) {
            tickGroupCombat();
        }

        // A running smart route owns movement. A target cancels it; otherwise it ticks at the
        // tier's rate, or every tick while climbing a ladder, and the movement chain and stuck
        // detection are skipped.
        if (isUsingSmartNavigation()) {
            if (getTarget() != null) {
                stopSmartNavigation();
            } else {
                boolean ladderOwned = navigationContext != null && navigationContext.isClimbingLadder();
                if (ladderOwned || NavigationLOD.shouldTickNavigation(cachedLODTier, tickCount, getId())) {
                    if (smartNav != null) {
                        // Whether the manager may start new pathfinding is set from the tier
                        // before each smart tick.
                        smartNav.setPathfindingAllowed(NavigationLOD.canStartPathfinding(cachedLODTier));
                    }
                    tickSmartNavigation();
                }
                return;
            }
        }

        // Movement priority: follow a player, group formation, hold position, guard, patrol, then
        // return to the rally. Each branch except the rally return requires no target, so combat
        // goals keep control while fighting.
        if (followPlayer && getTarget() == null) {
            // Within 24 blocks of the player, grouped soldiers use their slot from the group
            // manager and single soldiers use slot 0 of 1 in their own formation. They repath when
            // idle or every 20 ticks so the slot keeps up with a moving player.
            Player near = getFollowAnchorPlayer(24.0);
            if (near != null) {
                if (isInGroup()) {
                    updateGroupFormationPosition(near.blockPosition(), near.getYRot());
                    BlockPos targetPos = groupFormationTarget != null ? groupFormationTarget : near.blockPosition();
                    if (!blockPosition().closerThan(targetPos, 2.0)) {
                        if (getNavigation().isDone() || tickCount % 20 == 0) {
                            NavigationCommandRouter.moveToDynamic(this, targetPos, 1.1);
                        }
                    }
                } else {
                    BlockPos formPos = formation.apply(near.blockPosition(), near.getYRot(), 0, 1, lineSpacing, circleRadius);
                    if (!blockPosition().closerThan(formPos, 2.0)) {
                        if (getNavigation().isDone() || tickCount % 20 == 0) {
                            NavigationCommandRouter.moveToDynamic(this, formPos, 1.1);
                        }
                    }
                }
            }
        } else if (isInGroup() && groupFormationTarget != null && getTarget() == null) {
            if (!blockPosition().closerThan(groupFormationTarget, 1.5)) {
                if (getNavigation().isDone()) {
                    NavigationCommandRouter.moveToDynamic(this, groupFormationTarget, 1.0);
                }
            }
        } else if (holdPosition && getTarget() == null) {
            if (rally != null && !blockPosition().closerThan(rally, 1.5)) {
                if (getNavigation().isDone()) {
                    NavigationCommandRouter.moveToAnchor(this, rally, 1.0);
                }
            }
        } else if (isGuarding && guardPos != null && getTarget() == null) {
            tickGuard();
        } else if (isPatrolling() && getTarget() == null) {
            tickPatrol();
        } else if (!followPlayer && rally != null) {
            if (!blockPosition().closerThan(rally, 2.5)) {
                if (getNavigation().isDone()) {
                    if (shouldUseSmartNavigation(rally)) {
                        smartNavigateTo(rally);
                    } else {
                        NavigationCommandRouter.moveToAnchor(this, rally, 1.0);
                    }
                }
            } else {
                stopSmartNavigation();
                if (!holdPosition) {
                    underCommand = false;
                }
            }
        }

        // Obstacle clearing runs while a vanilla path is in progress or a clearing is under way,
        // never during a smart route.
        if (!isUsingSmartNavigation() && (getNavigation().isInProgress() || NavigationObstacleClearer.isClearing(this))) {
            NavigationObstacleClearer.tick(this, null);
        }

        handleStuckDetection();
    }

    /**
     * Null and blank group names both mean no group.
     */
    public boolean isInGroup() {
        String group = getGroupName();
        return group != null && !group.isBlank();
    }

    /**
     * Every 20 ticks it pulls the group's settings. followPlayer is copied only when the soldier
     * has no standing order of its own, while behavior and formation are always copied. A shared
     * target is remembered only when it is alive, valid and the soldier has no target.
     */
    protected void tickGroupBehavior() {
        if (!isInGroup()) return;
        if (tickCount - lastGroupSyncTick < 20) return;
        lastGroupSyncTick = tickCount;

        var settings = SoldierGroupManager.getSettings(getOwnerUUID(), getGroupName());
        if (settings == null) {
            return;
        }

        if (!isGuarding && !isPatrolling && !holdPosition && rally == null) {
            if (this.followPlayer != settings.followPlayer) {
                setFollowPlayer(settings.followPlayer);
            }
        }
        this.behavior = settings.behavior;
        this.formation = settings.formation;

        LivingEntity sharedTarget = SoldierGroupManager.getGroupTarget(getOwnerUUID(), getGroupName(), tickCount);
        if (sharedTarget != null && sharedTarget.isAlive() && getTarget() == null) {
            if (canAttackTarget(sharedTarget)) {
                this.groupSharedTarget = sharedTarget;
            }
        }
    }

    /**
     * Leaves the old slot in place when the level is not a server level, and clears it when the
     * soldier has no group.
     */
    protected void updateGroupFormationPosition(BlockPos center, float yaw) {
        if (!isInGroup()) {
            this.groupFormationTarget = null;
            return;
        }
        if (level() instanceof ServerLevel serverLevel) {
            this.groupFormationTarget = SoldierGroupManager.getFormationPosition(
                serverLevel, getOwnerUUID(), getGroupName(), getId(), center, yaw
            );
        }
    }

    /**
     * An owned soldier follows only its owner, who must be online, in the same level, not
     * spectating and within radius, compared squared (24 gives 576). An unowned soldier follows
     * whichever player is nearest within radius.
     */
    private Player getFollowAnchorPlayer(double radius) {
        UUID owner = getOwnerUUID();
        if (owner != null && level() instanceof ServerLevel serverLevel) {
            var server = serverLevel.getServer();
            if (server == null) {
                return null;
            }
            var ownerPlayer = server.getPlayerList().getPlayer(owner);
            if (ownerPlayer == null || ownerPlayer.level() != level() || ownerPlayer.isSpectator()) {
                return null;
            }
            return ownerPlayer.distanceToSqr(this) <= radius * radius ? ownerPlayer : null;
        }
        return level().getNearestPlayer(this, radius);
    }

    /**
     * Every 20 ticks it rescans threats and shares its own target with the group. An idle soldier
     * first adopts a valid group target within 20 blocks (400 squared). Otherwise it picks from
     * the scanned threats and then tries to defend a group member.
     */
    protected void tickGroupCombat() {
        if (behavior == SoldierBehavior.PASSIVE) return;
        if (tickCount - lastThreatScanTick >= 20) {
            lastThreatScanTick = tickCount;
            scanNearbyThreats();
        }
        LivingEntity currentTarget = getTarget();
        if (currentTarget != null && isInGroup()) {
            SoldierGroupManager.setGroupTarget(getOwnerUUID(), getGroupName(), currentTarget, tickCount);
        }

        if (currentTarget == null && isInGroup()) {
            LivingEntity groupTarget = SoldierGroupManager.getGroupTarget(getOwnerUUID(), getGroupName(), tickCount);
            if (groupTarget != null && groupTarget.isAlive() && canAttackTarget(groupTarget)) {
                double distSq = this.distanceToSqr(groupTarget);
                if (distSq < 400) {
                    setTarget(groupTarget);
                    return;
                }
            }
        }

        if (currentTarget == null && !nearbyThreats.isEmpty()) {
            selectTacticalTarget();
        }

        if (currentTarget == null && isInGroup() && behavior != SoldierBehavior.PASSIVE) {
            defendGroupMember();
        }
    }

    /**
     * Collects MONSTER-category mobs from the registry in nearby chunks and then filters them by
     * true distance. The chunk radius is ((int) radius >> 4) + 1: 12 gives 0 + 1 = 1 and 20 gives
     * 1 + 1 = 2, enough to cover the radius from the soldier's chunk.
     */
    protected void scanNearbyThreats() {
        nearbyThreats.clear();
        double scanRadius = behavior == SoldierBehavior.AGGRESSIVE ? 20.0 : 12.0;
        net.minecraft.world.phys.AABB scanBox = new net.minecraft.world.phys.AABB(blockPosition()).inflate(scanRadius);
        if (level() instanceof ServerLevel serverLevel) {
            double scanRadiusSq = scanRadius * scanRadius;
            ChunkPos center = new ChunkPos(blockPosition());
            int chunkR = ((int) scanRadius >> 4) + 1;
            for (net.minecraft.world.entity.Entity e : UniversalEntityRegistry.getInstance()
                    .getEntitiesByCategoryInChunkRadius(serverLevel, UniversalEntityRegistry.EntityCategory.MONSTER, center, chunkR)) {
                if (e instanceof net.minecraft.world.entity.Mob mob) {
                    if (distanceToSqr(mob) > scanRadiusSq) {
                        continue;
                    }
                    nearbyThreats.add(mob);
                }
            }
        }
    }

    /**
     * Returns true for the first vehicle within range that projectiles can damage. The 30-block
     * radius gives a chunk radius of 30 >> 4 = 1, plus 1, which is 2.
     */
    private boolean hasNearbyEnemyVehicles() {
        double scanRadius = behavior == SoldierBehavior.AGGRESSIVE ? 30.0 : 20.0;
        double scanRadiusSq = scanRadius * scanRadius;
        if (level() instanceof ServerLevel serverLevel) {
            ChunkPos center = new ChunkPos(blockPosition());
            int chunkR = ((int) scanRadius >> 4) + 1;
            for (Entity entity : MilitaryEntityRegistry.getInstance()
                    .getEntitiesInChunkRadius(serverLevel, center, chunkR)) {
                if (!(entity instanceof VehicleEntity)) {
                    continue;
                }
                if (distanceToSqr(entity) > scanRadiusSq) {
                    continue;
                }
                if (CombatTargetingUtil.canProjectileDamage(this, entity)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when a STAR_THROWER is held or carried and either that gun is loaded or the
     * inventory holds ammo of the literal type named here. Only the first carried one is examined.
     */
    private boolean hasPanzerfaustWithAmmo() {
        if (this.getMainHandItem().getItem() instanceof GunItem gun && gun.getGunType() == GunType.STAR_THROWER) {
            int ammo = GunDataHelper.getAmmoCount(this.getMainHandItem());
            if (ammo > 0 || findAmmoInInventory("rocket") >= 0) {
                return true;
            }
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.getItem() instanceof GunItem gun && gun.getGunType() == GunType.STAR_THROWER) {
                return findAmmoInInventory("rocket") >= 0 || GunDataHelper.getAmmoCount(stack) > 0;
            }
        }
        return false;
    }

    /**
     * The lowest score wins, starting from squared distance. Bonuses: -1000 if the mob targets
     * this soldier; -200 below 30% health or -100 below 50%; -500 if it targets a soldier of the
     * same group and owner. A mob 10 blocks away (100) at 40% health targeting this soldier scores
     * 100 - 1000 - 100 = -1000.
     */
    protected void selectTacticalTarget() {
        if (nearbyThreats.isEmpty()) return;
        boolean hasRocket = hasPanzerfaustWithAmmo();
        LivingEntity bestTarget = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity threat : nearbyThreats) {
            if (!threat.isAlive()) continue;
            double distance = this.distanceToSqr(threat);
            double score = distance;
            if (threat instanceof net.minecraft.world.entity.Mob mob && mob.getTarget() == this) {
                score -= 1000; // Big bonus for targeting us
            }
            float healthPercent = threat.getHealth() / threat.getMaxHealth();
            if (healthPercent < 0.3) {
                score -= 200; // Finish off wounded enemies
            } else if (healthPercent < 0.5) {
                score -= 100;
            }
            if (isInGroup() && threat instanceof net.minecraft.world.entity.Mob mob) {
                var mobTarget = mob.getTarget();
                if (mobTarget instanceof BaseSoldierEntity otherSoldier) {
                    if (getGroupName().equals(otherSoldier.getGroupName()) && 
                        Objects.equals(getOwnerUUID(), otherSoldier.getOwnerUUID())) {
                        score -= 500;
                    }
                }
            }
            if (score < bestScore) {
                bestScore = score;
                bestTarget = threat;
            }
        }
        if (bestTarget != null) {
            setTarget(bestTarget);
        }
    }

    /**
     * Takes the last attacker of the first group member within 10 blocks (100 squared) whose
     * attacker is alive, valid and within 20 blocks (400 squared) of this soldier.
     */
    protected void defendGroupMember() {
        if (!isInGroup()) return;
        if (level() instanceof ServerLevel serverLevel) {
            List<BaseSoldierEntity> groupMembers = SoldierGroupManager.getSoldiersInGroup(
                serverLevel, getOwnerUUID(), getGroupName()
            );
            for (BaseSoldierEntity member : groupMembers) {
                if (member == this) continue;
                LivingEntity attacker = member.getLastHurtByMob();
                if (attacker != null && attacker.isAlive() && canAttackTarget(attacker)) {
                    double distToAttacker = distanceToSqr(attacker);
                    double distToMember = distanceToSqr(member);
                    if (distToMember < 100 && distToAttacker < 400) {
                        setTarget(attacker);
                        return;
                    }
                }
            }
            return;
        }
    }

    /**
     * Uses a smart route when the height difference is 3 or more, or when exactly one of start and
     * target is under cover. A move from y 64 to y 66 with open sky at both ends uses plain
     * navigation.
     */
    protected boolean shouldUseSmartNavigation(BlockPos target) {
        BlockPos current = blockPosition();
        int yDiff = Math.abs(target.getY() - current.getY());
        if (yDiff >= 3) {
            return true;
        }
        if (isInsideBuilding(current) && !isInsideBuilding(target)) {
            return true;
        }
        if (!isInsideBuilding(current) && isInsideBuilding(target)) {
            return true;
        }
        return false;
    }
    
    /**
     * Treats a position as indoors when any of the 8 blocks above it has a sturdy bottom face. A
     * solid overhang therefore counts too, and open sky or cover more than 8 blocks up does not.
     */
    protected boolean isInsideBuilding(BlockPos pos) {
        for (int y = 1; y <= 8; y++) {
            net.minecraft.world.level.block.state.BlockState above = level().getBlockState(pos.above(y));
            if (above.isFaceSturdy(level(), pos.above(y), net.minecraft.core.Direction.DOWN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts ticks spent on one block while a vanilla path is active; obstacle clearing or
     * collision resolution resets the count. After 40 ticks, each of up to 5 retries hands the
     * path to smart navigation when indoors or 2+ blocks below or above the target, and otherwise
     * reroutes. Once retries run out it makes one more smart attempt unless one is already in use,
     * and otherwise stops all navigation.
     */
    protected void handleStuckDetection() {
        if (NavigationObstacleClearer.isClearing(this) || EntityCollisionSystem.getInstance().isEntityInCollisionResolution(this.getId())) {
            stuckTicks = 0;
            lastStuckCheckPos = blockPosition();
            return;
        }
        var nav = getNavigation();
        if (nav.isDone() || nav.getPath() == null) {
            stuckTicks = 0;
            pathRetryCount = 0;
            lastStuckCheckPos = null;
            return;
        }
        BlockPos currentPos = blockPosition();
        if (lastStuckCheckPos == null) {
            lastStuckCheckPos = currentPos;
            stuckTicks = 0;
            return;
        }
        if (currentPos.equals(lastStuckCheckPos)) {
            stuckTicks++;
        } else {
            stuckTicks = 0;
            pathRetryCount = 0;
            lastStuckCheckPos = currentPos;
        }
        if (stuckTicks >= STUCK_THRESHOLD) {
            if (pathRetryCount < MAX_PATH_RETRIES) {
                var path = nav.getPath();
                if (path != null && path.getTarget() != null) {
                    BlockPos target = path.getTarget();
                    if (isInsideBuilding(currentPos) || Math.abs(target.getY() - currentPos.getY()) >= 2) {
                        nav.stop();
                        smartNavigateTo(target);
                        pathRetryCount++;
                        stuckTicks = 0;
                        return;
                    }
                }
                tryFindAlternativeRoute();
                pathRetryCount++;
                stuckTicks = 0;
            } else {
                var path = nav.getPath();
                if (path != null && path.getTarget() != null && !usingSmartNav) {
                    smartNavigateTo(path.getTarget());
                    stuckTicks = 0;
                    pathRetryCount = 0;
                } else {
                    nav.stop();
                    stopSmartNavigation();
                    stuckTicks = 0;
                    pathRetryCount = 0;
                }
            }
        }
    }

    protected void tryFindAlternativeRoute() {
        AlternativeWaypointFinder.reroute(this, 1.0);
    }

    /**
     * A standing guard walks back when more than 1.5 blocks away and stops once inside. A
     * wandering guard is only sent back beyond guardWanderRadius. A chat wait lapses after 600
     * ticks (30 seconds), and speech is considered once more than 200 ticks have passed since the
     * last line.
     */
    private void tickGuard() {
        if (guardStanding) {
            if (!blockPosition().closerThan(guardPos, 1.5)) {
                if (getNavigation().isDone()) {
                    NavigationCommandRouter.moveToAnchor(this, guardPos, 1.0);
                }
            } else {
                getNavigation().stop();
            }
        } else {
            double dist = blockPosition().distSqr(guardPos);
            if (dist > guardWanderRadius * guardWanderRadius) {
                NavigationCommandRouter.moveToAnchor(this, guardPos, 1.0);
            }
        }

        if (awaitingChatFrom != null) {
            if (tickCount - awaitingChatTick > 600) {
                awaitingChatFrom = null;
                awaitingChatTick = 0;
            }
        }

        if (!guardMessage.isEmpty() && tickCount - lastGuardSpeakTick > 200) {
            tickGuardTTS();
        }
    }

    /**
     * Finds the nearest player within guardTtsRadius. Within 3 blocks (9 squared) it speaks unless
     * it is already waiting on that player, and in chat mode it begins waiting. Farther away it
     * walks toward the player. Because lastGuardSpeakTick only advances when it speaks, an
     * approaching player is re-checked every tick.
     */
    private void tickGuardTTS() {
        if (level() instanceof ServerLevel serverLevel) {
            double guardTtsRadiusSq = guardTtsRadius * guardTtsRadius;
            List<ServerPlayer> nearbyPlayers = new ArrayList<>();
            for (ServerPlayer nearbyPlayer : serverLevel.players()) {
                if (this.distanceToSqr(nearbyPlayer) <= guardTtsRadiusSq) {
                    nearbyPlayers.add(nearbyPlayer);
                }
            }

            if (nearbyPlayers.isEmpty()) return;

            ServerPlayer nearest = null;
            double nearestDist = Double.MAX_VALUE;
            for (ServerPlayer player : nearbyPlayers) {
                double d = this.distanceToSqr(player);
                if (d < nearestDist) {
                    nearestDist = d;
                    nearest = player;
                }
            }

            if (nearest == null) return;

            if (nearestDist < 9.0) {
                if (awaitingChatFrom == null || !awaitingChatFrom.equals(nearest.getUUID())) {
                    String voice = guardVoice.isEmpty() ? null : guardVoice;
                    CitizenSpeechSystem.speak(this, getSoldierName(), guardMessage, voice, nearest);
                    lastGuardSpeakTick = tickCount;

                    if (guardChatMode) {
                        awaitingChatFrom = nearest.getUUID();
                        awaitingChatTick = tickCount;
                    }
                }
            } else {
                if (getNavigation().isDone()) {
                    NavigationCommandRouter.moveToEntity(this, nearest, 1.1);
                }
            }
        }
    }

    /**
     * Acts only on the awaited player's reply, and clears the wait and any previous chat target
     * first. Matching is a case-insensitive substring test: words "pass, friend" match the message
     * "Hello Friend". The chosen branch may speak, press a block and mark the player as chat
     * target, which isValidSoldierTarget accepts even for allies.
     */
    public void handleGuardChatResponse(ServerPlayer player, String message) {
        if (!guardChatMode || awaitingChatFrom == null) return;
        if (!awaitingChatFrom.equals(player.getUUID())) return;

        awaitingChatFrom = null;
        awaitingChatTick = 0;
        guardChatTarget = null;

        boolean matched = false;
        if (!guardMatchWords.isEmpty()) {
            String msgLower = message.toLowerCase().trim();
            String[] words = guardMatchWords.split(",");
            for (String word : words) {
                String w = word.trim().toLowerCase();
                if (!w.isEmpty() && msgLower.contains(w)) {
                    matched = true;
                    break;
                }
            }
        }

        String voice = guardVoice.isEmpty() ? null : guardVoice;
        if (matched) {
            if (!guardMatchResponse.isEmpty()) {
                CitizenSpeechSystem.speak(this, getSoldierName(), guardMatchResponse, voice, player);
            }
            if (guardMatchBlockPos != null) {
                interactWithBlock(guardMatchBlockPos);
            }
            if (guardMatchAttack) {
                guardChatTarget = player.getUUID();
                setTarget(player);
            }
        } else {
            if (!guardNoMatchResponse.isEmpty()) {
                CitizenSpeechSystem.speak(this, getSoldierName(), guardNoMatchResponse, voice, player);
            }
            if (guardNoMatchBlockPos != null) {
                interactWithBlock(guardNoMatchBlockPos);
            }
            if (guardNoMatchAttack) {
                guardChatTarget = player.getUUID();
                setTarget(player);
            }
        }

        lastGuardSpeakTick = tickCount;
    }

    /**
     * Levers are toggled and buttons pressed, with neighbour updates so redstone reacts. The
     * button's scheduled tick 20 ticks later lets its own tick release it. Any other block is left
     * alone.
     */
    private void interactWithBlock(BlockPos targetBlock) {
        if (level() instanceof ServerLevel serverLevel) {
            net.minecraft.world.level.block.state.BlockState state = serverLevel.getBlockState(targetBlock);
            net.minecraft.world.level.block.Block block = state.getBlock();

            if (block instanceof net.minecraft.world.level.block.LeverBlock) {
                net.minecraft.world.level.block.state.BlockState newState = state.cycle(net.minecraft.world.level.block.LeverBlock.POWERED);
                serverLevel.setBlock(targetBlock, newState, 3);
                serverLevel.playSound(null, targetBlock, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3f, newState.getValue(net.minecraft.world.level.block.LeverBlock.POWERED) ? 0.6f : 0.5f);
                serverLevel.updateNeighborsAt(targetBlock, block);
                serverLevel.updateNeighborsAt(targetBlock.below(), block);
            } else if (block instanceof net.minecraft.world.level.block.ButtonBlock buttonBlock) {
                net.minecraft.world.level.block.state.BlockState newState = state.setValue(net.minecraft.world.level.block.ButtonBlock.POWERED, true);
                serverLevel.setBlock(targetBlock, newState, 3);
                serverLevel.playSound(null, targetBlock, SoundEvents.STONE_BUTTON_CLICK_ON, SoundSource.BLOCKS, 0.3f, 0.6f);
                serverLevel.updateNeighborsAt(targetBlock, block);
                serverLevel.scheduleTick(targetBlock, block, 20);
            }
        }
    }

    /**
     * Moves on to the next waypoint within 2 blocks, wrapping by modulo, so with 3 waypoints index
     * 2 goes to 0. A new path is issued only when navigation is idle, so a path in progress is
     * never replaced.
     */
    protected void tickPatrol() {
        if (patrolWaypoints.isEmpty()) {
            isPatrolling = false;
            return;
        }
        BlockPos currentWaypoint = patrolWaypoints.get(currentPatrolIndex);
        if (blockPosition().closerThan(currentWaypoint, 2.0)) {
            currentPatrolIndex = (currentPatrolIndex + 1) % patrolWaypoints.size();
            currentWaypoint = patrolWaypoints.get(currentPatrolIndex);
        }
        if (getNavigation().isDone()) {
            if (shouldUseSmartNavigation(currentWaypoint)) {
                smartNavigateTo(currentWaypoint);
            } else {
                NavigationCommandRouter.moveToExact(this, currentWaypoint, 0.9);
            }
        }
    }

    /**
     * False on the client or any non-server level, which keeps sleep logic server-only.
     */
    private boolean isNight() {
        return level() instanceof ServerLevel serverLevel && DayNightDetector.isNight(serverLevel);
    }

    private LivingEntity findNearestHostile(double radius) {
        return hostileTargetCache.findNearest(this, radius, tickCount);
    }

    /**
     * The home position is read from persistent data; 0 means no home and returns null.
     */
    private BlockPos findHomeFridge() {
        long homeL = getPersistentData().getLong("iv_home");
        if (homeL == 0) return null;
        BlockPos home = BlockPos.of(homeL);
        if (level() instanceof ServerLevel serverLevel) {
            FridgeRegistry fridgeRegistry = FridgeRegistry.get(serverLevel);
            return fridgeRegistry.getNearestLoadedFridge(serverLevel, home, 1);
        }
        return null;
    }

    /**
     * The chunk radius is max(1, (radius >> 4) + 1), so a radius of 20 searches 2 chunks around
     * the soldier.
     */
    private BlockPos findNearestFridge(int radius) {
        if (level() instanceof ServerLevel serverLevel) {
            FridgeRegistry fridgeRegistry = FridgeRegistry.get(serverLevel);
            int chunkRadius = Math.max(1, (radius >> 4) + 1);
            return fridgeRegistry.getNearestLoadedFridge(serverLevel, blockPosition(), chunkRadius);
        }
        return null;
    }

    /**
     * Checks that the chunk is loaded before reading the block entity, so the check does not force
     * a chunk load.
     */
    private boolean isFridgeValid(BlockPos pos) {
        if (pos == null || !level().hasChunkAt(pos)) {
            return false;
        }
        BlockEntity be = level().getBlockEntity(pos);
        return be instanceof FridgeBlockEntity;
    }

    /**
     * Stores an immutable copy, and a null position switches to following. Navigation is stopped
     * only when the rally actually changes, so repeating an order to the same spot does not
     * interrupt walking.
     */
    public void setRally(BlockPos pos) {
        BlockPos newRally = pos == null ? null : pos.immutable();
        boolean changed = !Objects.equals(rally, newRally);
        this.rally = newRally;
        this.followPlayer = (pos == null);
        this.groupFormationTarget = null;
        if (changed) {
            getNavigation().stop();
            stopSmartNavigation();
        }
    }

    public BlockPos getRallyPos() {
        return this.rally;
    }

    public void toggleFollow() {
        setFollowPlayer(!followPlayer);
    }

    public boolean isFollowing() {
        return followPlayer;
    }

    /**
     * Turning following on cancels every other mode. Turning it off with no other mode active
     * parks the soldier at its current block, so it holds there instead of strolling.
     */
    public void setFollowPlayer(boolean follow) {
        this.followPlayer = follow;
        this.groupFormationTarget = null;
        if (follow) {
            underCommand = false;
            rally = null;
            holdPosition = false;
            isPatrolling = false;
            isGuarding = false;
            stopSmartNavigation();
        } else if (rally == null && !holdPosition && !isPatrolling && !isGuarding) {
            rally = blockPosition().immutable();
            getNavigation().stop();
            stopSmartNavigation();
        }
    }

    public void setBarracks(BlockPos pos) {
        this.barracksPos = pos == null ? null : pos.immutable();
    }

    public void toggleSleepOrder() {
        sleepOrder = !sleepOrder;
    }

    public void setSleepOrder(boolean sleep) {
        sleepOrder = sleep;
    }

    public boolean isSleepOrder() {
        return sleepOrder;
    }

    /**
     * On the server, when the owner actually changes and a group is set, membership moves from the
     * old owner's group to the new one's, and settings are seeded from this soldier.
     */
    public void setOwnerUUID(UUID uuid) {
        UUID oldOwner = this.ownerUUID;
        this.ownerUUID = uuid;
        String group = getGroupName();
        if (!level().isClientSide() && group != null && !group.isBlank()
                && !Objects.equals(oldOwner, uuid)) {
            SoldierGroupManager.remove(oldOwner, group, getId());
            SoldierGroupManager.add(uuid, group, getId());
            SoldierGroupManager.ensureSettingsFromSoldier(uuid, group, this);
        }
    }

    public UUID getOwnerUUID() {
        return this.ownerUUID;
    }

    /**
     * Writes the raid state into persistent data; without a target player nothing changes. The
     * lifetime is at least 1200 ticks, so 600 becomes 1200 and 3000 stays 3000. It forces
     * AGGRESSIVE, cancels sleep, hold and patrol, and rallies to the anchor if one is given, which
     * also turns following off.
     */
    public void configureAiEventRaidTarget(@Nullable UUID targetPlayerUuid, @Nullable BlockPos anchor, @Nullable String eventId, int lifetimeTicks, boolean ammoFree) {
        if (targetPlayerUuid == null) {
            return;
        }
        var data = getPersistentData();
        data.putBoolean(AI_EVENT_RAIDER_TAG, true);
        data.putUUID(AI_EVENT_TARGET_PLAYER_TAG, targetPlayerUuid);
        if (eventId != null && !eventId.isBlank()) {
            data.putString(AI_EVENT_ID_TAG, eventId);
        }
        if (anchor != null) {
            data.putLong(AI_EVENT_ANCHOR_TAG, anchor.asLong());
        }
        int ttl = Math.max(1200, lifetimeTicks);
        data.putLong(AI_EVENT_EXPIRES_TAG, level().getGameTime() + ttl);
        data.putBoolean(AI_EVENT_AMMO_FREE_TAG, ammoFree);

        this.behavior = SoldierBehavior.AGGRESSIVE;
        this.sleepOrder = false;
        this.holdPosition = false;
        this.isPatrolling = false;
        this.underCommand = true;
        BlockPos baseAnchor = anchor;
        if (baseAnchor != null) {
            setRally(baseAnchor);
        }
    }

    /**
     * Also expires the state lazily: on the server, once game time passes the stored expiry, every
     * raid key is removed. An expiry of 0, including a missing key, never expires.
     */
    public boolean isAiEventRaider() {
        var data = getPersistentData();
        if (!data.getBoolean(AI_EVENT_RAIDER_TAG) || !data.hasUUID(AI_EVENT_TARGET_PLAYER_TAG)) {
            return false;
        }
        long expires = data.getLong(AI_EVENT_EXPIRES_TAG);
        if (expires > 0L && !level().isClientSide && level().getGameTime() > expires) {
            clearAiEventRaidTarget();
            return false;
        }
        return true;
    }

    public boolean hasAiEventAmmoOverride() {
        return isAiEventRaider() && getPersistentData().getBoolean(AI_EVENT_AMMO_FREE_TAG);
    }

    @Nullable
    public UUID getAiEventTargetPlayerUuid() {
        var data = getPersistentData();
        return data.hasUUID(AI_EVENT_TARGET_PLAYER_TAG) ? data.getUUID(AI_EVENT_TARGET_PLAYER_TAG) : null;
    }

    /**
     * Active raiders only. Valid targets are the target player when not creative or spectating, or
     * any non-projectile entity whose owner from ownerUuidForAiEventTarget is that player.
     */
    public boolean canAttackAiEventTarget(@Nullable Entity target) {
        if (target == null || !target.isAlive() || !isAiEventRaider()) {
            return false;
        }
        if (target == this || target instanceof Projectile) {
            return false;
        }
        UUID targetPlayerUuid = getAiEventTargetPlayerUuid();
        if (targetPlayerUuid == null) {
            return false;
        }
        if (target instanceof Player player) {
            return !player.isCreative()
                    && !player.isSpectator()
                    && targetPlayerUuid.equals(player.getUUID());
        }
        UUID targetOwner = ownerUuidForAiEventTarget(target);
        return targetOwner != null && targetPlayerUuid.equals(targetOwner);
    }

    /**
     * Returns the owner for the owned entity kinds listed here and null for anything else, which
     * canAttackAiEventTarget then refuses.
     */
    @Nullable
    private UUID ownerUuidForAiEventTarget(Entity target) {
        if (target instanceof BaseSoldierEntity soldier) {
            return soldier.getOwnerUUID();
        }
        if (target instanceof BaseWorkerEntity worker) {
            return worker.getOwnerUUID();
        }
        if (target instanceof com.fenravan.iv.world.entity.vehicle.VehicleEntity vehicle) {
            return vehicle.getOwnerUUID();
        }
        if (target instanceof com.fenravan.iv.world.entity.SpyEntity spy) {
            return spy.getOwnerPlayerId();
        }
        if (target instanceof com.fenravan.iv.world.entity.CitizenEntity citizen) {
            return citizen.getOwnerUUID();
        }
        if (target instanceof com.fenravan.iv.world.entity.RentalCitizenEntity rental) {
            return rental.getOwnerUUID();
        }
        return null;
    }

    private void clearAiEventRaidTarget() {
        var data = getPersistentData();
        data.remove(AI_EVENT_RAIDER_TAG);
        data.remove(AI_EVENT_TARGET_PLAYER_TAG);
        data.remove(AI_EVENT_ID_TAG);
        data.remove(AI_EVENT_ANCHOR_TAG);
        data.remove(AI_EVENT_EXPIRES_TAG);
        data.remove(AI_EVENT_AMMO_FREE_TAG);
    }

    /**
     * Refreshes every 10 ticks, or when the current target is missing, dead or invalid. It sets
     * the choice through super.setTarget, bypassing the filter, and chases at speed 1.28 beyond 4
     * blocks (16 squared). With no candidate it heads for the target player if in this dimension,
     * else the anchor, once more than 6 blocks (36) away.
     */
    private void tickAiEventTargeting() {
        if (level().isClientSide || !isAiEventRaider()) {
            return;
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        UUID targetUuid = getAiEventTargetPlayerUuid();
        if (targetUuid == null) {
            return;
        }

        LivingEntity current = getTarget();
        boolean shouldRefresh = tickCount % 10 == 0
                || current == null
                || !current.isAlive()
                || !canAttackAiEventTarget(current);
        if (!shouldRefresh) {
            return;
        }

        ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(targetUuid);
        LivingEntity next = selectAiEventCombatTarget(serverLevel, player);
        if (next != null) {
            super.setTarget(next);
            this.commandedVehicleTarget = null;
            if (distanceToSqr(next) > 16.0 && (getNavigation().isDone() || tickCount % 10 == 0)) {
                NavigationCommandRouter.moveToEntity(this, next, 1.28);
            }
            return;
        }

        BlockPos anchor = getAiEventAnchor();
        if (player != null && player.level().dimension().equals(level().dimension())
                && !player.isCreative()
                && !player.isSpectator()) {
            anchor = player.blockPosition();
        }
        if (anchor != null && distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(anchor)) > 36.0 && (getNavigation().isDone() || tickCount % 20 == 0)) {
            NavigationCommandRouter.moveToAnchor(this, anchor, 1.18);
        }
    }

    /**
     * The lowest score wins: squared distance minus 10000 for players, 1800 for soldiers and 1200
     * for workers. A soldier 10 blocks away (-1700) beats a worker 5 blocks away (-1175), while
     * the target player 90 blocks away (8100 - 10000 = -1900) beats both. The target player is
     * seeded even outside the 48-block box.
     */
    @Nullable
    private LivingEntity selectAiEventCombatTarget(ServerLevel serverLevel, @Nullable ServerPlayer targetPlayer) {
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;

        if (targetPlayer != null
                && targetPlayer.level().dimension().equals(level().dimension())
                && !targetPlayer.isCreative()
                && !targetPlayer.isSpectator()) {
            best = targetPlayer;
            bestScore = distanceToSqr(targetPlayer) - 10_000.0;
        }

        AABB area = new AABB(blockPosition()).inflate(48.0);
        for (LivingEntity candidate : serverLevel.getEntitiesOfClass(LivingEntity.class, area, this::canAttackAiEventTarget)) {
            if (candidate == this || !candidate.isAlive()) {
                continue;
            }
            double score = distanceToSqr(candidate);
            if (candidate instanceof Player) {
                score -= 10_000.0;
            } else if (candidate instanceof BaseSoldierEntity) {
                score -= 1_800.0;
            } else if (candidate instanceof BaseWorkerEntity) {
                score -= 1_200.0;
            }
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Falls back to the rally when no anchor was stored, so a raid without an anchor still has
     * somewhere to return to.
     */
    @Nullable
    private BlockPos getAiEventAnchor() {
        var data = getPersistentData();
        if (data.contains(AI_EVENT_ANCHOR_TAG)) {
            return BlockPos.of(data.getLong(AI_EVENT_ANCHOR_TAG));
        }
        return rally;
    }

    public boolean isOwnedBy(UUID playerUUID) {
        return ownerUUID != null && ownerUUID.equals(playerUUID);
    }

    /**
     * A soldier hatched from a spawn egg without an owner is claimed by the nearest player within
     * 10 blocks, if there is one.
     */
    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(
            net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty,
            net.minecraft.world.entity.MobSpawnType spawnType,
            @Nullable net.minecraft.world.entity.SpawnGroupData spawnData) {
        net.minecraft.world.entity.SpawnGroupData result = super.finalizeSpawn(level, difficulty, spawnType, spawnData);
        if (spawnType == net.minecraft.world.entity.MobSpawnType.SPAWN_EGG && ownerUUID == null) {
            Player nearest = level.getNearestPlayer(BaseSoldierEntity.this, 10.0);
            if (nearest != null) {
                ownerUUID = nearest.getUUID();
            }
        }
        return result;
    }

    /**
     * Only a destroying removal, not a chunk unload, takes the soldier out of the registry, its
     * group and its barracks roster. The barracks is updated only if its chunk is loaded.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide() && reason.shouldDestroy()) {
            if (registeredInSoldierRegistry) {
                SoldierRegistry.getInstance().unregister(this);
                registeredInSoldierRegistry = false;
            }

            String group = getGroupName();
            if (group != null && !group.isBlank()) {
                SoldierGroupManager.remove(getOwnerUUID(), group, getId());
            }
            if (barracksPos != null && level().hasChunkAt(barracksPos)) {
                var be = level().getBlockEntity(barracksPos);
                if (be instanceof BarracksBlockEntity barracks) {
                    barracks.removeSoldier(getUUID());
                }
            }
        }
        super.remove(reason);
    }

    /**
     * Off-hand clicks go to vanilla. On the server the owner gets the soldier menu with the entity
     * id written to the buffer, while unowned or foreign soldiers show a message. The client
     * returns success so the hand swings.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return super.mobInteract(player, hand);
        }
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            if (getOwnerUUID() == null) {
                sp.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("§eThis soldier has no owner. Use a Commander's Whistle or recruit from a barracks to claim it."),
                        true
                );
                return InteractionResult.CONSUME;
            }
            if (!isOwnedBy(sp.getUUID())) {
                sp.displayClientMessage(
                        net.minecraft.network.chat.Component.literal("This soldier belongs to another player."),
                        true
                );
                return InteractionResult.CONSUME;
            }
            CompatUtil.openScreen(
                sp,
                this,
                buf -> buf.writeVarInt(this.getId())
            );
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("entity.intelligentvillagers.display.soldier");
    }

    /**
     * Read-only menu data with 11 indices. Radii are scaled by 100 or 10 to fit ints, so a
     * guardWanderRadius of 10.0 is sent as 100. set does nothing, so the menu cannot change the
     * soldier through this data.
     */
    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInventory, Player player) {
        ContainerData data = new ContainerData() {
            @Override
            public int get(int index) {
                return switch (index) {
                    case 0 -> underCommand ? 1 : 0;
                    case 1 -> followPlayer ? 1 : 0;
                    case 2 -> formation.ordinal();
                    case 3 -> (int) Math.round(circleRadius * 100.0);
                    case 4 -> (int) Math.round(lineSpacing * 100.0);
                    case 5 -> behavior.ordinal();
                    case 6 -> getHungerLevel();
                    case 7 -> isGuarding ? 1 : 0;
                    case 8 -> guardStanding ? 1 : 0;
                    case 9 -> (int) (guardWanderRadius * 10.0);
                    case 10 -> (int) (guardTtsRadius * 10.0);
                    default -> 0;
                };
            }
            @Override
            public void set(int index, int value) { /* ignore */ }
            @Override
            public int getCount() { return 11; }
        };
        return new com.fenravan.iv.world.inventory.SoldierMenu(id, playerInventory, this.getId(), data);
    }

    public FormationType getFormation() { return formation; }
    public void setFormation(FormationType newFormation) { if (newFormation != null) this.formation = newFormation; }
    public void cycleFormation() { this.formation = FormationType.next(this.formation); }

    /**
     * Null positions are ignored; an immutable copy is stored so later changes to a mutable
     * position passed in cannot move the waypoint.
     */
    public void patrolAdd(BlockPos pos) {
        if (pos == null) return;
        patrolWaypoints.add(pos.immutable());
    }

    /**
     * Also stops movement and, when no other mode is active, parks the soldier at its current
     * block.
     */
    public void patrolClear() {
        patrolWaypoints.clear();
        currentPatrolIndex = 0;
        isPatrolling = false;
        getNavigation().stop();
        stopSmartNavigation();
        if (!followPlayer && !holdPosition && !isGuarding) {
            rally = blockPosition().immutable();
        }
    }

    public void patrolToggle() { setPatrolling(!isPatrolling()); }

    /**
     * Starting is refused with an empty list. A start restarts at index 0 and cancels following,
     * holding and the rally. Stopping only clears the flag.
     */
    public void setPatrolling(boolean patrolling) {
        if (patrolling && patrolWaypoints.isEmpty()) {
            isPatrolling = false;
            return;
        }
        isPatrolling = patrolling;
        if (isPatrolling) {
            followPlayer = false;
            holdPosition = false;
            groupFormationTarget = null;
            rally = null;
            currentPatrolIndex = 0;
            getNavigation().stop();
            stopSmartNavigation();
        }
    }

    public boolean isPatrolling() {
        return isPatrolling && !patrolWaypoints.isEmpty();
    }

    public void toggleHold() { setHolding(!holdPosition); }

    /**
     * Holding keeps the current rally or sets one at the current block. Releasing changes nothing
     * else.
     */
    public void setHolding(boolean hold) {
        holdPosition = hold;
        if (holdPosition) {
            followPlayer = false;
            isPatrolling = false;
            groupFormationTarget = null;
            if (rally == null) rally = blockPosition();
        }
    }

    public boolean isHolding() { return holdPosition; }

    /**
     * Sends the soldier to pos as a command via setRally, clears the target through super so the
     * filter is not involved, and cancels the other modes. A null pos switches to following
     * through setRally.
     */
    public void setOrderTarget(BlockPos pos) {
        setRally(pos);
        groupFormationTarget = null;
        if (pos != null) {
            this.commandedVehicleTarget = null;
            super.setTarget(null);
            underCommand = true;
            followPlayer = false;
            holdPosition = false;
            isPatrolling = false;
        }
    }

    /**
     * Only the formation and the rally are applied from these arguments.
     */
    public void setCommand(FormationType f, int index, float yaw, BlockPos pos, boolean hold, UUID leader) {
        if (f != null) this.formation = f;
        setRally(pos);
    }

    /**
     * Clamps to 1–5, so 7 becomes 5, and then applies the level buffs.
     */
    public void setSoldierLevel(int lvl) {
        this.soldierLevel = Math.max(1, Math.min(5, lvl));
        SoldierBuffs.applyLevelBuffs(this, this.soldierLevel);
    }

    public int getSoldierLevel() { return soldierLevel; }

    public BlockPos getOrderTarget() { return rally; }

    public boolean isUnderCommand() { return underCommand; }
    public void toggleUnderCommand() { this.underCommand = !this.underCommand; }

    public double getCircleRadius() { return circleRadius; }
    public double getLineSpacing() { return lineSpacing; }

    public int getCircleRadiusHundredths() { return (int) Math.round(circleRadius * 100.0); }
    public int getLineSpacingHundredths() { return (int) Math.round(lineSpacing * 100.0); }

    /**
     * Converts hundredths to blocks with clamping: 250 gives 2.5 and 50 is raised to 1.0.
     */
    public void setCircleRadiusHundredths(int hundredths) {
        this.circleRadius = Math.max(1.0, Math.min(20.0, hundredths / 100.0));
    }

    /**
     * Converts hundredths to blocks with clamping: 150 gives 1.5 and 600 is lowered to 5.0.
     */
    public void setLineSpacingHundredths(int hundredths) {
        this.lineSpacing = Math.max(0.5, Math.min(5.0, hundredths / 100.0));
    }

    public BlockPos getGuardPos() { return guardPos; }
    public void setGuardPos(BlockPos pos) { this.guardPos = pos; }

    public boolean isGuarding() { return isGuarding; }

    /**
     * Starting clears the rally and the other modes. guardPos must be set separately, because tick
     * runs tickGuard only when it is non-null.
     */
    public void setGuarding(boolean guarding) {
        isGuarding = guarding;
        if (guarding) {
            followPlayer = false;
            holdPosition = false;
            isPatrolling = false;
            groupFormationTarget = null;
            rally = null;
            getNavigation().stop();
            stopSmartNavigation();
        }
    }

    public double getGuardWanderRadius() { return guardWanderRadius; }
    public void setGuardWanderRadius(double radius) { this.guardWanderRadius = radius; }

    public boolean isGuardStanding() { return guardStanding; }
    public void setGuardStanding(boolean standing) { this.guardStanding = standing; }

    public String getGuardMessage() { return guardMessage; }
    public void setGuardMessage(String message) { this.guardMessage = message != null ? message : ""; }
    public String getGuardVoice() { return guardVoice; }
    public void setGuardVoice(String voice) { this.guardVoice = voice != null ? voice : ""; }
    public double getGuardTtsRadius() { return guardTtsRadius; }
    public void setGuardTtsRadius(double radius) { this.guardTtsRadius = radius; }

    public boolean isGuardChatMode() { return guardChatMode; }
    public void setGuardChatMode(boolean chatMode) { this.guardChatMode = chatMode; }
    public String getGuardMatchWords() { return guardMatchWords; }
    public void setGuardMatchWords(String words) { this.guardMatchWords = words != null ? words : ""; }
    public String getGuardMatchResponse() { return guardMatchResponse; }
    public void setGuardMatchResponse(String response) { this.guardMatchResponse = response != null ? response : ""; }
    public String getGuardNoMatchResponse() { return guardNoMatchResponse; }
    public void setGuardNoMatchResponse(String response) { this.guardNoMatchResponse = response != null ? response : ""; }
    public BlockPos getGuardMatchBlockPos() { return guardMatchBlockPos; }
    public void setGuardMatchBlockPos(BlockPos pos) { this.guardMatchBlockPos = pos; }
    public BlockPos getGuardNoMatchBlockPos() { return guardNoMatchBlockPos; }
    public void setGuardNoMatchBlockPos(BlockPos pos) { this.guardNoMatchBlockPos = pos; }
    public boolean isGuardMatchAttack() { return guardMatchAttack; }
    public void setGuardMatchAttack(boolean attack) { this.guardMatchAttack = attack; }
    public boolean isGuardNoMatchAttack() { return guardNoMatchAttack; }
    public void setGuardNoMatchAttack(boolean attack) { this.guardNoMatchAttack = attack; }
    public UUID getAwaitingChatFrom() { return awaitingChatFrom; }
    public void setAwaitingChatFrom(UUID uuid) { this.awaitingChatFrom = uuid; }
    public int getAwaitingChatTick() { return awaitingChatTick; }
    public void setAwaitingChatTick(int tick) { this.awaitingChatTick = tick; }

    public SoldierBehavior getBehavior() { return behavior; }
    public void setBehavior(SoldierBehavior newBehavior) { if (newBehavior != null) this.behavior = newBehavior; }
    /**
     * Cycles PASSIVE, DEFENSIVE, AGGRESSIVE and back to PASSIVE using ordinal modulo 3.
     */
    public void toggleBehavior() { this.behavior = SoldierBehavior.values()[(behavior.ordinal() + 1) % SoldierBehavior.values().length]; }

    public String getGroupName() {
        return this.entityData.get(DATA_GROUP_NAME);
    }

    /**
     * A null name becomes empty, which means no group. On the server a real change moves the id
     * between groups and seeds the new group's settings from this soldier.
     */
    public void setGroupName(String name) {
        String oldName = getGroupName();
        String newName = name != null ? name : "";
        this.entityData.set(DATA_GROUP_NAME, newName);

        if (!level().isClientSide() && !Objects.equals(oldName, newName)) {
            SoldierGroupManager.reassign(getOwnerUUID(), oldName, newName, getId());
            SoldierGroupManager.ensureSettingsFromSoldier(getOwnerUUID(), newName, this);
        }
    }

    /**
     * Walks to water within 20 blocks and calls shower() when the order is given, alongside
     * starting the walk. Nothing happens if no water is found.
     */
    public void orderWash() {
        BlockPos waterPos = findNearestWater(20);
        if (waterPos != null) {
            NavigationCommandRouter.moveToInteraction(this, waterPos, 1.0);
            if (citizenNeeds != null) {
                citizenNeeds.shower();
            }
        }
    }

    /**
     * Feeds from the first food stack found and plays the eating sound; the stack is passed to
     * CitizenNeeds.feed as is.
     */
    public void orderEat() {
        if (citizenNeeds != null && inventory != null) {
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (!stack.isEmpty() && CitizenNeeds.isFood(stack)) {
                    citizenNeeds.feed(stack);
                    this.playSound(net.minecraft.sounds.SoundEvents.GENERIC_EAT, 1.0f, 1.0f);
                    break;
                }
            }
        }
    }

    /**
     * Scans ±radius horizontally and ±4 vertically, so a radius of 20 checks 41 × 9 × 41 = 15129
     * positions, skipping unloaded ones. Only water with air above counts, and the air block is
     * returned as the place to stand.
     */
    private BlockPos findNearestWater(int radius) {
        net.minecraft.world.level.Level level = level();
        if (level == null) return null;
        BlockPos soldierPos = blockPosition();
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = soldierPos.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;
                    if (level.getBlockState(checkPos).getBlock() == net.minecraft.world.level.block.Blocks.WATER) {
                        BlockPos standPos = checkPos.above();
                        if (level.getBlockState(standPos).isAir()) {
                            double dist = soldierPos.distSqr(standPos);
                            if (dist < nearestDist) {
                                nearestDist = dist;
                                nearest = standPos.immutable();
                            }
                        }
                    }
                }
            }
        }
        return nearest;
    }

    private static final net.minecraft.resources.ResourceLocation NEEDS_SPEED_MODIFIER_ID =
        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "needs_speed_debuff");

    /**
     * Removes the modifier and then re-adds it, so it never stacks. A multiplier of 0.7 becomes
     * -0.3 with ADD_MULTIPLIED_BASE, which is 30% below base speed; at 1 or above none is added.
     * The modifier is transient, so it is not saved.
     */
    private void applyNeedsSpeedModifier() {
        if (citizenNeeds == null) return;

        var speedAttr = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr == null) return;

        speedAttr.removeModifier(NEEDS_SPEED_MODIFIER_ID);

        float multiplier = citizenNeeds.getMovementMultiplier();
        if (multiplier < 1.0f) {
            double modifierValue = multiplier - 1.0;
            var modifier = new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                NEEDS_SPEED_MODIFIER_ID, modifierValue,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_MULTIPLIED_BASE
            );
            speedAttr.addTransientModifier(modifier);
        }
    }

    /**
     * The inventory is saved sparsely, as non-empty stacks with slot bytes. The name is written
     * through getSoldierName, which generates one if still empty. The chat wait and chat target
     * are not part of this tag.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.ownerUUID != null) tag.putUUID("OwnerUUID", this.ownerUUID);
        ListTag inventoryTag = new ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.putByte("Slot", (byte) i);
                inventoryTag.add(stack.save(this.registryAccess(), itemTag));
            }
        }
        tag.put("Inventory", inventoryTag);
        tag.putString("SoldierName", getSoldierName());
        tag.putString("GroupName", getGroupName());
        if (citizenNeeds != null) {
            CompoundTag needsTag = new CompoundTag();
            citizenNeeds.save(needsTag);
            tag.put("CitizenNeeds", needsTag);
        }
        tag.putString("Formation", formation.name());
        tag.putDouble("CircleRadius", circleRadius);
        tag.putDouble("LineSpacing", lineSpacing);
        tag.putBoolean("FollowPlayer", followPlayer);
        tag.putInt("BehaviorOrdinal", behavior.ordinal());
        tag.putBoolean("HoldPosition", holdPosition);
        tag.putBoolean("UnderCommand", underCommand);
        tag.putBoolean("IsPatrolling", isPatrolling);
        tag.putInt("CurrentPatrolIndex", currentPatrolIndex);
        tag.putInt("SoldierLevel", soldierLevel);
        tag.putBoolean("SleepOrder", sleepOrder);
        if (rally != null) tag.putLong("RallyPos", rally.asLong());
        if (barracksPos != null) tag.putLong("BarracksPos", barracksPos.asLong());
        ListTag waypointList = new ListTag();
        for (BlockPos wp : patrolWaypoints) {
            CompoundTag wpTag = new CompoundTag();
            wpTag.putInt("X", wp.getX());
            wpTag.putInt("Y", wp.getY());
            wpTag.putInt("Z", wp.getZ());
            waypointList.add(wpTag);
        }
        tag.put("PatrolWaypoints", waypointList);
        tag.putBoolean("IsGuarding", isGuarding);
        tag.putBoolean("GuardStanding", guardStanding);
        tag.putDouble("GuardWanderRadius", guardWanderRadius);
        tag.putDouble("GuardTtsRadius", guardTtsRadius);
        tag.putString("GuardMessage", guardMessage);
        tag.putString("GuardVoice", guardVoice);
        if (guardPos != null) tag.putLong("GuardPos", guardPos.asLong());
        tag.putBoolean("GuardChatMode", guardChatMode);
        tag.putString("GuardMatchWords", guardMatchWords);
        tag.putString("GuardMatchResponse", guardMatchResponse);
        tag.putString("GuardNoMatchResponse", guardNoMatchResponse);
        tag.putBoolean("GuardMatchAttack", guardMatchAttack);
        tag.putBoolean("GuardNoMatchAttack", guardNoMatchAttack);
        if (guardMatchBlockPos != null) tag.putLong("GuardMatchBlockPos", guardMatchBlockPos.asLong());
        if (guardNoMatchBlockPos != null) tag.putLong("GuardNoMatchBlockPos", guardNoMatchBlockPos.asLong());
    }

    /**
     * The owner is read before the group name, so the reassign inside setGroupName uses the right
     * owner. Radii go through the clamping setters, an unknown formation falls back to LINE and
     * the behavior ordinal is clamped. Group registration is repeated at the end so settings are
     * seeded from the fully loaded fields, and level buffs are applied only above level 1.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.hasUUID("OwnerUUID")) this.ownerUUID = tag.getUUID("OwnerUUID");
        if (tag.contains("SoldierName")) setSoldierName(tag.getString("SoldierName"));
        if (tag.contains("GroupName")) setGroupName(tag.getString("GroupName"));
        if (inventory == null) inventory = new SimpleContainer(27);
        // Type 9 is a list and 10 a compound. Slot bytes are read with & 0xFF and then
        // bounds-checked against the 27 slots.
        if (tag.contains("Inventory", 9)) {
            ListTag inventoryTag = tag.getList("Inventory", 10);
            for (int i = 0; i < inventoryTag.size(); i++) {
                CompoundTag itemTag = inventoryTag.getCompound(i);
                int slot = itemTag.getByte("Slot") & 0xFF;
                if (slot >= 0 && slot < inventory.getContainerSize()) {
                    inventory.setItem(slot, ItemStack.parse(this.registryAccess(), itemTag).orElse(ItemStack.EMPTY));
                }
            }
        }
        if (tag.contains("CitizenNeeds")) {
            if (citizenNeeds == null) {
                citizenNeeds = new CitizenNeeds();
            }
            citizenNeeds.load(tag.getCompound("CitizenNeeds"));
        }
        if (tag.contains("Formation")) {
            try { this.formation = FormationType.valueOf(tag.getString("Formation")); } catch (Exception e) { this.formation = FormationType.LINE; }
        }
        if (tag.contains("CircleRadius")) setCircleRadiusHundredths((int) Math.round(tag.getDouble("CircleRadius") * 100.0));
        if (tag.contains("LineSpacing")) setLineSpacingHundredths((int) Math.round(tag.getDouble("LineSpacing") * 100.0));
        if (tag.contains("FollowPlayer")) this.followPlayer = tag.getBoolean("FollowPlayer");
        if (tag.contains("BehaviorOrdinal")) {
            int idx = tag.getInt("BehaviorOrdinal");
            SoldierBehavior[] values = SoldierBehavior.values();
            this.behavior = values[Math.max(0, Math.min(idx, values.length - 1))];
        }
        if (tag.contains("HoldPosition")) this.holdPosition = tag.getBoolean("HoldPosition");
        if (tag.contains("UnderCommand")) this.underCommand = tag.getBoolean("UnderCommand");
        if (tag.contains("IsPatrolling")) this.isPatrolling = tag.getBoolean("IsPatrolling");
        if (tag.contains("CurrentPatrolIndex")) this.currentPatrolIndex = tag.getInt("CurrentPatrolIndex");
        if (tag.contains("SoldierLevel")) this.soldierLevel = tag.getInt("SoldierLevel");
        if (tag.contains("SleepOrder")) this.sleepOrder = tag.getBoolean("SleepOrder");
        if (tag.contains("RallyPos")) this.rally = BlockPos.of(tag.getLong("RallyPos"));
        if (tag.contains("BarracksPos")) this.barracksPos = BlockPos.of(tag.getLong("BarracksPos"));
        if (tag.contains("PatrolWaypoints")) {
            patrolWaypoints.clear();
            ListTag waypointList = tag.getList("PatrolWaypoints", 10);
            for (int i = 0; i < waypointList.size(); i++) {
                CompoundTag wpTag = waypointList.getCompound(i);
                patrolWaypoints.add(new BlockPos(wpTag.getInt("X"), wpTag.getInt("Y"), wpTag.getInt("Z")));
            }
        }
        if (tag.contains("IsGuarding")) this.isGuarding = tag.getBoolean("IsGuarding");
        if (tag.contains("GuardStanding")) this.guardStanding = tag.getBoolean("GuardStanding");
        if (tag.contains("GuardWanderRadius")) this.guardWanderRadius = tag.getDouble("GuardWanderRadius");
        if (tag.contains("GuardTtsRadius")) this.guardTtsRadius = tag.getDouble("GuardTtsRadius");
        if (tag.contains("GuardMessage")) this.guardMessage = tag.getString("GuardMessage");
        if (tag.contains("GuardVoice")) this.guardVoice = tag.getString("GuardVoice");
        if (tag.contains("GuardPos")) this.guardPos = BlockPos.of(tag.getLong("GuardPos"));
        if (tag.contains("GuardChatMode")) this.guardChatMode = tag.getBoolean("GuardChatMode");
        if (tag.contains("GuardMatchWords")) this.guardMatchWords = tag.getString("GuardMatchWords");
        if (tag.contains("GuardMatchResponse")) this.guardMatchResponse = tag.getString("GuardMatchResponse");
        if (tag.contains("GuardNoMatchResponse")) this.guardNoMatchResponse = tag.getString("GuardNoMatchResponse");
        if (tag.contains("GuardMatchAttack")) this.guardMatchAttack = tag.getBoolean("GuardMatchAttack");
        if (tag.contains("GuardNoMatchAttack")) this.guardNoMatchAttack = tag.getBoolean("GuardNoMatchAttack");
        if (tag.contains("GuardMatchBlockPos")) this.guardMatchBlockPos = BlockPos.of(tag.getLong("GuardMatchBlockPos"));
        if (tag.contains("GuardNoMatchBlockPos")) this.guardNoMatchBlockPos = BlockPos.of(tag.getLong("GuardNoMatchBlockPos"));
        String loadedGroup = getGroupName();
        if (loadedGroup != null && !loadedGroup.isBlank()) {
            SoldierGroupManager.add(getOwnerUUID(), loadedGroup, getId());
            SoldierGroupManager.ensureSettingsFromSoldier(getOwnerUUID(), loadedGroup, this);
        }
        if (soldierLevel > 1) SoldierBuffs.applyLevelBuffs(this, soldierLevel);
    }

    /**
     * Creates the 27-slot container if it is missing, so callers never receive null.
     */
    public SimpleContainer getInventory() {
        if (inventory == null) inventory = new SimpleContainer(27);
        return inventory;
    }
}
