/*
 * Runs a powered conveyor belt on the server. On each tick it finds item entities above its block
 * and decides whether it is powered, either from the electrical grid or by leading to a miner
 * block. When powered, it sets the items' velocity along the belt, up slopes and around corners,
 * and cuts logs or half logs that pass a sawmill. Belts elect a "socket" by passing the nearest
 * cable's distance and owner key through their entry and exit neighbours. Changes to the powered
 * state, socket flag or cable side trigger a block update, so clients receive them through the
 * update tag. Counters and timestamps throttle the cable scan, the miner scan and the
 * support-depth scan.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.energy.ElectricalGrid;
import com.fenravan.iv.world.energy.IElectricalLinked;
import com.fenravan.iv.world.energy.IElectricalProvider;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock;
import com.fenravan.iv.world.level.block.ElectricalCableBlock;
import com.fenravan.iv.world.level.block.SawmillBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class ConveyorBeltBlockEntity extends AbstractElectricalConsumerBlockEntity implements IElectricalLinked {
    /**
     * Drawn only while powered, because tick sets currentWatts to zero otherwise.
     */
    private static final int WATTS_PER_BELT = 5;
    /**
     * Base item speed per tick; getBeltSpeed scales it up by the overload progress.
     */
    private static final double BELT_SPEED = 0.09;
    /**
     * Key in the item entity's persistent data holding the position key of the last sawmill that
     * cut it, so a given sawmill cuts a stack only once.
     */
    private static final String NBT_LAST_SAW = "iv_last_saw";
    private static final double NOTIFY_RADIUS = 24.0;
    /**
     * One cooldown is shared by the power-lost and overload messages, so one can suppress the
     * other.
     */
    private static final int NOTIFY_COOLDOWN_TICKS = 600;
    public static final double SURFACE = 0.3125;
    private static final int POWER_CACHE_TICKS = 20;
    private static final int MINER_CACHE_TICKS = 100;
    private static final int SHAPE_CHECK_TICKS = 120;

    /**
     * Caps how far a claim spreads; when a cable disappears, a stale claim bounces between
     * neighbours, growing by one per hop, until it reaches this limit and is dropped.
     */
    private static final int SOCKET_HOPS = 64;
    private static final int NO_DISTANCE = Integer.MAX_VALUE - 1;
    private static final long NO_SOCKET = Long.MIN_VALUE;
    /**
     * Position key of the belt this one currently believes is the socket for its chain.
     */
    private long socketOwner = NO_SOCKET;
    private int socketDistance = NO_DISTANCE;

    private boolean carrying = false;
    private int powerCacheTick = 0;
    private boolean cachedMinerBelt = false;
    /**
     * Starts at the cache period so the first isMinerTransportBelt call scans at once (100 becomes
     * 101, which is at least 100).
     */
    private int minerCacheTick = 100;
    private boolean lastSyncedPowered = false;
    private boolean lastSyncedSocket = false;
    /**
     * -1 means no cable side; otherwise it holds a Direction 3D data value.
     */
    private byte lastSyncedCableSide = -1;
    private boolean socket = false;
    private byte cableSide = -1;
    private int notifyCooldown = 0;
    private boolean overloadWarned = false;

    /**
     * -1 means not yet computed; supportCacheStamp holds the game time of the last scan.
     */
    private int cachedSupportDepth = -1;
    private long supportCacheStamp = Long.MIN_VALUE;

    public ConveyorBeltBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CONVEYOR_BELT.get(), pos, state);
    }

    public void tick() {
        // All logic runs on the server; clients learn the state through the update tag.
        if (level == null || level.isClientSide) return;

        // Adding the position key staggers belts so they don't all reconcile in the same tick, and
        // floorMod keeps the result non-negative for negative keys.
        if (Math.floorMod(level.getGameTime() + worldPosition.asLong(), SHAPE_CHECK_TICKS) == 0)
            ConveyorBeltBlock.reconcileShape(level, worldPosition);

        List<ItemEntity> items = findItemsOnBelt();
        carrying = !items.isEmpty();

        // Cable scan every 20 calls; until the first scan, cableSide keeps the value loaded from
        // NBT.
        powerCacheTick++;
        if (powerCacheTick >= POWER_CACHE_TICKS) {
            cableSide = findCableSide();
            powerCacheTick = 0;
        }

        // Reads the neighbours' claims as they stand, so a claim moves at most one belt per tick,
        // and what this belt sees depends on whether a neighbour has already ticked.
        updateSocketClaim();
        boolean wasPowered = powered;
        // A belt leading to a miner block runs even without grid power.
        powered = ElectricalGrid.isPowered(level, worldPosition) || isMinerTransportBelt();
        currentWatts = powered ? getRequiredWatts() : 0;
        // A belt with a cable side claims distance 0, which no neighbour's distance plus one can
        // beat, so socket is true exactly when a cable side is known.
        socket = (socketOwner == worldPosition.asLong());

        // When the inherited overload handling returns true, the rest of the tick is skipped: no
        // movement, no messages and no client sync.
        if (tickOverload()) return;

        boolean hasCargo = carrying;
        if (powered && hasCargo) moveItems(items);

        if (notifyCooldown > 0) notifyCooldown--;
        // Only socket belts report, and only on the transition from powered to unpowered.
        if (wasPowered && !powered && socket)
            report("message.intelligentvillagers.conveyor.power_lost");
        // overloadWarned latches so the warning is attempted once per overload episode and rearms
        // when overloadTicks returns to 0.
        if (socket && overloadTicks > 0 && !overloadWarned) {
            overloadWarned = true;
            report("message.intelligentvillagers.conveyor.overload");
        }
        if (overloadTicks == 0) overloadWarned = false;

        // Sends a block update only when a synced field changed, which avoids a packet on every
        // tick.
        if (powered != lastSyncedPowered
                || socket != lastSyncedSocket
                || cableSide != lastSyncedCableSide) {
            lastSyncedPowered = powered;
            lastSyncedSocket = socket;
            lastSyncedCableSide = cableSide;
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    private void report(String translationKey) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (notifyCooldown > 0) return;
        // The cooldown starts even when no player is in range.
        notifyCooldown = NOTIFY_COOLDOWN_TICKS;
        MutableComponent message = Component.translatable(translationKey, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ());
        // The squared distance is compared with 24 × 24 = 576.
        for (ServerPlayer player : serverLevel.players())
            if (player.blockPosition().distSqr(worldPosition) <= NOTIFY_RADIUS * NOTIFY_RADIUS) player.displayClientMessage(message, false);
    }

    private void updateSocketClaim() { updateSocketClaim(beltAt(getEntryPos()), beltAt(getExitPos())); }

    // The belt closest to a cable (ties broken by lowest position key) along the chain becomes the socket.
    private void updateSocketClaim(ConveyorBeltBlockEntity entry, ConveyorBeltBlockEntity exit) {
        long bestOwner = NO_SOCKET;
        int bestDistance = NO_DISTANCE;
        if (cableSide >= 0) {
            bestOwner = worldPosition.asLong();
            bestDistance = 0;
        }
        // Example: with no cable here and two neighbours both at distance 3, owned by keys 10 and
        // 5, both offer distance 4 and key 5 wins. The first valid neighbour always beats the
        // starting NO_DISTANCE.
        for (ConveyorBeltBlockEntity neighbour : new ConveyorBeltBlockEntity[] { entry, exit }) {
            if (neighbour == null || neighbour.socketOwner == NO_SOCKET || neighbour.socketDistance >= SOCKET_HOPS) continue;
            int distance = neighbour.socketDistance + 1;
            if (distance < bestDistance || (distance == bestDistance && neighbour.socketOwner < bestOwner)) {
                bestOwner = neighbour.socketOwner;
                bestDistance = distance;
            }
        }
        socketOwner = bestOwner;
        socketDistance = bestOwner == NO_SOCKET ? NO_DISTANCE : bestDistance;
    }

    private byte findCableSide() {
        if (level == null) return -1;
        // Checks DOWN, UP, NORTH, SOUTH, WEST, EAST in that order and returns the first cable or
        // provider found; unloaded neighbours are skipped.
        for (Direction dir : Direction.values()) {
            BlockPos neighbour = worldPosition.relative(dir);
            if (!level.isLoaded(neighbour)) continue;
            if (level.getBlockState(neighbour).getBlock() instanceof ElectricalCableBlock) return (byte) dir.get3DDataValue();
            if (level.getBlockEntity(neighbour) instanceof IElectricalProvider) return (byte) dir.get3DDataValue();
        }
        return -1;
    }

    private ConveyorBeltBlockEntity beltAt(BlockPos pos) {
        // Null for unloaded or non-belt positions, so claims never cross into unloaded chunks.
        if (level == null || !level.isLoaded(pos)) return null;
        return level.getBlockEntity(pos) instanceof ConveyorBeltBlockEntity belt ? belt : null;
    }

    private List<ItemEntity> findItemsOnBelt() {
        BlockPos pos = getBlockPos();
        // The box spans from just above the base to 1.5 blocks up, which covers items on the flat
        // surface at 0.3125 and on slopes up to 1.3125.
        AABB box = new AABB(pos.getX(), pos.getY() + 0.05, pos.getZ(),
                pos.getX() + 1, pos.getY() + 1.5, pos.getZ() + 1);
        return level.getEntitiesOfClass(ItemEntity.class, box);
    }

    private boolean isMinerTransportBelt() {
        if (level == null) return false;
        minerCacheTick++;
        // Rescans only every 100 calls and otherwise returns the cached answer.
        if (minerCacheTick < MINER_CACHE_TICKS) return cachedMinerBelt;
        minerCacheTick = 0;
        Direction facing = getBlockState().getValue(ConveyorBeltBlock.FACING);
        cachedMinerBelt = false;
        // Walks up to 32 blocks forward at the same height and stops at the first non-belt; the
        // result is true only if a miner block is reached first.
        for (int i = 1; i <= 32; i++) {
            BlockPos checkPos = worldPosition.relative(facing, i);
            BlockState state = level.getBlockState(checkPos);
            if (state.is(ModBlocks.MINER_STOP.get())
                    || state.is(ModBlocks.MINER_UNLOAD.get())
                    || state.is(ModBlocks.ROBOTIC_UNLOAD_STATION.get())
                    || state.is(ModBlocks.MINER_CONTAINER.get())) {
                cachedMinerBelt = true;
                break;
            }
            if (!(state.getBlock() instanceof ConveyorBeltBlock)) break;
        }
        return cachedMinerBelt;
    }

    private void moveItems(List<ItemEntity> items) {
        BlockState state = getBlockState();
        Direction facing = state.getValue(ConveyorBeltBlock.FACING);
        ConveyorBeltBlock.ConveyorShape shape = state.getValue(ConveyorBeltBlock.SHAPE);
        BlockPos pos = getBlockPos();
        for (ItemEntity item : items) {
            // Sawing may replace the stack, but steering uses only the entity's position, so it
            // applies either way.
            trySawItem(item, facing, pos);
            steer(item, pos, facing, shape);
        }
    }

    private void steer(ItemEntity item, BlockPos pos, Direction facing, ConveyorBeltBlock.ConveyorShape shape) {
        double localX = item.getX() - pos.getX();
        double localZ = item.getZ() - pos.getZ();
        // Lateral targets pull the item toward the belt's centre line. Along the flow axis the
        // target equals the current position, so that axis gets no pull.
        double targetLateralX = 0.5;
        double targetLateralZ = 0.5;

        Vec3 flow;
        if (shape.isCorner()) {
            flow = cornerFlow(shape, localX, localZ);
            targetLateralX = localX;
            targetLateralZ = localZ;
        } else {
            double rise = shape.getRise();
            Vec3 horizontal = new Vec3(facing.getStepX(), 0, facing.getStepZ());
            // Example: a belt facing east and rising by 1 gives (1,1,0) normalised to about
            // (0.707, 0.707, 0).
            flow = horizontal.add(0, rise, 0).normalize();
            if (facing.getAxis() == Direction.Axis.X) targetLateralX = localX;
            else targetLateralZ = localZ;
        }

        double targetY = pos.getY() + surfaceHeightAt(shape, facing, localX, localZ);

        double speed = getBeltSpeed();
        // Example: on a flat east belt with localZ 0.3, vx is 0.09 and vz is (0.5 − 0.3) × 0.22 =
        // 0.044 back toward the centre.
        double vx = flow.x * speed + (targetLateralX - localX) * 0.22;
        double vz = flow.z * speed + (targetLateralZ - localZ) * 0.22;
        // The constant 0.04 lift counters gravity. The pull toward the surface is clamped to ±0.25
        // so items aren't flung.
        double vy = flow.y * speed + Mth.clamp((targetY - item.getY()) * 0.45, -0.25, 0.25) + 0.04;

        item.setDeltaMovement(vx, vy, vz);
        item.hasImpulse = true;
    }

    private double surfaceHeightAt(ConveyorBeltBlock.ConveyorShape shape, Direction facing, double localX, double localZ) {
        int rise = shape.getRise();
        if (rise == 0) return SURFACE;
        // Example: facing east and rising, at localX 0.25 the height is 0.3125 + 0.25 = 0.5625;
        // when falling it is 0.3125 + 0.75 = 1.0625. UP and DOWN give a flat 0.
        double t = switch (facing) {
            case NORTH -> 1.0 - localZ;
            case SOUTH -> localZ;
            case EAST  -> localX;
            case WEST  -> 1.0 - localX;
            default    -> 0.0;
        };
        t = Mth.clamp(t, 0.0, 1.0);
        return rise > 0 ? SURFACE + t : SURFACE + (1.0 - t);
    }

    // Moves items tangentially around the corner's pivot, pulling them towards a radius of 0.5.
    private Vec3 cornerFlow(ConveyorBeltBlock.ConveyorShape shape, double localX, double localZ) {
        Direction in = shape.getCornerInputDirection();
        Direction out = shape.getCornerOutputDirection();
        if (in == null || out == null) return Vec3.ZERO;

        // The pivot is the block corner shared by the input and output sides. Example: in NORTH
        // (0,−1) and out EAST (1,0) put it at (1, 0).
        double cx = 0.5 + in.getStepX() * 0.5 + out.getStepX() * 0.5;
        double cz = 0.5 + in.getStepZ() * 0.5 + out.getStepZ() * 0.5;

        double rx = localX - cx;
        double rz = localZ - cz;
        double r = Math.sqrt(rx * rx + rz * rz);
        // At the pivot itself the radial direction is undefined, so the item goes straight toward
        // the output.
        if (r < 1.0e-4) return new Vec3(out.getStepX(), 0, out.getStepZ());
        rx /= r; rz /= r;

        double px = -rz, pz = rx;
        double exitRx = -in.getStepX(), exitRz = -in.getStepZ();
        // This sign test uses only in and out, so every item on a given corner turns the same way.
        // Example: in NORTH, out EAST gives −1, which picks (rz, −rx); an item at (0.5, 0) then
        // moves (0, 1) into the block, and at (1, 0.5) it moves east.
        if (-exitRz * out.getStepX() + exitRx * out.getStepZ() <= 0.0) {
            px = rz; pz = -rx;
        }

        // The unit radial vector points away from the pivot, so an item at r 0.3 gets +0.12
        // outward and one at 0.7 gets −0.12 inward.
        double radial = Mth.clamp((0.5 - r) * 0.6, -0.5, 0.5);
        return new Vec3(px + rx * radial, 0, pz + rz * radial).normalize();
    }

    public Direction getExitDirection() {
        BlockState state = getBlockState();
        ConveyorBeltBlock.ConveyorShape shape = state.getValue(ConveyorBeltBlock.SHAPE);
        Direction corner = shape.getCornerOutputDirection();
        return corner != null ? corner : state.getValue(ConveyorBeltBlock.FACING);
    }

    public BlockPos getExitPos() {
        ConveyorBeltBlock.ConveyorShape shape = getBlockState().getValue(ConveyorBeltBlock.SHAPE);
        // Corner belts exit through their output side, and sloped belts exit one block above or
        // below the front.
        BlockPos front = worldPosition.relative(getExitDirection());
        int rise = shape.getRise();
        if (rise > 0) return front.above();
        if (rise < 0) return front.below();
        return front;
    }

    public BlockPos getEntryPos() {
        BlockState state = getBlockState();
        ConveyorBeltBlock.ConveyorShape shape = state.getValue(ConveyorBeltBlock.SHAPE);
        Direction in = shape.getCornerInputDirection();
        // A corner entry is the plain neighbour on the input side, with no height change.
        if (in != null) return worldPosition.relative(in);
        // For straight belts, the entry mirrors getExitPos: the back block, shifted down for
        // rising belts and up for falling ones.
        BlockPos back = worldPosition.relative(state.getValue(ConveyorBeltBlock.FACING).getOpposite());
        int rise = shape.getRise();
        if (rise > 0) return back.below();
        if (rise < 0) return back.above();
        return back;
    }

    private boolean trySawItem(ItemEntity itemEntity, Direction beltFacing, BlockPos beltPos) {
        net.minecraft.world.item.ItemStack stack = itemEntity.getItem();
        if (stack.isEmpty()) return false;
        if (!powered) return false;

        BlockPos sawPos = findAdjacentSawmill(beltPos, beltFacing);
        if (sawPos == null) return false;

        long sawKey = sawPos.asLong();
        // Marking happens before the item type is checked. Half logs made here carry this
        // sawmill's key, so only a different sawmill turns them into planks.
        if (itemEntity.getPersistentData().getLong(NBT_LAST_SAW) == sawKey) return false;
        itemEntity.getPersistentData().putLong(NBT_LAST_SAW, sawKey);

        if (stack.is(ItemTags.LOGS)) {
            net.minecraft.world.level.block.state.BlockState logState =
                stack.getItem() instanceof net.minecraft.world.item.BlockItem bi
                    ? bi.getBlock().defaultBlockState()
                    : net.minecraft.world.level.block.Blocks.OAK_LOG.defaultBlockState();
            setItemSplit(itemEntity, SawmillHalfLogBlockEntity.createItem(logState, stack.getCount() * 2), sawKey);
            level.playSound(null, beltPos, SoundEvents.UI_STONECUTTER_TAKE_RESULT, SoundSource.BLOCKS, 0.8F, 1.2F);
            return true;
        }

        if (stack.is(ModItems.SAWMILL_HALF_LOG.get())) {
            net.minecraft.world.level.block.state.BlockState logState = SawmillHalfLogBlockEntity.readSourceLogState(stack);
            // Rounds down with a floor of 1: one half log gives 1 plank, three give 4.
            int plankCount = Math.max(1, stack.getCount() * 3 / 2);
            setItemSplit(itemEntity, SawmillPlanksBlockEntity.createItem(logState, plankCount), sawKey);
            level.playSound(null, beltPos, SoundEvents.UI_STONECUTTER_TAKE_RESULT, SoundSource.BLOCKS, 0.8F, 1.2F);
            return true;
        }

        return false;
    }

    /**
     * Gives the item entity the result, up to a full stack; the rest is spawned beside it in full
     * stacks, marked as already cut by the same sawmill.
     */
    private void setItemSplit(ItemEntity itemEntity, net.minecraft.world.item.ItemStack result, long sawKey) {
        // Example: 150 items with a stack limit of 64 spill two entities of 64 each, and the
        // original entity keeps 22.
        int max = Math.max(1, result.getMaxStackSize());
        while (result.getCount() > max) {
            ItemEntity spill = new ItemEntity(level, itemEntity.getX(), itemEntity.getY(), itemEntity.getZ(), result.split(max));
            spill.getPersistentData().putLong(NBT_LAST_SAW, sawKey);
            level.addFreshEntity(spill);
        }
        itemEntity.setItem(result);
    }

    private BlockPos findAdjacentSawmill(BlockPos beltPos, Direction beltFacing) {
        // Checks forward, left, right and the belt's own position in that order, using the belt's
        // facing even on corners; the first sawmill found wins.
        BlockPos forward = beltPos.relative(beltFacing);
        if (isSawmill(forward)) return forward;
        BlockPos left = beltPos.relative(beltFacing.getCounterClockWise());
        if (isSawmill(left)) return left;
        BlockPos right = beltPos.relative(beltFacing.getClockWise());
        if (isSawmill(right)) return right;
        if (isSawmill(beltPos)) return beltPos;
        return null;
    }

    private boolean isSawmill(BlockPos pos) {
        if (level == null) return false;
        return level.getBlockState(pos).getBlock() instanceof SawmillBlock;
    }

    public double getBeltSpeed() {
        if (!powered) return 0;
        // Zero when unpowered; at overload progress 1 the speed is 0.09 × 2.6 = 0.234.
        return BELT_SPEED * (1.0 + 1.6 * getOverloadProgress());
    }

    public boolean isSocket() { return socket; }

    /**
     * Null when no cable or provider was found.
     */
    public @Nullable Direction getCableSide() { return cableSide < 0 ? null : Direction.from3DDataValue(cableSide); }

    public int getSupportDepth() {
        if (level == null) return 0;
        long now = level.getGameTime();
        // The result is reused for 40 game ticks.
        if (cachedSupportDepth >= 0 && now - supportCacheStamp < 40L) return cachedSupportDepth;
        supportCacheStamp = now;
        int depth = 0;
        // Counts open blocks below, up to 8, stopping at a belt or a block with a sturdy top face;
        // a sturdy block three below gives 2.
        for (int i = 1; i <= 8; i++) {
            BlockPos below = worldPosition.below(i);
            BlockState state = level.getBlockState(below);
            if (state.getBlock() instanceof ConveyorBeltBlock) break;
            if (state.isFaceSturdy(level, below, Direction.UP)) break;
            depth = i;
        }
        cachedSupportDepth = depth;
        return depth;
    }

    public Direction getFacing() { return getBlockState().getValue(ConveyorBeltBlock.FACING); }

    @Override
    public int getRequiredWatts() { return WATTS_PER_BELT; }

    @Override
    public List<BlockPos> getElectricalLinks() { return List.of(getEntryPos(), getExitPos()); }

    @Override
    public int getPriority() { return 0; }

    @Override
    protected void saveElectricalData(CompoundTag tag, HolderLookup.Provider provider) {
        // Only socket and cableSide persist; powered state and socket claims are rebuilt by
        // ticking.
        tag.putBoolean("socket", socket);
        tag.putByte("cableSide", cableSide);
    }

    @Override
    protected void loadElectricalData(CompoundTag tag, HolderLookup.Provider provider) {
        socket = tag.getBoolean("socket");
        cableSide = tag.getByte("cableSide");
        // getByte returns 0 for a missing key, which is DOWN, so a missing entry is reset to -1
        // explicitly.
        if (!tag.contains("cableSide")) cableSide = -1;
        // Seeds the last-synced values from the loaded state so the first tick doesn't send an
        // update for unchanged values.
        lastSyncedPowered = powered;
        lastSyncedSocket = socket;
        lastSyncedCableSide = cableSide;
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Powered, socket and cable side are sent to clients in the initial chunk data and in each
        // block update.
        tag.putBoolean("powered", powered);
        tag.putBoolean("socket", socket);
        tag.putByte("cableSide", cableSide);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() { return ClientboundBlockEntityDataPacket.create(this); }
}
