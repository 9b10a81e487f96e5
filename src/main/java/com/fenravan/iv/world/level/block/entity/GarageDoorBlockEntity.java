/*
 * Stores the open flag and animation progress of a garage-door block, but only the structure
 * master found through GarageDoorBlock animates, and the open, progress and setOpen calls of other
 * blocks forward to it. Each tick the master moves progress 0.04 toward 1 while open or toward 0
 * while closed, keeping the previous value for partial-tick interpolation. While it moves on the
 * server, it sends block updates to every same-facing door block reached through side, upper and
 * lower neighbours. The size and position queries pass to the block and fall back to single-block
 * values without a level, and clients receive only the open flag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.GarageDoorBlock;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class GarageDoorBlockEntity extends BlockEntity {
    /**
     * isOpen reads this field only when no other master is found; on other blocks it is a local
     * copy.
     */
    private boolean isOpen = false;
    
    /**
     * Ranges from 0 (closed) to 1 (open).
     */
    private float animationProgress = 0.0f;
    private float previousAnimationProgress = 0.0f;
    /**
     * 0.04 per tick gives 25 ticks for a full opening or closing.
     */
    private static final float ANIMATION_SPEED = 0.04f;

    public GarageDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GARAGE_DOOR.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GarageDoorBlockEntity blockEntity) {
        // Non-masters never advance; the tick has no side check, so clients animate the master
        // locally as well.
        if (!blockEntity.isStructureMaster()) return;
        
        // The old value is kept before the step so getLocalAnimationProgress can interpolate
        // between ticks.
        blockEntity.previousAnimationProgress = blockEntity.animationProgress;
        
        boolean shouldAnimate = false;
        if (blockEntity.isOpen) {
            if (blockEntity.animationProgress < 1.0f) {
                // Example: 0.98 + 0.04 is clamped to 1, and the next tick no longer animates.
                blockEntity.animationProgress = Math.min(1.0f, blockEntity.animationProgress + ANIMATION_SPEED);
                shouldAnimate = true;
            }
        } else {
            if (blockEntity.animationProgress > 0.0f) {
                blockEntity.animationProgress = Math.max(0.0f, blockEntity.animationProgress - ANIMATION_SPEED);
                shouldAnimate = true;
            }
        }
        
        // Solange die Animation läuft, die ganze Struktur synchronisieren
        if (shouldAnimate && !level.isClientSide) {
             // setChanged keeps the new progress saved while the animation runs.
             blockEntity.setChanged();
             
             // Nur der Structure Master erreicht diesen Punkt
             notifyStructure(level, pos, state);
        }
    }

    private static void notifyStructure(Level level, BlockPos pos, BlockState state) {
        // If the block has been replaced, there is no facing to match and nothing is sent.
        if (!(state.getBlock() instanceof GarageDoorBlock)) return;
        Direction facing = state.getValue(GarageDoorBlock.FACING);
        
        // Breadth-first search with a visited set, so loops of neighbours end; only matching door
        // blocks are expanded, which keeps the search within the connected door.
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> toVisit = new LinkedList<>();
        toVisit.add(pos);
        
        while (!toVisit.isEmpty()) {
            BlockPos current = toVisit.poll();
            if (visited.contains(current)) continue;
            visited.add(current);
            
            BlockState currentState = level.getBlockState(current);
            // The facing check keeps an adjacent door with another orientation out of the update.
            if (currentState.getBlock() instanceof GarageDoorBlock && currentState.getValue(GarageDoorBlock.FACING) == facing) {
                // Trigger client sync for this specific block
                level.sendBlockUpdated(current, currentState, currentState, Block.UPDATE_ALL);
                
                // Nachbarn seitlich, oben und unten in der Türebene prüfen
                Direction left = facing.getCounterClockWise();
                // Left and right are taken relative to facing, so together with above and below
                // they stay in the door's plane; blocks in front of or behind it are not visited.
                Direction right = facing.getClockWise();
                toVisit.add(current.relative(left));
                toVisit.add(current.relative(right));
                toVisit.add(current.above());
                toVisit.add(current.below());
            }
        }
    }

    public boolean isOpen() {
        // findStructureMaster returns null when this block is the master itself, so the master
        // reads its own field.
        GarageDoorBlockEntity master = findStructureMaster();
        if (master != null && master != this) {
            return master.isOpen;
        }
        return isOpen;
    }

    public void setOpen(boolean open) {
        GarageDoorBlockEntity master = findStructureMaster();
        if (master != null && master != this) {
            // The master's own call finds no other master and sets its field, which ends the
            // recursion.
            master.setOpen(open);
            return;
        }
        
        this.isOpen = open;
        setChanged();
        if (level != null && !level.isClientSide) {
            // Only the master gets an update here; the other blocks receive theirs from
            // notifyStructure while the animation runs.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public float getAnimationProgress(float partialTick) {
        GarageDoorBlockEntity master = findStructureMaster();
        if (master != null && master != this) {
            return master.getLocalAnimationProgress(partialTick);
        }
        return getLocalAnimationProgress(partialTick);
    }

    private float getLocalAnimationProgress(float partialTick) {
        // Linear interpolation; example: previous 0.40, current 0.44 and partialTick 0.5 give
        // 0.42.
        return previousAnimationProgress + (animationProgress - previousAnimationProgress) * partialTick;
    }
    
    /**
     * Same forwarding as getAnimationProgress, but with no interpolation.
     */
    public float getRawAnimationProgress() {
        GarageDoorBlockEntity master = findStructureMaster();
        if (master != null && master != this) {
            return master.animationProgress; // Direkter Master-Fortschritt
        }
        return animationProgress;
    }

    @Nullable
    private GarageDoorBlockEntity findStructureMaster() {
        if (level == null) return null;
        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof GarageDoorBlock gdb) {
            BlockPos masterPos = gdb.findStructureMasterPos(level, this.worldPosition, state);
            if (masterPos != null && !masterPos.equals(this.worldPosition)) {
                if (level.getBlockEntity(masterPos) instanceof GarageDoorBlockEntity master) {
                    return master;
                }
            }
        }
        return null;
    }

    public boolean isStructureMaster() {
        // Without a level, or when the state is not a garage door, the block counts as its own
        // master; a null master position makes it a non-master, so it does not tick.
        if (level == null) return true;
        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof GarageDoorBlock gdb) {
            BlockPos masterPos = gdb.findStructureMasterPos(level, this.worldPosition, state);
            return masterPos != null && masterPos.equals(this.worldPosition);
        }
        return true;
    }

    public int getStackHeight() {
        if (level == null) return 1;
        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof GarageDoorBlock gdb) {
            return gdb.getStackedHeight(level, this.worldPosition, state);
        }
        return 1;
    }

    public int getPositionInStack() {
        if (level == null) return 0;
        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof GarageDoorBlock gdb) {
            return gdb.getPositionInStack(level, this.worldPosition, state);
        }
        return 0;
    }

    public int getConnectedWidth() {
        if (level == null) return 1;
        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof GarageDoorBlock gdb) {
            return gdb.getConnectedWidth(level, this.worldPosition, state);
        }
        return 1;
    }

    public boolean isTopBlock() {
        if (level == null) return true;
        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof GarageDoorBlock gdb) {
            return gdb.isTopBlock(level, this.worldPosition, state);
        }
        return true;
    }

    /**
     * Reads the MASTER block-state property directly instead of searching the structure.
     */
    public boolean isMasterBlock() {
        BlockState state = this.getBlockState();
        return state.getValue(GarageDoorBlock.MASTER);
    }

    public int getTopRowWidth() {
        if (level == null) return 1;
        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof GarageDoorBlock gdb) {
            return gdb.getTopRowWidth(level, this.worldPosition, state);
        }
        return 1;
    }

    public int getMaxStackHeightInRow() {
        if (level == null) return 1;
        BlockState state = this.getBlockState();
        if (state.getBlock() instanceof GarageDoorBlock gdb) {
            return gdb.getMaxStackHeightInRow(level, this.worldPosition, state);
        }
        return 1;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Progress is saved, so a reloaded door continues from where it stopped.
        tag.putBoolean("IsOpen", isOpen);
        tag.putFloat("AnimationProgress", animationProgress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        boolean wasOpen = this.isOpen;
        this.isOpen = tag.getBoolean("IsOpen");
        // With progress in the tag, the previous value is set equal so the first frame does not
        // interpolate from an old value.
        if (tag.contains("AnimationProgress")) {
            this.animationProgress = tag.getFloat("AnimationProgress");
            this.previousAnimationProgress = this.animationProgress;
        } else if (wasOpen != this.isOpen) {
            this.previousAnimationProgress = this.animationProgress;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // A fresh tag holding only the open state as isOpen reports it, which forwards to the
        // master, so progress and other saved data are not sent to clients.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("IsOpen", isOpen());
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the data from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
