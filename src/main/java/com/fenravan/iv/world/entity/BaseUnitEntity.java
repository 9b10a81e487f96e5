/*
 * Base for owned combat units that never despawn and give no experience: they walk through doors,
 * float in water, hunt monsters in view and fight back when hurt. A player switches the mode by
 * right-clicking with a compass, which sets a patrol around the current block, or a lead, which
 * toggles following and records that player as owner. Mode, owner and patrol point are saved with
 * the entity. Each server tick drives movement from the mode, while a once-a-minute upkeep check,
 * when enabled in config, takes bread from nearby containers and drops the unit to idle if it
 * cannot pay.
 */
package com.fenravan.iv.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public abstract class BaseUnitEntity extends PathfinderMob {
    /**
     * IDLE adds no movement in tick, leaving only the registered goals to move the unit.
     */
    public enum Mode { IDLE, FOLLOW, PATROL }
    protected Mode mode = Mode.IDLE;
    /**
     * Owner UUID, null until a lead sets it; while null, following and upkeep messages are
     * skipped.
     */
    protected java.util.UUID owner;
    /**
     * Centre of the patrol wander area; null until a compass sets it.
     */
    protected net.minecraft.core.BlockPos patrol;

    public void setOwner(java.util.UUID uuid) { this.owner = uuid; }
    public java.util.UUID getOwner() { return this.owner; }

    protected BaseUnitEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Marks the unit as persistent, so it is not despawned for being far from players.
        this.setPersistenceRequired();
        this.xpReward = 0;
    }

    public static AttributeSupplier.Builder baseAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 3.0)
                .add(Attributes.FOLLOW_RANGE, 24.0);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Door opening and passing let paths run through doors, which OpenDoorGoal then opens;
        // floating lets paths cross water, with FloatGoal keeping the unit afloat.
        GroundPathNavigation navigation = new GroundPathNavigation(this, level);
        navigation.setCanOpenDoors(true);
        navigation.setCanPassDoors(true);
        navigation.setCanFloat(true);
        return navigation;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag compound) {
        super.addAdditionalSaveData(compound);
        // Stored by enum name; readAdditionalSaveData maps a name that matches no constant to
        // IDLE.
        compound.putString("Mode", this.mode.name());
        if (this.owner != null) compound.putUUID("Owner", this.owner);
        if (this.patrol != null) compound.putLong("PatrolPos", this.patrol.asLong());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag compound) {
        super.readAdditionalSaveData(compound);
        if (compound.contains("Mode")) {
            // A missing Mode key leaves the current value, and an unrecognised name falls back to
            // IDLE instead of failing the load.
            try { this.mode = Mode.valueOf(compound.getString("Mode")); } catch (IllegalArgumentException e) { this.mode = Mode.IDLE; }
        }
        if (compound.hasUUID("Owner")) this.owner = compound.getUUID("Owner");
        if (compound.contains("PatrolPos")) this.patrol = net.minecraft.core.BlockPos.of(compound.getLong("PatrolPos"));
    }

    @Override
    protected void registerGoals() {
        // FloatGoal and OpenDoorGoal sit ahead of combat, so swimming and doors are handled first;
        // melee chases at 1.2 speed and keeps pursuing a target out of sight.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new OpenDoorGoal(this, true));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2, true));
        this.goalSelector.addGoal(3, new WaterAvoidingRandomStrollGoal(this, 1.0));
        this.goalSelector.addGoal(4, new LookAtPlayerGoal(this, net.minecraft.world.entity.player.Player.class, 8.0F));
        this.goalSelector.addGoal(5, new RandomLookAroundGoal(this));

        // Targets monsters in view first, then whatever last hurt the unit.
        this.targetSelector.addGoal(1, new NearestAttackableTargetGoal<>(this, Monster.class, true));
        this.targetSelector.addGoal(2, new HurtByTargetGoal(this));
    }

    public boolean canAttackType(EntityType<?> type) {
        // Players, villagers and wandering traders are reported as types it cannot attack; every
        // other type is allowed.
        return EntityType.PLAYER != type && EntityType.VILLAGER != type && EntityType.WANDERING_TRADER != type;
    }

    @Override
    public InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Compass sets the patrol point to the unit's current block on both sides. The client
        // returns early, only the server shows the action-bar message, and the compass is not used
        // up.
        if (stack.is(Items.COMPASS)) {
            this.patrol = this.blockPosition();
            this.mode = Mode.PATROL;
            if (this.level().isClientSide) return InteractionResult.sidedSuccess(true);
            player.displayClientMessage(Component.translatable("message.intelligentvillagers.unit.patrol_set"), true);
            return InteractionResult.CONSUME;
        }
        if (stack.is(Items.LEAD)) {
            this.owner = player.getUUID();
            // Lead toggles between FOLLOW and IDLE, so any other mode, such as PATROL, goes to
            // FOLLOW; the clicking player becomes owner even when the toggle lands on IDLE.
            this.mode = this.mode == Mode.FOLLOW ? Mode.IDLE : Mode.FOLLOW;
            if (this.level().isClientSide) return InteractionResult.sidedSuccess(true);
            player.displayClientMessage(Component.translatable(this.mode == Mode.FOLLOW ? "message.intelligentvillagers.unit.following" : "message.intelligentvillagers.unit.stay"), true);
            return InteractionResult.CONSUME;
        }
        // Any other held item falls through to the default mob interaction.
        return super.mobInteract(player, hand);
    }

    @Override
    public void tick() {
        super.tick();
        // Entretien : consommer du pain chaque minute depuis les coffres proches
        if (!this.level().isClientSide && com.fenravan.iv.config.ModConfig.COSTS.maintenanceEnabled.get()) {
            int perMin = com.fenravan.iv.config.ModConfig.COSTS.maintenanceBreadPerMinute.get();
            // 1200 ticks is one minute at 20 ticks per second; a rate of 0 or less turns upkeep
            // off.
            if (perMin > 0 && (this.tickCount % 1200) == 0) {
                int needed = perMin;
                // Looks 6 blocks out from the bounding box, and the loops cover every chunk the
                // box touches; for example, minX 30 to maxX 50 spans chunks 1 to 3.
                net.minecraft.world.phys.AABB aabb = this.getBoundingBox().inflate(6.0);
                boolean paid = false;
                for (int x = (int)Math.floor(aabb.minX) >> 4; x <= (int)Math.floor(aabb.maxX) >> 4; x++) {
                    for (int z = (int)Math.floor(aabb.minZ) >> 4; z <= (int)Math.floor(aabb.maxZ) >> 4; z++) {
                        // getChunkNow returns null for chunks that are not loaded, so the check
                        // never loads terrain.
                        net.minecraft.world.level.chunk.LevelChunk chunk = ((net.minecraft.server.level.ServerLevel)this.level()).getChunkSource().getChunkNow(x, z);
                        if (chunk == null) continue;
                        for (net.minecraft.world.level.block.entity.BlockEntity be : chunk.getBlockEntities().values()) {
                            net.minecraft.core.BlockPos bp = be.getBlockPos();
                            // Block positions are tested against the box widened by one more
                            // block.
                            if (bp.getX() >= aabb.minX - 1 && bp.getX() <= aabb.maxX + 1 &&
                                bp.getY() >= aabb.minY - 1 && bp.getY() <= aabb.maxY + 1 &&
                                bp.getZ() >= aabb.minZ - 1 && bp.getZ() <= aabb.maxZ + 1) {
                                if (be instanceof net.minecraft.world.Container cont) {
                                    // Takes bread slot by slot until the quota is met, and bread
                                    // already taken stays taken even if the total falls short.
                                    // With 3 needed, a chest holding 2 and another holding 1 pay
                                    // together.
                                    for (int i = 0; i < cont.getContainerSize() && needed > 0; i++) {
                                        ItemStack st = cont.getItem(i);
                                        if (st.is(Items.BREAD)) {
                                            int take = Math.min(st.getCount(), needed);
                                            st.shrink(take);
                                            cont.setChanged();
                                            needed -= take;
                                        }
                                    }
                                    // Only a container that finishes the quota sets paid, which
                                    // ends all three loops.
                                    if (needed <= 0) {
                                        paid = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (paid) break;
                    }
                    if (paid) break;
                }
                // Unpaid upkeep drops the unit to IDLE whatever mode it was in, and tells the
                // owner if they are online.
                if (!paid) {
                    this.mode = Mode.IDLE;
                    if (this.owner != null) {
                        net.minecraft.world.entity.player.Player sp = ((net.minecraft.server.level.ServerLevel)this.level()).getPlayerByUUID(this.owner);
                        if (sp != null) sp.displayClientMessage(Component.translatable("message.intelligentvillagers.unit.no_bread"), true);
                    }
                }
            }
        }
        if (!this.level().isClientSide) {
            // Following re-issues a move toward the owner at speed 1.2 on any tick the vanilla
            // navigation is done; an offline owner leaves the unit where it is.
            if (this.mode == Mode.FOLLOW && this.owner != null) {
                net.minecraft.world.entity.player.Player p = ((net.minecraft.server.level.ServerLevel)this.level()).getPlayerByUUID(this.owner);
                if (p != null && this.getNavigation().isDone()) {
                    com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToEntity(this, p, 1.2);
                }
            } else if (this.mode == Mode.PATROL && this.patrol != null && this.tickCount % 40 == 0) {
                if (this.getNavigation().isDone()) {
                    // Every 40 ticks, when navigation is idle, walks to a random point within 2
                    // blocks of the patrol point on X and Z, keeping its Y; nextInt(5) - 2 gives
                    // -2 to 2.
                    com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToDynamic(this, this.patrol.getX() + (this.level().random.nextInt(5) - 2), this.patrol.getY(), this.patrol.getZ() + (this.level().random.nextInt(5) - 2), 1.0);
                }
            }
        }
    }
}
