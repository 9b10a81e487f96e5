/*
 * Animation states a gun renderer can switch between, IDLE through INSPECT.
 */
package com.fenravan.iv.client.renderer.weapon.bone;

public enum GunAnimState {
    IDLE, DRAW, FIRE, RELOAD, INSPECT
}
