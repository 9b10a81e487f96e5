/*
 * Turns a stopped, grid-aligned vehicle back into world blocks. disassemble first maps every
 * vehicle block to a free world position by rotating its offset from the lowest-sorted block. It
 * also prepares rotated states and block entity tags and folds container overflow into a copy of
 * the player's inventory. Placement then runs through SourceBlockTransaction, followed by a
 * multi-place permission event and fresh checks that the vehicle, targets and player inventory are
 * unchanged; any failure takes the placed blocks back out. Only then is the stored vehicle
 * deleted, the transaction committed, the inventory copy written back, and mounts and neighbour
 * updates handled.
 */
package com.fenravan.iv.world.vehicle.assembly;

import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.mesh.VehicleMeshInstance;
import com.fenravan.iv.world.vehicle.persistence.VehiclePersistenceManager;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Places vehicle blocks back into the world without overwriting, and deletes vehicle data only after placement commits. */
public final class VehicleDisassembler {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleDisassembler.class);
    /**
     * Shared by the destination snapshots, placement and rollback.
     */
    private static final int FLAGS = 50;

    private VehicleDisassembler() {
    }

    public static boolean mayDisassemble(final ServerPlayer player, final VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        // True only when the player is in the vehicle's level, is not a spectator and may build,
        // the data is loaded, and the registry maps the id to this very object. The vehicle must
        // also have no owner, belong to the player, or the player must have permission level 2 or
        // higher.
        return player.serverLevel() == vehicle.getServerLevel() && !player.isSpectator() && player.mayBuild() && data.isLoaded() && VehicleRegistry.getInstance().getServerVehicle(data.getId()) == vehicle && (data.getOwnerUUID() == null || data.getOwnerUUID().equals(player.getUUID()) || player.hasPermissions(2));
    }

    public static void disassemble(final ServerPlayer player, final VehicleObjectServer vehicle) {
        ServerLevel level = player.serverLevel();
        if (!level.getServer().isSameThread() || !mayDisassemble(player, vehicle)) {
            throw new IllegalArgumentException("You cannot disassemble this vehicle");
        }
        VehicleData data = vehicle.getData();
        VehicleTransform pose = data.getTransform().snapshot();
        // Thresholds are on squared length: a linear speed above 0.1 or an angular speed above
        // 0.01 is rejected; for example, velocity (0.08, 0, 0.08) gives 0.0128 and is too fast.
        if (pose.getVelocity().lengthSquared() > 0.01 || pose.getAngularVelocity().lengthSquared() > 0.0001) {
            throw new IllegalArgumentException("Stop the vehicle before disassembly");
        }
        int turn = VehicleGridAlignment.quarterTurns(pose.getRotation());
        // Maps the vehicle's quarter-turn count to the block-state rotation applied to every
        // placed block.
        Rotation stateRotation = switch (turn) {
            case 1 -> Rotation.COUNTERCLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
        VehicleChunkManager manager = data.getChunkManager();
        List<BlockPos> sources = new ArrayList<>(manager.getAllBlocks());
        sources.sort(Vec3i::compareTo);
        if (sources.isEmpty() || sources.size() > 50_000) {
            throw new IllegalArgumentException("Invalid vehicle structure size");
        }
        // The smallest position after sorting is the anchor; its world centre fixes the target
        // grid, and every other block goes to its rotated offset from it.
        BlockPos anchor = sources.getFirst();
        Vector3d anchorWorld = pose.transformPositionShipToWorld(center(anchor));
        BlockPos targetAnchor = BlockPos.containing(anchorWorld.x, anchorWorld.y, anchorWorld.z);
        // Remembered so later checks can detect a change to the vehicle's geometry.
        long revision = manager.getGeometryRevision();
        data.bindItemRegistries(level.registryAccess());

        List<Target> targets = new ArrayList<>(sources.size());
        HashSet<BlockPos> occupied = new HashSet<>();
        // One copy is the reference for the unchanged-inventory check before commit; the other
        // absorbs overflow items and is written back only on success.
        SimpleContainer playerBefore = copyPlayerInventory(player);
        SimpleContainer recovered = copyPlayerInventory(player);
        for (BlockPos source : sources) {
            int[] offset = VehicleGridAlignment.rotateOffset(source.getX() - anchor.getX(),
                    source.getY() - anchor.getY(), source.getZ() - anchor.getZ(), turn);
            BlockPos destination = targetAnchor.offset(offset[0], offset[1], offset[2]);
            Vector3d exactRelative = pose.transformPositionShipToWorld(center(source)).sub(anchorWorld);
            // Each block's true world centre must lie within 0.1 block (squared 0.01) of its grid
            // offset from the anchor, so a small yaw error on a long vehicle fails even when
            // quarterTurns accepts it.
            if (exactRelative.distanceSquared(new Vector3d(offset[0], offset[1], offset[2])) > 0.01) {
                throw new IllegalArgumentException("Align the whole vehicle more closely with the block grid before disassembly");
            }
            requireAvailable(level, player, destination);
            // Two vehicle blocks that land on one world position reject the whole disassembly.
            if (!occupied.add(destination)) {
                throw new IllegalStateException("Vehicle blocks overlap on the target grid");
            }
            BlockState state = manager.getBlockState(source).rotate(stateRotation);
            CompoundTag tag = data.getBlockEntityData(source);
            // The copy is taken before the edits below and is compared with the vehicle's data
            // just before commit.
            CompoundTag sourceData = tag == null ? null : tag.copy();
            if (tag != null) {
                tag.putInt("x", destination.getX());
                tag.putInt("y", destination.getY());
                tag.putInt("z", destination.getZ());
                // The engine block's tag takes its fuel and stored energy from the vehicle data,
                // with kinetic energy zeroed and the engine switched off.
                if (source.equals(data.getEngineBlockPos())) {
                    tag.putInt("fuelTicks", data.getEngineFuelTicks());
                    tag.putInt("maxFuelTicks", data.getEngineMaxFuelTicks());
                    tag.putInt("storedKineticEnergy", data.getEngineStoredKineticEnergy());
                    tag.putInt("kineticEnergy", 0);
                    tag.putBoolean("isEngineOn", false);
                    tag.putBoolean("lastEngineState", false);
                }
            }
            // Decoding proves the tag loads at the destination and gives the container size used
            // for the overflow lookup.
            BlockEntity decoded = tag == null ? null : BlockEntity.loadStatic(destination, state, tag,
                    level.registryAccess());
            if (tag != null && decoded == null) {
                throw new IllegalArgumentException("Cannot restore block entity at " + source);
            }
            if (decoded instanceof Container container) {
                for (ItemStack overflow : data.getContainerOverflow(source, container.getContainerSize())) {
                    // Overflow goes into the inventory copy; any leftover that does not fit stops
                    // disassembly before any block is placed.
                    if (!recovered.addItem(overflow.copy()).isEmpty()) {
                        throw new IllegalArgumentException(
                                "Free inventory space or recover extra vehicle-container items before disassembly");
                    }
                }
                // The tag is re-saved from the decoded entity, so the placed data is what that
                // entity itself writes.
                tag = decoded.saveWithFullMetadata(level.registryAccess());
            }
            // Seat blocks lose their seated player and are marked inactive.
            if (tag != null && tag.contains("seatedPlayer")) {
                tag.remove("seatedPlayer");
                tag.putBoolean("vehicleActive", false);
            }
            targets.add(new Target(source, destination, state, tag, sourceData,
                    BlockSnapshot.create(level.dimension(), level, destination, FLAGS)));
        }

        boolean wasActive = vehicle.isActive();
        boolean committed = false;
        // Deactivated during placement; the finally block puts back the earlier flag when nothing
        // was committed.
        vehicle.setActive(false);
        // Resources close in reverse order, so on any exception the transaction takes placed
        // blocks back out before the transfer context closes.
        try (VehicleTransferContext transfer = VehicleTransferContext.enter();
             SourceBlockTransaction<Target> transaction = new SourceBlockTransaction<>(targets,
                     new SourceBlockTransaction.Access<>() {
                         @Override
                         public void validate(Target target) {
                             requireAvailable(level, player, target.position());
                             // The destination must still hold exactly the state recorded in its
                             // snapshot.
                             if (level.getBlockState(target.position()) != target.before().getState()) {
                                 throw new IllegalStateException("Disassembly destination changed at " + target.position());
                             }
                             if (manager.getGeometryRevision() != revision || !mayDisassemble(player, vehicle)) {
                                 throw new IllegalStateException("Vehicle changed during disassembly");
                             }
                         }

                         @Override
                         public void remove(Target target) {
                             place(level, target);
                         }

                         @Override
                         public void restore(Target target) {
                             rollback(level, target);
                         }
                     })) {
            // Places every block; a failure partway through removes the blocks already placed and
            // rethrows.
            transaction.removeSources();
            // Posted after placement with the pre-placement snapshots and the block below the
            // target anchor; a cancel throws, and the closing transaction takes the blocks back
            // out.
            BlockEvent.EntityMultiPlaceEvent permission = new BlockEvent.EntityMultiPlaceEvent(
                    targets.stream().map(Target::before).toList(), level.getBlockState(targetAnchor.below()), player);
            NeoForge.EVENT_BUS.post(permission);
            if (permission.isCanceled()) {
                throw new IllegalArgumentException("Vehicle disassembly is protected here");
            }
            if (manager.getGeometryRevision() != revision || !mayDisassemble(player, vehicle)) {
                throw new IllegalStateException("Vehicle changed during placement validation");
            }
            // Each target is checked against the state that was placed and against its pre-edit
            // tag, so changes made while the event was posted are caught.
            for (Target target : targets) {
                if (level.getBlockState(target.position()) != target.state()) {
                    throw new IllegalStateException("A target block changed during validation");
                }
                if (!Objects.equals(target.sourceData(), data.getBlockEntityData(target.source()))) {
                    throw new IllegalStateException("Vehicle inventory changed during placement validation");
                }
            }
            requirePlayerInventoryUnchanged(player, playerBefore);
            // Deleted before commit so that a failing delete still rolls back the placement.
            new VehiclePersistenceManager(level).deleteVehicle(data.getId());
            transaction.commit();
            committed = true;
            data.setLoaded(false);
            // Writes the inventory copy, with overflow added, back slot by slot; reached only
            // after commit.
            for (int slot = 0; slot < recovered.getContainerSize(); slot++) {
                player.getInventory().setItem(slot, recovered.getItem(slot).copy());
            }
            player.getInventory().setChanged();
        } finally {
            if (!committed) {
                vehicle.setActive(wasActive);
            }
        }

        // From here the blocks stand in the world; the vehicle is unregistered, and its mounting
        // entities near its last pose are emptied and removed.
        VehicleRegistry.getInstance().unregisterServerVehicle(level, data.getId());
        List<VehicleMountingEntity> mounts = level.getEntitiesOfClass(VehicleMountingEntity.class,
                VehicleMeshInstance.discoveryBounds(manager, pose).inflate(4.0));
        for (VehicleMountingEntity mount : mounts) {
            if (data.getId().equals(mount.getVehicleId())) {
                mount.ejectPassengers();
                mount.discard();
            }
        }
        // Failures here are only logged, since the blocks are already committed.
        for (Target target : targets) {
            try {
                level.updateNeighborsAt(target.position(), target.state().getBlock());
                level.getChunkSource().getLightEngine().checkBlock(target.position());
            } catch (RuntimeException warning) {
                LOGGER.warn("Vehicle restored; deferred neighbor update failed at {}", target.position(), warning);
            }
        }
    }

    /**
     * Throws unless the position is loaded, within build height and the world border, and open to
     * the player. It must also hold only air or a liquid with no block entity, so placement never
     * replaces any other block.
     */
    private static void requireAvailable(ServerLevel level, ServerPlayer player, BlockPos position) {
        if (!level.hasChunkAt(position) || level.isOutsideBuildHeight(position)
                || !level.getWorldBorder().isWithinBounds(position) || !level.mayInteract(player, position)) {
            throw new IllegalArgumentException("Disassembly destination is unloaded or protected at " + position);
        }
        BlockState present = level.getBlockState(position);
        if ((!present.isAir() && !(present.getBlock() instanceof LiquidBlock))
                || level.getBlockEntity(position) != null) {
            throw new IllegalArgumentException("Disassembly would overwrite a world block at " + position);
        }
    }

    /**
     * Fails if the world refuses the state or ends up with a different one, or if a tag was
     * prepared but no block entity appeared to load it into.
     */
    private static void place(ServerLevel level, Target target) {
        if (!level.setBlock(target.position(), target.state(), FLAGS)
                || level.getBlockState(target.position()) != target.state()) {
            throw new IllegalStateException("World rejected vehicle block " + target.position());
        }
        if (target.data() != null) {
            BlockEntity entity = level.getBlockEntity(target.position());
            if (entity == null) {
                throw new IllegalStateException("World rejected vehicle block entity " + target.position());
            }
            entity.loadWithComponents(target.data(), level.registryAccess());
            entity.setChanged();
        }
    }

    /**
     * Clears the placed block entity first, then puts back the snapshotted state; it throws only
     * when setBlock reports failure and the position still differs from that state.
     */
    private static void rollback(ServerLevel level, Target target) {
        level.removeBlockEntity(target.position());
        if (!level.setBlock(target.position(), target.before().getState(), FLAGS)
                && level.getBlockState(target.position()) != target.before().getState()) {
            throw new IllegalStateException("Could not restore disassembly destination " + target.position());
        }
    }

    private static Vector3d center(BlockPos pos) {
        return new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
    }

    /**
     * Copies only the slots of the main item list, copying each stack.
     */
    private static SimpleContainer copyPlayerInventory(ServerPlayer player) {
        SimpleContainer copy = new SimpleContainer(player.getInventory().items.size());
        for (int slot = 0; slot < copy.getContainerSize(); slot++) {
            copy.setItem(slot, player.getInventory().getItem(slot).copy());
        }
        return copy;
    }

    /**
     * Compares item, count and components slot by slot across the main-inventory range.
     */
    private static void requirePlayerInventoryUnchanged(ServerPlayer player, SimpleContainer before) {
        for (int slot = 0; slot < before.getContainerSize(); slot++) {
            if (!ItemStack.matches(before.getItem(slot), player.getInventory().getItem(slot))) {
                throw new IllegalStateException("Player inventory changed during vehicle disassembly");
            }
        }
    }

    /**
     * source is the vehicle-local position, position the world destination, state the rotated
     * state, data the tag to load, sourceData the pre-edit tag, and before the destination as it
     * was.
     */
    private record Target(BlockPos source, BlockPos position, BlockState state, CompoundTag data, CompoundTag sourceData,
                          BlockSnapshot before) {
    }
}
