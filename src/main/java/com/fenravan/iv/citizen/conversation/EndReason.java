/*
 * Reasons a session ends; LOGOUT and MANUAL share one end message.
 */
package com.fenravan.iv.citizen.conversation;

public enum EndReason {
    TIMEOUT,
    SWITCHED,
    LOGOUT,
    DIMENSION_CHANGE,
    PARTNER_DESPAWN,
    OUT_OF_RANGE,
    MANUAL
}
