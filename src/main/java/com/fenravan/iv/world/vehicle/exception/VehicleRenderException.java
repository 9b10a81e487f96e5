/*
 * Signals rendering failures; the constructors without an operation tag them as MOVEMENT, so their
 * messages carry the Vehicle Movement prefix rather than a rendering one.
 */
package com.fenravan.iv.world.vehicle.exception;

/**
 * Exception for vehicle rendering issues.
 */
public class VehicleRenderException extends VehicleException {
    
    public VehicleRenderException(String message) {
        super(VehicleOperation.MOVEMENT, message);
    }

    public VehicleRenderException(String message, Throwable cause) {
        super(VehicleOperation.MOVEMENT, message, cause);
    }

    public VehicleRenderException(VehicleOperation operation, String message) {
        super(operation, message);
    }

    public VehicleRenderException(VehicleOperation operation, String message, Throwable cause) {
        super(operation, message, cause);
    }
}
