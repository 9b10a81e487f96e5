package com.fenravan.iv.world.surface;

/**
 * One chunk column of the surface map: a {@link SurfaceMaterial} id plus the
 * top-solid-block Y per column, as flat arrays indexed {@code (x << 4) | z}.
 *
 * <p>{@link #copy()} duplicates both arrays, so a copy never shares state with
 * the original.
 */
public final class SurfaceChunk {
    public static final int COLUMNS = 16 * 16;

    /**
     * Each byte is a material id that SurfaceMaterial.byId maps back, so a reader and writer must
     * agree on that id table.
     */
    public final byte[] material = new byte[COLUMNS];
    public final int[] height = new int[COLUMNS];

    /** Arena column index for local chunk coords (0..15, 0..15). */
    public static int index(int localX, int localZ) {
        // Masking to the low four bits wraps any coordinate into the chunk, so world X/Z can be
        // passed directly; for example x=35, z=-1 gives (3 << 4) | 15 = 63.
        return ((localX & 15) << 4) | (localZ & 15);
    }

    public SurfaceMaterial materialAt(int localX, int localZ) {
        return SurfaceMaterial.byId(material[index(localX, localZ)]);
    }

    public int heightAt(int localX, int localZ) {
        return height[index(localX, localZ)];
    }

    public void set(int localX, int localZ, SurfaceMaterial surface, int topY) {
        int i = index(localX, localZ);
        material[i] = surface.id();
        height[i] = topY;
    }

    public boolean contains(SurfaceMaterial surface) {
        byte id = surface.id();
        for (byte b : material) {
            if (b == id) return true;
        }
        return false;
    }

    /** Cheap content checksum used to skip rewriting unchanged regions. */
    public long checksum() {
        // Seed and multiplier 31 form a polynomial hash over every column; equal arrays always
        // give equal sums, but different arrays can collide.
        long h = 1125899906842597L;
        for (int i = 0; i < COLUMNS; i++) {
            h = h * 31L + material[i];
            h = h * 31L + height[i];
        }
        return h;
    }

    public SurfaceChunk copy() {
        SurfaceChunk c = new SurfaceChunk();
        System.arraycopy(this.material, 0, c.material, 0, COLUMNS);
        System.arraycopy(this.height, 0, c.height, 0, COLUMNS);
        return c;
    }
}
