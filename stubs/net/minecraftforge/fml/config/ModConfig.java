// Stand-in for the host class net.minecraftforge.fml.config.ModConfig: one registered config file.
package net.minecraftforge.fml.config;

import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String fileName) {
        this.type = type; this.spec = spec; this.fileName = fileName;
    }

    public Type getType() { return type; }

    public ForgeConfigSpec getSpec() { return spec; }

    public String getFileName() { return fileName; }

    /** Loads (or first writes) the file in the config folder. */
    public void load() { spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName)); }

    public Path getFullPath() { return FMLPaths.CONFIGDIR.get().resolve(fileName); }
}
