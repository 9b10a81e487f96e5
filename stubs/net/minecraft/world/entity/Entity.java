// Stand-in for Minecraft's Entity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public abstract class Entity implements SyncedDataHolder {
    protected static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo, yo, zo;
    public double xOld, yOld, zOld;
    public int tickCount;
    public int invulnerableTime;
    public float fallDistance;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean noPhysics;
    public boolean noCulling;
    public boolean hasImpulse;
    public boolean blocksBuilding;
    public boolean hurtMarked;
    private boolean onGround;
    private boolean noGravity;
    private boolean invisible;
    private boolean invulnerable;
    private boolean shiftKeyDown;
    private boolean customNameVisible;
    private Component customName;
    private Pose pose = Pose.STANDING;
    private EntityDimensions dimensions;
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions();
        // Only the subclass's entries go into the builder; Minecraft defines base entries such as
        // shared flags, air supply, custom name and pose first, so here those live in plain fields
        // and are never synced.
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}
    protected void addAdditionalSaveData(CompoundTag tag) {}
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}

    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public EntityType<?> getType() { return type; }
    public SynchedEntityData getEntityData() { return entityData; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public RandomSource getRandom() { return random; }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public MinecraftServer getServer() { return level.getServer(); }
    public void sendSystemMessage(Component message) {}
    public DamageSources damageSources() { return level.damageSources(); }

    public void tick() { baseTick(); }
    /**
     * Only rolls the old position and rotation forward and counts tickCount; Minecraft's fire,
     * fluid, portal and out-of-world checks do not run here.
     */
    public void baseTick() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
        tickCount++;
    }
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    // position and movement
    public Vec3 position() { return position; }
    public double getX() { return position.x; }
    public double getY() { return position.y; }
    public double getZ() { return position.z; }
    public double getX(double scale) { return position.x + getBbWidth() * scale; }
    public double getY(double scale) { return position.y + getBbHeight() * scale; }
    public double getZ(double scale) { return position.z + getBbWidth() * scale; }
    public double getRandomX(double scale) { return getX((2.0 * random.nextDouble() - 1.0) * scale); }
    public double getRandomY() { return getY(random.nextDouble()); }
    public double getRandomZ(double scale) { return getZ((2.0 * random.nextDouble() - 1.0) * scale); }
    public int getBlockX() { return blockPosition.getX(); }
    public int getBlockY() { return blockPosition.getY(); }
    public int getBlockZ() { return blockPosition.getZ(); }
    public BlockPos blockPosition() { return blockPosition; }
    public ChunkPos chunkPosition() { return new ChunkPos(blockPosition); }
    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        blockPosition = BlockPos.containing(x, y, z);
        setBoundingBox(makeBoundingBox());
    }
    public void setPos(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z) { setPos(x, y, z); setOldPosAndRot(); }
    public void moveTo(Vec3 pos) { moveTo(pos.x, pos.y, pos.z); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setYRot(yRot); setXRot(xRot); moveTo(x, y, z);
    }
    public void moveTo(BlockPos pos, float yRot, float xRot) { moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void absMoveTo(double x, double y, double z, float yRot, float xRot) { moveTo(x, y, z, yRot, xRot); }
    public void absMoveTo(double x, double y, double z) { setPos(x, y, z); }
    public void teleportTo(double x, double y, double z) { moveTo(x, y, z); }
    /**
     * Across levels this stub adds the same object to the new level; Minecraft instead builds a
     * new entity there from this one and removes this one.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        if (level != this.level) {
            this.level = level;
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }
    public void setOldPosAndRot() {
        xo = xOld = getX(); yo = yOld = getY(); zo = zOld = getZ();
        yRotO = yRot; xRotO = xRot;
    }
    /** Moves by the motion as far as the blocks' collision boxes let it (Y first, then the larger horizontal axis). */
    public void move(MoverType type, Vec3 movement) {
        if (noPhysics || movement.lengthSqr() == 0.0) {
            setPos(getX() + movement.x, getY() + movement.y, getZ() + movement.z);
            return;
        }
        // Unlike Minecraft, only block shapes count here: no entity or world-border boxes, no
        // step-up, and fallDistance, stuck-in-block slowdown and landing effects stay untouched.
        List<AABB> boxes = new ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape shape : level.getBlockCollisions(this, bb.expandTowards(movement))) boxes.addAll(shape.toAabbs());
        AABB box = bb;
        double dy = collideAxis(boxes, box, 1, movement.y);
        box = box.move(0, dy, 0);
        boolean zFirst = Math.abs(movement.x) < Math.abs(movement.z);
        double dx = 0, dz = 0;
        if (zFirst) { dz = collideAxis(boxes, box, 2, movement.z); box = box.move(0, 0, dz); }
        dx = collideAxis(boxes, box, 0, movement.x);
        box = box.move(dx, 0, 0);
        if (!zFirst) dz = collideAxis(boxes, box, 2, movement.z);
        setPos(getX() + dx, getY() + dy, getZ() + dz);
        boolean xHit = !Mth.equal(movement.x, dx), zHit = !Mth.equal(movement.z, dz);
        horizontalCollision = xHit || zHit;
        verticalCollision = movement.y != dy;
        setOnGround(verticalCollision && movement.y < 0.0);
        if (horizontalCollision) setDeltaMovement(xHit ? 0.0 : deltaMovement.x, deltaMovement.y, zHit ? 0.0 : deltaMovement.z);
        if (verticalCollision) setDeltaMovement(deltaMovement.x, 0.0, deltaMovement.z);
    }

    /** How far the box may go along the axis (0 x, 1 y, 2 z) before it meets one of the boxes. */
    private static double collideAxis(List<AABB> boxes, AABB box, int axis, double offset) {
        for (AABB b : boxes) {
            if (Math.abs(offset) < 1.0E-7) return 0.0;
            boolean overlaps = (axis == 0 || (b.maxX > box.minX + 1.0E-7 && b.minX < box.maxX - 1.0E-7))
                    && (axis == 1 || (b.maxY > box.minY + 1.0E-7 && b.minY < box.maxY - 1.0E-7))
                    && (axis == 2 || (b.maxZ > box.minZ + 1.0E-7 && b.minZ < box.maxZ - 1.0E-7));
            if (!overlaps) continue;
            double bMin = axis == 0 ? b.minX : axis == 1 ? b.minY : b.minZ, bMax = axis == 0 ? b.maxX : axis == 1 ? b.maxY : b.maxZ;
            double min = axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ, max = axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
            if (offset > 0.0 && bMin >= max - 1.0E-7) offset = Math.min(offset, bMin - max);
            else if (offset < 0.0 && bMax <= min + 1.0E-7) offset = Math.max(offset, bMax - min);
        }
        return offset;
    }
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }
    public void push(double x, double y, double z) { setDeltaMovement(deltaMovement.add(x, y, z)); }
    /**
     * Empty here; Minecraft pushes two overlapping entities apart unless they ride the same
     * vehicle or either has noPhysics.
     */
    public void push(Entity entity) {}
    public boolean isPushable() { return false; }
    public boolean isPickable() { return false; }
    public boolean canBeCollidedWith() { return false; }
    public boolean canCollideWith(Entity entity) { return entity.canBeCollidedWith() && !isPassengerOfSameVehicle(entity); }
    public float getPickRadius() { return 0.0F; }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    protected double getDefaultGravity() { return 0.0; }
    public float maxUpStep() { return 0.0F; }
    /**
     * These fluid queries always report none here; Minecraft answers from the fluid state its
     * per-tick checks store.
     */
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isInWaterOrBubble() { return isInWater(); }
    public boolean isInLiquid() { return isInWater() || isInLava(); }
    public double getFluidHeight(TagKey<Fluid> fluid) { return 0.0; }
    public boolean isSwimming() { return false; }
    public boolean isControlledByLocalInstance() { return false; }

    // rotation
    public float getYRot() { return yRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public float getXRot() { return xRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    protected void setRot(float yRot, float xRot) { setYRot(yRot % 360.0F); setXRot(xRot % 360.0F); }
    public float getYHeadRot() { return 0.0F; }
    public void setYHeadRot(float yHeadRot) {}
    public void setYBodyRot(float yBodyRot) {}
    public float getViewYRot(float partialTick) { return partialTick == 1.0F ? yRot : Mth.lerp(partialTick, yRotO, yRot); }
    public float getViewXRot(float partialTick) { return partialTick == 1.0F ? xRot : Mth.lerp(partialTick, xRotO, xRot); }
    public Direction getDirection() { return Direction.fromYRot(yRot); }
    public Vec3 getLookAngle() { return getViewVector(1.0F); }
    public Vec3 getViewVector(float partialTick) { return Vec3.directionFromRotation(getViewXRot(partialTick), getViewYRot(partialTick)); }

    public HitResult pick(double distance, float partialTick, boolean hitFluids) {
        Vec3 from = getEyePosition(partialTick);
        Vec3 to = from.add(getViewVector(partialTick).scale(distance));
        return level.clip(new ClipContext(from, to, ClipContext.Block.OUTLINE,
                hitFluids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, this));
    }

    // size
    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    protected AABB makeBoundingBox() { return dimensions.makeBoundingBox(position); }
    public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
    public EntityDimensions getDimensions(Pose pose) { return getDefaultDimensions(pose); }
    protected EntityDimensions getDefaultDimensions(Pose pose) { return type == null ? EntityDimensions.scalable(0.6F, 1.8F) : type.getDimensions(); }
    public void refreshDimensions() {
        dimensions = getDimensions(pose);
        setBoundingBox(makeBoundingBox());
    }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return getY() + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(getX(), getEyeY(), getZ()); }
    public Vec3 getEyePosition(float partialTick) {
        return new Vec3(Mth.lerp(partialTick, xo, getX()), Mth.lerp(partialTick, yo, getY()) + getEyeHeight(), Mth.lerp(partialTick, zo, getZ()));
    }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) {
        this.pose = pose;
        refreshDimensions();
    }
    /**
     * Always true here; Minecraft's shouldRenderAtSqrDistance culls beyond a distance scaled from
     * the bounding box size and the view scale.
     */
    public boolean shouldRenderAtSqrDistance(double distance) { return true; }
    public boolean shouldRender(double x, double y, double z) { return true; }

    // distances
    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(Vec3 pos) { return distanceToSqr(pos.x, pos.y, pos.z); }
    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x, dy = getY() - y, dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }
    public boolean closerThan(Entity other, double distance) { return distanceToSqr(other) < distance * distance; }

    // state
    public boolean isAlive() { return !isRemoved(); }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        boolean leaving = removalReason == null && level != null && level.getEntity(getId()) == this;
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        // Every reason stops riding here; Minecraft calls stopRiding in setRemoved only when the
        // reason's shouldDestroy is true.
        stopRiding();
        onRemovedFromLevel();
        if (leaving) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent(this, level));
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }
    public void onAddedToLevel() {}
    public void onRemovedFromLevel() {}
    public boolean hurt(DamageSource source, float amount) { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Ignores the source here; Minecraft checks it too, so damage tagged to bypass invulnerability
     * still hurts an invulnerable entity.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved() || invulnerable; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean shiftKeyDown) { this.shiftKeyDown = shiftKeyDown; }
    public boolean isSpectator() { return false; }
    public SlotAccess getSlot(int slot) { return SlotAccess.NULL; }
    public boolean isMultipartEntity() { return false; }
    public PartEntity<?>[] getParts() { return null; }
    public boolean is(Entity entity) { return this == entity; }
    public boolean isIgnoringBlockTriggers() { return false; }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public InteractionResult interactAt(Player player, Vec3 hitPos, InteractionHand hand) { return InteractionResult.PASS; }
    public ItemStack getPickResult() { return null; }
    /**
     * Ignores riding here; Minecraft also returns false for a passenger and for a vehicle whose
     * only passenger is a player.
     */
    public boolean shouldBeSaved() { return !isRemoved() || removalReason.shouldSave(); }
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }
    /**
     * Always false here, where Minecraft reads the entity's synced silent flag.
     */
    public boolean isSilent() { return false; }
    public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }
    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0.0F); }
    public ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        level.addFreshEntity(item);
        return item;
    }

    // names and tags
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type == null ? Component.literal(getClass().getSimpleName()) : type.getDescription(); }
    /**
     * Returns the bare name; Minecraft adds scoreboard team formatting, a hover event and the UUID
     * as chat insertion.
     */
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public boolean shouldShowName() { return isCustomNameVisible() && hasCustomName(); }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public String getScoreboardName() { return getStringUUID(); }
    public Set<String> getTags() { return tags; }
    /**
     * No limit here; Minecraft refuses a new tag once the entity already has 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // riding
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public boolean hasPassenger(Entity entity) { return passengers.contains(entity); }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public boolean isPassenger() { return vehicle != null; }
    public Entity getVehicle() { return vehicle; }
    public LivingEntity getControllingPassenger() { return null; }
    public boolean hasControllingPassenger() { return getControllingPassenger() != null; }
    public void onPassengerTurned(Entity passenger) {}
    public Entity getRootVehicle() {
        Entity e = this;
        while (e.vehicle != null) e = e.vehicle;
        return e;
    }
    public boolean isPassengerOfSameVehicle(Entity other) { return getRootVehicle() == other.getRootVehicle(); }
    public boolean hasIndirectPassenger(Entity entity) { return getIndirectPassengersStream().anyMatch(e -> e == entity); }
    public Iterable<Entity> getIndirectPassengers() { return getIndirectPassengersStream().toList(); }
    private Stream<Entity> getIndirectPassengersStream() {
        return passengers.stream().flatMap(e -> Stream.concat(Stream.of(e), e.getIndirectPassengersStream()));
    }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false); }
    public boolean startRiding(Entity vehicle, boolean force) {
        // Catches only a vehicle that rides this entity directly; Minecraft walks the vehicle's
        // whole chain and also refuses the vehicle already being ridden.
        if (vehicle == this || vehicle.vehicle == this || (!force && (!canRide(vehicle) || !vehicle.canAddPassenger(this)))) return false;
        if (isPassenger()) stopRiding();
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }
    /**
     * Always true here; Minecraft refuses while this entity is sneaking or its boarding cooldown
     * is still running.
     */
    protected boolean canRide(Entity vehicle) { return true; }
    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }
    public void ejectPassengers() {
        for (Entity e : List.copyOf(passengers)) e.stopRiding();
    }
    protected void addPassenger(Entity passenger) { passengers.add(passenger); }
    protected void removePassenger(Entity passenger) { passengers.remove(passenger); }
    protected boolean canAddPassenger(Entity passenger) { return passengers.isEmpty(); }
    public void positionRider(Entity passenger) { positionRider(passenger, Entity::setPos); }
    protected void positionRider(Entity passenger, MoveFunction moveFunction) {
        if (hasPassenger(passenger)) {
            Vec3 p = getPassengerRidingPosition(passenger);
            moveFunction.accept(passenger, p.x, p.y, p.z);
        }
    }
    /**
     * Adds the attachment offset unturned; Minecraft first rotates it by the vehicle's yaw.
     */
    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0, dimensions.height(), 0.0);
    }
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return new Vec3(getX(), getBoundingBox().maxY, getZ()); }

    // saving
    public boolean save(CompoundTag tag) {
        // No id entry is written; Minecraft's save also stores the type id under id and returns
        // false for a type that cannot be saved.
        if (isRemoved() && !removalReason.shouldSave()) return false;
        saveWithoutId(tag);
        return true;
    }
    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        // Minecraft keeps both angles in one Rotation list and also saves FallDistance, Fire, Air,
        // OnGround, CustomName and more, which this stub leaves out.
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        tag.putBoolean("NoGravity", noGravity);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String s : tags) list.add(StringTag.valueOf(s));
            tag.put("Tags", list);
        }
        if (persistentData != null) tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return tag;
    }
    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", 6);
        if (pos.size() == 3) setPos(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        ListTag motion = tag.getList("Motion", 6);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        // Reading YRot and XRot means a tag written by Minecraft, whose angles sit in a Rotation
        // list, loads here with yaw and pitch 0.
        setYRot(tag.getFloat("YRot"));
        setXRot(tag.getFloat("XRot"));
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        noGravity = tag.getBoolean("NoGravity");
        tags.clear();
        ListTag list = tag.getList("Tags", 8);
        for (int i = 0; i < list.size(); i++) tags.add(list.getString(i));
        if (tag.contains("NeoForgeData")) persistentData = tag.getCompound("NeoForgeData");
        readAdditionalSaveData(tag);
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() { return destroy; }
        public boolean shouldSave() { return save; }
    }

    @FunctionalInterface
    public interface MoveFunction {
        void accept(Entity entity, double x, double y, double z);
    }
}
