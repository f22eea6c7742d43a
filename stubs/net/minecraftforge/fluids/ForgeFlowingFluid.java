// Stand-in for the host class net.minecraftforge.fluids.ForgeFlowingFluid: only what the mod calls.
package net.minecraftforge.fluids;

import java.util.function.Supplier;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

/** A Forge fluid in its source and flowing forms, sharing one set of properties. */
public abstract class ForgeFlowingFluid extends FlowingFluid {
    protected final Properties properties;
    protected ForgeFlowingFluid(Properties properties) { this.properties = properties; }
    public FluidType getFluidType() { return properties.fluidType.get(); }
    public Fluid getSource() { return properties.still.get(); }
    public Fluid getFlowing() { return properties.flowing.get(); }

    public static class Source extends ForgeFlowingFluid {
        public Source(Properties properties) { super(properties); }
        @Override public boolean isSource() { return true; }
    }
    public static class Flowing extends ForgeFlowingFluid {
        public Flowing(Properties properties) { super(properties); }
        @Override public boolean isSource() { return false; }
    }

    public static class Properties {
        final Supplier<? extends FluidType> fluidType;
        final Supplier<? extends Fluid> still, flowing;
        /**
         * Forge reads the block for the fluid's placed block state, and the four numbers below
         * through getSlopeFindDistance, getDropOff, getTickDelay and getExplosionResistance;
         * nothing in this stub reads any of them.
         */
        Supplier<? extends LiquidBlock> block;
        int slopeFindDistance = 4, levelDecreasePerBlock = 1, tickRate = 5;
        float explosionResistance = 1.0F;
        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still, Supplier<? extends Fluid> flowing) {
            this.fluidType = fluidType; this.still = still; this.flowing = flowing;
        }
        public Properties block(Supplier<? extends LiquidBlock> b) { block = b; return this; }
        public Properties slopeFindDistance(int v) { slopeFindDistance = v; return this; }
        public Properties levelDecreasePerBlock(int v) { levelDecreasePerBlock = v; return this; }
        public Properties tickRate(int v) { tickRate = v; return this; }
        public Properties explosionResistance(float v) { explosionResistance = v; return this; }
    }
}
