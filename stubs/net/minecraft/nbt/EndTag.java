// Stand-in for Minecraft's EndTag: only what this mod calls; the game itself is not served here.
package net.minecraft.nbt;

import java.io.DataOutput;

public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {}

    @Override
    public byte getId() { return TAG_END; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) {}

    @Override
    public String toString() { return "END"; }
}
