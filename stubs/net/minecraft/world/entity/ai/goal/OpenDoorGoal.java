// Stand-in for Minecraft's OpenDoorGoal: only what this mod calls; a mob that bumps into a closed door it can open by hand
// (either half) within reach opens it, and with closeDoor shuts it again once it is through (or after 20 ticks).
package net.minecraft.world.entity.ai.goal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class OpenDoorGoal extends Goal {
    protected final Mob mob;
    private final boolean closeDoor;
    private BlockPos doorPos;
    private double doorDirX, doorDirZ;
    private boolean passed;
    private int forgetTime;

    public OpenDoorGoal(Mob mob, boolean closeDoor) {
        this.mob = mob;
        this.closeDoor = closeDoor;
    }

    @Override
    public boolean canUse() {
        if (!mob.horizontalCollision) return false;
        // Scans the blocks around the mob; Minecraft looks for the door along the mob's current
        // path.
        for (BlockPos p : BlockPos.betweenClosed(mob.blockPosition().offset(-1, 0, -1), mob.blockPosition().offset(1, 1, 1))) {
            BlockState state = mob.level().getBlockState(p);
            if (state.getBlock() instanceof DoorBlock door && door.type().canOpenByHand() && !door.isOpen(state)
                    && mob.distanceToSqr(p.getX() + 0.5, mob.getY(), p.getZ() + 0.5) <= 2.25) {
                doorPos = p.immutable();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() { return closeDoor && forgetTime > 0 && !passed; }

    @Override
    public void start() {
        passed = false;
        forgetTime = 20;
        doorDirX = doorPos.getX() + 0.5 - mob.getX();
        doorDirZ = doorPos.getZ() + 0.5 - mob.getZ();
        setOpen(true);
    }

    @Override
    public void tick() {
        forgetTime--;
        if (doorDirX * (doorPos.getX() + 0.5 - mob.getX()) + doorDirZ * (doorPos.getZ() + 0.5 - mob.getZ()) < 0.0) passed = true;
    }

    @Override
    public void stop() { if (closeDoor) setOpen(false); }

    private void setOpen(boolean open) {
        BlockState state = mob.level().getBlockState(doorPos);
        if (state.getBlock() instanceof DoorBlock door) door.setOpen(mob, mob.level(), state, doorPos, open);
    }
}
