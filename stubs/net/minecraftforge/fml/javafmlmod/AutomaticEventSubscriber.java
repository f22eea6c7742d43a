// Stand-in for the host class net.minecraftforge.fml.javafmlmod.AutomaticEventSubscriber: registers @Mod.EventBusSubscriber classes.
package net.minecraftforge.fml.javafmlmod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

public class AutomaticEventSubscriber {
    /**
     * Registers every class marked @Mod.EventBusSubscriber among the classes beside modClass (same
     * class folder or jar, under packagePrefix) on its bus, when its sides include dist. Returns them.
     */
    public static List<Class<?>> inject(Class<?> modClass, String packagePrefix, Dist dist) {
        List<Class<?>> done = new ArrayList<>();
        for (String name : classNames(modClass, packagePrefix)) {
            Class<?> c;
            try {
                c = Class.forName(name, false, modClass.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                // Forge stops with an error when an annotated subscriber class cannot be loaded;
                // this stub skips any class it cannot load.
                continue;
            }
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            // Forge also skips subscribers whose modid names another mod; this stub ignores modid.
            if (sub == null || !Arrays.asList(sub.value()).contains(dist)) continue;
            sub.bus().bus().get().register(c);
            done.add(c);
        }
        return done;
    }

    private static List<String> classNames(Class<?> modClass, String packagePrefix) {
        try {
            Path root = Path.of(modClass.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) return walk(root, packagePrefix);
            try (FileSystem jar = FileSystems.newFileSystem(root)) {
                return walk(jar.getPath("/"), packagePrefix);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> walk(Path root, String packagePrefix) throws IOException {
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(p -> root.relativize(p).toString().replace('\\', '/'))
                    .filter(s -> s.endsWith(".class") && !s.equals("module-info.class"))
                    .map(s -> s.substring(0, s.length() - 6).replace('/', '.'))
                    .filter(s -> s.startsWith(packagePrefix))
                    .sorted()
                    .toList();
        }
    }
}
