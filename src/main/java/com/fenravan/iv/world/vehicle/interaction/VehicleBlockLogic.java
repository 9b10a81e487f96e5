/*
 * Connects a vehicle's stored blocks to a VehicleLogicCircuit so that redstone-style blocks, doors
 * and buttons work on the vehicle on the server. Each tick, the code walks the vehicle's sections
 * a few entries at a time and reports logic blocks to the circuit, then runs the circuit within a
 * fixed work budget. The circuit reads block states through node() and writes results back through
 * writeSignal(). Both node() and writeSignal() go through store(), which updates the chunk
 * manager, the circuit, the collision cache and the clients together. The placement and removal
 * hooks keep the two halves of a door paired, and most entry points do nothing when called off the
 * server thread.
 */
package com.fenravan.iv.world.vehicle.interaction;

import com.fenravan.iv.net.s2c.VehicleBlockUpdateS2C;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.collision.VehicleCollisionSystem;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.RedStoneWireBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.RedstoneSide;
import net.minecraft.world.level.block.state.properties.SlabType;

import org.joml.Vector3d;

public final class VehicleBlockLogic {

    /**
     * Work budget handed to circuit.tick on every tick.
     */
    public static final int WORK_PER_TICK = 512;
    /**
     * Caps the loop iterations in tick(). Every visited entry counts toward it, including entries
     * that are not logic blocks and sections that turn out empty.
     */
    private static final int SEED_BLOCKS_PER_TICK = 128;

    private final VehicleObjectServer vehicle;
    private final VehicleLogicCircuit circuit;
    private final BlockGetter blockView;
    /**
     * Section keys still waiting to be scanned in the current pass.
     */
    private final ArrayDeque<Long> seedSections = new ArrayDeque<>();
    /**
     * Iterator over the section being scanned. It can stay partly consumed across ticks, so one
     * pass can span many ticks.
     */
    private Iterator<Map.Entry<BlockPos, BlockState>> seedBlocks = Collections.emptyIterator();
    /**
     * Starts at -1, and nextRescan starts at zero, so the first tick at a non-negative game time
     * starts a scan.
     */
    private long observedRevision = -1L;
    /**
     * Game time at which the next full rescan is due. It is set to 100 ticks after each scan
     * begins.
     */
    private long nextRescan;

    /**
     * The circuit never sees BlockPos directly: the Access adapter converts its positions, reads
     * nodes through node() and sends power back through writeSignal(). blockView serves the
     * isRedstoneConductor check in node().
     */
    public VehicleBlockLogic(VehicleObjectServer vehicle) {
        this.vehicle = vehicle;
        this.blockView = VehicleGeometryCache.blockView(vehicle.getServerLevel(), vehicle.getData().getChunkManager());
        this.circuit = new VehicleLogicCircuit(new VehicleLogicCircuit.Access() {
            @Override public VehicleLogicCircuit.Node read(VehicleLogicCircuit.Pos p) {
                return node(blockPos(p));
            }
            @Override public void write(VehicleLogicCircuit.Pos p, int power, boolean lock) {
                writeSignal(blockPos(p), power, lock);
            }
        });
    }

    public void tick(long gameTime) {
        // Off the server thread nothing is scanned or simulated.
        if (!onServerThread()) return;
        VehicleChunkManager chunks = vehicle.getData().getChunkManager();
        // A new scan only starts once the previous one has been fully fed to the circuit.
        boolean seedingIdle = seedSections.isEmpty() && !seedBlocks.hasNext();
        // A scan starts on a geometry revision this class has not seen, when the periodic rescan
        // is due, or when the circuit asks for one. Calling takeRescanRequest last means the
        // request is only consumed when the first two conditions are false.
        if (seedingIdle && (chunks.getGeometryRevision() != observedRevision
                || gameTime >= nextRescan || circuit.takeRescanRequest())) {
            // Every section is queued, so a rescan covers the whole vehicle, not just the parts
            // that changed.
            seedSections.addAll(chunks.getSectionKeys());
            observedRevision = chunks.getGeometryRevision();
            nextRescan = gameTime + 100L;
        }
        // Opening a new section also advances the counter, so a run of empty sections still ends
        // within the cap.
        for (int fed = 0; fed < SEED_BLOCKS_PER_TICK; fed++) {
            if (!seedBlocks.hasNext()) {
                if (seedSections.isEmpty()) break;
                seedBlocks = chunks.snapshotSection(seedSections.removeFirst()).entrySet().iterator();
                if (!seedBlocks.hasNext()) continue;
            }
            var entry = seedBlocks.next();
            // Only logic kinds are announced. Plain and conducting blocks are left for the circuit
            // to read through node() when it reaches them.
            if (kind(entry.getValue()) != VehicleLogicCircuit.Kind.NONE
                    && kind(entry.getValue()) != VehicleLogicCircuit.Kind.SOLID)
                circuit.changed(pos(entry.getKey()));
        }
        // The circuit runs after seeding, so positions fed this tick can be processed in the same
        // tick.
        circuit.tick(gameTime, WORK_PER_TICK);
    }

    public void onBlockChanged(BlockPos pos) {
        if (!onServerThread()) return;
        // replaced() is used rather than changed(), since the block itself differs, not only its
        // signal.
        circuit.replaced(pos(pos));
        // The change was reported directly, so the matching revision bump is recorded to stop it
        // from also triggering a full rescan.
        observedRevision = vehicle.getData().getChunkManager().getGeometryRevision();
    }

    public boolean canPlace(BlockPos pos, BlockState state) {
        if (!onServerThread() || state == null) return false;
        // A door is accepted only as its lower half with the cell above empty, because
        // onBlockPlaced writes the upper half there. Every other non-null state is accepted.
        if (state.getBlock() instanceof DoorBlock)
            return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER
                    && !vehicle.getData().getChunkManager().containsBlock(pos.above());
        return true;
    }

    public void onBlockPlaced(BlockPos pos, BlockState state) {
        if (!onServerThread()) return;
        // The upper half copies all of the lower half's properties except HALF. store() syncs it
        // and reports it to the circuit.
        if (state.getBlock() instanceof DoorBlock
                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER)
            store(pos.above(), state.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER),
                    VehicleBlockUpdateS2C.UpdateType.PLACE);
        onBlockChanged(pos);
    }

    public void onBlockRemoved(BlockPos pos, BlockState oldState) {
        if (!onServerThread()) return;
        // Breaking either half of a door also removes its partner. The partner must be the same
        // block with the opposite HALF, so an unrelated block above or below survives.
        if (oldState.getBlock() instanceof DoorBlock) {
            BlockPos partner = doorPartner(pos, oldState);
            BlockState partnerState = state(partner);
            if (partnerState.is(oldState.getBlock())
                    && partnerState.getValue(DoorBlock.HALF) != oldState.getValue(DoorBlock.HALF)) {
                // This removal bypasses store(), so the break is synced and the circuit is
                // notified by hand on the next lines.
                vehicle.getData().getChunkManager().removeBlock(partner);
                VehicleBlockInteraction.sync(vehicle, partner, null,
                        VehicleBlockUpdateS2C.UpdateType.BREAK);
                circuit.replaced(pos(partner));
            }
        }
        onBlockChanged(pos);
    }

    public BlockState preparePlacement(BlockState state,
                                       VehicleBlockInteraction.VehicleBlockHitResult hit,
                                       ServerPlayer player) {
        // The player's look vector is rotated into ship space, so facings follow the vehicle's
        // orientation and not the world's.
        Vector3d playerDir = vehicle.getData().getTransform().transformWorldToShip(
                new Vector3d(player.getLookAngle().x, player.getLookAngle().y, player.getLookAngle().z));
        Direction look = Direction.getNearest((float) playerDir.x, 0F, (float) playerDir.z);
        // Keeps look horizontal in case getNearest returns a vertical direction.
        if (!look.getAxis().isHorizontal()) look = Direction.NORTH;

        Direction hitFace = hit.getHitFace();
        Vector3d hitLocal = vehicle.getData().getTransform().transformPositionWorldToShip(
                new Vector3d(hit.getHitLocation().x, hit.getHitLocation().y, hit.getHitLocation().z));
        // Fractional height of the hit inside its block: a hit at local y 3.7 gives 0.7, which
        // selects the top half below.
        double hitY = hitLocal.y - Math.floor(hitLocal.y);

        if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            boolean facesPlayer = state.getBlock() instanceof DoorBlock
                    || state.getBlock() instanceof FenceGateBlock || state.getBlock() instanceof StairBlock
                    || state.getBlock() instanceof BedBlock;
            // Doors, gates, stairs and beds face the way the player looks. Other horizontal blocks
            // face back toward the player.
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, facesPlayer ? look : look.getOpposite());
        }
        if (state.hasProperty(BlockStateProperties.FACING))
            state = state.setValue(BlockStateProperties.FACING, Direction.getNearest((float) -playerDir.x, (float) -playerDir.y, (float) -playerDir.z));
        if (state.hasProperty(BlockStateProperties.AXIS))
            state = state.setValue(BlockStateProperties.AXIS, hitFace.getAxis());

        if (state.hasProperty(BlockStateProperties.HALF)) {
            // Hitting a top face gives the bottom half and hitting an underside gives the top
            // half. On a side face the height decides: 0.3 gives bottom and 0.7 gives top.
            boolean bottom = hitFace != Direction.DOWN && (hitFace == Direction.UP || !(hitY > 0.5));
            state = state.setValue(BlockStateProperties.HALF, bottom ? Half.BOTTOM : Half.TOP);
        }
        if (state.hasProperty(BlockStateProperties.SLAB_TYPE)) {
            boolean bottom = hitFace != Direction.DOWN && (hitFace == Direction.UP || !(hitY > 0.5));
            state = state.setValue(BlockStateProperties.SLAB_TYPE, bottom ? SlabType.BOTTOM : SlabType.TOP);
        }
        if (state.getBlock() instanceof DoorBlock)
            state = state.setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        if (state.getBlock() instanceof TrapDoorBlock)
            state = state.setValue(TrapDoorBlock.FACING,
                    hitFace.getAxis().isHorizontal() ? hitFace : look.getOpposite());
        if (state.hasProperty(BlockStateProperties.ATTACH_FACE)) {
            // The attach face comes from the clicked face. This step expects every block with
            // ATTACH_FACE to also have HORIZONTAL_FACING, because setValue throws when a property
            // is missing.
            state = state.setValue(BlockStateProperties.ATTACH_FACE,
                    hitFace == Direction.UP ? AttachFace.FLOOR
                            : hitFace == Direction.DOWN ? AttachFace.CEILING : AttachFace.WALL);
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    hitFace.getAxis().isHorizontal() ? hitFace : look);
        }
        return state;
    }

    /** Raycasts from the player and only interacts when the hit lands on this vehicle at the given position. */
    public boolean interact(ServerPlayer player, BlockPos pos) {
        VehicleBlockInteraction.VehicleBlockHitResult hit = VehicleBlockInteraction.raycastVehicleBlock(player, player.level());
        // Only a hit on this same vehicle at exactly pos goes on to the other overload.
        return hit != null && hit.getVehicle() == vehicle && hit.getShipSpacePos().equals(pos) && interact(player, hit);
    }

    public boolean interact(ServerPlayer player, VehicleBlockInteraction.VehicleBlockHitResult hit) {
        if (!onServerThread()) return false;
        BlockPos pos = hit.getShipSpacePos();
        BlockState state = state(pos);
        VehicleLogicCircuit.Kind kind = kind(state);
        // Only these kinds react to a click. For everything else the method returns false, so the
        // click is not treated as handled.
        boolean operable = switch (kind) {
            case DOOR, TRAPDOOR, GATE, LEVER, BUTTON, REPEATER -> true;
            default -> false;
        };
        if (!operable) return false;
        // A click on an operable block is consumed even when it is not on this vehicle or editing
        // is refused, so nothing else acts on it.
        if (hit.getVehicle() != vehicle || !VehicleBlockInteraction.mayEdit(hit, player)) return true;
        switch (kind) {
            case DOOR -> {
                // Door types that cannot be opened by hand swallow the click without changing
                // anything.
                if (!((DoorBlock) state.getBlock()).type().canOpenByHand()) return true;
                setDoorOpen(pos, state, !state.getValue(DoorBlock.OPEN));
                clickSound(pos);
            }
            case TRAPDOOR, GATE -> {
                // Iron trapdoors likewise ignore hand use. Gates and other trapdoors toggle OPEN.
                if (state.is(Blocks.IRON_TRAPDOOR)) return true;
                store(pos, state.cycle(BlockStateProperties.OPEN), VehicleBlockUpdateS2C.UpdateType.STATE_CHANGE);
                clickSound(pos);
            }
            case LEVER -> {
                // Toggling POWERED is enough, because node() reads POWERED as output 15 or 0.
                store(pos, state.cycle(BlockStateProperties.POWERED), VehicleBlockUpdateS2C.UpdateType.STATE_CHANGE);
                clickSound(pos);
            }
            case BUTTON -> {
                // The press length given to the circuit is 30 for wooden buttons and 20 otherwise.
                // The click sound plays only when pressButton accepts the press.
                if (circuit.pressButton(pos(pos), state.is(BlockTags.WOODEN_BUTTONS) ? 30 : 20,
                        vehicle.getServerLevel().getGameTime())) clickSound(pos);
            }
            case REPEATER -> {
                store(pos, state.cycle(RepeaterBlock.DELAY), VehicleBlockUpdateS2C.UpdateType.STATE_CHANGE);
                // The delay is part of the node, so on top of store's changed() call the repeater
                // is also reported through replaced().
                onBlockChanged(pos);
                clickSound(pos);
            }
            default -> {}
        }
        return true;
    }

    private VehicleLogicCircuit.Node node(BlockPos pos) {
        BlockState state = state(pos);
        VehicleLogicCircuit.Kind kind = kind(state);
        // Output level comes from the first matching source: 15 for CONSTANT, then the POWER
        // value, then LIT or POWERED as 15 or 0. A wire at power 7 gives 7, and a lit lamp gives
        // 15.
        int output = kind == VehicleLogicCircuit.Kind.CONSTANT ? 15
                : state.hasProperty(BlockStateProperties.POWER) ? state.getValue(BlockStateProperties.POWER)
                : state.hasProperty(BlockStateProperties.LIT) ? (state.getValue(BlockStateProperties.LIT) ? 15 : 0)
                : state.hasProperty(BlockStateProperties.POWERED) ? (state.getValue(BlockStateProperties.POWERED) ? 15 : 0) : 0;
        // The input face defaults to NORTH. It is replaced for repeaters, for torches (the wall
        // the torch hangs on, or DOWN when standing) and for attached buttons and levers.
        Direction input = Direction.NORTH;
        if (kind == VehicleLogicCircuit.Kind.REPEATER) input = state.getValue(RepeaterBlock.FACING);
        else if (kind == VehicleLogicCircuit.Kind.TORCH) input = state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite() : Direction.DOWN;
        else if ((kind == VehicleLogicCircuit.Kind.BUTTON || kind == VehicleLogicCircuit.Kind.LEVER)
                && state.hasProperty(BlockStateProperties.ATTACH_FACE)) input = switch (state.getValue(BlockStateProperties.ATTACH_FACE)) {
            case FLOOR -> Direction.DOWN;
            case CEILING -> Direction.UP;
            case WALL -> state.getValue(BlockStateProperties.HORIZONTAL_FACING).getOpposite();
        };
        // Non-logic blocks that conduct redstone become SOLID, so the circuit can pass power
        // through them.
        if (kind == VehicleLogicCircuit.Kind.NONE && state.isRedstoneConductor(blockView, pos))
            kind = VehicleLogicCircuit.Kind.SOLID;
        // Face.valueOf depends on Face having a constant named like every Direction. The delay
        // defaults to 1 for blocks without DELAY.
        return new VehicleLogicCircuit.Node(kind, output, VehicleLogicCircuit.Face.valueOf(input.name()),
                state.hasProperty(RepeaterBlock.DELAY) ? state.getValue(RepeaterBlock.DELAY) : 1,
                state.hasProperty(RepeaterBlock.LOCKED) && state.getValue(RepeaterBlock.LOCKED));
    }

    private static VehicleLogicCircuit.Kind kind(BlockState state) {
        // Blocks outside the minecraft namespace are NONE even if they extend one of the classes
        // below.
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("minecraft"))
            return VehicleLogicCircuit.Kind.NONE;
        Block block = state.getBlock();
        if (block instanceof DoorBlock) return VehicleLogicCircuit.Kind.DOOR;
        if (block instanceof TrapDoorBlock) return VehicleLogicCircuit.Kind.TRAPDOOR;
        if (block instanceof FenceGateBlock) return VehicleLogicCircuit.Kind.GATE;
        if (block instanceof LeverBlock) return VehicleLogicCircuit.Kind.LEVER;
        if (block instanceof ButtonBlock) return VehicleLogicCircuit.Kind.BUTTON;
        if (block instanceof RepeaterBlock) return VehicleLogicCircuit.Kind.REPEATER;
        if (block instanceof RedStoneWireBlock) return VehicleLogicCircuit.Kind.WIRE;
        if (state.is(Blocks.REDSTONE_BLOCK)) return VehicleLogicCircuit.Kind.CONSTANT;
        if (state.is(Blocks.REDSTONE_TORCH) || state.is(Blocks.REDSTONE_WALL_TORCH)) return VehicleLogicCircuit.Kind.TORCH;
        if (state.is(Blocks.REDSTONE_LAMP)) return VehicleLogicCircuit.Kind.LAMP;
        return VehicleLogicCircuit.Kind.NONE;
    }

    private void writeSignal(BlockPos pos, int power, boolean locked) {
        BlockState old = state(pos);
        BlockState next = old;
        VehicleLogicCircuit.Kind kind = kind(old);
        // Circuit power is turned back into the property for each kind. Wires also recompute their
        // side connections, so their shape stays in step with their neighbours.
        if (kind == VehicleLogicCircuit.Kind.WIRE)
            next = wireConnections(pos, old.setValue(BlockStateProperties.POWER, power));
        else if (kind == VehicleLogicCircuit.Kind.LAMP || kind == VehicleLogicCircuit.Kind.TORCH)
            next = old.setValue(BlockStateProperties.LIT, power > 0);
        else if (kind == VehicleLogicCircuit.Kind.REPEATER)
            next = old.setValue(RepeaterBlock.POWERED, power > 0).setValue(RepeaterBlock.LOCKED, locked);
        else if (kind == VehicleLogicCircuit.Kind.BUTTON || kind == VehicleLogicCircuit.Kind.LEVER)
            next = old.setValue(BlockStateProperties.POWERED, power > 0);
        else if (kind == VehicleLogicCircuit.Kind.DOOR || kind == VehicleLogicCircuit.Kind.TRAPDOOR
                || kind == VehicleLogicCircuit.Kind.GATE) {
            boolean on = power > 0;
            // Doors, trapdoors and gates change only when the power edge flips. A powered state
            // then forces OPEN to match, and a hand-opened door stays as it is until the signal
            // changes.
            if (old.getValue(BlockStateProperties.POWERED) != on)
                next = old.setValue(BlockStateProperties.POWERED, on).setValue(BlockStateProperties.OPEN, on);
        }
        // Identity comparison works because setValue with an unchanged value returns the same
        // shared state instance.
        if (next != old) {
            store(pos, next, VehicleBlockUpdateS2C.UpdateType.STATE_CHANGE);
            if (kind == VehicleLogicCircuit.Kind.DOOR) {
                // Keeps the other door half in step, but lets it keep its own HALF.
                BlockPos partner = doorPartner(pos, next);
                BlockState partnerState = state(partner);
                if (partnerState.is(next.getBlock())
                        && partnerState.getValue(DoorBlock.HALF) != next.getValue(DoorBlock.HALF))
                    store(partner, next.setValue(DoorBlock.HALF, partnerState.getValue(DoorBlock.HALF)),
                            VehicleBlockUpdateS2C.UpdateType.STATE_CHANGE);
            }
        }
    }

    private BlockState wireConnections(BlockPos pos, BlockState wire) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos near = pos.relative(side);
            VehicleLogicCircuit.Kind neighbor = node(near).kind();
            RedstoneSide connection = switch (neighbor) {
                // Wires connect sideways to other wires and to these power sources. A repeater
                // connects only when it lies on the same axis as this side.
                case WIRE, LEVER, BUTTON, TORCH, CONSTANT -> RedstoneSide.SIDE;
                case REPEATER -> state(near).getValue(RepeaterBlock.FACING).getAxis() == side.getAxis()
                        ? RedstoneSide.SIDE : RedstoneSide.NONE;
                default -> RedstoneSide.NONE;
            };
            // Climbs a solid neighbour when there is wire on top of it and no solid block sits
            // directly above this wire.
            if (connection == RedstoneSide.NONE && neighbor == VehicleLogicCircuit.Kind.SOLID
                    && node(pos.above()).kind() != VehicleLogicCircuit.Kind.SOLID
                    && kind(state(near.above())) == VehicleLogicCircuit.Kind.WIRE)
                connection = RedstoneSide.UP;
            // Steps down to a wire beside and one below, as long as the neighbour is not solid.
            if (connection == RedstoneSide.NONE && neighbor != VehicleLogicCircuit.Kind.SOLID
                    && kind(state(near.below())) == VehicleLogicCircuit.Kind.WIRE)
                connection = RedstoneSide.SIDE;
            wire = wire.setValue(RedStoneWireBlock.PROPERTY_BY_DIRECTION.get(side), connection);
        }
        return wire;
    }

    private void setDoorOpen(BlockPos pos, BlockState state, boolean open) {
        // The partner is found from the old state, since its HALF stays the same after OPEN
        // changes.
        BlockState opened = state.setValue(DoorBlock.OPEN, open);
        store(pos, opened, VehicleBlockUpdateS2C.UpdateType.STATE_CHANGE);
        BlockPos partner = doorPartner(pos, state);
        BlockState partnerState = state(partner);
        if (partnerState.is(state.getBlock()) && partnerState.getValue(DoorBlock.HALF) != state.getValue(DoorBlock.HALF))
            store(partner, opened.setValue(DoorBlock.HALF, partnerState.getValue(DoorBlock.HALF)),
                    VehicleBlockUpdateS2C.UpdateType.STATE_CHANGE);
    }

    private void store(BlockPos pos, BlockState state, VehicleBlockUpdateS2C.UpdateType update) {
        // An identical state returns early, which avoids a redundant sync and a circuit
        // notification that writeSignal would otherwise cause again and again.
        if (state(pos) == state) return;
        vehicle.getData().getChunkManager().addBlock(pos, state);
        // The own-write revision is recorded right after the block is added, so this edit does not
        // also trigger a full rescan in tick().
        observedRevision = vehicle.getData().getChunkManager().getGeometryRevision();
        // changed() requeues the position, so neighbours in the circuit can react to the new
        // state.
        circuit.changed(pos(pos));
        VehicleCollisionSystem.invalidatePolygonCache(vehicle.getData().getId());
        VehicleBlockInteraction.sync(vehicle, pos, state, update);
    }

    private void clickSound(BlockPos pos) {
        // The block centre is converted from ship space into world space, so the sound plays where
        // the block appears.
        Vector3d world = vehicle.getData().getTransform().transformPositionShipToWorld(
                new Vector3d(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5));
        // A null player sends the sound to every nearby player, including the one who clicked.
        vehicle.getServerLevel().playSound(null, world.x, world.y, world.z,
                SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.3F, 0.6F);
    }

    private BlockState state(BlockPos pos) {
        BlockState state = vehicle.getData().getChunkManager().getBlockState(pos);
        // Empty or unloaded cells read as air, so callers never handle null.
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    private boolean onServerThread() {
        return vehicle.getServerLevel().getServer().isSameThread();
    }

    private static VehicleLogicCircuit.Pos pos(BlockPos pos) {
        return new VehicleLogicCircuit.Pos(pos.getX(), pos.getY(), pos.getZ());
    }

    private static BlockPos blockPos(VehicleLogicCircuit.Pos pos) {
        return new BlockPos(pos.x(), pos.y(), pos.z());
    }

    private static BlockPos doorPartner(BlockPos pos, BlockState state) {
        // A lower half's partner is directly above it, and an upper half's partner is directly
        // below.
        return state.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER ? pos.above() : pos.below();
    }
}
