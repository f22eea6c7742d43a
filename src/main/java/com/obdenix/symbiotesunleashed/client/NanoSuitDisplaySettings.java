/*
 * Client display settings of the nano hunter suit, kept in a small properties file in the config
 * folder (symbiotesunleashed-nano-display.properties): automatic targeting and mineral tracking,
 * which the control screen and the ability key toggle and save at once, and the tactical HUD, the
 * target inset, the scan ring and the scanner HUD, which are on unless the file turns them off.
 * The file is read on first use; a file that cannot be read or written leaves the values in memory.
 */
package com.obdenix.symbiotesunleashed.client;

import com.obdenix.symbiotesunleashed.SymbiotesUnleashed;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraftforge.fml.loading.FMLPaths;

public final class NanoSuitDisplaySettings {
    private static final String FILE_NAME = "symbiotesunleashed-nano-display.properties";
    private static final Properties VALUES = new Properties();
    private static boolean loaded;

    private NanoSuitDisplaySettings() {
    }

    public static boolean autoTargetingEnabled() {
        return get("autoTargeting");
    }

    public static void toggleAutoTargeting() {
        set("autoTargeting", !autoTargetingEnabled());
    }

    public static boolean oreTracking() {
        return get("oreTracking");
    }

    public static void toggleOreTracking() {
        set("oreTracking", !oreTracking());
    }

    public static boolean tacticalHud() {
        return get("tacticalHud");
    }

    public static boolean targetInset() {
        return get("targetInset");
    }

    public static boolean scanRing() {
        return get("scanRing");
    }

    public static boolean scannerHud() {
        return get("scannerHud");
    }

    /** Every setting defaults to on. */
    private static synchronized boolean get(String key) {
        load();
        return !"false".equalsIgnoreCase(VALUES.getProperty(key, "true").trim());
    }

    private static synchronized void set(String key, boolean value) {
        load();
        VALUES.setProperty(key, Boolean.toString(value));
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                VALUES.store(writer, "Nano suit display settings");
            }
        } catch (IOException | SecurityException ex) {
            SymbiotesUnleashed.LOGGER.warn("Could not save {}: {}", FILE_NAME, ex.toString());
        }
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        Path file = file();
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            VALUES.load(reader);
        } catch (IOException | SecurityException ex) {
            SymbiotesUnleashed.LOGGER.warn("Could not read {}: {}", FILE_NAME, ex.toString());
        }
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
    }
}
