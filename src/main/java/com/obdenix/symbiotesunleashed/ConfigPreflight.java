/*
 * Scans the config line by line with UPPERCASE_BOOL and lowercases only the matching values. The
 * file is written back only when at least one line changed, after copying the old file to a
 * backup. A failed backup is logged and the rewrite still goes ahead; a failed read or write is
 * logged as an error and nothing more is done.
 */
package com.obdenix.symbiotesunleashed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Rewrites uppercase `True`/`False` booleans in the common config file to
 * lowercase before Forge loads it, keeping a backup of the original file.
 *
 * Forge/TOML requires booleans to be lowercase.
 */
public final class ConfigPreflight {
    private static final String FILE_NAME = "symbiotesunleashed-common.toml";
    /**
     * Group 1 is the key and equals sign, group 2 the bare value, and group 3 optional spaces and
     * a trailing comment. The key cannot contain '#', so commented-out lines never match. For
     * example, 'enabled = True # on' becomes 'enabled = true # on', while a quoted "True" is left
     * alone.
     */
    private static final Pattern UPPERCASE_BOOL = Pattern.compile(
            "^(\\s*[^#=]+?\\s*=\\s*)(True|False)(\\s*(?:#.*)?)$");

    private ConfigPreflight() {}

    public static void repairCommonConfig() {
        Path config = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        if (!Files.isRegularFile(config)) return;

        try {
            List<String> lines = Files.readAllLines(config, StandardCharsets.UTF_8);
            boolean changed = false;
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i);
                Matcher matcher = UPPERCASE_BOOL.matcher(line);
                if (matcher.matches()) {
                    String fixed = matcher.group(1)
                            + ("True".equals(matcher.group(2)) ? "true" : "false")
                            + matcher.group(3);
                    lines.set(i, fixed);
                    changed = true;
                }
            }
            if (!changed) return;

            // The backup is overwritten on each repair, so it holds the file as it was just before
            // the latest rewrite.
            Path backup = config.resolveSibling(FILE_NAME + ".preflight-backup");
            try {
                Files.copy(config, backup, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException backupError) {
                SymbiotesUnleashed.LOGGER.warn("Could not create config preflight backup for {}", config, backupError);
            }
            // readAllLines drops line terminators and Files.write ends every line with the
            // platform separator, so the rewritten file uses that separator throughout.
            Files.write(config, lines, StandardCharsets.UTF_8);
            SymbiotesUnleashed.LOGGER.warn("Repaired invalid uppercase TOML boolean(s) in {} before Forge config loading.", config);
        } catch (IOException ex) {
            SymbiotesUnleashed.LOGGER.error("Could not preflight {}. Forge may still fail to parse it.", config, ex);
        }
    }
}
