package com.fenravan.iv.war.exception;

/**
 * Runtime war/combat failure tagged with the name of the war system it came from.
 */
public class WarException extends RuntimeException {
	private final String warSystem;

	public WarException(String warSystem, String message) {
		// The system name is prefixed to the message, e.g. "[siege] wall breached".
		super("[" + warSystem + "] " + message);
		this.warSystem = warSystem;
	}

	public WarException(String warSystem, String message, Throwable cause) {
		super("[" + warSystem + "] " + message, cause);
		this.warSystem = warSystem;
	}

	public String getWarSystem() {
		return warSystem;
	}
}
