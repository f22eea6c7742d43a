/*
 * Exercises the common TOML file on disk: tests rewrite it, run
 * ConfigPreflight.repairCommonConfig, reload the ModConfig and check what ApexConfig reports.
 * withConfigFile saves the file's bytes first and always writes them back, deletes the preflight
 * backup and reloads. Later tests therefore see the defaults again, which the final check of the
 * first test confirms.
 */
package com.obdenix.symbiotesunleashed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

/** Job 2: symbiotesunleashed-common.toml written from the defaults, read back, and repaired by ConfigPreflight. */
class CommonConfigTest {
    private static final String NAME = "symbiotesunleashed-common.toml";

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(NAME);
    }

    private static Path backup() {
        // The backup is the config name plus .preflight-backup, stored in the same directory.
        return file().resolveSibling(NAME + ".preflight-backup");
    }

    private static ModConfig config() {
        // orElseThrow fails at once if no loaded config uses this file name.
        return ModLoadingContext.get().getConfigs().stream().filter(c -> NAME.equals(c.getFileName())).findFirst().orElseThrow();
    }

    /** Runs body against the config file, then puts the file back, reloads it and drops any backup. */
    private static void withConfigFile(ThrowingRunnable body) throws Exception {
        // Starting the game first means the config has been registered and written to disk before
        // its bytes are read.
        Game.game();
        byte[] original = Files.readAllBytes(file());
        try {
            // Any old backup is removed first, so backup checks see only what this body's
            // preflight wrote.
            Files.deleteIfExists(backup());
            body.run();
        } finally {
            Files.write(file(), original);
            Files.deleteIfExists(backup());
            config().load();
        }
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    void defaultsAreWrittenAndEditedValuesAreReadAfterPreflight() throws Exception {
        withConfigFile(() -> {
            String text = Files.readString(file());
            assertTrue(text.contains("[compatibility.rivalSeeking]"), "nested tables written");
            // The pattern needs the key on its own indented line after a newline, so a commented
            // or longer key containing the text does not match.
            assertTrue(text.matches("(?s).*\\n\\s*minimumCompatibility = 80\\n.*"), "int default written");
            assertTrue(text.matches("(?s).*\\n\\s*commandPermissionLevel = 2\\n.*"), "advanced default written");
            assertEquals(80, ApexConfig.RIVAL_MIN_COMPATIBILITY.get());
            assertFalse(ApexConfig.PLAYER_DATA_RECOGNITION.get());

            // A hand-edited file: an uppercase boolean (invalid TOML until preflight), an int, an
            // out-of-range double and a value of the advanced tree read by dotted path.
            String edited = text.replaceFirst("playerDataRecognition = false", "playerDataRecognition = True")
                    .replaceFirst("(\\n\\s*)challengesEnabled = true", "$1challengesEnabled = False # kept comment")
                    .replaceFirst("minimumCompatibility = 80", "minimumCompatibility = 55")
                    .replaceFirst("seekRange = 64.0", "seekRange = 500.0")
                    .replaceFirst("autoTendrilCheck = 8\\n", "autoTendrilCheck = 13\n");
            Files.writeString(file(), edited, StandardCharsets.UTF_8);

            // Preflight only lowercases the bare booleans so the file parses; the edited int,
            // double and advanced value are left for the load to read.
            ConfigPreflight.repairCommonConfig();
            String repaired = Files.readString(file());
            assertTrue(repaired.contains("playerDataRecognition = true"));
            assertTrue(repaired.contains("challengesEnabled = false # kept comment"));
            assertTrue(Files.readString(backup()).contains("playerDataRecognition = True"), "original kept as backup");

            config().load();
            assertTrue(ApexConfig.PLAYER_DATA_RECOGNITION.get());
            assertFalse(ApexConfig.RIVAL_BOND_CHALLENGES_ENABLED.get());
            assertEquals(55, ApexConfig.RIVAL_MIN_COMPATIBILITY.get());
            // The edited 500.0 is out of range, so loading clamps it to the 128.0 maximum.
            assertEquals(128.0D, ApexConfig.RIVAL_SEEK_RANGE.get(), "clamped to the range maximum");
            assertEquals(13, ApexConfig.i("faesaral.autoTendrilCheck"));
        });
        // Outside the wrapper the restored file has been reloaded, so the default of 80 is back.
        assertEquals(80, ApexConfig.RIVAL_MIN_COMPATIBILITY.get());
    }

    @Test
    void preflightRewritesOnlyBareUppercaseBooleans() throws Exception {
        withConfigFile(() -> {
            // Only a and b hold bare True or False values and get rewritten, with b's trailing
            // comment kept; the commented line, the all-caps value, the quoted string, the array
            // and the longer word must all stay untouched.
            List<String> lines = List.of(
                    "[t1]",
                    "\ta = True",
                    "\tb=False   # note",
                    "\t# c = True",
                    "\td = TRUE",
                    "\te = \"True\"",
                    "\tf = [True, False]",
                    "\tg = Truely");
            Files.write(file(), lines, StandardCharsets.UTF_8);
            ConfigPreflight.repairCommonConfig();
            assertEquals(List.of(
                    "[t1]",
                    "\ta = true",
                    "\tb=false   # note",
                    "\t# c = True",
                    "\td = TRUE",
                    "\te = \"True\"",
                    "\tf = [True, False]",
                    "\tg = Truely"), Files.readAllLines(file(), StandardCharsets.UTF_8));
            // The backup holds the input exactly as it was written before the repair.
            assertEquals(lines, Files.readAllLines(backup(), StandardCharsets.UTF_8));

            // Nothing left to repair: the file and the earlier backup stay as they were.
            Files.writeString(backup(), "older backup");
            List<String> clean = Files.readAllLines(file(), StandardCharsets.UTF_8);
            ConfigPreflight.repairCommonConfig();
            assertEquals(clean, Files.readAllLines(file(), StandardCharsets.UTF_8));
            // With nothing to repair, preflight does not write a new backup, so the older one
            // survives.
            assertEquals("older backup", Files.readString(backup()));
        });
    }
}
