/*
 * Reads a packed block list and a text palette from classpath resources once, caches both, and
 * writes the listed states into a level at offsets from a given origin. place calls ensureLoaded
 * first, which fills the two volatile caches under a lock. parseState turns each palette line into
 * a block state, and applyProperty sets one property at a time. A missing or unreadable resource
 * leaves both caches as empty arrays, so ensureLoaded never retries and every later place call
 * returns false.
 */
package com.obdenix.symbiotesunleashed.portal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Loads the ancient-city-derived Symbiote portal shell and pastes it into the world.
 *
 * <p>The block data is a sequence of 4-byte records (x, y, z, palette index);
 * the palette holds one block state string per line.</p>
 */
public final class AncientCityPortalStructure {
    /**
     * Footprint of the shell in blocks; OuterEndPortalGeneration shifts the origin by 13 to centre
     * the 26-wide sides on a chunk, and uses SIZE_Y for its height check.
     */
    public static final int SIZE_X = 26;
    public static final int SIZE_Y = 23;
    public static final int SIZE_Z = 26;

    private static final String DATA_PATH = "/data/symbiotesunleashed/portal/ancient_city_portal.bin";
    private static final String PALETTE_PATH = "/data/symbiotesunleashed/portal/ancient_city_portal.palette";

    /**
     * Both caches are assigned by ensureLoaded and read without the lock in place; volatile makes
     * the assigned arrays visible to other threads.
     */
    private static volatile byte[] blockData;
    private static volatile BlockState[] palette;

    private AncientCityPortalStructure() {
    }

    /**
     * Returns true if at least one block was set, and false when the data is empty or every record
     * is skipped or rejected by the level.
     */
    public static boolean place(ServerLevel level, BlockPos origin) {
        ensureLoaded();
        // The caches are copied into locals so the loop works on one consistent pair of arrays.
        byte[] data = blockData;
        BlockState[] states = palette;
        if (data == null || states == null || data.length == 0) {
            return false;
        }

        int placed = 0;
        // Records are 4 bytes, and the i + 3 bound drops a trailing partial record; for example,
        // 10 bytes give records at 0 and 4, and bytes 8 and 9 are ignored.
        for (int i = 0; i + 3 < data.length; i += 4) {
            // Coordinates are read unsigned, so each offset runs from 0 to 255 and never goes
            // below the origin.
            int x = Byte.toUnsignedInt(data[i]);
            int y = Byte.toUnsignedInt(data[i + 1]);
            int z = Byte.toUnsignedInt(data[i + 2]);
            int stateIndex = Byte.toUnsignedInt(data[i + 3]);
            // Skips records naming a palette slot past the end, for example index 40 when the
            // palette has 30 non-blank lines.
            if (stateIndex < 0 || stateIndex >= states.length) {
                continue;
            }

            BlockState state = states[stateIndex];
            // Null entries and states for which m_60795_ is true are not written, so those cells
            // keep whatever the world already holds there.
            if (state == null || state.m_60795_()) {
                continue;
            }
            BlockPos target = origin.m_7918_(x, y, z);
            // Flag 2 is passed to m_7731_, and only calls that return true count toward the
            // result.
            if (level.m_7731_(target, state, 2)) {
                placed++;
            }
        }
        return placed > 0;
    }

    /**
     * Synchronized so concurrent first callers load only once; after that, each call returns at
     * the null check.
     */
    private static synchronized void ensureLoaded() {
        if (blockData != null && palette != null) {
            return;
        }
        try (InputStream dataStream = AncientCityPortalStructure.class.getResourceAsStream(DATA_PATH);
             InputStream paletteStream = AncientCityPortalStructure.class.getResourceAsStream(PALETTE_PATH)) {
            // If either resource is absent, both caches become empty arrays, which also marks
            // loading as done.
            if (dataStream == null || paletteStream == null) {
                blockData = new byte[0];
                palette = new BlockState[0];
                return;
            }

            blockData = dataStream.readAllBytes();
            List<BlockState> states = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(paletteStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Blank lines are skipped, so palette index n is the n-th non-blank line,
                    // counting from 0.
                    if (!line.isEmpty()) {
                        states.add(parseState(line));
                    }
                }
            }
            palette = states.toArray(BlockState[]::new);
        } catch (IOException ex) {
            blockData = new byte[0];
            palette = new BlockState[0];
        }
    }

    /**
     * Parses text of the form id or id[name=value,...]. A null or unknown id yields the default
     * state of Blocks.f_50016_. Text that has a bracket but does not end in ']' yields the block's
     * default state with no properties.
     */
    private static BlockState parseState(String encoded) {
        int bracket = encoded.indexOf('[');
        String idText = bracket >= 0 ? encoded.substring(0, bracket) : encoded;
        ResourceLocation id = ResourceLocation.m_135820_(idText);
        Block block = id == null ? null : ForgeRegistries.BLOCKS.getValue(id);
        if (block == null) {
            return Blocks.f_50016_.m_49966_();
        }

        BlockState state = block.m_49966_();
        if (bracket < 0 || !encoded.endsWith("]")) {
            return state;
        }

        String properties = encoded.substring(bracket + 1, encoded.length() - 1);
        if (properties.isBlank()) {
            return state;
        }
        // Pairs are applied in order; pairs without '=' or with an empty name are skipped, and
        // unknown property names are ignored. For example, "facing=north,=x,lit" applies only
        // facing.
        for (String assignment : properties.split(",")) {
            int eq = assignment.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String name = assignment.substring(0, eq);
            String value = assignment.substring(eq + 1);
            Property<?> property = state.m_60734_().m_49965_().m_61081_(name);
            if (property != null) {
                state = applyProperty(state, property, value);
            }
        }
        return state;
    }

    /**
     * The raw Property type lets the parsed value be passed back to m_61124_ without matching
     * generics; a value the property cannot parse leaves the state unchanged.
     */
    private static BlockState applyProperty(BlockState state, Property property, String raw) {
        Optional<?> parsed = property.m_6215_(raw);
        if (parsed.isEmpty()) {
            return state;
        }
        return (BlockState) state.m_61124_(property, (Comparable) parsed.get());
    }
}
