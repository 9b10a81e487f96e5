/*
 * A large hostile mob whose distinctive attack is a leaping ground slam. When its target is 4 to
 * 16 blocks away, an inner goal stops pathing, launches the warden upward and pulls it back down.
 * On landing it breaks a strip of blocks toward the target, turning each one into a flying debris
 * entity. A synced boolean carries the thrust state from the server-side goal to clients, where
 * aiStep counts animation ticks from it and emits flame particles.
 */
package com.fenravan.iv.world.entity.monster;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.projectile.FissureDebrisEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class HellWardenEntity extends Monster {
    /**
     * Set true by the goal's start and false by its stop on the server; clients read it through
     * isThrusting.
     */
    private static final EntityDataAccessor<Boolean> DATA_IS_THRUSTING = SynchedEntityData.defineId(HellWardenEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Client side only: grows by one each aiStep while the synced flag is set and drops back to
     * zero as soon as it is cleared.
     */
    public int thrustAnimationTick;

    public HellWardenEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
    }

    /**
     * Knockback resistance 1.0 is the attribute's full value. Follow range 64 lets it pick targets
     * far beyond the 16-block reach of the fissure attack.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 300.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D)
                .add(Attributes.ATTACK_DAMAGE, 15.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.FOLLOW_RANGE, 64.0D)
                .add(Attributes.STEP_HEIGHT, 1.0D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults to false, so a freshly spawned warden starts out not thrusting.
        builder.define(DATA_IS_THRUSTING, false);
    }

    public boolean isThrusting() {
        return this.entityData.get(DATA_IS_THRUSTING);
    }

    public void setThrusting(boolean thrusting) {
        this.entityData.set(DATA_IS_THRUSTING, thrusting);
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // Priority 1 beats melee at 2, and this goal holds the MOVE and LOOK flags, so at mid
        // range the slam wins over melee chasing.
        this.goalSelector.addGoal(1, new HellWardenFissureAttackGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.2D, false));
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 1.0D));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(8, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // The server runs only the base aiStep; the animation counter and particles are handled on
        // the client.
        if (this.level().isClientSide) {
            if (this.isThrusting()) {
                this.thrustAnimationTick++;
            } else {
                this.thrustAnimationTick = 0;
            }

            // On average one tick in three adds a motionless flame at a random point inside the
            // scaled bounding box.
            if (this.random.nextInt(3) == 0) {
                this.level().addParticle(ParticleTypes.FLAME,
                    this.getRandomX(1.0D), this.getRandomY(), this.getRandomZ(1.0D),
                    0.0D, 0.0D, 0.0D);
            }
        }
    }

    @Override
    protected EntityDimensions getDefaultDimensions(Pose pose) {
        // The bounding box is 2.5 times the entity type's base size in every pose.
        return super.getDefaultDimensions(pose).scale(2.5F);
    }

    /**
     * Inner Goal for the Hell Warden's fissure thrust attack.
     */
    class HellWardenFissureAttackGoal extends Goal {
        private final HellWardenEntity warden;
        /**
         * Ticks since start; drives the pull-down window, the landing check and the 60-tick
         * timeout.
         */
        private int attackTick;
        /**
         * Counted down in canUse rather than in tick, so it only falls on polls that pass the
         * live-target check.
         */
        private int cooldown;

        public HellWardenFissureAttackGoal(HellWardenEntity warden) {
            this.warden = warden;
            this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            LivingEntity target = this.warden.getTarget();
            if (target == null || !target.isAlive()) return false;

            if (this.cooldown > 0) {
                this.cooldown--;
                return false;
            }

            double dist = this.warden.distanceToSqr(target);
            // The distances are squared, so the band is 4 to 16 blocks; a target 10 blocks away
            // gives 100 and qualifies. While the goal runs, the default canContinueToUse re-runs
            // this method, so the goal also ends if the target dies or leaves the band.
            return dist > 16.0D && dist < 256.0D; // Mid-range attack
        }

        @Override
        public void start() {
            this.attackTick = 0;
            this.warden.setThrusting(true);
            // Clearing the path keeps navigation from steering the warden while it is airborne.
            this.warden.getNavigation().stop();
            this.warden.level().playSound(null, this.warden.blockPosition(), SoundEvents.WITHER_AMBIENT,
                SoundSource.HOSTILE, 1.0F, 0.5F);

            // Jump into the air to start the thrust
            this.warden.setDeltaMovement(this.warden.getDeltaMovement().add(0, 1.5, 0));
        }

        @Override
        public void stop() {
            this.warden.setThrusting(false);
            // Draws a cooldown of 100 to 199. This happens whether stop is reached by landing, by
            // timeout or by the goal selector ending the goal.
            this.cooldown = 100 + this.warden.random.nextInt(100);
        }

        @Override
        public void tick() {
            LivingEntity target = this.warden.getTarget();
            if (target != null) {
                this.warden.getLookControl().setLookAt(target, 30.0F, 30.0F);
            }

            // Before the increment the value is 0, so the first tick counts as tick 1.
            this.attackTick++;

            // Pull the warden back down toward the ground
            if (this.attackTick > 10 && this.attackTick < 30) {
                // From tick 11 to 29, each tick adds 0.2 downward until vertical speed reaches
                // -1.0, which caps how hard this pull accelerates the fall.
                if (this.warden.getDeltaMovement().y > -1.0) {
                    this.warden.setDeltaMovement(this.warden.getDeltaMovement().add(0, -0.2, 0));
                }
            }

            // Landing only counts after tick 15, so ground contact at takeoff does not trigger the
            // impact. Blocks are broken and debris spawned on the server only.
            if (this.attackTick > 15 && this.warden.onGround() && !this.warden.level().isClientSide) {
                // Impact! Spawn fissure in front
                if (target != null) {
                    this.performFissureAttack((ServerLevel) this.warden.level(), target);
                }
                // Clears the flag and sets the cooldown; the goal ends when the selector's next
                // canContinueToUse call re-runs canUse, which now fails on the cooldown.
                this.stop();
            } else if (this.attackTick >= 60) {
                this.stop();
            }
        }

        private void performFissureAttack(ServerLevel level, LivingEntity target) {
            // A full 3D unit vector, so a target above or below shortens the horizontal spacing of
            // the strip.
            Vec3 dir = target.position().subtract(this.warden.position()).normalize();
            // Taken from the warden's facing, not from dir, and used only to place the impact
            // sound.
            BlockPos startPos = this.warden.blockPosition().relative(Direction.fromYRot(this.warden.getYRot()), 2);

            level.playSound(null, startPos, SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 2.0F, 0.8F);

            // Fissure line of length 8 toward the target
            for (int i = 0; i < 8; i++) {
                // The line points sit 2 through 9 blocks from the warden along dir.
                Vec3 currentCenterPos = this.warden.position().add(dir.scale(i + 2));
                BlockPos centerBlock = BlockPos.containing(currentCenterPos);

                // Width of 4 across the line
                for (int x = -2; x <= 1; x++) {
                    // Two layers: the line's level and the one below
                    for (int y = -1; y <= 0; y++) {
                        // The offset runs along the horizontal perpendicular (-dir.z, dir.x),
                        // truncated to int. For dir (1,0,0) the columns land at z offsets -2 to 1.
                        // On a diagonal, both x = -1 and x = 0 truncate to the same block.
                        BlockPos targetPos = centerBlock.offset(
                            (int)(-dir.z * x),
                            y,
                            (int)(dir.x * x)
                        );

                        BlockState state = level.getBlockState(targetPos);
                        // A negative destroy speed marks an unbreakable block; air is skipped so
                        // no empty debris is spawned.
                        if (!state.isAir() && state.getDestroySpeed(level, targetPos) >= 0 && state.getBlock() != Blocks.BEDROCK) {
                            // Drops nothing. The state read above, before destruction, is what the
                            // debris displays.
                            level.destroyBlock(targetPos, false);
                            FissureDebrisEntity debris = new FissureDebrisEntity(ModEntities.FISSURE_DEBRIS.get(), level);
                            debris.setPos(targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5);
                            debris.setBlockState(state);

                            // Outward velocity based on position relative to the fissure line
                            Vec3 push = new Vec3(targetPos.getX() - currentCenterPos.x, 0, targetPos.getZ() - currentCenterPos.z).normalize().scale(0.5);
                            debris.setDeltaMovement(push.x, 0.4, push.z);
                            level.addFreshEntity(debris);
                        }
                    }
                }
            }
        }
    }
}
