/*
 * Each server tick, moves players who walk on vehicles along with the vehicle's motion.
 * dragEntitiesWithVehicles runs at most once per dimension per tick, on the server thread; it
 * snapshots each active, loaded vehicle's transform and passes each listed player to carry. carry
 * classifies the stored vehicle-local feet position with inspectPosition, which checks the
 * collision mesh for overlap, a blocked path from the old position, and floor support below.
 * Supported players are teleported to the transformed position and get a speed modifier; clear
 * ones are released. The passengers map holds the last tick each player was carried:
 * tickEntityCounters ages out stale entries, and the leave handlers strip the modifier and reset
 * motion.
 */
package com.fenravan.iv.world.vehicle.player;

import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.mesh.VehicleMeshInstance;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Vector3d;

/**
 * Carries players standing on vehicles.
 *
 * <p>Each server tick the player's vehicle-local feet position is converted to
 * world space with the current ship transform and the player is moved there,
 * as long as that position is supported by the vehicle's collision mesh.</p>
 */
public final class EntityDragger {
    /**
     * UNKNOWN means the check could not decide: bad input, wrong level or thread, no geometry, or
     * an exhausted query budget.
     */
    public enum PositionStatus { SUPPORTED, CLEAR, BLOCKED, UNKNOWN }

    public static final EntityDragger INSTANCE = new EntityDragger();

    private static final ResourceLocation SPEED_ID =
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vehicle_speed_boost");
    /**
     * Amount in blocks that boxes are shrunk so resting or touching surfaces are not overlaps; the
     * support probe is also lifted by this amount.
     */
    private static final double CLEARANCE = 2.0e-3;
    /**
     * Capacity of the one Scratch shared by all three mesh queries in a single inspectPosition
     * call; if it runs out, the result is UNKNOWN.
     */
    private static final int QUERY_BUDGET = 12_000;

    /**
     * serverTick is the tick the player was last carried; tickEntityCounters compares it against
     * the current tick.
     */
    private record Passenger(UUID vehicle, Vector3d localPosition, int serverTick) {}

    private final Map<UUID, Passenger> passengers = new ConcurrentHashMap<>();
    /**
     * Last tick handled per dimension, so repeated calls within one tick do no work.
     */
    private final Map<ResourceKey<Level>, Integer> processedTicks = new ConcurrentHashMap<>();

    private EntityDragger() {}

    public void dragEntitiesWithVehicles(ServerLevel level) {
        // Calls from any other thread return without doing anything.
        if (!level.getServer().isSameThread()) return;
        int tick = level.getServer().getTickCount();
        // put stores the new tick and returns the old one; a second call in tick 500 finds 500 and
        // returns.
        Integer previous = processedTicks.put(level.dimension(), tick);
        if (previous != null && previous == tick) return;

        ServerVehicleWorld world = VehicleRegistry.getInstance().getServerWorld(level.dimension());
        if (world == null) return;
        for (VehicleObjectServer vehicle : world.getAllVehicles()) {
            if (!vehicle.isActive() || !vehicle.isLoaded()) continue;
            VehicleTransform pose = vehicle.getData().getTransform().snapshot();
            // Loops over a copy of the keys, because releaseWalkingPassenger calls
            // vehicle.removePlayer while this loop is running.
            for (UUID playerId : vehicle.getPlayersOnVehicle().keySet().toArray(UUID[]::new)) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
                // The player is offline or in another dimension. Only the passenger entry and
                // player state are cleared; the player stays on the vehicle's list.
                if (player == null || player.level() != level) {
                    onPlayerLeaveVehicle(playerId, player);
                    continue;
                }
                carry(player, vehicle, pose, tick);
            }
        }
        // Runs after every vehicle is processed, so players carried this tick have fresh ticks and
        // are kept.
        tickEntityCounters();
    }

    private void carry(ServerPlayer player, VehicleObjectServer vehicle, VehicleTransform pose, int tick) {
        UUID id = player.getUUID();
        PlayerVehicleData data = vehicle.getPlayerData(id);
        if (data == null) return;
        Vector3d local = data.getPositionInVehicle();
        if (local == null || !local.isFinite()) return;
        // Mounted players only get their entry and contact tick refreshed; they are not inspected
        // or teleported.
        if (player.getVehicle() instanceof VehicleMountingEntity) {
            passengers.put(id, new Passenger(vehicle.getVehicleId(), new Vector3d(local), tick));
            data.setLastContactTick(tick);
            player.fallDistance = 0.0F;
            return;
        }

        PositionStatus status = inspectPosition(player, vehicle, local);
        // BLOCKED and UNKNOWN leave the player in place and still attached; only CLEAR detaches
        // them.
        if (status != PositionStatus.SUPPORTED) {
            data.setOnGroundInVehicle(false);
            if (status == PositionStatus.CLEAR) releaseWalkingPassenger(player, vehicle);
            return;
        }

        Vector3d target = pose.transformPositionShipToWorld(new Vector3d(local));
        double dx = target.x - player.getX();
        double dy = target.y - player.getY();
        double dz = target.z - player.getZ();
        // This is the squared distance, so comparing it with 64² = 4096 skips targets more than 64
        // blocks away. That path skips refreshing the passenger entry.
        double distance = dx * dx + dy * dy + dz * dz;
        if (!target.isFinite() || distance > 64.0 * 64.0) return;

        // Teleports only for moves over 1e-4 blocks (1e-8 squared), so a player who has not moved
        // sends no packet.
        if (distance > 1.0e-8) {
            player.connection.teleport(target.x, target.y, target.z, player.getYRot(), player.getXRot());
            data.setLastPacketWorldPos(target);
        }
        passengers.put(id, new Passenger(vehicle.getVehicleId(), new Vector3d(local), tick));
        data.setLastContactTick(tick);
        data.setOnGroundInVehicle(true);
        vehicle.recordPlayerContact(id);
        player.fallDistance = 0.0F;
        player.setOnGround(true);

        // Adds +50% of base movement speed one time; the getModifier check stops it stacking each
        // tick, and onPlayerLeaveVehicle removes it.
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null && speed.getModifier(SPEED_ID) == null) {
            speed.addTransientModifier(new AttributeModifier(
                    SPEED_ID, 0.5D, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    public static boolean isSupportedPosition(ServerPlayer player, VehicleObjectServer vehicle, Vector3d localPosition) {
        return inspectPosition(player, vehicle, localPosition) == PositionStatus.SUPPORTED;
    }

    /**
     * Classifies a ship-local feet candidate against the baked collision mesh.
     * The player box is deflated by CLEARANCE, so floors and tangential contacts
     * do not count as overlaps.
     */
    public static PositionStatus inspectPosition(ServerPlayer player, VehicleObjectServer vehicle, Vector3d localPosition) {
        // Null input or a non-finite position gives UNKNOWN, not an exception.
        if (player == null || vehicle == null || localPosition == null || !localPosition.isFinite()) {
            return PositionStatus.UNKNOWN;
        }
        ServerLevel level = vehicle.getServerLevel();
        if (level == null || player.level() != level || !level.getServer().isSameThread()) {
            return PositionStatus.UNKNOWN;
        }
        VehicleGeometryCache.Snapshot geometry = VehicleGeometryCache.prepare(level, vehicle.getData().getChunkManager());
        if (geometry == null) return PositionStatus.UNKNOWN;
        VehicleTransform pose = vehicle.getData().getTransform().snapshot();
        VehicleMeshInstance mesh = new VehicleMeshInstance(geometry, pose);

        Vector3d targetWorld = pose.transformPositionShipToWorld(new Vector3d(localPosition));
        AABB box = player.getBoundingBox().move(targetWorld.x - player.getX(),
                targetWorld.y - player.getY(), targetWorld.z - player.getZ());
        TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(QUERY_BUDGET);
        // First check: does the deflated box at the target overlap any triangle?
        TriangleMesh.Sweep overlap = mesh.overlaps(box.deflate(CLEARANCE), scratch);
        if (overlap.indeterminate()) return PositionStatus.UNKNOWN;
        if (overlap.hit()) return PositionStatus.BLOCKED;

        PlayerVehicleData data = vehicle.getPlayerData(player.getUUID());
        if (data != null) {
            // Second check: the stored position, moved with the current pose, marks where the
            // sweep starts. It is skipped when the squared move is under 1e-12.
            Vector3d oldWorld = pose.transformPositionShipToWorld(data.getPositionInVehicle());
            Vec3 delta = new Vec3(targetWorld.x - oldWorld.x, targetWorld.y - oldWorld.y, targetWorld.z - oldWorld.z);
            if (delta.lengthSqr() > 1.0e-12) {
                AABB oldBox = box.move(-delta.x, -delta.y, -delta.z).deflate(CLEARANCE);
                TriangleMesh.Sweep sweep = mesh.sweep(oldBox, delta.x, delta.y, delta.z, scratch);
                if (sweep.indeterminate()) return PositionStatus.UNKNOWN;
                // A hit before the end of the path (fraction below 1 − 1e-7) blocks the move; a
                // hit right at the end is treated as reaching the target.
                if (sweep.hit() && sweep.fraction() < 1.0D - 1.0e-7) return PositionStatus.BLOCKED;
            }
        }

        // Third check: lift the box by CLEARANCE, shrink it, and sweep 0.125 blocks down. A hit
        // counts only if the surface normal's y is above 0.25, so steep walls and ceilings give
        // CLEAR.
        TriangleMesh.Sweep support = mesh.sweep(
                box.move(0.0D, CLEARANCE, 0.0D).deflate(CLEARANCE), 0.0D, -0.125D, 0.0D, scratch);
        // Budget exhaustion in any earlier query also shows up here, making the result UNKNOWN
        // even when each sweep returned normally.
        if (support.indeterminate() || scratch.exhausted()) return PositionStatus.UNKNOWN;
        return support.hit() && support.ny() > 0.25D ? PositionStatus.SUPPORTED : PositionStatus.CLEAR;
    }

    /**
     * Detaches a walking (not mounted) player from the vehicle while keeping
     * their current velocity and fall distance.
     */
    public static void releaseWalkingPassenger(ServerPlayer player, VehicleObjectServer vehicle) {
        // Mounted players are left as they are.
        if (player.getVehicle() instanceof VehicleMountingEntity) return;
        // Velocity and fall distance are saved first because onPlayerLeaveVehicle zeroes them;
        // they are restored after cleanup, so a falling player keeps falling.
        Vec3 velocity = player.getDeltaMovement();
        float fallDistance = player.fallDistance;
        vehicle.removePlayer(player.getUUID());
        // If the player was driving, the driver slot is cleared too.
        if (player.getUUID().equals(vehicle.getCurrentDriver())) vehicle.removeDriver();
        INSTANCE.onPlayerLeaveVehicle(player.getUUID(), player);
        player.setDeltaMovement(velocity);
        player.fallDistance = fallDistance;
    }

    public void tickEntityCounters() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // With no running server, both maps are cleared.
        if (server == null) { passengers.clear(); processedTicks.clear(); return; }
        int tick = server.getTickCount();
        for (var entry : passengers.entrySet()) {
            // An entry older than two ticks is dropped, e.g. last carried at tick 100 and removed
            // at tick 103. ConcurrentHashMap lets entries be removed while iterating.
            if (tick - entry.getValue().serverTick > 2) onPlayerLeaveVehicle(entry.getKey());
        }
    }

    public boolean isEntityStickingToShip(UUID playerId) { return passengers.containsKey(playerId); }

    public void onVehicleUnload(UUID vehicleId) {
        for (var entry : passengers.entrySet()) {
            if (entry.getValue().vehicle.equals(vehicleId)) onPlayerLeaveVehicle(entry.getKey());
        }
        // Once no passengers remain, the tick record is reset, so a later call in the same tick
        // runs again.
        if (passengers.isEmpty()) processedTicks.clear();
    }

    /**
     * The map entry is always removed; player-side cleanup (speed modifier, velocity, fall
     * distance) runs only when a player object is given.
     */
    public void onPlayerLeaveVehicle(UUID playerId, ServerPlayer player) {
        passengers.remove(playerId);
        if (player == null) return;
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) speed.removeModifier(SPEED_ID);
        player.setDeltaMovement(Vec3.ZERO);
        player.fallDistance = 0.0F;
    }

    public void onPlayerLeaveVehicle(UUID playerId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Without a server the player cannot be looked up, so only the map entry is removed.
        onPlayerLeaveVehicle(playerId, server == null ? null : server.getPlayerList().getPlayer(playerId));
    }
}
