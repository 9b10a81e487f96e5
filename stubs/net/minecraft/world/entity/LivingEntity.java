// Stand-in for Minecraft's LivingEntity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Holds health, effects, equipment, item use and the swing and death timers in plain fields, and
 * tick drives them without the game's physics, sounds or network sync.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    public float yBodyRot, yBodyRotO;
    public float yHeadRot;
    public float xxa, yya, zza;
    public int hurtTime;
    private int deathTime;
    public boolean swinging;
    public int swingTime;
    protected boolean jumping;
    protected boolean dead;
    private float speed;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private InteractionHand usedItemHand = InteractionHand.MAIN_HAND;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.STEP_HEIGHT).add(Attributes.JUMP_STRENGTH);
    }

    @Override
    public void tick() {
        super.tick();
        aiStep();
        if (hurtTime > 0) hurtTime--;
        if (swinging && ++swingTime >= 6) {
            swinging = false;
            swingTime = 0;
        }
        if (isDeadOrDying() && ++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
        activeEffects.values().removeIf(e -> !e.tick());
        if (isUsingItem()) {
            // The held use ticks the item until its use duration has run out.
            useItem.getItem().onUseTick(level(), this, useItem, --useItemRemaining);
            if (useItemRemaining <= 0) stopUsingItem();
        }
    }

    public void aiStep() {}
    public void travel(Vec3 travelVector) {}
    public void jumpFromGround() { setDeltaMovement(getDeltaMovement().x, getAttributeValue(Attributes.JUMP_STRENGTH), getDeltaMovement().z); }
    public void setJumping(boolean jumping) { this.jumping = jumping; }
    public float getSpeed() { return speed; }
    public void setSpeed(float speed) { this.speed = speed; }
    public void setXxa(float xxa) { this.xxa = xxa; }
    public void setYya(float yya) { this.yya = yya; }
    public void setZza(float zza) { this.zza = zza; }
    public boolean onClimbable() { return level() != null && level().getBlockState(blockPosition()).is(net.minecraft.tags.BlockTags.CLIMBABLE); }
    public boolean isBaby() { return false; }
    public float getScale() { return 1.0F; }
    public boolean isSleeping() { return sleepingPos != null; }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void stopSleeping() { sleepingPos = null; setPose(Pose.STANDING); }

    @Override public float getYHeadRot() { return yHeadRot; }
    @Override public void setYHeadRot(float yHeadRot) { this.yHeadRot = yHeadRot; }
    @Override public void setYBodyRot(float yBodyRot) { this.yBodyRot = yBodyRot; }

    // health and damage
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public void heal(float amount) { if (getHealth() > 0.0F) setHealth(getHealth() + amount); }
    public boolean isDeadOrDying() { return getHealth() <= 0.0F; }
    @Override public boolean isAlive() { return !isRemoved() && getHealth() > 0.0F; }
    @Override public boolean isPickable() { return !isRemoved(); }

    /**
     * Unlike the game, the damage is taken in full: armor, absorption and the invulnerability
     * window after a hit are not applied, and no knockback or hurt sound follows.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        if (source.getEntity() instanceof LivingEntity attacker) setLastHurtByMob(attacker);
        hurtTime = 10;
        setHealth(getHealth() - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }
    public void die(DamageSource source) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof ServerLevel server) dropCustomDeathLoot(server, source, source.getEntity() instanceof net.minecraft.world.entity.player.Player);
    }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}
    protected void doPush(Entity entity) { entity.push(this); }
    @Override public void kill() { setHealth(0.0F); super.kill(); }
    /**
     * Knockback resistance is not applied here, unlike the game, which scales the strength by one
     * minus that attribute and skips the push when nothing is left.
     */
    public void knockback(double strength, double x, double z) {
        Vec3 d = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(getDeltaMovement().x / 2.0 - d.x, onGround() ? Math.min(0.4, getDeltaMovement().y / 2.0 + strength) : getDeltaMovement().y, getDeltaMovement().z / 2.0 - d.z);
    }
    protected SoundEvent getHurtSound(DamageSource source) { return null; }
    protected SoundEvent getDeathSound() { return null; }
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public void setLastHurtByMob(LivingEntity mob) { lastHurtByMob = mob; lastHurtByMobTimestamp = tickCount; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    /**
     * Only compares levels, unlike the game, which traces a ray between the two entities' eyes and
     * fails when a block is in the way.
     */
    public boolean hasLineOfSight(Entity entity) { return entity.level() == level(); }

    // attributes and effects
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }
    public boolean addEffect(MobEffectInstance effect) { return addEffect(effect, null); }
    /**
     * The source is ignored, and a new instance replaces an equal or weaker one whole, unlike the
     * game, which merges duration and amplifier into the existing instance.
     */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && old.getAmplifier() > effect.getAmplifier()) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    // equipment and hands
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public static EquipmentSlot getSlotForHand(InteractionHand hand) { return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND; }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    public boolean isHolding(net.minecraft.world.item.Item item) { return getMainHandItem().is(item) || getOffhandItem().is(item); }
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        return stack.getItem() instanceof ArmorItem armor ? armor.getEquipmentSlot() : EquipmentSlot.MAINHAND;
    }
    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; swingTime = 0; }
    public float getAttackAnim(float partialTick) { return swinging ? Math.min(1.0F, (swingTime + partialTick) / 6.0F) : 0.0F; }
    public ItemStack eat(Level level, ItemStack food) {
        if (food.getFoodProperties(this) != null) food.consume(1, this);
        return food;
    }
    public void startUsingItem(InteractionHand hand) { usedItemHand = hand; useItem = getItemInHand(hand); useItemRemaining = useItem.getUseDuration(this); }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public InteractionHand getUsedItemHand() { return usedItemHand; }

    @Override
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putFloat("Health", health);
        return super.saveWithoutId(tag);
    }

    @Override
    public void load(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
        super.load(tag);
    }
}
