// Stand-in for Minecraft's IntTag: only what this mod calls; the game itself is not served here.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int data;

    private IntTag(int data) {
        this.data = data;
    }

    /**
     * Uncached here; Minecraft caches -128 to 1024.
     */
    public static IntTag valueOf(int data) { return new IntTag(data); }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public Tag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeInt(data); }

    @Override
    public Number getAsNumber() { return data; }

    @Override
    public String toString() { return data + ""; }
}
