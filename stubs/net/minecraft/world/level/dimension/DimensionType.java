// Stand-in for the host class net.minecraft.world.level.dimension.DimensionType: only what the mod calls.
package net.minecraft.world.level.dimension;

import net.minecraft.resources.ResourceLocation;

/**
 * The rules of a kind of dimension. f_63857_ is ultra-warm (water evaporates), f_223549_ is whether beds work,
 * effects the id of the client's sky and fog for it.
 */
public record DimensionType(boolean fixedTime, boolean hasSkyLight, boolean f_63857_, boolean f_223549_, int minY, int height, int seaLevel, ResourceLocation effects) {
    public static final DimensionType OVERWORLD = new DimensionType(false, true, false, true, -64, 384, 63, new ResourceLocation("minecraft", "overworld"));
    public static final DimensionType NETHER = new DimensionType(true, false, true, false, 0, 256, 32, new ResourceLocation("minecraft", "the_nether"));
    public static final DimensionType END = new DimensionType(true, false, false, false, 0, 256, 0, new ResourceLocation("minecraft", "the_end"));
}
