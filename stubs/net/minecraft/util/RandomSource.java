// Stand-in for the host class net.minecraft.util.RandomSource: only what the mod calls.
package net.minecraft.util;

import java.util.Random;

/**
 * create() seeds from System.nanoTime() rather than the game's unique-seed source, and setSeed,
 * fork and nextGaussian are absent.
 */
public interface RandomSource {
    static RandomSource m_216335_(long seed) { return new Simple(seed); }
    static RandomSource create() { return new Simple(System.nanoTime()); }
    int m_188503_(int bound);
    long m_188505_();
    boolean m_188499_();
    float m_188501_();
    double m_188500_();

    /** java.util.Random behind the interface. */
    final class Simple implements RandomSource {
        private final Random random;
        public Simple(long seed) { random = new Random(seed); }
        @Override public int m_188503_(int bound) { return random.nextInt(bound); }
        @Override public long m_188505_() { return random.nextLong(); }
        @Override public boolean m_188499_() { return random.nextBoolean(); }
        @Override public float m_188501_() { return random.nextFloat(); }
        @Override public double m_188500_() { return random.nextDouble(); }
    }
}
