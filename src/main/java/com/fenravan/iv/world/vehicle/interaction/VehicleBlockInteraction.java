package com.fenravan.iv.world.vehicle.interaction;

import com.fenravan.iv.net.s2c.VehicleBlockUpdateS2C;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.mesh.VehicleMeshInstance;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side picking and editing of blocks that belong to an assembled vehicle. The player's ray
 * is tested against each vehicle's picking mesh in ship space, so the hit names the block in the
 * vehicle's own grid; a world block in front of the vehicle hides it.
 */
public final class VehicleBlockInteraction {
    /** At most this many candidate vehicles are meshed per ray, keeping one click bounded. */
    private static final int MAX_CANDIDATES = 64;

    private VehicleBlockInteraction() {}

    /** A ray hit on one vehicle block: the vehicle, the block in ship space, its face and the world point. */
    public static final class VehicleBlockHitResult {
        private final VehicleObjectServer vehicle;
        private final BlockPos shipSpacePos;
        private final Direction hitFace;
        private final Vec3 hitLocation;

        VehicleBlockHitResult(VehicleObjectServer vehicle, BlockPos shipSpacePos, Direction hitFace, Vec3 hitLocation) {
            this.vehicle = vehicle;
            this.shipSpacePos = shipSpacePos;
            this.hitFace = hitFace;
            this.hitLocation = hitLocation;
        }

        public VehicleObjectServer getVehicle() { return vehicle; }
        public BlockPos getShipSpacePos() { return shipSpacePos; }
        /** The face hit, in the vehicle's own grid. */
        public Direction getHitFace() { return hitFace; }
        public Vec3 getHitLocation() { return hitLocation; }
    }

    /** The nearest vehicle block along the player's reach, or null (also on the client). */
    @Nullable
    public static VehicleBlockHitResult raycastVehicleBlock(Player player, Level level) {
        if (!(level instanceof ServerLevel serverLevel) || player == null) return null;
        ServerVehicleWorld world = VehicleRegistry.getInstance().getServerWorld(serverLevel.dimension());
        if (world == null) return null;

        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getLookAngle().scale(player.blockInteractionRange()));
        HitResult worldHit = level.clip(new ClipContext(eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        double limit = worldHit.getType() == HitResult.Type.MISS ? 1.0D
                : eye.distanceTo(worldHit.getLocation()) / eye.distanceTo(end);

        TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(32_768);
        VehicleObjectServer bestVehicle = null;
        TriangleMesh.Hit best = null;
        int tested = 0;
        for (VehicleObjectServer vehicle : world.getAllVehicles()) {
            VehicleData data = vehicle.getData();
            if (!data.isLoaded() || data.getBlockCount() == 0) continue;
            VehicleTransform transform = data.getTransform();
            AABB bounds = VehicleMeshInstance.discoveryBounds(data.getChunkManager(), transform);
            if (!bounds.contains(eye) && bounds.clip(eye, end).isEmpty()) continue;
            if (++tested > MAX_CANDIDATES) break;
            VehicleGeometryCache.Snapshot geometry = VehicleGeometryCache.prepare(level, data.getChunkManager());
            if (geometry == null) continue;
            TriangleMesh.Hit hit = new VehicleMeshInstance(geometry, transform).raycast(eye, end, scratch);
            // A cut-off query cannot tell a miss from a hit, so nothing is picked.
            if (scratch.exhausted()) return null;
            if (hit != null && hit.fraction() <= limit && (best == null || hit.fraction() < best.fraction())) {
                best = hit;
                bestVehicle = vehicle;
            }
        }
        if (best == null) return null;
        Direction face = Direction.getNearest((float) best.nx(), (float) best.ny(), (float) best.nz());
        return new VehicleBlockHitResult(bestVehicle, BlockPos.of(best.owner()), face, eye.lerp(end, best.fraction()));
    }

    /**
     * Whether the player may change the hit vehicle: the live registered instance in the player's
     * level, a builder who is not a spectator, and the owner (an ownerless vehicle is open to
     * anyone) or an operator of level 2.
     */
    public static boolean mayEdit(VehicleBlockHitResult hit, ServerPlayer player) {
        if (hit == null || player == null) return false;
        VehicleObjectServer vehicle = hit.getVehicle();
        VehicleData data = vehicle.getData();
        return player.serverLevel() == vehicle.getServerLevel() && !player.isSpectator() && player.mayBuild()
                && data.isLoaded() && VehicleRegistry.getInstance().getServerVehicle(data.getId()) == vehicle
                && (data.getOwnerUUID() == null || data.getOwnerUUID().equals(player.getUUID()) || player.hasPermissions(2));
    }

    /** Removes the hit block from the vehicle; outside creative the player gets the block item back. */
    public static void breakVehicleBlock(VehicleBlockHitResult hit, ServerPlayer player) {
        if (!mayEdit(hit, player)) return;
        VehicleObjectServer vehicle = hit.getVehicle();
        BlockPos pos = hit.getShipSpacePos();
        BlockState state = vehicle.getData().getChunkManager().getBlockState(pos);
        if (state == null || state.isAir() || !vehicle.getData().getChunkManager().removeBlock(pos)) return;
        sync(vehicle, pos, null, VehicleBlockUpdateS2C.UpdateType.BREAK);
        vehicle.getBlockLogic().onBlockRemoved(pos, state);
        if (!player.getAbilities().instabuild) {
            player.getInventory().placeItemBackInInventory(new ItemStack(state.getBlock()));
        }
    }

    /** Sends one block change of the vehicle to every player in its dimension. */
    public static void sync(VehicleObjectServer vehicle, BlockPos pos, @Nullable BlockState state,
                            VehicleBlockUpdateS2C.UpdateType type) {
        PacketDistributor.sendToPlayersInDimension(vehicle.getServerLevel(),
                new VehicleBlockUpdateS2C(vehicle.getVehicleId(), pos, state, type));
    }
}
