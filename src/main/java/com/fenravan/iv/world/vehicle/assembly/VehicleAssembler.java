/*
 * Turns a placed block structure into vehicle data in two stages. prepare checks the server
 * thread, the acting player's rights at each position and that every block still matches its scan,
 * then returns a PreparedAssembly holding sorted snapshots. The caller then fills VehicleData with
 * populate and removes the world blocks with removeSources, which runs through
 * SourceBlockTransaction. commit keeps the removal, while close without commit puts the blocks
 * back. A block entity is accepted only when it has no loot table and either belongs to a listed
 * container kind or holds no items.
 */
package com.fenravan.iv.world.vehicle.assembly;

import com.fenravan.iv.world.level.block.entity.AbstractInventoryBlockEntity;
import com.fenravan.iv.world.level.block.entity.vehicle.EngineBlockEntity;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleData;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.joml.Vector3d;

/** Validates and snapshots a structure, fills vehicle data, then removes sources as one rollback-safe transfer. */
public final class VehicleAssembler {
    private VehicleAssembler() {
    }

    public static PreparedAssembly prepare(ServerLevel level, VehicleChunkManager source, Player actor) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Assembly requires the server thread");
        }
        if (source == null || source.getTotalBlocks() == 0) {
            throw new IllegalArgumentException("Empty vehicle structure");
        }
        // A null actor skips every player check, both here and in the permission loop below.
        if (actor != null && (actor.level() != level || actor.isSpectator() || !actor.mayBuild())) {
            throw new IllegalArgumentException("Player cannot assemble in this level");
        }

        List<BlockPos> positions = new ArrayList<>(source.getAllBlocks());
        // Sorting gives snapshots, removal and rollback a fixed order, whatever order the chunk
        // manager returns.
        positions.sort(Vec3i::compareTo);
        List<AssemblyUtil.BlockSnapshot> snapshots = new ArrayList<>(positions.size());
        for (BlockPos position : positions) {
            AssemblyUtil.BlockSnapshot snapshot = AssemblyUtil.snapshot(level, position);
            requireSupportedInventory(level, snapshot);
            BlockState scannedState = source.getBlockState(position);
            // A null scanned state skips the comparison; states are compared by identity, as
            // Minecraft block states are shared instances.
            if (scannedState != null && scannedState != snapshot.state()) {
                throw new IllegalStateException("Structure changed since scan at " + position);
            }
            snapshots.add(snapshot);
        }
        for (AssemblyUtil.BlockSnapshot snapshot : snapshots) {
            if (actor != null) {
                if (!level.mayInteract(actor, snapshot.position())) {
                    throw new IllegalArgumentException("Protected vehicle source at " + snapshot.position());
                }
                // Posts the break event that a player breaking this block would raise, so a
                // cancelling listener stops assembly at that position.
                BlockEvent.BreakEvent permission = new BlockEvent.BreakEvent(level, snapshot.position(),
                        snapshot.state(), actor);
                try (VehicleTransferContext transfer = VehicleTransferContext.enter()) {
                    NeoForge.EVENT_BUS.post(permission);
                }
                if (permission.isCanceled()) {
                    throw new IllegalArgumentException("Vehicle assembly denied at " + snapshot.position());
                }
            }
            // Rechecked after the event is posted, so a change made in the world during it fails
            // the whole prepare.
            AssemblyUtil.requireUnchanged(level, snapshot);
        }
        return new PreparedAssembly(level, snapshots);
    }

    private static void requireSupportedInventory(ServerLevel level, AssemblyUtil.BlockSnapshot snapshot) {
        BlockEntity entity = level.getBlockEntity(snapshot.position());
        // Positions without a block entity and engine blocks pass with no further checks.
        if (entity == null || entity instanceof EngineBlockEntity) {
            return;
        }
        CompoundTag tag = snapshot.blockEntityData();
        if (tag != null && tag.contains("LootTable")) {
            throw new IllegalArgumentException("Open loot containers before assembly at " + snapshot.position());
        }
        // Matching is by substring of the description id, so an id such as
        // block.minecraft.blast_furnace contains "furnace" and counts as supported.
        String name = snapshot.state().getBlock().getDescriptionId().toLowerCase(Locale.ROOT);
        boolean supported = name.contains("chest") || name.contains("barrel") || name.contains("shulker") || name.contains("hopper") || name.contains("dispenser") || name.contains("dropper") || name.contains("furnace") || name.contains("brewing");
        // A supported container passes when it is empty or its saved data has an Items list (NBT
        // type 9); otherwise it falls through and must hold no items.
        if (supported && entity instanceof Container container && (container.isEmpty() || tag != null && tag.contains("Items", 9))) {
            return;
        }
        // For any other block, items in the live container, anywhere in the saved data or in a mod
        // inventory's slots all block assembly.
        boolean hasItems = entity instanceof Container container && !container.isEmpty();
        hasItems |= containsSavedItems(tag);
        if (entity instanceof AbstractInventoryBlockEntity inventory) {
            for (int slot = 0; slot < inventory.getInventory().getSlots(); slot++) {
                hasItems |= !inventory.getInventory().getStackInSlot(slot).isEmpty();
            }
        }
        if (hasItems) {
            throw new IllegalArgumentException("Empty unsupported machine inventory before assembly at " + snapshot.position());
        }
    }

    /**
     * Walks compounds and lists depth-first and returns true at the first non-empty Items list of
     * compounds, or at the first compound shaped like an item stack with a string id and a count
     * or Count key; null and other tag types give false.
     */
    private static boolean containsSavedItems(Tag value) {
        if (value instanceof CompoundTag compound) {
            if (!compound.getList("Items", 10).isEmpty()) {
                return true;
            }
            if (compound.contains("id", 8) && (compound.contains("count") || compound.contains("Count"))) {
                return true;
            }
            for (String key : compound.getAllKeys()) {
                if (containsSavedItems(compound.get(key))) {
                    return true;
                }
            }
        } else if (value instanceof ListTag list) {
            for (Tag entry : list) {
                if (containsSavedItems(entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final class PreparedAssembly implements AutoCloseable {
        private final ServerLevel level;
        private final List<AssemblyUtil.BlockSnapshot> snapshots;
        /**
         * Mean of block centres; for example, blocks at (0,0,0) and (1,0,0) give (1.0, 0.5, 0.5).
         */
        private final Vector3d center;
        private final SourceBlockTransaction<AssemblyUtil.BlockSnapshot> transaction;

        private PreparedAssembly(ServerLevel level, List<AssemblyUtil.BlockSnapshot> snapshots) {
            this.level = level;
            this.snapshots = List.copyOf(snapshots);
            center = new Vector3d();
            for (AssemblyUtil.BlockSnapshot snapshot : snapshots) {
                BlockPos p = snapshot.position();
                center.add(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            }
            center.div(snapshots.size());
            // The transaction rechecks each snapshot against the world just before removing it and
            // restores the block from that snapshot on rollback.
            transaction = new SourceBlockTransaction<>(snapshots,
                    new SourceBlockTransaction.Access<>() {
                        @Override
                        public void validate(AssemblyUtil.BlockSnapshot item) {
                            AssemblyUtil.requireUnchanged(level, item);
                        }

                        @Override
                        public void remove(AssemblyUtil.BlockSnapshot item) {
                            AssemblyUtil.remove(level, item);
                        }

                        @Override
                        public void restore(AssemblyUtil.BlockSnapshot item) {
                            AssemblyUtil.restore(level, item);
                        }
                    });
        }

        public Vector3d center() {
            // Returns a copy so callers cannot change the stored centre.
            return new Vector3d(center);
        }

        public int blockCount() {
            return snapshots.size();
        }

        public void populate(VehicleData target) {
            target.bindItemRegistries(level.registryAccess());
            for (AssemblyUtil.BlockSnapshot snapshot : snapshots) {
                target.getChunkManager().addBlock(snapshot.position(), snapshot.state());
                if (snapshot.blockEntityData() != null) {
                    target.setBlockEntityData(snapshot.position(), snapshot.blockEntityData());
                }
            }
            // finalizeBlocks is called once, after every block and its block entity data have been
            // added.
            target.getChunkManager().finalizeBlocks();
            // The same centre serves as both the centre coordinate and the position.
            target.getTransform().setCenterCoord(center);
            target.getTransform().setPosition(center);
        }

        public void removeSources() {
            // A second call throws; if a removal fails, the blocks already removed are restored
            // before the exception leaves.
            transaction.removeSources();
        }

        public void commit() {
            // Must follow removeSources; afterwards close no longer restores anything.
            transaction.commit();
        }

        /**
         * Sends neighbour updates and light checks at each former source position using the
         * snapshotted block.
         */
        public void notifySourceNeighbors() {
            for (AssemblyUtil.BlockSnapshot snapshot : snapshots) {
                level.updateNeighborsAt(snapshot.position(), snapshot.state().getBlock());
                level.getChunkSource().getLightEngine().checkBlock(snapshot.position());
            }
        }

        @Override
        public void close() {
            // Restores removed sources unless commit ran; it does nothing if removeSources was
            // never called.
            transaction.close();
        }
    }
}
