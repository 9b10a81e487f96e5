/*
 * Unchecked base exception for network errors, carrying a message and optionally the causing
 * throwable.
 */
package com.fenravan.iv.net.exception;

/**
 * Basis-Exception für Netzwerk-Fehler.
 */
public class NetworkException extends RuntimeException {

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
