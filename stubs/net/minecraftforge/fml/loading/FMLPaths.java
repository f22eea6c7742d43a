// Stand-in for the host enum net.minecraftforge.fml.loading.FMLPaths: the game folders.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** The game folder is the system property "standin.gamedir", else the working directory. */
    public Path get() {
        Path game = Paths.get(System.getProperty("standin.gamedir", ".")).toAbsolutePath().normalize();
        return relative.isEmpty() ? game : game.resolve(relative);
    }
}
