// Stand-in for the host class net.minecraftforge.fluids.FluidType: only what the mod calls.
package net.minecraftforge.fluids;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.client.extensions.common.IClientFluidTypeExtensions;
import net.minecraftforge.common.SoundAction;

/** The physical settings of a Forge fluid. */
public class FluidType {
    private final Properties properties;
    /**
     * Forge's constructor calls initializeClient on the client; this stub never does, so an
     * override of it does not run here.
     */
    public FluidType(Properties properties) { this.properties = properties; }
    /**
     * Forge copies these settings into fields behind getters such as getDensity; this stub returns
     * the builder itself.
     */
    public Properties properties() { return properties; }
    public void initializeClient(Consumer<IClientFluidTypeExtensions> consumer) {}
    @Override public String toString() { return "FluidType[" + properties.descriptionId + "]"; }

    public static final class Properties {
        String descriptionId = "fluid";
        float fallDistanceModifier = 0.5F;
        int density = 1000, viscosity = 1000, temperature = 300;
        double motionScale = 0.014D;
        boolean canPushEntity = true, canSwim = true, canDrown, canExtinguish, canConvertToSource, supportsBoating, canHydrate;
        final Map<SoundAction, SoundEvent> sounds = new HashMap<>();
        private Properties() {}
        public static Properties create() { return new Properties(); }
        public Properties descriptionId(String id) { descriptionId = id; return this; }
        public Properties fallDistanceModifier(float v) { fallDistanceModifier = v; return this; }
        public Properties density(int v) { density = v; return this; }
        public Properties viscosity(int v) { viscosity = v; return this; }
        public Properties temperature(int v) { temperature = v; return this; }
        public Properties motionScale(double v) { motionScale = v; return this; }
        public Properties canPushEntity(boolean v) { canPushEntity = v; return this; }
        public Properties canSwim(boolean v) { canSwim = v; return this; }
        public Properties canDrown(boolean v) { canDrown = v; return this; }
        public Properties canExtinguish(boolean v) { canExtinguish = v; return this; }
        public Properties canConvertToSource(boolean v) { canConvertToSource = v; return this; }
        public Properties supportsBoating(boolean v) { supportsBoating = v; return this; }
        public Properties canHydrate(boolean v) { canHydrate = v; return this; }
        public Properties sound(SoundAction action, SoundEvent sound) { sounds.put(action, sound); return this; }
    }
}
