// Stand-in for the host (Minecraft/Forge) class net.minecraftforge.common.ForgeConfigSpec: only what the mod calls.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class BooleanValue extends ForgeConfigSpec.ConfigValue<Boolean> {
    }
    public static class Builder {
    }
    public static class ConfigValue<T> {
    }
    public static class DoubleValue extends ForgeConfigSpec.ConfigValue<Double> {
    }
    public static class IntValue extends ForgeConfigSpec.ConfigValue<Integer> {
    }
    public static class LongValue extends ForgeConfigSpec.ConfigValue<Long> {
    }
}
