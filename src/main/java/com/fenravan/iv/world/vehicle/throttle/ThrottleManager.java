package com.fenravan.iv.world.vehicle.throttle;

import com.fenravan.iv.world.level.block.vehicle.EngineBlock;
import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.engine.CachedEngineBlockEntity;
import com.fenravan.iv.world.vehicle.engine.VehicleFuelBudget;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Drives one engine block's thrust for a vehicle and meters fuel through a per-manager budget, so
 * each engine spends its own credit.
 */
public final class ThrottleManager {
    private final ServerLevel level;
    private final BlockPos enginePos;
    private final EngineType engineType;
    private final VehicleData data;
    private final CachedEngineBlockEntity engine;
    private final VehicleFuelBudget fuel = new VehicleFuelBudget();
    private double thrustEfficiency;

    public ThrottleManager(ServerLevel level, BlockPos enginePos, EngineType engineType, VehicleData data) {
        this.level = level;
        this.enginePos = enginePos.immutable();
        // A null engine type falls back to CAR, so getBaseThrust's switch always has a case to
        // take.
        this.engineType = engineType == null ? EngineType.CAR : engineType;
        this.data = data;
        this.engine = new CachedEngineBlockEntity(enginePos, data);
    }

    public double getAvailableThrust() {
        // Reports full base thrust if either stored credit or coal can pay; this is a readiness
        // check and does not spend fuel.
        return isEngineActive() && (fuel.credit() > 0 || engine.hasCoalAvailable())
                ? getBaseThrust()
                : 0;
    }

    public double requestThrust(Vector3d mkInputForce, double deltaTimeSeconds) {
        // Cleared first so every early return below leaves efficiency at zero rather than the last
        // tick's value.
        thrustEfficiency = 0;
        // Fuel is only reserved on the server thread; other threads, null input or a stopped
        // engine get no thrust.
        if (!level.getServer().isSameThread() || mkInputForce == null || !isEngineActive()) {
            return 0;
        }

        double normalizedControl = VehicleFuelBudget.controlCost(
                mkInputForce.x,
                mkInputForce.y,
                mkInputForce.z,
                deltaTimeSeconds);
        // The efficiency comes from the budget and scales base thrust, e.g. 0.5 on a SHIP gives
        // 12,500.
        thrustEfficiency = fuel.reserve(normalizedControl, engine::consumeFuelUpTo);
        return getBaseThrust() * thrustEfficiency;
    }

    public double applyThrust(Vector3d mkInputForce) {
        // Assumes one 0.05 s step per call.
        return requestThrust(mkInputForce, 0.05);
    }

    public boolean isEngineActive() {
        // Engine counts as active only if the chunk is loaded, the block at the position is still
        // an EngineBlock, and its entity reports it on.
        BlockState block = data.getChunkManager().getBlockState(enginePos);
        return data.isLoaded()
                && block != null
                && block.getBlock() instanceof EngineBlock
                && engine.isEngineOn();
    }

    public double getThrustEfficiency() {
        return thrustEfficiency;
    }

    public void onEngineRemoved() {
        // Clears stored credit so a later engine at this manager starts with none.
        fuel.reset();
        thrustEfficiency = 0;
    }

    public BlockPos getEnginePos() {
        return enginePos;
    }

    public EngineType getEngineType() {
        return engineType;
    }

    public double getBaseThrust() {
        return switch (engineType) {
            case CAR -> 8_000;
            case SHIP -> 25_000;
            case PLANE -> 15_000;
            case SUBMARINE -> 5_000;
        };
    }
}
