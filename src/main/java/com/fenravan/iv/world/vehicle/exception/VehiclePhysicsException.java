/*
 * Signals physics calculation failures; the message-only and message-with-cause constructors tag
 * them with the PHYSICS operation, while the other two let the caller choose the operation shown
 * in the message prefix.
 */
package com.fenravan.iv.world.vehicle.exception;

/**
 * Exception for vehicle physics calculation errors.
 */
public class VehiclePhysicsException extends VehicleException {
    
    public VehiclePhysicsException(String message) {
        super(VehicleOperation.PHYSICS, message);
    }

    public VehiclePhysicsException(String message, Throwable cause) {
        super(VehicleOperation.PHYSICS, message, cause);
    }

    public VehiclePhysicsException(VehicleOperation operation, String message) {
        super(operation, message);
    }

    public VehiclePhysicsException(VehicleOperation operation, String message, Throwable cause) {
        super(operation, message, cause);
    }
}
