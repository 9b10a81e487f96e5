package com.fenravan.iv.event.exception;

/**
 * Failure inside an event handler; the message is prefixed with the handler that raised it.
 */
public class EventException extends RuntimeException {

    public EventException(String handler, String message) {
        super("[" + handler + "] " + message);
    }
}
