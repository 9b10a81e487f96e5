/*
 * Keeps a worker near a courthouse looking at whoever spoke last in the hearing held there, and
 * swings its arm when its own line is new. hearing() only returns a hearing while the courthouse
 * position is set and loaded and the worker is within 12 blocks of it, so the goal runs exactly
 * while that holds. start() stops navigation, and the MOVE flag keeps movement goals off while it
 * runs. tick reads the hearing's last line each time and remembers which line it already gestured
 * for.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.court.hearing.CourtAccess;
import com.fenravan.iv.court.hearing.CourtHearing;
import com.fenravan.iv.court.hearing.CourtHearingStore;
import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.util.EnumSet;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;

/** Makes a worker near the courthouse look at whoever spoke last in the hearing. */
public final class CourtroomFocusGoal extends Goal {
    private final BaseWorkerEntity worker;
    private final Supplier<BlockPos> courthouse;
    /**
     * Sequence of the last own line that was handled, or -1 when none has been handled in the
     * current hearing.
     */
    private long lastGesture = -1L;
    private UUID hearingId;

    public CourtroomFocusGoal(BaseWorkerEntity worker, Supplier<BlockPos> courthouse) {
        this.worker = worker;
        this.courthouse = courthouse;
        setFlags(EnumSet.of(Flag.LOOK, Flag.MOVE));
    }

    private CourtHearing hearing() {
        BlockPos pos = courthouse.get();
        if (pos == null || !(worker.level() instanceof ServerLevel level)
                || !level.isLoaded(pos) || worker.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 144.0) {
            return null;
        }
        return CourtHearingStore.get(level).at(CourtAccess.venue(level, pos));
    }

    @Override
    public boolean canUse() {
        return hearing() != null;
    }

    @Override
    public boolean canContinueToUse() {
        return hearing() != null;
    }

    @Override
    public void start() {
        worker.getNavigation().stop();
    }

    @Override
    public void tick() {
        CourtHearing h = hearing();
        if (h == null || h.lines().isEmpty()) {
            return;
        }
        if (!h.id.equals(hearingId)) {
            // A new hearing resets lastGesture, so line sequences from the old hearing can't
            // suppress a gesture.
            hearingId = h.id;
            lastGesture = -1L;
        }
        CourtHearing.Line line = h.lines().get(h.lines().size() - 1);
        // hearing() returned non-null, which only happens on a ServerLevel.
        ServerLevel level = (ServerLevel) worker.level();
        Entity speaker = line.speakerId() == null ? null : level.getEntity(line.speakerId());
        if (speaker != null && speaker != worker) {
            worker.getLookControl().setLookAt(speaker, 20.0F, 15.0F);
        } else if (speaker != worker) {
            BlockPos pos = courthouse.get();
            worker.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 1.4, pos.getZ() + 0.5, 20.0F, 15.0F);
        }
        if (worker.getUUID().equals(line.speakerId()) && line.sequence() != lastGesture) {
            // The arm swings only if the line is less than 40 game ticks old, but the line is
            // marked handled either way, so an old line never triggers a later swing.
            if (level.getGameTime() - line.gameTime() < 40L) {
                worker.swing(InteractionHand.MAIN_HAND);
            }
            lastGesture = line.sequence();
        }
    }
}
