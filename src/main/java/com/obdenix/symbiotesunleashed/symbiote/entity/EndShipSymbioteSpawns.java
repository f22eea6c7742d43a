/*
 * Remembers, per saved world, which ship pieces have already had a symbiote spawn, so each ship
 * allows at most one. Both canSpawn and markSpawned turn a position into a ship key through
 * shipAt, which only gives a key in the End, outside the central 1024-block square, inside a ship
 * template piece of the city structure. Callers check canSpawn before spawning and call
 * markSpawned afterwards. The used keys are written by m_7176_ and read back by load.
 */
package com.obdenix.symbiotesunleashed.symbiote.entity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.BuiltinStructures;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TemplateStructurePiece;
import net.minecraft.world.level.saveddata.SavedData;

public final class EndShipSymbioteSpawns extends SavedData {
    private static final String ID = "su_end_ship_symbiotes_v1";

    /**
     * Keys are bounding-box coordinates as "x:y:z" strings; a set ignores repeats.
     */
    private final Set<String> usedShips = new HashSet<>();

    private EndShipSymbioteSpawns() {}

    private static EndShipSymbioteSpawns load(CompoundTag tag) {
        EndShipSymbioteSpawns data = new EndShipSymbioteSpawns();
        // 8 is the NBT string tag type
        ListTag list = tag.m_128437_("Ships", 8);
        for (int i = 0; i < list.size(); i++) data.usedShips.add(list.m_128778_(i));
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (String ship : this.usedShips) list.add(StringTag.m_129297_(ship));
        tag.m_128365_("Ships", list);
        return tag;
    }

    private static EndShipSymbioteSpawns get(ServerLevel level) {
        // Returns the stored instance under ID, built by load from the save or by the empty
        // constructor when none exists.
        return level.m_8895_().m_164861_(EndShipSymbioteSpawns::load, EndShipSymbioteSpawns::new, ID);
    }

    private static String shipAt(ServerLevel level, BlockPos pos) {
        if (!Level.f_46430_.equals(level.m_46472_())) return null;
        // A position counts only when X or Z reaches 1024 away from the origin; for example (500,
        // 60, 2000) passes because |Z| is 2000, while (500, 60, -900) gives null.
        if (Math.abs(pos.m_123341_()) < 1024 && Math.abs(pos.m_123343_()) < 1024) return null;
        Structure city = level.m_9598_().m_175515_(Registries.f_256944_)
                .m_6246_(BuiltinStructures.f_209861_);
        if (city == null) return null;
        StructureStart start = level.m_215010_().m_220494_(pos, city);
        // A start that is not valid, such as no city at this position, yields no ship.
        if (!start.m_73603_()) return null;
        for (StructurePiece piece : start.m_73602_()) {
            if (piece instanceof TemplateStructurePiece template && isShipPiece(template)
                    && piece.m_73547_().m_71051_(pos)) {
                BoundingBox box = piece.m_73547_();
                // Every position inside the same piece gives the same key, so one ship maps to
                // exactly one entry.
                return box.m_162395_() + ":" + box.m_162396_() + ":" + box.m_162398_();
            }
        }
        return null;
    }

    private static boolean isShipPiece(TemplateStructurePiece template) {
        try {
            // The template name field is found through reflection as the piece's only instance
            // String field, whatever its runtime name; if the lookup or access fails, false is
            // returned and no piece counts as a ship.
            Field field = null;
            for (Field candidate : TemplateStructurePiece.class.getDeclaredFields()) {
                if (candidate.getType() == String.class && !Modifier.isStatic(candidate.getModifiers())) {
                    field = candidate;
                    break;
                }
            }
            if (field == null) return false;
            field.setAccessible(true);
            Object value = field.get(template);
            if (value == null) return false;
            String name = value.toString();
            // Accepts a bare "ship" or any name whose last path or namespace part is ship, so
            // "end_city/ship" matches but "shipwreck" does not.
            return "ship".equals(name) || name.endsWith("/ship") || name.endsWith(":ship");
        } catch (ReflectiveOperationException | SecurityException ignored) {
            return false;
        }
    }

    public static boolean canSpawn(ServerLevel level, BlockPos pos) {
        String ship = shipAt(level, pos);
        // No ship at the position means no spawn, whatever the set holds.
        return ship != null && !get(level).usedShips.contains(ship);
    }

    public static void markSpawned(ServerLevel level, BlockPos pos) {
        String ship = shipAt(level, pos);
        // Set.add returns false for a key already present, so the data is marked dirty only when a
        // new ship is recorded.
        if (ship != null && get(level).usedShips.add(ship)) get(level).m_77762_();
    }
}
