// Stand-in for Minecraft's ChestType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum ChestType implements StringRepresentable {
    SINGLE("single"),
    LEFT("left"),
    RIGHT("right");

    private final String name;

    ChestType(String name) { this.name = name; }

    public ChestType getOpposite() { return this == LEFT ? RIGHT : this == RIGHT ? LEFT : SINGLE; }

    @Override
    public String getSerializedName() { return name; }

    @Override
    public String toString() { return name; }
}
