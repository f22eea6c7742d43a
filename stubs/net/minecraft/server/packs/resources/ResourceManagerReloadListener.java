// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManagerReloadListener: only what the mod calls.
package net.minecraft.server.packs.resources;

/** Told when the packs are reloaded. */
@FunctionalInterface
public interface ResourceManagerReloadListener {
    void m_6213_(ResourceManager manager);
}
