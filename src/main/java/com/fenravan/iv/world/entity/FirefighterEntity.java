/*
 * Runs a firefighter's duty loop on the server every tenth tick. It first links a truck from its
 * station when it has none, then claims the nearest unassigned fire from the FireRegistry and
 * works it to the end. Each pass uses the truck only while it holds water. It sends the truck
 * toward the fire and walks the firefighter into reach, then waits for the truck, aims and opens
 * its hose, or clears the fire block by hand. Finishing switches the hose off, records the fire in
 * the registry, the synced counter and the station, and clears the target.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.city.FireRegistry;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.world.entity.goal.FireTruckPatrolGoal;
import com.fenravan.iv.world.entity.vehicle.FireTruckEntity;
import com.fenravan.iv.world.inventory.FirefighterMenu;
import com.fenravan.iv.world.level.block.entity.FireDepartmentBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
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
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Feuerwehrmann: answers the nearest unassigned fire from the FireRegistry, puts it out (with the
 * hose of his station's fire truck, which drives to the fire, while it has water) and patrols with
 * that truck by day.
 */
public class FirefighterEntity extends BaseWorkerEntity implements MenuProvider {
    private static final EntityDataAccessor<String> DATA_NAME =
            SynchedEntityData.defineId(FirefighterEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_ON_DUTY =
            SynchedEntityData.defineId(FirefighterEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_FIGHTING_FIRE =
            SynchedEntityData.defineId(FirefighterEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_FIRES_EXTINGUISHED =
            SynchedEntityData.defineId(FirefighterEntity.class, EntityDataSerializers.INT);

    /**
     * Fires are searched within 48 blocks of the firefighter's own position.
     */
    private static final double FIRE_SEARCH_RADIUS = 48.0;
    /**
     * Squared distance: within 3 blocks (3·3 = 9) of the fire the firefighter stops walking and
     * acts.
     */
    private static final double EXTINGUISH_RANGE_SQR = 9.0;
    /**
     * Squared distance: a hose reach of 20 blocks (20·20 = 400), used both to send the truck and
     * to allow aiming.
     */
    private static final double HOSE_REACH_SQR = 400.0;

    /**
     * Position of the station block. Trucks and the extinguish tally are read from it only while
     * it still holds a FireDepartmentBlockEntity.
     */
    private BlockPos stationPos = null;
    private UUID assignedFireTruckUUID = null;
    /**
     * The claimed fire; non-null means work is in progress. finishFire() clears it and remove()
     * hands the claim back.
     */
    private BlockPos targetFire = null;

    public FirefighterEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_NAME, "Firefighter");
        builder.define(DATA_ON_DUTY, true);
        builder.define(DATA_FIGHTING_FIRE, false);
        builder.define(DATA_FIRES_EXTINGUISHED, 0);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 24.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.3D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Patrols with the truck at priority 8, ahead of the idle look and stroll goals.
        this.goalSelector.addGoal(8, new FireTruckPatrolGoal(this));
        this.goalSelector.addGoal(15, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(16, new RandomLookAroundGoal(this));
        this.goalSelector.addGoal(17, new RandomStrollGoal(this, 0.6D));
    }

    @Override
    public void tick() {
        super.tick();
        // Because the test against 100 below sits inside this every-10-ticks gate, the truck
        // lookup happens every 100 ticks, and only while no truck is linked.
        if (!(level() instanceof ServerLevel serverLevel) || tickCount % 10 != 0) return;
        if (assignedFireTruckUUID == null && stationPos != null && tickCount % 100 == 0
                && serverLevel.getBlockEntity(stationPos) instanceof FireDepartmentBlockEntity station) {
            // Take any of the station's trucks; several firefighters may share one.
            assignedFireTruckUUID = station.getFireTruckIds().stream().findFirst().orElse(null);
        }
        tickFirefighting(serverLevel);
    }

    private void tickFirefighting(ServerLevel serverLevel) {
        FireRegistry fires = FireRegistry.get(serverLevel);
        if (targetFire == null) {
            // Only an idle firefighter checks duty, sleep and stop conditions; one that already
            // has a target carries on.
            if (!isOnDuty() || isSleeping() || shouldStopWorking()) return;
            BlockPos fire = fires.getNearestUnassignedFire(blockPosition(), FIRE_SEARCH_RADIUS);
            // If the claim is refused, nothing is stored and the search repeats on the next pass.
            if (fire == null || !fires.assignFireToResponder(fire, getUUID())) return;
            setTargetFire(fire);
        }
        // With water in its truck, the truck drives to the fire and its hose puts it out.
        FireTruckEntity truck = serverLevel.getEntity(assignedFireTruckUUID) instanceof FireTruckEntity t && t.getWaterLevel() > 0 ? t : null;
        // Ends without counting when the registry no longer lists the fire and no hose runs. While
        // a hose still runs, the pass goes on to the tail, which shuts it off and records the
        // fire.
        if (!fires.hasFire(targetFire) && (truck == null || !truck.isHoseActive())) {
            finishFire();
            return;
        }
        // The truck is re-sent every pass while it is more than 20 blocks from the fire; inside
        // that reach it is left where it is.
        if (truck != null && truck.blockPosition().distSqr(targetFire) > HOSE_REACH_SQR) truck.setTargetPos(targetFire);
        // Walks to the block centre at speed 1.2. Example: distSqr 16 (4 blocks) is over 9, so the
        // firefighter keeps walking and nothing else happens this pass.
        if (blockPosition().distSqr(targetFire) > EXTINGUISH_RANGE_SQR) {
            getNavigation().moveTo(targetFire.getX() + 0.5, targetFire.getY(), targetFire.getZ() + 0.5, 1.2D);
            return;
        }
        getLookControl().setLookAt(targetFire.getX() + 0.5, targetFire.getY() + 0.5, targetFire.getZ() + 0.5);
        // A block that is no longer fire skips straight to the record-keeping below.
        if (serverLevel.getBlockState(targetFire).is(BlockTags.FIRE)) {
            if (truck != null && truck.isAiControlled() && !truck.horizontalCollision) return; // waits for the truck on its way
            // Beyond 20 blocks the hose is not used, and the fire block is removed by hand at the
            // setBlock call below.
            if (truck != null && truck.blockPosition().distSqr(targetFire) <= HOSE_REACH_SQR) {
                // Vector from a point 2 blocks above the truck's position to the centre of the
                // fire block.
                Vec3 aim = Vec3.atCenterOf(targetFire).subtract(truck.position().add(0, 2.0, 0));
                // Yaw uses atan2(-x, z), the game's convention. Both arguments are the wanted
                // angle minus the truck's body yaw and the hose's current angle. Example: a fire
                // due +z of a truck and hose both at yaw 0 gives a yaw change of 0.
                truck.aimHose((float) Math.toDegrees(Math.atan2(-aim.x, aim.z)) - truck.getYRot() - truck.getHoseYaw(),
                        (float) -Math.toDegrees(Math.atan2(aim.y, aim.horizontalDistance())) - truck.getHosePitch());
                // Returns with the fire still claimed; later passes keep spraying until the block
                // is no longer fire.
                if (!truck.isHoseActive()) truck.toggleHose();
                return;
            }
            // Flag 3 sends block updates and syncs clients. This path covers no truck and a truck
            // out of reach.
            serverLevel.setBlock(targetFire, Blocks.AIR.defaultBlockState(), 3);
        }
        // The hose is shut before counting, so it does not keep running after the fire.
        if (truck != null && truck.isHoseActive()) truck.toggleHose();
        serverLevel.playSound(null, targetFire, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 1.0F, 1.0F);
        // Removes the fire from the registry, which also ends its claim for other responders.
        fires.extinguishFire(targetFire);
        // Synced counter, shown in the menu and saved under FiresExtinguished.
        entityData.set(DATA_FIRES_EXTINGUISHED, getFiresExtinguished() + 1);
        // The station's tally is raised only while the station block entity still exists.
        if (stationPos != null && serverLevel.getBlockEntity(stationPos) instanceof FireDepartmentBlockEntity station) {
            station.incrementFiresExtinguished();
        }
        finishFire();
    }

    @Override
    public void remove(RemovalReason reason) {
        // A fire this firefighter claimed is released for the others.
        if (targetFire != null && level() instanceof ServerLevel serverLevel) {
            FireRegistry.get(serverLevel).unassignFire(targetFire);
        }
        super.remove(reason);
    }

    private void finishFire() {
        targetFire = null;
        entityData.set(DATA_FIGHTING_FIRE, false);
        // Stops navigation so the firefighter does not keep walking toward the old fire.
        getNavigation().stop();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            // The client menu receives the entity id as extra data; createMenu builds the server
            // menu from the same getId().
            CompatUtil.openScreen(sp, this, buf -> buf.writeVarInt(getId()));
        }
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override public Component getDisplayName() { return Component.literal(getFirefighterName() + " (Feuerwehrmann)"); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new FirefighterMenu(id, inv, getId());
    }

    public String getFirefighterName() { return entityData.get(DATA_NAME); }
    public void setFirefighterName(String name) { entityData.set(DATA_NAME, name); }

    public boolean isOnDuty() { return entityData.get(DATA_ON_DUTY); }
    public void setOnDuty(boolean onDuty) { entityData.set(DATA_ON_DUTY, onDuty); }

    public boolean isFightingFire() { return entityData.get(DATA_FIGHTING_FIRE); }
    public int getFiresExtinguished() { return entityData.get(DATA_FIRES_EXTINGUISHED); }

    /** The fire this firefighter goes to, already claimed for him in the FireRegistry. */
    public void setTargetFire(BlockPos fire) {
        targetFire = fire;
        entityData.set(DATA_FIGHTING_FIRE, true);
    }

    public void setStationPos(BlockPos pos) {
        this.stationPos = pos;
        // A null position clears stationPos but leaves the anchor as it was.
        if (pos != null) setAnchor(pos);
    }

    public BlockPos getStationPos() { return stationPos; }

    public UUID getAssignedFireTruckUUID() { return assignedFireTruckUUID; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("FirefighterName", getFirefighterName());
        tag.putBoolean("OnDuty", isOnDuty());
        tag.putInt("FiresExtinguished", getFiresExtinguished());
        if (stationPos != null) tag.put("StationPos", NbtUtils.writeBlockPos(stationPos));
        if (assignedFireTruckUUID != null) tag.putUUID("AssignedFireTruck", assignedFireTruckUUID);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("FirefighterName")) setFirefighterName(tag.getString("FirefighterName"));
        if (tag.contains("OnDuty")) setOnDuty(tag.getBoolean("OnDuty"));
        // A missing key reads as 0.
        entityData.set(DATA_FIRES_EXTINGUISHED, tag.getInt("FiresExtinguished"));
        // Goes through setStationPos, so the anchor is restored as well.
        NbtUtils.readBlockPos(tag, "StationPos").ifPresent(this::setStationPos);
        // targetFire is not saved, so a reloaded firefighter starts idle and searches again.
        if (tag.hasUUID("AssignedFireTruck")) assignedFireTruckUUID = tag.getUUID("AssignedFireTruck");
    }
}
