/*
 * Converts modifiers to and from one byte, with NONE, SPRINT, PRECISION and REVERSE as 0 to 3.
 * Decoding never fails: any byte it does not know becomes NONE.
 */
package com.fenravan.iv.world.vehicle.input;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputModifierUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(InputModifierUtil.class);

    /**
     * The switch has no default, so a null modifier throws NullPointerException instead of
     * encoding.
     */
    public static byte modifierToByte(InputModifier modifier) {
        return switch (modifier) {
            case NONE -> 0;
            case SPRINT -> 1;
            case PRECISION -> 2;
            case REVERSE -> 3;
        };
    }

    public static InputModifier byteToModifier(byte modifierByte) {
        // Bytes outside 1 to 3, such as 0, 7 or -5, all fall to the default and decode as NONE.
        return switch (modifierByte) {
            case 1 -> InputModifier.SPRINT;
            case 2 -> InputModifier.PRECISION;
            case 3 -> InputModifier.REVERSE;
            default -> InputModifier.NONE;
        };
    }

    /**
     * Converts a byte to a modifier, falling back to NONE on failure.
     */
    public static InputModifier getValidModifier(byte modifierByte) {
        try {
            return byteToModifier(modifierByte);
        } catch (Exception e) {
            LOGGER.warn("Invalid modifier byte received: {}", modifierByte);
            return InputModifier.NONE;
        }
    }
}
