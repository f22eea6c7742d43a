// Stand-in for the host class net.minecraft.server.packs.resources.Resource: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One file of a pack. */
public class Resource {
    /** Opens the file's bytes. */
    @FunctionalInterface public interface Opener { InputStream open() throws IOException; }
    private final Opener opener;
    public Resource(Opener opener) { this.opener = opener; }
    public InputStream m_215507_() throws IOException { return opener.open(); }
}
