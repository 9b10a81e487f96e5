// Stand-in for Minecraft's InputConstants: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.platform;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final Key UNKNOWN = new Key(Type.KEYSYM, -1);

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        public Key getOrCreate(int keyCode) {
            return new Key(this, keyCode);
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public int getValue() { return value; }

        /**
         * The game gives a translated key name here; this stub gives the type name and the code as
         * literal text, or an empty string for codes below zero.
         */
        public Component getDisplayName() {
            return Component.literal(value < 0 ? "" : type.name() + " " + value);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && k.type == type && k.value == value;
        }

        @Override
        public int hashCode() { return type.hashCode() * 31 + value; }
    }
}
