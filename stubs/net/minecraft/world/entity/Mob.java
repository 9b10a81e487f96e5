// Stand-in for Minecraft's Mob: only what this mod calls; its AI step runs the goals, navigation and controls, moves it by its
// motion while gravity is off or lets it fall otherwise, and it is on the ground while its feet rest on a block that blocks motion;
// a lead used on one that can be leashed ties it to the player.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

public abstract class Mob extends LivingEntity {
    public final GoalSelector goalSelector = new GoalSelector();
    public final GoalSelector targetSelector = new GoalSelector();
    protected MoveControl moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;
    private boolean noAi;
    private boolean aggressive;
    private boolean canPickUpLoot;
    private Entity leashHolder;
    protected int xpReward;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.moveControl = new MoveControl(this);
        this.lookControl = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.navigation = createNavigation(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.isClientSide) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0);
    }

    protected void registerGoals() {}
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    @Override
    public void aiStep() {
        super.aiStep();
        if (!level().isClientSide && !isNoAi()) serverAiStep();
    }

    protected void serverAiStep() {
        updateOnGround();
        sensing.tick();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep();
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
        moveByMotion();
        updateOnGround();
    }

    /** Without gravity the mob moves by its motion; with it, off the ground and off a ladder, it falls onto the block below. */
    private void moveByMotion() {
        Vec3 motion = getDeltaMovement();
        if (isNoGravity()) {
            if (motion.lengthSqr() > 1.0E-8) setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        } else if (!onGround() && !onClimbable()) {
            double y = getY() - 0.4;
            boolean lands = level().getBlockState(BlockPos.containing(getX(), y, getZ())).blocksMotion();
            setPos(getX(), lands ? Math.floor(y) + 1.0 : y, getZ());
        }
    }

    /** Standing: the feet rest in or just above a block that blocks motion (no physics otherwise). */
    private void updateOnGround() {
        setOnGround(level().getBlockState(BlockPos.containing(getX(), getY() - 0.05, getZ())).blocksMotion());
    }

    protected void customServerAiStep() {}

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean noAi) { this.noAi = noAi; }
    public void setCanPickUpLoot(boolean canPickUpLoot) { this.canPickUpLoot = canPickUpLoot; }
    public int getMaxHeadXRot() { return 40; }

    /**
     * Both turn limits are ignored and the mob snaps straight to face the target's eyes, unlike
     * the game, which turns it step by step within those limits.
     */
    public void lookAt(Entity entity, float maxYRot, float maxXRot) {
        double dx = entity.getX() - getX(), dz = entity.getZ() - getZ();
        double dy = entity.getEyeY() - getEyeY();
        setYRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        setXRot((float) -(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
    }

    /**
     * Only the attack damage attribute is dealt, unlike the game, which also adds enchantment
     * damage, knockback and fire from the weapon.
     */
    public boolean doHurtTarget(Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        return target.hurt(damageSources().mobAttack(this), damage);
    }

    public boolean isWithinMeleeAttackRange(LivingEntity entity) {
        double reach = getBbWidth() * 2.0F * getBbWidth() * 2.0F + entity.getBbWidth();
        return distanceToSqr(entity) <= reach;
    }

    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean requiresCustomPersistence() { return false; }
    public boolean removeWhenFarAway(double distanceToClosestPlayer) { return true; }
    public boolean canBeLeashed() { return false; }
    public boolean isLeashed() { return leashHolder != null; }
    public Entity getLeashHolder() { return leashHolder; }
    public void setLeashedTo(Entity holder, boolean broadcast) { leashHolder = holder; }
    public void dropLeash(boolean broadcast, boolean dropItem) { leashHolder = null; }
    protected SoundEvent getAmbientSound() { return null; }

    /**
     * Returns the data untouched, unlike the game, which also adds a random follow range bonus and
     * may make the mob left-handed.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData spawnData) {
        return spawnData;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (held.is(Items.LEAD) && canBeLeashed() && !isLeashed()) {
            if (!level().isClientSide) {
                setLeashedTo(player, true);
                held.shrink(1);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return mobInteract(player, hand);
    }

    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putBoolean("PersistenceRequired", persistenceRequired);
        tag.putBoolean("NoAI", noAi);
        return super.saveWithoutId(tag);
    }

    @Override
    public void load(CompoundTag tag) {
        persistenceRequired = tag.getBoolean("PersistenceRequired");
        noAi = tag.getBoolean("NoAI");
        super.load(tag);
    }
}
