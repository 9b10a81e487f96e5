// Stand-in for Minecraft's RandomSource: only what this mod calls; the game itself is not served here.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        // Seeds from System.nanoTime alone, while Minecraft's create() takes its seed from
        // RandomSupport.generateUniqueSeed, which also mixes in a shared uniquifier.
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public void setSeed(long s) { random.setSeed(s); }

            @Override
            public int nextInt() { return random.nextInt(); }

            @Override
            public int nextInt(int bound) { return random.nextInt(bound); }

            @Override
            public long nextLong() { return random.nextLong(); }

            @Override
            public boolean nextBoolean() { return random.nextBoolean(); }

            @Override
            public float nextFloat() { return random.nextFloat(); }

            @Override
            public double nextDouble() { return random.nextDouble(); }

            @Override
            public double nextGaussian() { return random.nextGaussian(); }
        };
    }

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) { return origin + nextInt(bound - origin); }

    default int nextIntBetweenInclusive(int min, int max) { return min + nextInt(max - min + 1); }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }
}
