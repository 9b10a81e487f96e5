package com.fenravan.iv.world.vehicle.exception;

/**
 * Base exception for all vehicle system errors.
 * Provides context about the operation that failed and the vehicle involved.
 */
public class VehicleException extends RuntimeException {
    
    private final VehicleOperation operation;
    private final String vehicleId;
    
    /**
     * Enumeration of vehicle operations for error categorization.
     */
    public enum VehicleOperation {
        MOVEMENT("Vehicle Movement"),
        DATA_LOAD("Vehicle Data Load"),
        DATA_SAVE("Vehicle Data Save"),
        WORLD_SYNC("World Synchronization"),
        ENTITY_UPDATE("Entity Update"),
        CHUNK_LOADING("Chunk Loading"),
        CHUNK_UNLOADING("Chunk Unloading"),
        SERIALIZATION("Serialization"),
        DESERIALIZATION("Deserialization"),
        LOOKUP("Vehicle Lookup"),
        PHYSICS("Physics Calculation"),
        REGISTRY("Registry Operation");
        
        private final String displayName;
        
        VehicleOperation(String displayName) {
            this.displayName = displayName;
        }
        
        public String getDisplayName() {
            return displayName;
        }
    }
    
    /**
     * Create a new VehicleException with operation context.
     * 
     * @param operation The operation that failed
     * @param message Human-readable error description
     */
    public VehicleException(VehicleOperation operation, String message) {
        // The message is formatted as "[Display Name] message"; a null operation throws here,
        // before any field is set.
        super(String.format("[%s] %s", operation.getDisplayName(), message));
        this.operation = operation;
        // Constructors that take no vehicle id leave it null.
        this.vehicleId = null;
    }
    
    /**
     * Create a new VehicleException with operation context and cause.
     * 
     * @param operation The operation that failed
     * @param message Human-readable error description
     * @param cause Underlying exception that caused this error
     */
    public VehicleException(VehicleOperation operation, String message, Throwable cause) {
        super(String.format("[%s] %s", operation.getDisplayName(), message), cause);
        this.operation = operation;
        this.vehicleId = null;
    }
    
    /**
     * Create a new VehicleException with operation and vehicle context.
     * 
     * @param operation The operation that failed
     * @param vehicleId The vehicle instance where the error occurred
     * @param message Human-readable error description
     */
    public VehicleException(VehicleOperation operation, String vehicleId, String message) {
        // A null vehicleId is printed as "null" in the message.
        super(String.format("[%s] (vehicle: %s) %s", operation.getDisplayName(), vehicleId, message));
        this.operation = operation;
        this.vehicleId = vehicleId;
    }
    
    /**
     * Create a new VehicleException with operation, vehicle context, and cause.
     * 
     * @param operation The operation that failed
     * @param vehicleId The vehicle instance where the error occurred
     * @param message Human-readable error description
     * @param cause Underlying exception that caused this error
     */
    public VehicleException(VehicleOperation operation, String vehicleId, String message, Throwable cause) {
        super(String.format("[%s] (vehicle: %s) %s", operation.getDisplayName(), vehicleId, message), cause);
        this.operation = operation;
        this.vehicleId = vehicleId;
    }
    
    public VehicleOperation getOperation() {
        return operation;
    }
    
    /**
     * Returns null when the exception was built without a vehicle id.
     */
    public String getVehicleId() {
        return vehicleId;
    }
}
