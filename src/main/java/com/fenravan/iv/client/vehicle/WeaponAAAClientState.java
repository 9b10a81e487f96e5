/*
 * Holds one static flag that starts off and is read by isActive and changed by setActive or
 * toggle, with no synchronization between threads.
 */
package com.fenravan.iv.client.vehicle;

/** Client-side on/off state of the AAA weapon. */
public final class WeaponAAAClientState {
    private static boolean active = false;

    private WeaponAAAClientState() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(final boolean value) {
        active = value;
    }

    public static void toggle() {
        active = !active;
    }
}
