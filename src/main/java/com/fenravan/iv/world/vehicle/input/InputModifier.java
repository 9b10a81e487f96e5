/*
 * Maps held keys to a vehicle input mode whose two factors scale throttle and steering.
 * detectModifier reads client key state on each call and returns NONE when there is no player, so
 * it never returns REVERSE. Callers pass raw inputs through applyToThrottle and applyToSteering,
 * and can log any mode other than NONE.
 */
package com.fenravan.iv.world.vehicle.input;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum InputModifier {
    NONE("none", 1.0f, 1.0f),
    SPRINT("sprint", 1.5f, 0.8f),
    PRECISION("precision", 0.5f, 0.5f),
    REVERSE("reverse", -1.0f, 1.0f);

    private static final Logger LOGGER = LoggerFactory.getLogger(InputModifier.class);

    private final String name;
    private final float throttleMultiplier;
    private final float steeringMultiplier;

    InputModifier(String name, float throttleMultiplier, float steeringMultiplier) {
        this.name = name;
        this.throttleMultiplier = throttleMultiplier;
        this.steeringMultiplier = steeringMultiplier;
    }

    public static InputModifier detectModifier() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return NONE;

        // Shift is checked before Control, so holding both gives SPRINT rather than PRECISION.
        if (mc.options.keyShift.isDown()) {
            return SPRINT;
        }

        if (Screen.hasControlDown()) {
            return PRECISION;
        }

        return NONE;
    }

    /**
     * For example, a base of 0.6 becomes 0.9 under SPRINT, 0.3 under PRECISION and -0.6 under
     * REVERSE.
     */
    public float applyToThrottle(float baseThrottle) {
        return baseThrottle * this.throttleMultiplier;
    }

    public float applyToSteering(float baseSteering) {
        return baseSteering * this.steeringMultiplier;
    }

    public String getDisplayName() {
        return switch (this) {
            case NONE -> "Normal";
            case SPRINT -> "Sprint Mode (+50% Speed)";
            case PRECISION -> "Precision Mode (50% Speed)";
            case REVERSE -> "Reverse Gear";
        };
    }

    public void logDebug(String context) {
        // NONE is never logged, even at debug level.
        if (this != NONE) {
            LOGGER.debug("InputModifier [{}]: {} - Throttle x{}, Steering x{}",
                    context, getDisplayName(), throttleMultiplier, steeringMultiplier);
        }
    }
}
