// Stand-in for the host class net.minecraft.world.level.levelgen.carver.CaveWorldCarver: only what the mod calls.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;
import net.minecraft.util.RandomSource;

public class CaveWorldCarver extends WorldCarver<CaveCarverConfiguration> {
    public CaveWorldCarver(Codec<CaveCarverConfiguration> codec) { super(codec); }
    protected int m_6208_() { return 15; }
    protected float m_213592_(RandomSource random) { float f = random.m_188501_() * 2.0F + random.m_188501_(); return random.m_188503_(10) == 0 ? f * (random.m_188501_() * random.m_188501_() * 3.0F + 1.0F) : f; }
    protected double m_6203_() { return 1.0D; }
}
