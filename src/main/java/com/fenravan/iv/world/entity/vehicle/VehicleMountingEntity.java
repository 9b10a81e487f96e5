/*
 * Seats a driver on a vehicle and keeps the seat at the vehicle's transformed position. On the
 * server, each tick looks up the vehicle, records this seat in a per-level weak map keyed by
 * vehicle id, and places the seat and its rider at the vehicle pose applied to a ship-space
 * offset. On the client, the seat follows the interpolated client vehicle instead. mountAt boards
 * a player by reusing or spawning a seat, then registering the driver and broadcasting a mount
 * packet. removePassenger undoes that registration, and requestDismount also teleports the player
 * to a clear spot and may keep them aboard with free movement.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.net.handler.VehicleInputPacketHandler;
import com.fenravan.iv.net.s2c.VehiclePlayerMountS2C;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.mesh.VehicleMeshInstance;
import com.fenravan.iv.world.vehicle.player.EntityDragger;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3d;

/**
 * Persistent seat entity that represents the driver attached to a vehicle.
 * It is placed inside the vehicle's space bounds and updates its world position
 * based on the vehicle's physics transform each tick.
 */
public class VehicleMountingEntity extends Entity {
    /**
     * Vehicle and controlling-player ids are synced as UUID strings, with "" meaning none; the
     * seat tag carries a packed "localSeat" BlockPos plus an x/y/z offset from the vehicle centre.
     */
    private static final EntityDataAccessor<String> DATA_VEHICLE_ID = SynchedEntityData.defineId(VehicleMountingEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_CONTROLLING_PLAYER = SynchedEntityData.defineId(VehicleMountingEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<CompoundTag> DATA_SEAT = SynchedEntityData.defineId(VehicleMountingEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Maps level to vehicle id to the remembered seat; the outer map holds levels weakly and the
     * values are weak references, so neither keeps a level or a seat alive.
     */
    private static final Map<ServerLevel, Map<UUID, WeakReference<VehicleMountingEntity>>> SEATS = new WeakHashMap<>();

    /**
     * Starts true and is cleared the first time a physics-ready pose is applied.
     */
    private boolean stabilizing = true;
    /**
     * Consecutive server ticks with no usable vehicle; reset to zero whenever the vehicle is
     * found.
     */
    private int missingVehicleTicks;

    public VehicleMountingEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Position is written directly from the vehicle pose each tick, so normal movement,
        // gravity and culling are turned off.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_VEHICLE_ID, "");
        builder.define(DATA_CONTROLLING_PLAYER, "");
        builder.define(DATA_SEAT, new CompoundTag());
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // A partial tick of 1.0 takes the latest client pose.
            Vec3 position = getInterpolatedSeatPosition(1.0F);
            this.setPos(position.x, position.y, position.z);
            return;
        }

        VehicleObjectServer vehicle = VehicleRegistry.getInstance().getServerVehicle(getVehicleId());
        if (vehicle == null || vehicle.getServerLevel() != level() || !vehicle.isLoaded()) {
            // The vehicle may be missing, in another level or unloaded; the seat survives 100 such
            // ticks and is removed with its riders on the 101st.
            if (++this.missingVehicleTicks > 100) {
                this.ejectPassengers();
                this.discard();
            }
            return;
        }
        this.missingVehicleTicks = 0;
        // Re-registers every tick; remember refuses to let an empty duplicate displace an occupied
        // seat.
        remember((ServerLevel) level(), this);

        // A seat with no configured block, for example one saved before configuration, adopts the
        // vehicle's driver seat block.
        if (!entityData.get(DATA_SEAT).contains("localSeat") && vehicle.getData().getDriverSeatBlockPos() != null) {
            configureSeat(vehicle, vehicle.getData().getDriverSeatBlockPos());
        }
        BlockPos localSeat = getLocalSeatPos();
        // If the seat block is no longer part of the vehicle, the seat cannot stay.
        if (localSeat != null && !vehicle.getData().getChunkManager().containsBlock(localSeat)) {
            this.ejectPassengers();
            this.discard();
            return;
        }
        // A rider without a controlling player, as after loading, when readAdditionalSaveData
        // clears it, becomes driver only if allowed and nobody else is actively driving; this
        // repeats mountAt's registration steps.
        if (getControllingPlayer() == null && !getPassengers().isEmpty() && getPassengers().getFirst() instanceof ServerPlayer rider) {
            if (mayControl(rider, vehicle) && !hasOtherLiveDriver(rider, vehicle)) {
                setControllingPlayer(rider.getUUID());
                VehicleInputPacketHandler.clearInput(vehicle);
                vehicle.setDriver(rider);
                vehicle.addPlayer(rider.getUUID(), getShipSpaceOffset());
                broadcast(rider, vehicle.getVehicleId(), true);
            }
        }
        updatePositionFromVehicle(vehicle);
    }

    /**
     * Prefers the seat the current driver is actually riding for this vehicle, and only otherwise
     * falls back to the seat remembered in SEATS.
     */
    public static void updateVehiclePose(VehicleObjectServer vehicle) {
        UUID driverId = vehicle.getCurrentDriver();
        ServerPlayer driver = driverId == null ? null : vehicle.getServerLevel().getServer().getPlayerList().getPlayer(driverId);
        if (driver != null && driver.getVehicle() instanceof VehicleMountingEntity occupied && vehicle.getVehicleId().equals(occupied.getVehicleId())) {
            remember(vehicle.getServerLevel(), occupied);
            occupied.updatePositionFromVehicle(vehicle);
            return;
        }
        Map<UUID, WeakReference<VehicleMountingEntity>> seats = SEATS.get(vehicle.getServerLevel());
        WeakReference<VehicleMountingEntity> reference = seats == null ? null : seats.get(vehicle.getVehicleId());
        VehicleMountingEntity seat = reference == null ? null : reference.get();
        if (seat != null && !seat.isRemoved()) seat.updatePositionFromVehicle(vehicle);
    }

    private void updatePositionFromVehicle(VehicleObjectServer vehicle) {
        // Until physics is ready the seat keeps its last position and stays stabilizing.
        if (!vehicle.isPhysicsReady()) {
            return;
        }
        this.stabilizing = false;
        VehicleTransform pose = vehicle.getData().getTransform().snapshot();
        // World position is rotation times offset plus vehicle position; e.g. offset (0,1,0),
        // identity rotation and position (10,64,5) give (10,65,5).
        Vector3d world = pose.getRotation().transform(getShipSpaceOffset()).add(pose.getPosition());
        if (!world.isFinite()) return;
        this.setPos(world.x, world.y, world.z);
        // Riders are moved with setPos, so they snap to the seat instead of being interpolated.
        for (Entity passenger : getPassengers()) positionRider(passenger, Entity::setPos);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        // Riders sit exactly at the seat origin with no height offset.
        if (this.hasPassenger(passenger)) move.accept(passenger, this.getX(), this.getY(), this.getZ());
    }

    @OnlyIn(Dist.CLIENT)
    public Vec3 getInterpolatedSeatPosition(float partialTick) {
        VehicleObjectClient vehicle = VehicleRegistry.getInstance().getClientVehicle(getVehicleId());
        // Falls back to the entity's current position when the client vehicle is unknown or the
        // pose is not finite.
        if (vehicle == null) return position();
        var pose = vehicle.getInterpolatedTransform(partialTick);
        Vector3d world = pose.getRotation().transform(getShipSpaceOffset()).add(pose.getPosition());
        return world.isFinite() ? new Vec3(world.x, world.y, world.z) : position();
    }

    public static boolean mayControl(ServerPlayer player, VehicleObjectServer vehicle) {
        if (vehicle == null || !vehicle.isActive() || !vehicle.isLoaded() || player.level() != vehicle.getServerLevel() || player.isSpectator()) return false;
        UUID owner = vehicle.getData().getOwnerUUID();
        // An unowned vehicle can be driven by anyone; otherwise only the owner or a player with
        // permission level 2 or higher can drive it.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    public static boolean mountAt(ServerPlayer player, VehicleObjectServer vehicle, BlockPos localSeat) {
        // Boarding must run on the server thread and target a block that still belongs to the
        // vehicle.
        if (!mayControl(player, vehicle) || !vehicle.getServerLevel().getServer().isSameThread() || localSeat == null || !vehicle.getData().getChunkManager().containsBlock(localSeat)) return false;
        if (hasOtherLiveDriver(player, vehicle)) return false;
        // A player already riding something is refused rather than moved.
        if (player.getVehicle() != null) return false;
        ServerLevel level = vehicle.getServerLevel();
        Map<UUID, WeakReference<VehicleMountingEntity>> seats = SEATS.computeIfAbsent(level, ignored -> new HashMap<>());
        WeakReference<VehicleMountingEntity> reference = seats.get(vehicle.getVehicleId());
        VehicleMountingEntity seat = reference == null ? null : reference.get();
        // A remembered seat that has been removed or belongs to another level is treated as
        // absent.
        if (seat != null && (seat.isRemoved() || seat.level() != level)) seat = null;
        if (seat == null) {
            // Fallback search: looks within a 4-block cube around the seat's world point (block
            // centre, one block up) for a seat of this vehicle that has not been remembered yet.
            Vector3d point = vehicle.getData().getTransform().transformPositionShipToWorld(new Vector3d(localSeat.getX() + 0.5D, localSeat.getY() + 1.0D, localSeat.getZ() + 0.5D));
            for (VehicleMountingEntity candidate : level.getEntitiesOfClass(VehicleMountingEntity.class, new AABB(point.x - 2.0D, point.y - 2.0D, point.z - 2.0D, point.x + 2.0D, point.y + 2.0D, point.z + 2.0D))) {
                if (vehicle.getVehicleId().equals(candidate.getVehicleId())) { seat = candidate; break; }
            }
        }
        boolean created = seat == null;
        if (created) {
            seat = new VehicleMountingEntity(ModEntities.VEHICLE_MOUNTING.get(), level);
            seat.setVehicleId(vehicle.getVehicleId());
        } else if (!seat.getPassengers().isEmpty()) return false;
        seat.configureSeat(vehicle, localSeat);
        seat.setControllingPlayer(player.getUUID());
        // The initial position is computed straight from the transform, without waiting for
        // physics readiness.
        Vector3d world = vehicle.getData().getTransform().getRotation().transform(seat.getShipSpaceOffset()).add(vehicle.getData().getTransform().getPosition());
        seat.setPos(world.x, world.y, world.z);
        if (created && !level.addFreshEntity(seat)) return false;
        if (!player.startRiding(seat, true)) {
            // Rolls back: a newly spawned seat is discarded, while a reused seat only loses its
            // controller.
            if (created) seat.discard(); else seat.setControllingPlayer(null);
            return false;
        }
        remember(level, seat);
        VehicleInputPacketHandler.clearInput(vehicle);
        vehicle.setDriver(player);
        vehicle.addPlayer(player.getUUID(), seat.getShipSpaceOffset());
        broadcast(player, vehicle.getVehicleId(), true);
        return true;
    }

    /**
     * Another driver blocks boarding only while that player is online and riding a seat of this
     * same vehicle; a stale driver id does not.
     */
    private static boolean hasOtherLiveDriver(ServerPlayer requester, VehicleObjectServer vehicle) {
        UUID driverId = vehicle.getCurrentDriver();
        if (driverId == null || driverId.equals(requester.getUUID())) return false;
        ServerPlayer driver = vehicle.getServerLevel().getServer().getPlayerList().getPlayer(driverId);
        return driver != null && driver.getVehicle() instanceof VehicleMountingEntity occupied && vehicle.getVehicleId().equals(occupied.getVehicleId());
    }

    private static void remember(ServerLevel level, VehicleMountingEntity seat) {
        UUID id = seat.getVehicleId();
        if (id == null) return;
        Map<UUID, WeakReference<VehicleMountingEntity>> seats = SEATS.computeIfAbsent(level, ignored -> new HashMap<>());
        WeakReference<VehicleMountingEntity> reference = seats.get(id);
        VehicleMountingEntity previous = reference == null ? null : reference.get();
        // An occupied live seat is kept in the map over a different, empty one.
        if (previous != null && previous != seat && !previous.isRemoved() && !previous.getPassengers().isEmpty() && seat.getPassengers().isEmpty()) return;
        seats.put(id, new WeakReference<>(seat));
    }

    private void configureSeat(VehicleObjectServer vehicle, BlockPos localSeat) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("localSeat", localSeat.asLong());
        // The offset is measured from the vehicle centre; e.g. block (3,2,4) with centre
        // (2.5,1,4.5) gives (1,2,0).
        Vector3d offset = new Vector3d(localSeat.getX() + 0.5D, localSeat.getY() + 1.0D, localSeat.getZ() + 0.5D).sub(vehicle.getData().getTransform().getCenterCoord());
        tag.putDouble("x", offset.x); tag.putDouble("y", offset.y); tag.putDouble("z", offset.z);
        entityData.set(DATA_SEAT, tag);
    }
    public BlockPos getLocalSeatPos() { CompoundTag tag = entityData.get(DATA_SEAT); return tag.contains("localSeat") ? BlockPos.of(tag.getLong("localSeat")) : null; }
    /**
     * When no offset is stored, it defaults to one block above the vehicle origin.
     */
    public Vector3d getShipSpaceOffset() { CompoundTag tag = entityData.get(DATA_SEAT); return tag.contains("x") ? new Vector3d(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z")) : new Vector3d(0.0D, 1.0D, 0.0D); }
    /**
     * Null or non-finite offsets are ignored; otherwise a copy is edited so the stored tag is
     * replaced rather than mutated in place.
     */
    public void setShipSpaceOffset(Vector3d offset) { if (offset != null && offset.isFinite()) { CompoundTag tag = entityData.get(DATA_SEAT).copy(); tag.putDouble("x", offset.x); tag.putDouble("y", offset.y); tag.putDouble("z", offset.z); entityData.set(DATA_SEAT, tag); } }
    public void setShipSpaceOffset(double x, double y, double z) { this.setShipSpaceOffset(new Vector3d(x, y, z)); }
    public void setStabilizing(boolean value) { this.stabilizing = value; }
    public boolean isStabilizing() { return stabilizing; }
    public void setVehicleId(UUID id) { entityData.set(DATA_VEHICLE_ID, id == null ? "" : id.toString()); }
    public UUID getVehicleId() { return parse(entityData.get(DATA_VEHICLE_ID)); }
    public void setControllingPlayer(UUID id) { entityData.set(DATA_CONTROLLING_PLAYER, id == null ? "" : id.toString()); }
    public UUID getControllingPlayer() { return parse(entityData.get(DATA_CONTROLLING_PLAYER)); }
    /**
     * Empty or malformed strings both yield null.
     */
    private static UUID parse(String value) { try { return value.isEmpty() ? null : UUID.fromString(value); } catch (IllegalArgumentException ignored) { return null; } }

    /**
     * The controlling player is not saved; it is re-established in tick from the first rider.
     */
    @Override public void addAdditionalSaveData(CompoundTag tag) { tag.putString("VehicleId", entityData.get(DATA_VEHICLE_ID)); tag.put("Seat", entityData.get(DATA_SEAT).copy()); }
    @Override public void readAdditionalSaveData(CompoundTag tag) { entityData.set(DATA_VEHICLE_ID, tag.getString("VehicleId")); entityData.set(DATA_CONTROLLING_PLAYER, ""); entityData.set(DATA_SEAT, tag.getCompound("Seat").copy()); }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
        // The current rider never remounts; sneak-use asks to dismount, and any other use is
        // consumed.
        if (player.getVehicle() == this) {
            if (player.isSecondaryUseActive()) requestDismount(serverPlayer, getVehicleId());
            return InteractionResult.CONSUME;
        }
        VehicleObjectServer vehicle = VehicleRegistry.getInstance().getServerVehicle(getVehicleId());
        BlockPos local = getLocalSeatPos();
        // An unconfigured seat falls back to the vehicle's driver seat block.
        if (local == null && vehicle != null) local = vehicle.getData().getDriverSeatBlockPos();
        return mountAt(serverPlayer, vehicle, local) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
    }

    public static void requestDismount(ServerPlayer player, UUID vehicleId) {
        if (!(player.getVehicle() instanceof VehicleMountingEntity seat) || vehicleId == null || !vehicleId.equals(seat.getVehicleId())) return;
        // The target spot is computed while the player is still seated.
        Vec3 safe = seat.getDismountLocationForPassenger(player);
        VehicleObjectServer vehicle = VehicleRegistry.getInstance().getServerVehicle(vehicleId);
        player.stopRiding();
        // If stopRiding did not detach the player, nothing else is done.
        if (player.getVehicle() != null) return;
        player.connection.teleport(safe.x, safe.y, safe.z, player.getYRot(), player.getXRot());
        if (vehicle == null || !vehicle.isLoaded()) return;
        Vector3d local = vehicle.getData().getTransform().transformPositionWorldToShip(new Vector3d(safe.x, safe.y, safe.z));
        // If the spot lies on a supporting part of the vehicle, the player stays aboard as a
        // free-moving passenger, stored relative to the vehicle centre.
        if (EntityDragger.isSupportedPosition(player, vehicle, local)) {
            vehicle.addPlayerWithFreeMovement(player.getUUID(), new Vector3d(local).sub(vehicle.getData().getTransform().getCenterCoord()));
            broadcast(player, vehicleId, true);
        }
    }

    /**
     * Unregisters the driver and player only when the vehicle exists in the player's level, but
     * always clears a matching controller.
     */
    @Override protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        if (!(passenger instanceof ServerPlayer player)) return;
        VehicleObjectServer vehicle = VehicleRegistry.getInstance().getServerVehicle(getVehicleId());
        if (vehicle != null && vehicle.getServerLevel() == player.level()) {
            if (player.getUUID().equals(vehicle.getCurrentDriver())) { VehicleInputPacketHandler.clearInput(vehicle); vehicle.removeDriver(); }
            vehicle.removePlayer(player.getUUID());
            EntityDragger.INSTANCE.onPlayerLeaveVehicle(player.getUUID(), player);
            broadcast(player, vehicle.getVehicleId(), false);
        }
        if (player.getUUID().equals(getControllingPlayer())) setControllingPlayer(null);
    }

    private static void broadcast(ServerPlayer player, UUID vehicleId, boolean mounted) {
        // Every player in the rider's dimension receives the mount or dismount state.
        PacketDistributor.sendToPlayersInDimension(player.serverLevel(), new VehiclePlayerMountS2C(player.getUUID(), vehicleId, mounted));
    }

    @Override public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // On the client this method always returns the seat position.
        VehicleObjectServer vehicle = level().isClientSide ? null : VehicleRegistry.getInstance().getServerVehicle(getVehicleId());
        if (vehicle == null) return position();
        VehicleGeometryCache.Snapshot geometry = VehicleGeometryCache.prepare(level(), vehicle.getData().getChunkManager());
        if (geometry == null) return position();
        VehicleMeshInstance mesh = new VehicleMeshInstance(geometry, vehicle.getData().getTransform().snapshot());
        // The mesh tests share a budget of 16,384; running out ends the search.
        TriangleMesh.Scratch budget = new TriangleMesh.Scratch(16_384);
        Vec3 firstClear = null;
        // Search rings around the seat, lowest first, for a clear spot that has ground beneath it
        for (int dy = 0; dy <= 3; dy++) for (int radius = 0; radius <= 2; radius++) for (int direction = 0, c = radius == 0 ? 1 : 8; direction < c; direction++) {
            // Directions step by 45 degrees, and radius 0 tests only the seat column; e.g. radius
            // 2, direction 2 gives about (0, dy, 2). All radii at one height are tried before
            // rising.
            double angle = direction * Math.PI / 4.0D; Vec3 candidate = position().add(radius * Math.cos(angle), dy, radius * Math.sin(angle));
            var box = passenger.getBoundingBox().move(candidate.subtract(passenger.position()));
            // Spots in unloaded chunks or colliding with world blocks are skipped.
            if (!level().hasChunkAt(net.minecraft.core.BlockPos.containing(candidate)) || !level().noCollision(passenger, box)) continue;
            TriangleMesh.Sweep overlap = mesh.overlaps(box.deflate(0.002D), budget);
            // If the mesh test is undecided or over budget, the best spot found so far is
            // returned.
            if (overlap.indeterminate() || budget.exhausted()) return firstClear == null ? position() : firstClear;
            if (overlap.hit()) continue;
            // The first spot free of collisions is kept as a fallback even if nothing lies beneath
            // it.
            if (firstClear == null) firstClear = candidate;
            // Sweeps the box 0.15 down against the vehicle mesh; vehicle or world ground within
            // that distance counts as support.
            TriangleMesh.Sweep support = mesh.sweep(box.move(0.0D, 0.002D, 0.0D).deflate(0.002D), 0.0D, -0.15D, 0.0D, budget);
            if (support.indeterminate()) return firstClear;
            if (support.hit() || !level().noCollision(passenger, box.move(0.0D, -0.15D, 0.0D))) return candidate;
        }
        return firstClear == null ? position() : firstClear;
    }

    /**
     * The map entry is dropped only if it still points to this seat, so a replacement seat's entry
     * survives.
     */
    @Override public void remove(Entity.RemovalReason reason) { if (level() instanceof ServerLevel serverLevel) { Map<UUID, WeakReference<VehicleMountingEntity>> seats = SEATS.get(serverLevel); WeakReference<VehicleMountingEntity> ref = seats == null ? null : seats.get(getVehicleId()); if (ref != null && ref.get() == this) seats.remove(getVehicleId()); } super.remove(reason); }
    @Override public boolean shouldRenderAtSqrDistance(double distance) { return false; }
    @Override public boolean isPickable() { return true; }
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox(); }
}
