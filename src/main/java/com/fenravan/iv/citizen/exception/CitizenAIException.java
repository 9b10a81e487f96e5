package com.fenravan.iv.citizen.exception;

/**
 * Exception for citizen AI goal failures
 * Thrown when an AI goal fails to start, stop, or execute
 */
public class CitizenAIException extends CitizenException {
    
    /**
     * Kept apart from the message so handlers can branch on the goal without parsing text; it may
     * be null, since nothing checks it.
     */
    private final String goalName;
    
    /**
     * Create an AI exception for a specific goal
     * @param goalName The name of the AI goal that failed
     * @param message Details about the failure
     */
    public CitizenAIException(String goalName, String message) {
        // The goal name is folded into the message as a "[goal] " prefix, so callers can read it
        // from either the message or getGoalName().
        super(String.format("[%s] %s", goalName, message));
        this.goalName = goalName;
    }
    
    /**
     * Create an AI exception for a specific goal with a cause
     * @param goalName The name of the AI goal that failed
     * @param message Details about the failure
     * @param cause The root cause exception
     */
    public CitizenAIException(String goalName, String message, Throwable cause) {
        // Same "[goal] message" format as the two-argument form, so log output looks alike with or
        // without a cause.
        super(String.format("[%s] %s", goalName, message), cause);
        this.goalName = goalName;
    }
    
    /**
     * Get the name of the goal that failed
     * @return The goal name
     */
    public String getGoalName() {
        return goalName;
    }
}
