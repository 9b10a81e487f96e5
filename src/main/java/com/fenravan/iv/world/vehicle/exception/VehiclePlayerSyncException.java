/*
 * Signals player-vehicle synchronization failures; without an explicit operation the ENTITY_UPDATE
 * operation is used, so messages begin with the Entity Update prefix built by VehicleException.
 */
package com.fenravan.iv.world.vehicle.exception;

/**
 * Exception for player-vehicle synchronization failures.
 */
public class VehiclePlayerSyncException extends VehicleException {
    
    public VehiclePlayerSyncException(String message) {
        super(VehicleOperation.ENTITY_UPDATE, message);
    }

    public VehiclePlayerSyncException(String message, Throwable cause) {
        super(VehicleOperation.ENTITY_UPDATE, message, cause);
    }

    public VehiclePlayerSyncException(VehicleOperation operation, String message) {
        super(operation, message);
    }

    public VehiclePlayerSyncException(VehicleOperation operation, String message, Throwable cause) {
        super(operation, message, cause);
    }
}
