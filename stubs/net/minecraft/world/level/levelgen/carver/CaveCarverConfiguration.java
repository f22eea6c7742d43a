// Stand-in for the host class net.minecraft.world.level.levelgen.carver.CaveCarverConfiguration: only what the mod calls.
package net.minecraft.world.level.levelgen.carver;

import com.mojang.serialization.Codec;

public class CaveCarverConfiguration {
    public static final Codec<CaveCarverConfiguration> f_159154_ = new Codec<>() {};
}
