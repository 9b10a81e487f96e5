package com.fenravan.iv.citizen.exception;

/**
 * Base of the citizen exceptions (AI goals, actions, chat, initialisation).
 */
public class CitizenException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare or catch it.
     */
    public CitizenException(String message) {
        super(message);
    }

    public CitizenException(String message, Throwable cause) {
        super(message, cause);
    }
}
