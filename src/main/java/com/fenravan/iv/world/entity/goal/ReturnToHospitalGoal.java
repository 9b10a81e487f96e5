/*
 * Walks an on-duty paramedic back to its hospital position once it is more than 8 blocks away and
 * is not on an emergency, asleep, stopping work, or yielding for needs. start sends the first path
 * and switches off the assigned ambulance's siren and emergency-call flag. tick repaths
 * periodically and marks arrival within 8 blocks. canContinueToUse ends the goal on arrival, on
 * those same state changes, or after 1200 ticks, and stop halts navigation and resets the
 * counters.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.world.entity.medical.ParamedicEntity;
import com.fenravan.iv.world.entity.vehicle.AmbulanceVehicleEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

public class ReturnToHospitalGoal extends Goal {
    private final ParamedicEntity paramedic;
    private int navigationTicks = 0;
    private boolean atHospital = false;
    
    /**
     * Watchdog: canContinueToUse fails once navigationTicks passes 1200, so from the 1201st tick
     * on.
     */
    private static final int MAX_NAVIGATION_TICKS = 1200;
    /**
     * Used squared, so arrival means within 64 squared blocks.
     */
    private static final double ARRIVAL_DISTANCE = 8.0;
    
    public ReturnToHospitalGoal(ParamedicEntity paramedic) {
        this.paramedic = paramedic;
        // Only MOVE is claimed, so goals that use the look control can still run.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }
    
    @Override
    public boolean canUse() {
        if (!paramedic.isOnDuty() || paramedic.level().isClientSide) return false;
        if (paramedic.isSleeping()) return false;
        if (paramedic.shouldStopWorking()) return false;
        if (paramedic.shouldYieldForNeeds()) return false;
        if (paramedic.isOnEmergency()) return false;
        
        BlockPos hospitalPos = paramedic.getHospitalPos();
        if (hospitalPos == null) return false;
        
        double distSq = paramedic.blockPosition().distSqr(hospitalPos);
        // Already within 8 blocks, so there is nothing to do.
        if (distSq <= ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) return false;
        
        return true;
    }
    
    @Override
    public boolean canContinueToUse() {
        if (paramedic.isSleeping()) return false;
        if (paramedic.shouldStopWorking()) return false;
        if (paramedic.shouldYieldForNeeds()) return false;
        if (paramedic.isOnEmergency()) return false;
        // Set by tick on arrival, which ends the goal at the next check.
        if (atHospital) return false;
        if (navigationTicks > MAX_NAVIGATION_TICKS) return false;
        return true;
    }
    
    @Override
    public void start() {
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalStart(
            paramedic.getId(), paramedic.getName().getString(), "ParamedicEntity",
            "ReturnToHospitalGoal", paramedic.level() != null ? paramedic.level().getGameTime() : 0);
        navigationTicks = 0;
        atHospital = false;
        BlockPos hospitalPos = paramedic.getHospitalPos();
        if (hospitalPos != null) {
            com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToAnchor(paramedic, hospitalPos, 0.6D);
            AmbulanceVehicleEntity ambulance = paramedic.getAssignedAmbulance();
            if (ambulance != null) {
                ambulance.setSirenActive(false);
                ambulance.setOnEmergencyCall(false);
            }
        }
    }
    
    @Override
    public void tick() {
        navigationTicks++;
        
        BlockPos hospitalPos = paramedic.getHospitalPos();
        // If the hospital position is cleared mid-goal, the counter still advances, so the
        // 1200-tick limit still ends the goal.
        if (hospitalPos == null) return;
        
        double distSq = paramedic.blockPosition().distSqr(hospitalPos);
        if (distSq <= ARRIVAL_DISTANCE * ARRIVAL_DISTANCE) {
            atHospital = true;
            return;
        }
        
        // Repaths every 60 ticks, or at once when the mob's navigation reports no path in
        // progress.
        if (navigationTicks % 60 == 0 || !paramedic.getNavigation().isInProgress()) {
            com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToAnchor(paramedic, hospitalPos, 0.6D);
        }
    }
    
    @Override
    public void stop() {
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalComplete(
            paramedic.getId(), "ReturnToHospitalGoal",
            paramedic.level() != null ? paramedic.level().getGameTime() : 0);
        com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(paramedic);
        // Cleared here as well as in start, so no arrival or tick count carries over between runs.
        navigationTicks = 0;
        atHospital = false;
    }
}
