/*
 * Sorts vehicle classes into land, water, air or underwater, each with a German display name.
 */
package com.fenravan.iv.world.entity.vehicle;

public enum VehicleEnvironmentType {
    LAND("Landfahrzeug"),
    WATER("Wasserfahrzeug"),
    AIR("Flugzeug"),
    UNDERWATER("U-Boot");

    private final String displayName;

    VehicleEnvironmentType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Supertype checks run in order and return the first hit, so submarine classes are caught
     * before the water check. Classes that match nothing default to LAND.
     */
    public static VehicleEnvironmentType fromVehicleClass(Class<?> vehicleClass) {
        if (SubmarineVehicleEntity.class.isAssignableFrom(vehicleClass)) {
            return UNDERWATER;
        }
        if (WaterVehicleEntity.class.isAssignableFrom(vehicleClass)) {
            return WATER;
        }
        if (AirVehicleEntity.class.isAssignableFrom(vehicleClass)) {
            return AIR;
        }
        return LAND;
    }
}
