// Stand-in for the host class net.minecraftforge.fml.ModList: which mod ids are present (the launcher fills it).
package net.minecraftforge.fml;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = new LinkedHashSet<>();

    public static ModList get() { return INSTANCE; }

    public boolean isLoaded(String modId) { return loaded.contains(modId); }

    /** Launcher side: marks mod ids as present. */
    public void addLoaded(Collection<String> modIds) { loaded.addAll(modIds); }
}
