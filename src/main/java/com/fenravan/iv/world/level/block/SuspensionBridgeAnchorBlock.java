/*
 * Anchors a suspension bridge whose deck and rail cells are stored in
 * SuspensionBridgeAnchorBlockEntity, and keeps the anchor and those cells consistent when parts go
 * missing. invalidateBridgeContaining finds the owning anchor, first through
 * SuspensionBridgeCollisionIndex and then by scanning nearby columns. It then either removes the
 * anchor or trims or hides the bridge through hideMissingTail. Removing the anchor runs onRemove,
 * which clears the remaining parts inside withCleanupGuard so those block changes do not start
 * another cleanup. Clearing parts needs loaded chunks, the same chunk owner as the anchor, lease
 * permission and no entities on the cells.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.bridge.SuspensionBridgeCollisionIndex;
import com.fenravan.iv.world.level.block.entity.SuspensionBridgeAnchorBlockEntity;
import com.fenravan.iv.world.vehicle.collision.JointVehicleCollisionProvider;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class SuspensionBridgeAnchorBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Built with simpleCodec, so the block is rebuilt from its Properties alone.
     */
    public static final MapCodec<SuspensionBridgeAnchorBlock> CODEC = simpleCodec(SuspensionBridgeAnchorBlock::new);
    /**
     * Each thread has its own flag, starting false, so a guard held on the server thread does not
     * affect any other thread.
     */
    private static final ThreadLocal<Boolean> CLEANUP_GUARD = ThreadLocal.withInitial(() -> false);

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    public SuspensionBridgeAnchorBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Nullable @Override public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new SuspensionBridgeAnchorBlockEntity(pos, state); }

    /**
     * The anchor stops being solid for a moving entity only when JointVehicleCollisionProvider
     * says its bridge proxy should not be kept here. Getters that are not a Level, and contexts
     * without an entity, get the normal shape.
     */
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        if (level instanceof net.minecraft.world.level.Level actual && context instanceof EntityCollisionContext entityContext) {
            Entity mover = entityContext.getEntity();
            if (mover != null && !JointVehicleCollisionProvider.shouldRetainBridgeProxy(actual, pos, mover)) {
                return Shapes.empty();
            }
        }
        return super.getCollisionShape(state, level, pos, context);
    }

    /**
     * The previous value is restored even if action throws, so nested calls keep the flag true
     * until the outermost one ends. While the flag is set, invalidateBridgeContaining and onRemove
     * do nothing, so block changes made by action cannot recurse into another cleanup.
     */
    public static void withCleanupGuard(Runnable action) {
        boolean previous = CLEANUP_GUARD.get();
        CLEANUP_GUARD.set(true);
        try {
            action.run();
        } finally {
            CLEANUP_GUARD.set(previous);
        }
    }

    /**
     * True while {@link #withCleanupGuard} is running on the current thread.
     */
    public static boolean isCleanupInProgress() {
        return CLEANUP_GUARD.get();
    }

    /**
     * Removes or trims only the first configured bridge found whose geometry
     * contains the given part.
     */
    public static void invalidateBridgeContaining(net.minecraft.world.level.Level level, BlockPos partPos) {
        // Only the server's own thread cleans up; client levels, other threads and calls made
        // during a guarded cleanup return at once.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread() || isCleanupInProgress()) {
            return;
        }
        // Fast path: the index names an owning anchor, which is used only if it is loaded, still
        // an anchor block, configured and actually covers partPos.
        SuspensionBridgeCollisionIndex.Handle indexed = SuspensionBridgeCollisionIndex.proxyOwner(level, partPos);
        if (indexed != null) {
            BlockPos anchorPos = indexed.anchor();
            if (ready(server, anchorPos)
                    && level.getBlockState(anchorPos).is(ModBlocks.SUSPENSION_BRIDGE_ANCHOR.get())
                    && level.getBlockEntity(anchorPos) instanceof SuspensionBridgeAnchorBlockEntity bridge
                    && bridge.isConfigured() && containsPart(anchorPos, bridge, partPos)) {
                if (canCleanupConfiguredParts(server, anchorPos, bridge)) {
                    // Removing the anchor runs onRemove, which clears the bridge's remaining deck
                    // and rail blocks.
                    level.removeBlock(anchorPos, false);
                } else {
                    hideMissingTail(server, anchorPos, bridge);
                }
                return;
            }
        }
        // Fallback: a 53 by 53 square of columns around the part, at the part's height and one
        // below, is 2 × 53 × 53 = 5618 positions; the first matching anchor ends the search.
        int radius = 26;
        for (int yOffset : new int[]{0, -1}) {
            int anchorY = partPos.getY() + yOffset;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos anchorPos = new BlockPos(partPos.getX() + dx, anchorY, partPos.getZ() + dz);
                    if (!ready(server, anchorPos)
                            || !level.getBlockState(anchorPos).is(ModBlocks.SUSPENSION_BRIDGE_ANCHOR.get())
                            || !(level.getBlockEntity(anchorPos) instanceof SuspensionBridgeAnchorBlockEntity bridge)
                            || !bridge.isConfigured() || !containsPart(anchorPos, bridge, partPos)) {
                        continue;
                    }
                    if (canCleanupConfiguredParts(server, anchorPos, bridge)) {
                        level.removeBlock(anchorPos, false);
                    } else {
                        hideMissingTail(server, anchorPos, bridge);
                    }
                    return;
                }
            }
        }
    }

    /**
     * A position counts only at or above the minimum build height with three blocks of room below
     * the maximum, and with the chunks covering x±1 and z±1 already loaded; getChunkNow does not
     * load any. For example, x = 16 spans chunk columns 15>>4 = 0 to 17>>4 = 1.
     */
    private static boolean ready(ServerLevel level, BlockPos pos) {
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() + 3 >= level.getMaxBuildHeight()) return false;
        for (int x = (pos.getX() - 1) >> 4; x <= (pos.getX() + 1) >> 4; x++) {
            for (int z = (pos.getZ() - 1) >> 4; z <= (pos.getZ() + 1) >> 4; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    /**
     * A single failing deck or rail cell makes the whole bridge ineligible for removal.
     */
    private static boolean canCleanupConfiguredParts(ServerLevel level, BlockPos anchor,
                                                     SuspensionBridgeAnchorBlockEntity bridge) {
        java.util.UUID claim = com.fenravan.iv.economy.ChunkOwnership
                .getChunkOwner(new net.minecraft.world.level.ChunkPos(anchor));
        for (BlockPos deck : bridge.getDeckBlocks()) {
            if (!safeCleanupCell(level, deck, claim)) return false;
        }
        for (BlockPos rail : bridge.getRailBlocks()) {
            if (!safeCleanupCell(level, rail, claim)) return false;
        }
        return true;
    }

    /**
     * Both chunks having no owner also counts as a match, because Objects.equals treats two nulls
     * as equal. The entity box is the cell's block extended 2.1 blocks upward.
     */
    private static boolean safeCleanupCell(ServerLevel level, BlockPos pos, java.util.UUID claim) {
        if (!ready(level, pos)) return false;
        net.minecraft.world.level.ChunkPos chunk = new net.minecraft.world.level.ChunkPos(pos);
        return java.util.Objects.equals(claim,
                com.fenravan.iv.economy.ChunkOwnership.getChunkOwner(chunk))
                && com.fenravan.iv.economy.ChunkLeaseManager.canModifyBlocks(chunk.toLong(), claim)
                && level.getEntities(null, new net.minecraft.world.phys.AABB(pos)
                .expandTowards(0.0, 2.1, 0.0)).isEmpty();
    }

    /**
     * With exact geometry, this only checks what is present: the anchor cell must hold the anchor
     * block and every other deck cell a deck block. When rails are on, each rail cell must hold a
     * rail block. The first unloaded or missing cell calls suppressRendering.
     */
    private static void hideMissingTail(ServerLevel level, BlockPos anchor,
                                        SuspensionBridgeAnchorBlockEntity bridge) {
        if (bridge.hasExactGeometry()) {
            for (BlockPos pos : bridge.getDeckBlocks()) {
                if (!ready(level, pos)) {
                    bridge.suppressRendering();
                    return;
                }
                boolean present = pos.equals(anchor)
                        ? level.getBlockState(pos).is(ModBlocks.SUSPENSION_BRIDGE_ANCHOR.get())
                        : level.getBlockState(pos).is(ModBlocks.SUSPENSION_BRIDGE_DECK.get());
                if (!present) {
                    bridge.suppressRendering();
                    return;
                }
            }
            if (bridge.hasRails()) {
                for (BlockPos rail : bridge.getRailBlocks()) {
                    if (!ready(level, rail)
                            || !level.getBlockState(rail).is(ModBlocks.SUSPENSION_BRIDGE_RAIL.get())) {
                        bridge.suppressRendering();
                        return;
                    }
                }
            }
            return;
        }
        // The walk outward starts one step past the anchor. At the first step i where any lane is
        // unloaded or not a deck block, the bridge is reconfigured with i in the length position
        // and the last flag false. Width 3 covers lanes -1, 0 and 1; any other width covers lane 0
        // only.
        Direction side = bridge.getDirection().getClockWise();
        int half = bridge.getBridgeWidth() == 3 ? 1 : 0;
        for (int i = 1; i < bridge.getLength(); i++) {
            for (int lane = -half; lane <= half; lane++) {
                BlockPos pos = anchor.relative(bridge.getDirection(), i).relative(side, lane);
                if (!ready(level, pos) || !level.getBlockState(pos).is(ModBlocks.SUSPENSION_BRIDGE_DECK.get())) {
                    bridge.configure(i, bridge.getBridgeWidth(), bridge.getSag(), false);
                    return;
                }
            }
        }
        // With the whole deck present, a railed bridge is reconfigured at full length with the
        // last flag false.
        if (bridge.hasRails()) bridge.configure(bridge.getLength(), bridge.getBridgeWidth(), bridge.getSag(), false);
    }

    /**
     * Without stored cells, the shape is rebuilt from step 0 (the anchor) to length-1: the deck
     * lanes, plus rails one block up at offset 2 for width 3, or 1 otherwise, on both sides. Width
     * 3 facing north at i = 2 puts rails at anchor + 2 north + 1 up, shifted 2 east and 2 west.
     */
    private static boolean containsPart(BlockPos anchorPos, SuspensionBridgeAnchorBlockEntity bridge, BlockPos partPos) {
        if (bridge.hasExactGeometry()) {
            return bridge.getDeckBlocks().contains(partPos) || bridge.getRailBlocks().contains(partPos);
        }
        Direction direction = bridge.getDirection();
        Direction side = direction.getClockWise();
        int width = bridge.getBridgeWidth();
        int minLane = width == 3 ? -1 : 0;
        int maxLane = width == 3 ? 1 : 0;
        for (int i = 0; i < bridge.getLength(); i++) {
            BlockPos center = anchorPos.relative(direction, i);
            for (int lane = minLane; lane <= maxLane; lane++) if (center.relative(side, lane).equals(partPos)) return true;
            if (bridge.hasRails()) {
                int offset = width == 3 ? 2 : 1;
                if (center.above().relative(side, offset).equals(partPos)
                        || center.above().relative(side, -offset).equals(partPos)) return true;
            }
        }
        return false;
    }

    @Override
    public void onRemove(BlockState state, net.minecraft.world.level.Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Parts are cleared only when the position changes to a different block, not on a mere
        // state change, and only when every part passes the ownership and entity checks.
        if (level instanceof ServerLevel server && server.getServer().isSameThread() && !isCleanupInProgress()
                && !state.is(newState.getBlock())
                && level.getBlockEntity(pos) instanceof SuspensionBridgeAnchorBlockEntity bridge
                && bridge.isConfigured() && canCleanupConfiguredParts(server, pos, bridge)) {
            // The cell lists and the owner are read here, before super.onRemove runs.
            List<BlockPos> deckBlocks = bridge.getDeckBlocks();
            List<BlockPos> railBlocks = bridge.getRailBlocks();
            java.util.UUID claim = com.fenravan.iv.economy.ChunkOwnership
                    .getChunkOwner(new net.minecraft.world.level.ChunkPos(pos));
            // Each cell is checked again before clearing, and the first failing cell ends the
            // whole pass, leaving later cells untouched. The anchor position is skipped, and only
            // cells still holding deck or rail blocks become air.
            withCleanupGuard(() -> {
                for (BlockPos deck : deckBlocks) {
                    if (!safeCleanupCell(server, deck, claim)) return;
                    if (!deck.equals(pos) && ready(server, deck)
                            && level.getBlockState(deck).is(ModBlocks.SUSPENSION_BRIDGE_DECK.get())) {
                        level.setBlock(deck, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
                for (BlockPos rail : railBlocks) {
                    if (!safeCleanupCell(server, rail, claim)) return;
                    if (ready(server, rail) && level.getBlockState(rail).is(ModBlocks.SUSPENSION_BRIDGE_RAIL.get())) {
                        level.setBlock(rail, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            });
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public net.minecraft.world.level.block.RenderShape getRenderShape(BlockState state) { return net.minecraft.world.level.block.RenderShape.INVISIBLE; }
}
