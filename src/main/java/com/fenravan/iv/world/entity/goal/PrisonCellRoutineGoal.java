/*
 * Keeps an imprisoned worker busy inside their assigned cell. canUse requires the "iv_in_prison"
 * flag, a cell and a prison in the worker's current dimension, and canContinueToUse reruns it so
 * the cell is refreshed each check. tick re-inspects the cell shape every 200 ticks and builds a
 * list of safe standing blocks, then acts every 80 ticks. A worker outside the cell walks back to
 * it; inside, the worker either walks to a standing spot or stands still looking at the door or
 * the bed.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.prison.CellGeometry;
import com.fenravan.iv.prison.PrisonCellManager;
import com.fenravan.iv.prison.PrisonGeometry;
import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;

public final class PrisonCellRoutineGoal extends Goal {
    private final BaseWorkerEntity worker;
    private PrisonCellManager.CellData cell;
    private CellGeometry.Result geometry;
    private List<BlockPos> standing = List.of();
    private long nextInspection;
    private long nextAction;

    public PrisonCellRoutineGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean canUse() {
        if (!worker.getPersistentData().getBoolean("iv_in_prison") || !(worker.level() instanceof ServerLevel l)) return false;
        PrisonCellManager registry = PrisonCellManager.get(l);
        var facility = registry.getPrisonForPrisoner(worker.getUUID());
        cell = registry.getCellForPrisoner(worker.getUUID());
        return cell != null && facility != null && facility.dimension.equals(l.dimension());
    }

    @Override public boolean canContinueToUse() { return canUse(); }

    @Override public void start() {
        worker.getNavigation().stop();
        // Zeroed timers make the first tick inspect the cell and act at once.
        nextInspection = 0;
        nextAction = 0;
    }

    @Override public void stop() {
        worker.getNavigation().stop();
        // Clearing geometry forces a fresh inspection on the next start.
        geometry = null;
        standing = List.of();
    }

    @Override public void tick() {
        if (!(worker.level() instanceof ServerLevel l) || cell == null) return;
        long now = l.getGameTime();
        if (geometry == null || now >= nextInspection) {
            geometry = PrisonGeometry.inspect(l, cell.doorPos);
            nextInspection = now + 200L;
            // Sorting by z then x keeps the list order stable between inspections, so the
            // time-based index below picks spots consistently.
            standing = geometry.valid() ? geometry.interior().stream()
                    .filter(p -> CellGeometry.safe(PrisonGeometry.grid(l), p))
                    .sorted(Comparator.comparingInt(CellGeometry.Pos::z).thenComparingInt(CellGeometry.Pos::x))
                    .map(PrisonGeometry::block).toList() : List.of();
        }
        if (!geometry.valid() || standing.isEmpty()) {
            worker.getNavigation().stop();
            return;
        }
        if (now < nextAction) return;
        nextAction = now + 80L;
        boolean inCell = geometry.interior().contains(PrisonGeometry.pos(worker.blockPosition()));
        if (!inCell) {
            worker.getNavigation().moveTo(cell.cellPos.getX() + 0.5, cell.cellPos.getY(), cell.cellPos.getZ() + 0.5, 0.6);
            return;
        }
        // One of five action steps walks to a standing spot; the others idle, looking at the door or the bed
        long phase = Math.floorMod(now / 80L + worker.getUUID().hashCode(), 5);
        if (phase == 0) {
            // The chosen spot changes every 400 ticks and differs between workers through the UUID
            // hash.
            BlockPos p = standing.get(Math.floorMod(now / 400L + worker.getUUID().hashCode(), standing.size()));
            worker.getNavigation().moveTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 0.45);
        } else {
            worker.getNavigation().stop();
            // Phases 1 and 2 face the door; 3 and 4 face the bed.
            BlockPos p = phase < 3 ? cell.doorPos : PrisonGeometry.block(geometry.bed());
            worker.getLookControl().setLookAt(p.getX() + 0.5, p.getY() + 1.1, p.getZ() + 0.5, 15.0F, 12.0F);
        }
    }
}
