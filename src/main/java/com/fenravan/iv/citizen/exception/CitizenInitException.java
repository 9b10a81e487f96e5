package com.fenravan.iv.citizen.exception;

/**
 * Exception thrown when citizen initialization fails
 * Contains details about what initialization phase failed
 */
public class CitizenInitException extends CitizenException {
    
    /**
     * The phase name, kept unformatted for programmatic checks.
     */
    private final String initPhase;

    /**
     * Create an initialization exception with details
     * @param initPhase The phase of initialization that failed
     * @param message Details about the failure
     */
    public CitizenInitException(String initPhase, String message) {
        // The message starts with "[Init: phase] ", which lets logs be grepped by phase.
        super(String.format("[Init: %s] %s", initPhase, message));
        this.initPhase = initPhase;
    }

    /**
     * Create an initialization exception with a cause
     * @param initPhase The phase of initialization that failed
     * @param message Details about the failure
     * @param cause The root cause exception
     */
    public CitizenInitException(String initPhase, String message, Throwable cause) {
        // Same message format as the form without a cause.
        super(String.format("[Init: %s] %s", initPhase, message), cause);
        this.initPhase = initPhase;
    }
    
    /**
     * Get the phase of initialization that failed
     * @return The initialization phase name
     */
    public String getInitPhase() {
        return initPhase;
    }
}
