/*
 * Tests the parsing rules of the portal shell loader by running its place method on a hand-made
 * record file and palette. The helper defines a private copy of the loader class in a child class
 * loader whose resource lookup returns the test's bytes. This leaves the shipped resources
 * untouched and gives the copy fresh static state. The test then checks the block at each record
 * offset, and that a placement which sets no block reports false. Blocks it placed are cleared
 * afterwards because the server level is shared with other tests.
 */
package com.obdenix.symbiotesunleashed.portal;

import static org.junit.jupiter.api.Assertions.*;

import com.obdenix.symbiotesunleashed.BlackExpanseContent;
import com.obdenix.symbiotesunleashed.Game;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import org.junit.jupiter.api.Test;

/** The portal shell loader's rules: records, palette indices, bad lines fall back, unknown properties ignored. */
class AncientCityPortalStructureTest {
    /** Runs place() of a fresh copy of the loader that reads the given .bin and .palette instead of the shipped ones. */
    static boolean placeWith(byte[] data, String palette, ServerLevel level, BlockPos origin) throws Exception {
        // The class bytes come from the parent so the same code can be defined a second time under
        // the child loader.
        String owner = AncientCityPortalStructure.class.getName();
        ClassLoader parent = AncientCityPortalStructure.class.getClassLoader();
        byte[] code = parent.getResourceAsStream(owner.replace('.', '/') + ".class").readAllBytes();
        ClassLoader loader = new ClassLoader(parent) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Every other class, game and mod types included, comes from the parent, so the
                // copy links against the same level and registry classes the test passes in.
                if (!name.equals(owner)) return super.loadClass(name, resolve);
                // findLoadedClass stops a second request from defining the class twice, which
                // would throw LinkageError.
                Class<?> c = findLoadedClass(name);
                return c != null ? c : defineClass(name, code, 0, code.length);
            }

            @Override
            public InputStream getResourceAsStream(String name) {
                // Any name ending in .bin gets the records and every other name gets the palette
                // text, whatever path the copy asks for.
                return new ByteArrayInputStream(name.endsWith(".bin") ? data : palette.getBytes(StandardCharsets.UTF_8));
            }
        };
        // Called reflectively because the copy is a different class from the test's
        // AncientCityPortalStructure; place is static, so the receiver is null, and its boolean
        // comes back boxed.
        return (Boolean) loader.loadClass(owner).getMethod("place", ServerLevel.class, BlockPos.class).invoke(null, level, origin);
    }

    @Test
    void paletteLinesFallBackAndRecordsAreReadWhole() throws Exception {
        ServerLevel level = Game.game().server.m_129783_();
        BlockPos origin = new BlockPos(-300, 120, -300);
        // Indices count only non-blank lines: obsidian 0, the two-property biomass 1, the bad id
        // 2, the unknown block 3, the bad value 4 and the unclosed bracket 5.
        String palette = "minecraft:obsidian\n\n"
                + "symbiotesunleashed:sensory_biomass[lit=true,glow=bright]\n"
                + "Not A Valid Id!!\n"
                + "minecraft:no_such_block\n"
                + "symbiotesunleashed:sensory_biomass[lit=maybe]\n"
                + "symbiotesunleashed:sensory_biomass[lit=true\n";
        // Each record is x, y and z offsets from the origin, then a palette index. Records 0 to 5
        // place indices 0 to 5 at x 0 to 5. Record 6 asks for index 9 on a six-entry palette. Byte
        // 200 would be -56 if read signed. The last three bytes are an incomplete record.
        byte[] data = {
            0, 0, 0, 0,
            1, 0, 0, 1,
            2, 0, 0, 2,
            3, 0, 0, 3,
            4, 0, 0, 4,
            5, 0, 0, 5,
            6, 0, 0, 9,
            (byte) 200, 0, 0, 0,
            7, 0, 0};
        try {
            assertTrue(placeWith(data, palette, level, origin));
            assertTrue(level.m_8055_(origin).m_60713_(Blocks.f_50080_));
            BlockState lit = level.m_8055_(origin.m_7918_(1, 0, 0));
            assertTrue(lit.m_60713_(BlackExpanseContent.SENSORY_BIOMASS.get()), "a blank line does not take an index");
            assertTrue(lit.m_61143_(BlockStateProperties.f_61443_), "known property applied, unknown one ignored");
            assertTrue(level.m_8055_(origin.m_7918_(2, 0, 0)).m_60795_(), "an unparsable id places nothing");
            assertTrue(level.m_8055_(origin.m_7918_(3, 0, 0)).m_60795_(), "an unknown block places nothing");
            assertFalse(level.m_8055_(origin.m_7918_(4, 0, 0)).m_61143_(BlockStateProperties.f_61443_), "a bad value keeps the default");
            assertFalse(level.m_8055_(origin.m_7918_(5, 0, 0)).m_61143_(BlockStateProperties.f_61443_), "no closing bracket: properties ignored");
            assertTrue(level.m_8055_(origin.m_7918_(6, 0, 0)).m_60795_(), "an index past the palette is skipped");
            assertTrue(level.m_8055_(origin.m_7918_(200, 0, 0)).m_60713_(Blocks.f_50080_), "offsets are unsigned bytes");
            assertTrue(level.m_8055_(origin.m_7918_(7, 0, 0)).m_60795_(), "trailing partial record ignored");

            // The record at offset 0, 5, 0 points at a palette whose only entry cannot be
            // resolved, so no block is set and place returns false.
            assertFalse(placeWith(new byte[]{0, 5, 0, 0}, "minecraft:no_such_block\n", level, origin), "nothing placed reports false");
            assertTrue(level.m_8055_(origin.m_7918_(0, 5, 0)).m_60795_());
        } finally {
            // Only x 0, 1, 4, 5 and 200 received blocks. Flag 2 sends the change to clients
            // without block updates.
            for (int x : new int[]{0, 1, 4, 5, 200}) level.m_7731_(origin.m_7918_(x, 0, 0), Blocks.f_50016_.m_49966_(), 2);
        }
    }
}
