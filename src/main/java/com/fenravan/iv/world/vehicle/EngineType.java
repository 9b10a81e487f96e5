/*
 * Maps each vehicle engine kind to a short id, a German display name and a German vehicle-category
 * label, and fromId turns a stored id back into a constant.
 */
package com.fenravan.iv.world.vehicle;

/**
 * Unterstützte Fahrzeug-Engine-Typen.
 */
public enum EngineType {

    CAR("car", "Automotor", "Landfahrzeug"),
    SHIP("ship", "Schiffsmotor", "Wasserfahrzeug"),
    PLANE("plane", "Flugzeugmotor", "Flugzeug"),
    SUBMARINE("submarine", "U-Boot", "Unterwasserfahrzeug");

    private final String id;
    private final String displayName;
    private final String vehicleType;

    EngineType(String id, String displayName, String vehicleType) {
        this.id = id;
        this.displayName = displayName;
        this.vehicleType = vehicleType;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    /**
     * Compares ids case-sensitively in declaration order; an unknown id, including null, falls
     * back to CAR instead of failing.
     */
    public static EngineType fromId(String id) {
        for (EngineType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return CAR;
    }
}
