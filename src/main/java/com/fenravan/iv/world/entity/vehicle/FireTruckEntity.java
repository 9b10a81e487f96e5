/*
 * Drives a land vehicle that carries a water tank, an aimable hose, a siren and doors, and keeps
 * that state in synced entity data so that changes made on the server reach clients. Each tick
 * advances the siren sound and beacon angle, the wheel angle and the hose unwind amount. While the
 * hose is on, the server runs a spray every third tick: it walks a ray from above the truck, puts
 * out fire blocks and drains five units of water. Clients draw a spray cone along the same
 * direction from getSprayDirection. Shift-clicking toggles the siren, and the synced values plus
 * the unwind amount are saved and restored.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.city.FireRegistry;
import com.fenravan.iv.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FireTruckEntity extends LandVehicleEntity {
   private static final EntityDataAccessor<Boolean> DATA_SIREN_ACTIVE =
      SynchedEntityData.defineId(FireTruckEntity.class, EntityDataSerializers.BOOLEAN);
   private static final EntityDataAccessor<Boolean> DATA_HOSE_ACTIVE =
      SynchedEntityData.defineId(FireTruckEntity.class, EntityDataSerializers.BOOLEAN);
   private static final EntityDataAccessor<Integer> DATA_WATER_LEVEL =
      SynchedEntityData.defineId(FireTruckEntity.class, EntityDataSerializers.INT);
   private static final EntityDataAccessor<Float> DATA_HOSE_YAW =
      SynchedEntityData.defineId(FireTruckEntity.class, EntityDataSerializers.FLOAT);
   private static final EntityDataAccessor<Float> DATA_HOSE_PITCH =
      SynchedEntityData.defineId(FireTruckEntity.class, EntityDataSerializers.FLOAT);
   private static final EntityDataAccessor<Float> DATA_BEACON_ROTATION =
      SynchedEntityData.defineId(FireTruckEntity.class, EntityDataSerializers.FLOAT);
   private static final EntityDataAccessor<Boolean> DATA_DOORS_OPEN =
      SynchedEntityData.defineId(FireTruckEntity.class, EntityDataSerializers.BOOLEAN);
   
   /**
    * Tank capacity in water units; it is also the starting level and the upper clamp in
    * setWaterLevel, so a full tank lasts 2000 sprays, about 6000 ticks at one spray every three
    * ticks.
    */
   private static final int MAX_WATER_CAPACITY = 10000;
   private static final int WATER_PER_SPRAY = 5;
   /**
    * Number of one-block steps the spray ray takes, and also the far end of the client particle
    * cone.
    */
   private static final int HOSE_RANGE = 20;
   private static final double FIRE_TRUCK_SPEED = 0.35;
   
   /**
    * Server-side counter that plays the siren bell each time it reaches 40 ticks.
    */
   private int sirenSoundTicks = 0;
   private int hoseCooldown = 0;
   /**
    * Wheel and unwind values are plain fields, not synced data; the wheel angle stays in [0, 360)
    * degrees and the unwind amount in [0, 1].
    */
   private float wheelRotation = 0;
   private float hoseUnwindProgress = 0;

   public FireTruckEntity(EntityType<?> type, Level level) {
      super(type, level);
      // Health and damage scaling are set after super returns and before initVehicleHealth() is
      // called, so that call runs with a maxHealth of 130.
      this.maxHealth = 130f; this.bulletDamageMultiplier = 0.4f; this.explosiveDamageMultiplier = 1.0f; this.initVehicleHealth();
   }
   @Override public UnifiedDamageSystem.TargetSize getTargetSize() { return UnifiedDamageSystem.TargetSize.MEDIUM; }
   @Override protected float[] getSpawnedVehicleDimensions() { return new float[]{5.5f,2.2f,3.0f}; }
   public FireTruckEntity(Level level) { this(ModEntities.FIRE_TRUCK.get(), level); }

   @Override
   protected int getDebrisVehicleTypeId() { return 5; }

   @Override
   protected void defineSynchedData(SynchedEntityData.Builder builder) {
      super.defineSynchedData(builder);
      builder.define(DATA_SIREN_ACTIVE, false);
      builder.define(DATA_HOSE_ACTIVE, false);
      // The tank starts full, while the siren, hose and doors start off and the angles start at
      // zero.
      builder.define(DATA_WATER_LEVEL, MAX_WATER_CAPACITY);
      builder.define(DATA_HOSE_YAW, 0.0F);
      builder.define(DATA_HOSE_PITCH, 0.0F);
      builder.define(DATA_BEACON_ROTATION, 0.0F);
      builder.define(DATA_DOORS_OPEN, false);
   }

   @Override
   protected double getBaseSpeed() {
      return FIRE_TRUCK_SPEED;
   }

   @Override
   public void tick() {
      super.tick();
      
      if (this.isSirenActive()) {
         // This runs on both sides, so the beacon angle advances 10 degrees per tick while the
         // siren is on, a full turn every 36 ticks.
         this.updateBeaconRotation();
         if (!this.level().isClientSide) {
            this.sirenSoundTicks++;
            // The counter resets at 40 and the bell plays, about every two seconds at 20 ticks per
            // second; a null player sends the sound to every nearby player, the driver included.
            if (this.sirenSoundTicks >= 40) {
               this.sirenSoundTicks = 0;
               this.level().playSound(null, this.blockPosition(), 
                  SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 1.5f, 0.7f);
            }
         }
      }
      
      if (Math.abs(this.currentSpeed) > 0.01) {
         // Speed is scaled by 20 into degrees per tick, so a speed of 0.35 gives 7 degrees; below
         // 0.01 in magnitude the wheels hold still.
         float speedFactor = (float)(Math.abs(this.currentSpeed) * 20.0);
         this.wheelRotation += speedFactor;
         if (this.wheelRotation >= 360) this.wheelRotation -= 360;
      }
      
      // The cooldown counts down on both sides, but only the server sprays.
      if (this.hoseCooldown > 0) {
         this.hoseCooldown--;
      }
      // With a cooldown of 3 the spray runs at tick T, skips T+1 and T+2 as the counter falls to 2
      // and 1, and runs again at T+3 when it reaches 0. Below 5 units no spray happens, although
      // the hose stays switched on.
      if (this.isHoseActive() && !this.level().isClientSide && this.hoseCooldown <= 0) {
         if (this.getWaterLevel() >= WATER_PER_SPRAY) {
            this.sprayWater();
            this.hoseCooldown = 3;
         }
      }
      
      // Client particles depend only on the active flag, not on the water level.
      if (this.level().isClientSide && this.isHoseActive()) {
         this.spawnWaterSprayParticles();
      }
      
      // Unwinding from 0 to 1 takes 50 ticks at 0.02 per tick; rewinding after the hose is
      // switched off takes 20 ticks at 0.05.
      if (this.isHoseActive() && this.hoseUnwindProgress < 1.0f) {
         this.hoseUnwindProgress = Math.min(1.0f, this.hoseUnwindProgress + 0.02f);
      } else if (!this.isHoseActive() && this.hoseUnwindProgress > 0.0f) {
         this.hoseUnwindProgress = Math.max(0.0f, this.hoseUnwindProgress - 0.05f);
      }
   }
   
   private void updateBeaconRotation() {
      float rotation = this.getBeaconRotation() + 10.0f;
      if (rotation >= 360) rotation -= 360;
      this.entityData.set(DATA_BEACON_ROTATION, rotation);
   }
   
   private void sprayWater() {
      // Block removal and sendParticles need the server level; on a client this returns before any
      // water is used.
      if (!(this.level() instanceof ServerLevel serverLevel)) return;
      
      Vec3 sprayDirection = this.getSprayDirection();
      // The ray starts two blocks above the truck's position, the same origin the client particles
      // use.
      Vec3 startPos = this.position().add(0, 2.0, 0);
      
      int firesExtinguished = 0;
      FireRegistry registry = FireRegistry.get(serverLevel);
      
      // Each of the 20 steps checks a 5x5x5 cube around the ray point, so one spray reads up to
      // 2500 blocks. Neighbouring cubes overlap, but a fire block removed in one cube is no longer
      // fire when the next cube reaches it, so it is counted once.
      for (int dist = 1; dist <= HOSE_RANGE; dist++) {
         Vec3 checkPos = startPos.add(sprayDirection.scale(dist));
         BlockPos blockPos = BlockPos.containing(checkPos.x, checkPos.y, checkPos.z);
         
         for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
               for (int dz = -2; dz <= 2; dz++) {
                  BlockPos checkBlockPos = blockPos.offset(dx, dy, dz);
                  BlockState state = this.level().getBlockState(checkBlockPos);
                  
                  if (state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)) {
                     this.level().removeBlock(checkBlockPos, false);
                     // Each fire found is cleared both from the world and from the FireRegistry.
                     registry.extinguishFire(checkBlockPos);
                     firesExtinguished++;
                     
                     serverLevel.sendParticles(ParticleTypes.SMOKE,
                        checkBlockPos.getX() + 0.5, checkBlockPos.getY() + 0.5, checkBlockPos.getZ() + 0.5,
                        15, 0.4, 0.4, 0.4, 0.03);
                  }
               }
            }
         }
      }
      
      // One extinguish sound plays per spray, however many fires went out.
      if (firesExtinguished > 0) {
         this.level().playSound(null, this.blockPosition(),
            SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0f, 1.0f);
      }
      
      // Water is spent on every spray, even when no fire was in range.
      this.setWaterLevel(this.getWaterLevel() - WATER_PER_SPRAY);
   }
   
   private Vec3 getSprayDirection() {
      // The hose yaw is relative to the truck body, so it is added to the entity's own yaw before
      // conversion.
      double yaw = Math.toRadians(this.getHoseYaw() + this.getYRot());
      double pitch = Math.toRadians(this.getHosePitch());
      
      double cosYaw = Math.cos(yaw);
      double sinYaw = Math.sin(yaw);
      double cosPitch = Math.cos(pitch);
      double sinPitch = Math.sin(pitch);
      
      // Unit vector where yaw 0 points along +Z and positive pitch points down: yaw 0 with pitch 0
      // gives (0, 0, 1), and pitch 60 gives a y of about -0.87.
      return new Vec3(
         -sinYaw * cosPitch,
         -sinPitch,
         cosYaw * cosPitch
      );
   }
   
   private void spawnWaterSprayParticles() {
      Vec3 sprayDir = this.getSprayDirection();
      Vec3 startPos = this.position().add(0, 2.0, 0);
      
      double a = 0.8;
      double b = 0.4;
      
      for (int i = 0; i < 25; i++) {
         // The distance is uniform in [2, 20) blocks along the spray.
         double dist = 2.0 + this.random.nextDouble() * (HOSE_RANGE - 2.0);
         double angle = this.random.nextDouble() * Math.PI * 2.0;
         // The ellipse radii grow with distance, so the spray widens into a cone. At 20 blocks a
         // point lies up to 0.8 to the side and 0.4 up or down; at 10 blocks the offsets are half
         // that.
         double ellipseX = a * Math.cos(angle) * (dist / HOSE_RANGE);
         double ellipseY = b * Math.sin(angle) * (dist / HOSE_RANGE);
         
         // Horizontal vector perpendicular to the spray. While the pitch stays within aimHose's
         // range of -45 to 60 degrees, the horizontal part of sprayDir has length at least 0.5, so
         // normalize gets a non-zero vector.
         Vec3 perpX = new Vec3(-sprayDir.z, 0, sprayDir.x).normalize();
         Vec3 perpY = new Vec3(0, 1, 0);
         
         Vec3 particlePos = startPos.add(sprayDir.scale(dist))
            .add(perpX.scale(ellipseX))
            .add(perpY.scale(ellipseY));
         
         // About 30% of particles are splashes and the rest dripping water; each moves at 0.3 of
         // the spray direction with a slight downward pull.
         ParticleOptions particle = this.random.nextFloat() < 0.3f 
            ? ParticleTypes.SPLASH : ParticleTypes.DRIPPING_WATER;
         this.level().addParticle(particle, 
            particlePos.x, particlePos.y, particlePos.z,
            sprayDir.x * 0.3, sprayDir.y * 0.3 - 0.05, sprayDir.z * 0.3);
      }
   }

   @Override
   public InteractionResult interact(Player player, InteractionHand hand) {
      // A sneaking player toggles the siren on the server only; sidedSuccess returns success on
      // the client and consume on the server. Clicks without sneaking go to the superclass.
      if (player.isShiftKeyDown()) {
         if (!this.level().isClientSide) {
            this.toggleSiren();
         }
         return InteractionResult.sidedSuccess(this.level().isClientSide);
      }
      return super.interact(player, hand);
   }

   public void toggleSiren() {
      this.setSirenActive(!this.isSirenActive());
   }

   public void toggleHose() {
      // Switching on needs water above zero, while switching off is always allowed. The tick still
      // needs at least 5 units before it sprays.
      if (this.getWaterLevel() > 0 || this.isHoseActive()) {
         this.setHoseActive(!this.isHoseActive());
      }
   }
   
   public void toggleDoors() {
      this.setDoorsOpen(!this.areDoorsOpen());
   }
   
   public void aimHose(float deltaYaw, float deltaPitch) {
      this.setHoseYaw(this.getHoseYaw() + deltaYaw);
      // Pitch is clamped to [-45, 60] degrees, where positive values aim down as in
      // getSprayDirection; yaw is not wrapped and can grow without bound.
      this.setHosePitch(Math.max(-45, Math.min(60, this.getHosePitch() + deltaPitch)));
   }
   
   public void refillWater(int amount) {
      // The sum is capped at capacity here, and setWaterLevel also floors it at 0, so a negative
      // amount lowers the level no further than empty.
      this.setWaterLevel(Math.min(MAX_WATER_CAPACITY, this.getWaterLevel() + amount));
   }

   public boolean isSirenActive() { return this.entityData.get(DATA_SIREN_ACTIVE); }
   public void setSirenActive(boolean active) { this.entityData.set(DATA_SIREN_ACTIVE, active); }

   public boolean isHoseActive() { return this.entityData.get(DATA_HOSE_ACTIVE); }
   public void setHoseActive(boolean active) { this.entityData.set(DATA_HOSE_ACTIVE, active); }

   public int getWaterLevel() { return this.entityData.get(DATA_WATER_LEVEL); }
   /**
    * Every write goes through this clamp to [0, 10000].
    */
   public void setWaterLevel(int level) { this.entityData.set(DATA_WATER_LEVEL, Math.max(0, Math.min(MAX_WATER_CAPACITY, level))); }
   
   public float getHoseYaw() { return this.entityData.get(DATA_HOSE_YAW); }
   public void setHoseYaw(float yaw) { this.entityData.set(DATA_HOSE_YAW, yaw); }
   
   public float getHosePitch() { return this.entityData.get(DATA_HOSE_PITCH); }
   public void setHosePitch(float pitch) { this.entityData.set(DATA_HOSE_PITCH, pitch); }
   
   public float getBeaconRotation() { return this.entityData.get(DATA_BEACON_ROTATION); }
   
   public boolean areDoorsOpen() { return this.entityData.get(DATA_DOORS_OPEN); }
   public void setDoorsOpen(boolean open) { this.entityData.set(DATA_DOORS_OPEN, open); }
   
   public float getWheelRotation() { return this.wheelRotation; }
   public float getHoseUnwindProgress() { return this.hoseUnwindProgress; }
   
   public int getMaxWaterCapacity() { return MAX_WATER_CAPACITY; }

   @Override
   public void addAdditionalSaveData(CompoundTag tag) {
      super.addAdditionalSaveData(tag);
      // The beacon angle, wheel angle, siren counter and hose cooldown are not written, so they
      // start again from zero after loading.
      tag.putBoolean("SirenActive", this.isSirenActive());
      tag.putBoolean("HoseActive", this.isHoseActive());
      tag.putInt("WaterLevel", this.getWaterLevel());
      tag.putFloat("HoseYaw", this.getHoseYaw());
      tag.putFloat("HosePitch", this.getHosePitch());
      tag.putBoolean("DoorsOpen", this.areDoorsOpen());
      tag.putFloat("HoseUnwindProgress", this.hoseUnwindProgress);
   }

   @Override
   public void readAdditionalSaveData(CompoundTag tag) {
      super.readAdditionalSaveData(tag);
      // Each key is read only when present, so a tag lacking one keeps the default set in
      // defineSynchedData; the water level passes through the setter's clamp.
      if (tag.contains("SirenActive")) this.setSirenActive(tag.getBoolean("SirenActive"));
      if (tag.contains("HoseActive")) this.setHoseActive(tag.getBoolean("HoseActive"));
      if (tag.contains("WaterLevel")) this.setWaterLevel(tag.getInt("WaterLevel"));
      if (tag.contains("HoseYaw")) this.setHoseYaw(tag.getFloat("HoseYaw"));
      if (tag.contains("HosePitch")) this.setHosePitch(tag.getFloat("HosePitch"));
      if (tag.contains("DoorsOpen")) this.setDoorsOpen(tag.getBoolean("DoorsOpen"));
      if (tag.contains("HoseUnwindProgress")) this.hoseUnwindProgress = tag.getFloat("HoseUnwindProgress");
   }
}
