package com.fenravan.iv.world.vehicle.exception;

/**
 * Exception for vehicle chunk loading and unloading issues.
 */
public class VehicleChunkException extends VehicleException {
    
    /**
     * Tagged with CHUNK_LOADING even when the failure happened during unloading; use the operation
     * constructors to record CHUNK_UNLOADING.
     */
    public VehicleChunkException(String message) {
        super(VehicleOperation.CHUNK_LOADING, message);
    }

    /**
     * Create a new VehicleChunkException with a cause.
     * 
     * @param message Human-readable error description
     * @param cause Underlying exception that caused this error
     */
    public VehicleChunkException(String message, Throwable cause) {
        super(VehicleOperation.CHUNK_LOADING, message, cause);
    }

    /**
     * Create a new VehicleChunkException for a specific operation.
     * 
     * @param operation The specific chunk operation that failed
     * @param message Human-readable error description
     */
    public VehicleChunkException(VehicleOperation operation, String message) {
        super(operation, message);
    }

    /**
     * Create a new VehicleChunkException for a specific operation with a cause.
     * 
     * @param operation The specific chunk operation that failed
     * @param message Human-readable error description
     * @param cause Underlying exception that caused this error
     */
    public VehicleChunkException(VehicleOperation operation, String message, Throwable cause) {
        super(operation, message, cause);
    }
}
