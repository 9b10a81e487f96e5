package com.fenravan.iv.citizen.exception;

/**
 * Exception for citizen action failures
 * Thrown when an action (mining, harvesting, etc.) cannot be completed
 */
public class CitizenActionException extends CitizenException {
    
    /**
     * The raw action type, stored unformatted so callers can compare it directly.
     */
    private final String actionType;
    
    /**
     * Create an action exception for a specific action type
     * @param actionType The type of action that failed
     * @param message Details about the failure
     */
    public CitizenActionException(String actionType, String message) {
        // The message always starts with "[Action: type] ", for example "[Action: mining] no
        // pickaxe".
        super(String.format("[Action: %s] %s", actionType, message));
        this.actionType = actionType;
    }
    
    /**
     * Create an action exception for a specific action type with a cause
     * @param actionType The type of action that failed
     * @param message Details about the failure
     * @param cause The root cause exception
     */
    public CitizenActionException(String actionType, String message, Throwable cause) {
        // Same prefix as the two-argument form; the cause is only passed to the superclass.
        super(String.format("[Action: %s] %s", actionType, message), cause);
        this.actionType = actionType;
    }
    
    /**
     * Get the type of action that failed
     * @return The action type
     */
    public String getActionType() {
        return actionType;
    }
}
