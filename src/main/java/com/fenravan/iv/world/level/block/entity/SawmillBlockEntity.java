/*
 * Keeps a sawmill's worker count, upgrade level and the state of the current cut (phase, progress,
 * total ticks and the log being sawn), saves them to NBT and mirrors them to clients through the
 * update tag. Callers drive a cut with setWorkerProcess and end it with clearWorkerProcess. Each
 * change marks the entity dirty and, when the change is visible, sends a block update. Finished
 * items leave through ejectResult, which is also used to empty an old "inventory" tag found at
 * load time on the first server tick after loading. The menu reads five values through a
 * ContainerData view and can write two of them.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.SawmillMenu;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock;
import com.fenravan.iv.world.level.block.SawmillBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class SawmillBlockEntity extends BlockEntity implements MenuProvider, UpgradableBlockEntity {
    public static final int WORKER_PHASE_IDLE = 0;
    public static final int WORKER_PHASE_LOADING = 1;
    public static final int WORKER_PHASE_PRIMARY_SAW = 2;

    /**
     * Values 3 and 4 fall outside the clamps in setWorkerProcess and loadAdditional, so a stored 4
     * is read back as 2 (WORKER_PHASE_PRIMARY_SAW).
     */
    @Deprecated public static final int WORKER_PHASE_BENCH = 3;
    @Deprecated public static final int WORKER_PHASE_DEPOSITING = 4;

    /**
     * Height above the front block's base where ejected items spawn when that cell is open.
     */
    private static final double EJECT_HEIGHT = 0.45D;

    private int assignedWorkers = 0;
    private int upgradeLevel = 1;

    private int workerProcessPhase = WORKER_PHASE_IDLE;
    private int workerProcessProgress = 0;
    private int workerProcessTotal = 0;
    private BlockState workerProcessLogState = Blocks.OAK_LOG.defaultBlockState();

    /**
     * Raw contents of an "inventory" tag read from old saves. It stays non-null until tick drops
     * it into the world.
     */
    @Nullable private CompoundTag legacyInventory;

    public SawmillBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SAWMILL.get(), pos, state);
    }

    /**
     * The only per-tick work is the one-time drop of legacyInventory, so once that is cleared this
     * does nothing.
     */
    public void tick() {
        if (legacyInventory != null) dropLegacyInventory();
    }

    public Direction getOutputFacing() {
        BlockState state = getBlockState();
        return state.hasProperty(SawmillBlock.FACING) ? state.getValue(SawmillBlock.FACING) : Direction.NORTH;
    }

    /**
     * Works only on the server with a non-empty stack. It spawns a copy, so the caller's stack is
     * left as it is.
     */
    public void ejectResult(ItemStack stack) {
        if (level == null || level.isClientSide || stack == null || stack.isEmpty()) return;

        Direction out = getOutputFacing();
        BlockPos frontPos = worldPosition.relative(out);
        BlockState frontState = level.getBlockState(frontPos);
        // A full solid block in front counts as blocked, but a conveyor belt does not, so items
        // can drop straight onto a belt.
        boolean frontBlocked = frontState.isCollisionShapeFullBlock(level, frontPos)
                && !(frontState.getBlock() instanceof ConveyorBeltBlock);

        double x;
        double y;
        double z;
        // When blocked, the item spawns on top of the sawmill, nudged 0.35 toward the output face.
        // For example, facing east at (10,64,5) gives (10.85, 65.05, 5.5).
        if (frontBlocked) {
            x = worldPosition.getX() + 0.5D + out.getStepX() * 0.35D;
            y = worldPosition.getY() + 1.05D;
            z = worldPosition.getZ() + 0.5D + out.getStepZ() * 0.35D;
        } else {
            x = frontPos.getX() + 0.5D; y = frontPos.getY() + EJECT_HEIGHT; z = frontPos.getZ() + 0.5D;
        }

        ItemEntity entity = new ItemEntity(level, x, y, z, stack.copy());
        // A small push out of the output face (0.08 horizontally, 0.02 up) keeps the item moving
        // away from the machine.
        entity.setDeltaMovement(out.getStepX() * 0.08D, 0.02D, out.getStepZ() * 0.08D);
        entity.setDefaultPickUpDelay();
        level.addFreshEntity(entity);
        level.playSound(null, worldPosition, SoundEvents.UI_STONECUTTER_TAKE_RESULT, SoundSource.BLOCKS, 0.7F, 1.1F);
    }

    public void setWorkerProcess(int phase, int progress, int total) {
        setWorkerProcess(phase, progress, total, workerProcessLogState);
    }

    /**
     * Phase is clamped to 0..2, total to at least 0 and progress to 0..total, so (4, 120, 90) is
     * stored as (2, 90, 90). A null log falls back to oak.
     */
    public void setWorkerProcess(int phase, int progress, int total, @Nullable BlockState sourceLogState) {
        int updatedPhase = Math.max(WORKER_PHASE_IDLE, Math.min(WORKER_PHASE_PRIMARY_SAW, phase));
        int updatedTotal = Math.max(0, total);
        int updatedProgress = Math.max(0, Math.min(progress, updatedTotal));
        BlockState updatedSourceLog = sourceLogState == null ? Blocks.OAK_LOG.defaultBlockState() : sourceLogState;

        // Only the log's block is compared, so a new state of the same block, such as another
        // axis, is not a shape change.
        boolean visibleShapeChanged = workerProcessPhase != updatedPhase
                || workerProcessTotal != updatedTotal
                || workerProcessLogState == null
                || workerProcessLogState.getBlock() != updatedSourceLog.getBlock();
        // Progress on its own only triggers a client update at 0, at the total, or on multiples of
        // 5. With a total of 90, progress 37 sends nothing but 40 does.
        boolean visibleProgressChanged = updatedProgress == 0
                || updatedProgress == updatedTotal
                || (updatedProgress % 5) == 0;

        this.workerProcessPhase = updatedPhase;
        this.workerProcessProgress = updatedProgress;
        this.workerProcessTotal = updatedTotal;
        this.workerProcessLogState = updatedSourceLog;
        // The entity is marked dirty on every call, even when no packet is sent, so saved data
        // stays current.
        setChanged();
        if (visibleShapeChanged || visibleProgressChanged) notifyClients();
    }

    public void clearWorkerProcess() {
        // The entity is already idle, so the dirty mark and block update are skipped.
        if (workerProcessPhase == WORKER_PHASE_IDLE && workerProcessProgress == 0 && workerProcessTotal == 0) return;
        this.workerProcessPhase = WORKER_PHASE_IDLE;
        this.workerProcessProgress = 0;
        this.workerProcessTotal = 0;
        this.workerProcessLogState = Blocks.OAK_LOG.defaultBlockState();
        setChanged();
        notifyClients();
    }

    private void notifyClients() {
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            // Flag 3 notifies neighbours and sends the change to clients, which receive it through
            // getUpdatePacket.
            level.sendBlockUpdated(worldPosition, state, state, 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("assignedWorkers", assignedWorkers);
        tag.putInt("upgradeLevel", upgradeLevel);
        tag.putInt("workerProcessPhase", workerProcessPhase);
        tag.putInt("workerProcessProgress", workerProcessProgress);
        tag.putInt("workerProcessTotal", workerProcessTotal);
        // A null log state is written as oak, so the tag always holds a block state.
        tag.put("workerProcessLogState", NbtUtils.writeBlockState(workerProcessLogState == null ? Blocks.OAK_LOG.defaultBlockState() : workerProcessLogState));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.assignedWorkers = tag.getInt("assignedWorkers");
        // Saves without this key keep the default level of 1.
        if (tag.contains("upgradeLevel")) this.upgradeLevel = tag.getInt("upgradeLevel");
        // Only the upper bound is applied here, so a saved 3 or 4 loads as 2.
        this.workerProcessPhase = Math.min(WORKER_PHASE_PRIMARY_SAW, tag.getInt("workerProcessPhase"));
        this.workerProcessProgress = tag.getInt("workerProcessProgress");
        this.workerProcessTotal = tag.getInt("workerProcessTotal");
        this.workerProcessLogState = tag.contains("workerProcessLogState")
                ? NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), tag.getCompound("workerProcessLogState"))
                : Blocks.OAK_LOG.defaultBlockState();
        // The tag is copied so it is held apart from the load tag. tick then drops these items.
        this.legacyInventory = tag.contains("inventory") ? tag.getCompound("inventory").copy() : null;
    }

    public void dropLegacyInventory() {
        if (level == null || level.isClientSide || legacyInventory == null) return;
        // The old inventory had 27 slots. A tag that fails to parse is discarded rather than
        // retried every tick.
        ItemStackHandler legacy = new ItemStackHandler(27);
        try {
            legacy.deserializeNBT(level.registryAccess(), legacyInventory);
        } catch (RuntimeException ignored) {
            legacyInventory = null;
            return;
        }

        // Each non-empty slot is thrown out through ejectResult, so the items land in front of the
        // sawmill or on top of it.
        for (int i = 0; i < legacy.getSlots(); i++) {
            ItemStack stack = legacy.getStackInSlot(i);
            if (!stack.isEmpty()) ejectResult(stack);
        }
        legacyInventory = null;
        setChanged();
    }

    /**
     * The full save data goes into the update tag so clients get the current phase, progress and
     * log.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable @Override public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.sawmill");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Indices are 0 workers, 1 progress, 2 total, 3 upgrade level and 4 phase, and getCount
        // must stay 5 to cover them. Only 0 and 3 accept writes, which go through the clamping
        // setters; writes to other indices are ignored.
        ContainerData data = new ContainerData() {
            @Override public int get(int index) {
                return switch (index) {
                    case 0 -> assignedWorkers;
                    case 1 -> getSawProgress();
                    case 2 -> getSawTimeTotal();
                    case 3 -> upgradeLevel;
                    case 4 -> workerProcessPhase;
                    default -> 0;
                };
            }
            @Override public void set(int index, int value) {
                if (index == 0) setAssignedWorkers(value);
                else if (index == 3) setUpgradeLevel(value);
            }
            @Override public int getCount() { return 5; }
        };
        return new SawmillMenu(containerId, playerInventory, getBlockPos(), data);
    }

    public int getAssignedWorkers() { return assignedWorkers; }
    /**
     * The count is capped between 0 and getMaxWorkers, which equals the upgrade level.
     */
    public void setAssignedWorkers(int count) { assignedWorkers = Math.max(0, Math.min(count, getMaxWorkers())); setChanged(); notifyClients(); }
    public int getSawProgress() { return workerProcessProgress; }
    /**
     * A zero total is reported as 100, so the menu never receives a zero total while idle.
     */
    public int getSawTimeTotal() { return workerProcessTotal > 0 ? workerProcessTotal : 100; }
    public int getWorkerProcessPhase() { return workerProcessPhase; }
    public BlockState getWorkerProcessLogState() { return workerProcessLogState == null ? Blocks.OAK_LOG.defaultBlockState() : workerProcessLogState; }
    @Override public int getUpgradeLevel() { return upgradeLevel; }
    @Override public void setUpgradeLevel(int level) { this.upgradeLevel = clampUpgradeLevel(level); setChanged(); notifyClients(); }
    public int getMaxWorkers() { return upgradeLevel; }
    /**
     * Each level above 1 takes 14 ticks off 90, with a floor of 24. Level 1 gives 90 and level 3
     * gives 62, while level 6 would give 20 and so returns 24.
     */
    public int getCutTicks() { return Math.max(24, 90 - (upgradeLevel - 1) * 14); }
}
