package com.fenravan.iv.world.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;

/**
 * A cabinet door's swing: whether it is open and when that last changed,
 * which is all the animation needs.
 */
public final class CabinetDoor {

    /** Ticks from closed to open. */
    private static final int SWING_TICKS = 10;

    private boolean open;
    /**
     * Long.MIN_VALUE marks "no known change time", which swing() renders as fully at rest.
     */
    private long changedAt = Long.MIN_VALUE;

    public boolean isOpen() {
        return open;
    }

    /** @return whether the door actually moved. */
    public boolean set(boolean open, Level level, BlockPos pos) {
        if (this.open == open) {
            return false;
        }
        this.open = open;
        // Without a level there is no clock, so the door snaps to its new state instead of
        // animating.
        changedAt = level == null ? Long.MIN_VALUE : level.getGameTime();
        // Sound plays on the server only, with a null player so every nearby client hears it.
        if (level != null && !level.isClientSide) {
            level.playSound(null, pos,
                    open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 0.55F, open ? 1.15F : 0.95F);
        }
        return true;
    }

    public boolean toggle(Level level, BlockPos pos) {
        return set(!open, level, pos);
    }

    /**
     * Where along the swing the door is this frame: 0 closed to 1 open,
     * smoothstep-eased.
     */
    public float swing(Level level, float partialTick) {
        if (level == null || changedAt == Long.MIN_VALUE) {
            return open ? 1.0F : 0.0F;
        }
        // Partial tick smooths the swing between game ticks; elapsed 5.5 of 10 ticks gives t 0.55
        // before easing.
        float elapsed = (level.getGameTime() - changedAt) + partialTick;
        float t = Mth.clamp(elapsed / (float) SWING_TICKS, 0.0F, 1.0F);
        // Smoothstep 3t² - 2t³: 0.5 stays 0.5, 0.25 becomes 0.156, so the door eases in and out.
        t = t * t * (3.0F - 2.0F * t);
        // Closing runs the same curve backwards from 1 to 0.
        return open ? t : 1.0F - t;
    }

    public void save(net.minecraft.nbt.CompoundTag tag) {
        tag.putBoolean("doorOpen", open);
        // The timestamp is saved so a door reloaded mid-swing resumes its animation rather than
        // snapping.
        tag.putLong("doorChangedAt", changedAt);
    }

    public void load(net.minecraft.nbt.CompoundTag tag) {
        open = tag.getBoolean("doorOpen");
        // Without a timestamp the door shows at rest rather than
        // animating.
        changedAt = tag.contains("doorChangedAt") ? tag.getLong("doorChangedAt") : Long.MIN_VALUE;
    }
}
