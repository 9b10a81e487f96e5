/*
 * A persistent walking mob heads for a destination given by setupRefugee and, once within 8
 * blocks, reports its arrival to RefugeeSystem a single time. Movement and the arrival check run
 * only on the server in tick, which issues a new anchor move whenever the current path has
 * finished. The display name lives in synced entity data so clients see it, and save and load keep
 * the ids, destination and arrived flag across reloads.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.diplomacy.RefugeeSystem;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RefugeeEntity extends net.minecraft.world.entity.PathfinderMob {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeEntity.class);
    /**
     * Synced to clients; the empty default means unset, which getRefugeeName replaces with a
     * generated name.
     */
    private static final EntityDataAccessor<String> REFUGEE_NAME = SynchedEntityData.defineId(RefugeeEntity.class,
            EntityDataSerializers.STRING);

    private UUID refugeeId;
    private UUID fromCityId;
    private UUID toCityId;
    private BlockPos destinationPos;
    private boolean hasArrived = false;

    public RefugeeEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(REFUGEE_NAME, "");
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.25D);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        GroundPathNavigation nav = new GroundPathNavigation(this, level);
        nav.setCanOpenDoors(true);
        nav.setCanPassDoors(true);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(0, new net.minecraft.world.entity.ai.goal.FloatGoal(this));
        this.goalSelector.addGoal(1, new net.minecraft.world.entity.ai.goal.OpenDoorGoal(this, true));
        this.goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 8.0F));
    }

    /**
     * Together with removeWhenFarAway, this keeps the refugee from despawning mid-journey.
     */
    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide)
            return;

        // Nothing moves until setupRefugee has set a destination, and the check stops after
        // arrival.
        if (destinationPos != null && !hasArrived) {
            if (!blockPosition().closerThan(destinationPos, 8.0)) {
                // A new path is requested only when the last one is done, rather than on every
                // tick.
                if (getNavigation().isDone()) {
                    NavigationCommandRouter.moveToAnchor(this, destinationPos, 0.8);
                }
            } else {
                onArrival();
            }
        }
    }

    private void onArrival() {
        // The flag is set before reporting so the report runs once; HasArrived keeps it true
        // across a reload.
        hasArrived = true;
        if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            RefugeeSystem.refugeeArrived(serverLevel, refugeeId, toCityId);
            LOGGER.info("Refugee {} arrived at city {}", getRefugeeName(), toCityId);
        }
    }

    public void setupRefugee(UUID refugeeId, UUID fromCityId, UUID toCityId, BlockPos destination) {
        this.refugeeId = refugeeId;
        this.fromCityId = fromCityId;
        this.toCityId = toCityId;
        this.destinationPos = destination;
        this.hasArrived = false;
    }

    public String getRefugeeName() {
        String name = this.entityData.get(REFUGEE_NAME);
        if (name == null || name.isEmpty()) {
            // The default name comes from the runtime entity id and is stored, so id 57 gives
            // Refugee-57; once saved, that name is kept on reload even though entity ids differ
            // between sessions.
            name = "Refugee-" + getId();
            setRefugeeName(name);
        }
        return name;
    }

    public void setRefugeeName(String name) {
        this.entityData.set(REFUGEE_NAME, name);
    }

    public UUID getRefugeeId() {
        return refugeeId;
    }

    public UUID getFromCityId() {
        return fromCityId;
    }

    public UUID getToCityId() {
        return toCityId;
    }

    public boolean hasArrived() {
        return hasArrived;
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Calling getRefugeeName here generates and stores a name if none was set.
        tag.putString("RefugeeName", getRefugeeName());
        tag.putBoolean("HasArrived", hasArrived);
        if (refugeeId != null)
            tag.putUUID("RefugeeId", refugeeId);
        if (fromCityId != null)
            tag.putUUID("FromCityId", fromCityId);
        if (toCityId != null)
            tag.putUUID("ToCityId", toCityId);
        // The destination is packed into one long, which readAdditionalSaveData unpacks with
        // BlockPos.of.
        if (destinationPos != null)
            tag.putLong("DestinationPos", destinationPos.asLong());
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Absent keys leave the current field values as they are, except HasArrived, which reads
        // as false when missing.
        if (tag.contains("RefugeeName")) {
            setRefugeeName(tag.getString("RefugeeName"));
        }
        this.hasArrived = tag.getBoolean("HasArrived");
        if (tag.hasUUID("RefugeeId"))
            this.refugeeId = tag.getUUID("RefugeeId");
        if (tag.hasUUID("FromCityId"))
            this.fromCityId = tag.getUUID("FromCityId");
        if (tag.hasUUID("ToCityId"))
            this.toCityId = tag.getUUID("ToCityId");
        if (tag.contains("DestinationPos")) {
            this.destinationPos = BlockPos.of(tag.getLong("DestinationPos"));
        }
    }
}
