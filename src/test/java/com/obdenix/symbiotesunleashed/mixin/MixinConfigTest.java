/*
 * Checks that the mixin config on the class path names each compiled class of its mixin package
 * exactly once, and that each named class carries @Mixin. It also checks that the client flag that
 * hides other players from the maps follows the bonded variant. The first test parses the JSON and
 * gathers names from both arrays into one sorted set. It then reads each named class file with ASM
 * and compares that set with a listing of the package directory. The second test drives the shared
 * game by command, so it must release the bond afterwards.
 */
package com.obdenix.symbiotesunleashed.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obdenix.symbiotesunleashed.Game;
import com.obdenix.symbiotesunleashed.compat.xaero.XaeroCompatibilityClientState;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

/** Job 26: the mixin config names each compiled mixin, and the state the Xaero hooks read follows the server. */
class MixinConfigTest {
    /**
     * Internal type descriptor of the annotation, which is the form ASM hands to visitAnnotation,
     * so a plain string compare is enough.
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";

    /** @Mixin has class retention, so it is read from the class file rather than by reflection. */
    private static boolean carriesMixin(InputStream bytes) throws Exception {
        // A one-element array lets the anonymous visitor set the result, because a local captured
        // by an inner class must be effectively final.
        boolean[] found = {false};
        // SKIP_CODE skips method bodies, which are never needed to see class-level annotations.
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MIXIN.equals(descriptor)) found[0] = true;
                // Returning null tells ASM not to visit the annotation's values, since only its
                // presence matters here.
                return null;
            }
        }, ClassReader.SKIP_CODE);
        return found[0];
    }

    @Test
    void configListsEveryCompiledMixinAndEachCarriesMixin() throws Exception {
        ClassLoader loader = MixinConfigTest.class.getClassLoader();
        JsonObject config;
        try (InputStream in = loader.getResourceAsStream("symbiotesunleashed.mixins.json")) {
            // Fails with a message rather than a NullPointerException when the config resource is
            // absent.
            assertNotNull(in, "mixin config on the class path");
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        Set<String> listed = new TreeSet<>();
        // Both arrays feed one set, and TreeSet.add returns false on a repeat, so a name listed
        // twice fails, even once in each array.
        for (String side : List.of("mixins", "client")) {
            for (JsonElement name : config.getAsJsonArray(side)) {
                assertTrue(listed.add(name.getAsString()), "listed once: " + name);
            }
        }
        for (String name : listed) {
            // Package plus short name becomes a class-file path, for example package a.b and name
            // C give a/b/C.class.
            String file = (pkg + "." + name).replace('.', '/') + ".class";
            try (InputStream in = loader.getResourceAsStream(file)) {
                assertNotNull(in, "compiled: " + file);
                assertTrue(carriesMixin(in), name + " carries @Mixin");
            }
        }
        // Every compiled class of the mixin package is one the config names (no mixin left out).
        URL dir = loader.getResource(pkg.replace('.', '/'));
        Set<String> compiled = new TreeSet<>();
        // Files.list reads one directory level only, so classes in subpackages take no part in the
        // comparison.
        try (Stream<Path> files = Files.list(Path.of(dir.toURI()))) {
            // Names with $ are nested or anonymous classes and are left out; the 6-character
            // .class suffix is cut, so Foo.class becomes Foo.
            files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".class") && !n.contains("$"))
                    .forEach(n -> compiled.add(n.substring(0, n.length() - 6)));
        }
        // Set equality fails both ways: a compiled mixin the config omits, or a config name with
        // no class in the directory.
        assertEquals(compiled, listed);
    }

    @Test
    void xaeroHidingFlagFollowsTheVirelleBond() {
        try {
            // Switching from virelle to guardian must clear the flag, so it is recomputed on a
            // variant change and not only on the first bond.
            Game.run("/symbiote variant set virelle");
            assertTrue(XaeroCompatibilityClientState.hideOtherPlayers(), "a Virelle host hides other players from the maps");
            Game.run("/symbiote variant set guardian");
            assertFalse(XaeroCompatibilityClientState.hideOtherPlayers());
        } finally {
            // Runs even when an assertion fails, leaving the shared player unbonded for later
            // tests.
            Game.run("/symbiote release");
            Game.tick(1);
        }
    }
}
