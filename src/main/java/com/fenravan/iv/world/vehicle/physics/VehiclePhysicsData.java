package com.fenravan.iv.world.vehicle.physics;

/**
 * Physical constraints of one vehicle. Mass and centre of mass live in {@link VehicleInertiaData};
 * this component carries no further parameters yet.
 */
public final class VehiclePhysicsData {
}
