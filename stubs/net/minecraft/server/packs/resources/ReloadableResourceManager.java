// Stand-in for the host class net.minecraft.server.packs.resources.ReloadableResourceManager: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.ResourceLocation;

/** Serves files from the class path under a pack root (assets or data) and tells listeners on reload. */
public class ReloadableResourceManager implements ResourceManager {
    private final String root;
    private final List<ResourceManagerReloadListener> listeners = new CopyOnWriteArrayList<>();
    public ReloadableResourceManager(String root) { this.root = root; }
    public void m_7217_(ResourceManagerReloadListener listener) { listeners.add(listener); }
    @Override public Optional<Resource> m_213713_(ResourceLocation location) {
        String path = root + "/" + location.m_135827_() + "/" + location.m_135815_();
        URL url = ReloadableResourceManager.class.getClassLoader().getResource(path);
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }
    /** Reloads: every listener is told. */
    public void reload() { for (ResourceManagerReloadListener l : listeners) l.m_6213_(this); }
}
