// Stand-in for the host class net.minecraft.world.level.storage.DimensionDataStorage: only what the mod calls.
package net.minecraft.world.level.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** The saved data of one level by name; read from and written to a folder when one is given. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    @Nullable private final Path folder;
    public DimensionDataStorage(@Nullable Path folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag stored = read(name);
            data = stored != null ? load.apply(stored.m_128469_("data")) : create.get();
            cache.put(name, data);
        }
        return (T) data;
    }

    @Nullable private CompoundTag read(String name) {
        if (folder == null) return null;
        Path file = folder.resolve(name + ".dat");
        if (!Files.isRegularFile(file)) return null;
        // Read failures throw here, while the host logs them and creates fresh data.
        try (InputStream in = Files.newInputStream(file)) { return CompoundTag.read(new DataInputStream(in)); }
        catch (IOException e) { throw new IllegalStateException("Could not read saved data " + file, e); }
    }

    /** Writes every changed entry (when a folder is set). */
    public void save() {
        if (folder == null) return;
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().isDirty()) continue;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
            try {
                Files.createDirectories(folder);
                // Written uncompressed with no data version, unlike the host's gzipped file, and
                // write failures throw rather than being logged.
                try (OutputStream out = Files.newOutputStream(folder.resolve(e.getKey() + ".dat"))) { root.write(new DataOutputStream(out)); }
                e.getValue().clean();
            } catch (IOException ex) { throw new IllegalStateException("Could not write saved data " + e.getKey(), ex); }
        }
    }
}
