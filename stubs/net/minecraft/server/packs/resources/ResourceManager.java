// Stand-in for the host class net.minecraft.server.packs.resources.ResourceManager: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

/** Finds the files of the loaded packs. */
public interface ResourceManager {
    Optional<Resource> m_213713_(ResourceLocation location);
    default InputStream m_215595_(ResourceLocation location) throws IOException {
        return m_213713_(location).orElseThrow(() -> new FileNotFoundException(location.toString())).m_215507_();
    }
}
