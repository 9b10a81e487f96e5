package com.fenravan.iv.event.exception;

/**
 * Failure of a diplomacy or occupation tick.
 */
public class DiplomacyTickException extends EventException {

    public DiplomacyTickException(String message) {
        super("DiplomacyTick", message);
    }
}
