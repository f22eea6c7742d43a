// Stand-in for the host's natural mob spawning: plain attempts for the shipped forge:add_spawns entries.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.SpawnPlacementRegisterEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Every INTERVAL ticks, in each level with a player, each shipped forge:add_spawns entry whose
 * biomes match gets one attempt: a random surface spot 24 to 64 blocks from a player, given to the
 * entity type's registered placement rule as a NATURAL spawn; when the rule passes, the mob is
 * created there, finalized as a natural spawn and added.
 */
public final class NaturalSpawns {
    private static final int INTERVAL = 20;
    /** The stand-in's levels each have their own biomes, so these biome tags name a dimension's biomes. */
    private static final Map<String, ResourceKey<Level>> DIMENSION_TAGS = Map.of("#minecraft:is_overworld", Level.f_46428_,
            "#minecraft:is_nether", Level.f_46429_, "#minecraft:is_end", Level.f_46430_);
    /** The placement rules by entity type, as SpawnPlacementRegisterEvent left them. */
    public final Map<EntityType<?>, SpawnPlacementRegisterEvent.Placement> placements = new HashMap<>();
    private List<Entry> entries;

    private record Entry(JsonElement biomes, EntityType<?> type) {}

    @SuppressWarnings({"unchecked", "rawtypes"})
    void tick(ServerLevel level, int tickCount) {
        List<ServerPlayer> players = level.m_6907_();
        if (tickCount % INTERVAL != 0 || players.isEmpty()) return;
        if (entries == null) entries = shipped();
        RandomSource random = level.m_213780_();
        for (Entry entry : entries) {
            SpawnPlacementRegisterEvent.Placement rule = placements.get(entry.type);
            if (rule == null) continue;
            ServerPlayer player = players.get(random.m_188503_(players.size()));
            double angle = random.m_188500_() * Math.PI * 2.0D, distance = 24.0D + random.m_188500_() * 40.0D;
            int x = Mth.m_14107_(player.m_20185_() + Math.cos(angle) * distance), z = Mth.m_14107_(player.m_20189_() + Math.sin(angle) * distance);
            BlockPos pos = new BlockPos(x, level.m_6924_(rule.heightmap(), x, z), z);
            if (!matches(entry.biomes, level, pos)
                    || !((SpawnPlacements.SpawnPredicate) rule.predicate()).m_217080_(entry.type, level, MobSpawnType.NATURAL, pos, random)
                    || !(entry.type.m_20615_(level) instanceof Mob mob)) continue;
            mob.m_7678_(x + 0.5D, pos.m_123342_(), z + 0.5D, random.m_188501_() * 360.0F, 0.0F);
            mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
            level.m_7967_(mob);
        }
    }

    /** A biome id, a list of them, or a biome tag (mapped to its dimension above). */
    private static boolean matches(JsonElement biomes, ServerLevel level, BlockPos pos) {
        if (biomes.isJsonArray()) {
            for (JsonElement biome : biomes.getAsJsonArray()) if (matches(biome, level, pos)) return true;
            return false;
        }
        String id = biomes.getAsString();
        return id.startsWith("#") ? level.m_46472_().equals(DIMENSION_TAGS.get(id))
                : level.m_204166_(pos).m_203565_(ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation(id)));
    }

    /** Each spawner of each data/<namespace>/forge/biome_modifier/*.json of type forge:add_spawns on the classpath. */
    private static List<Entry> shipped() {
        List<Entry> entries = new ArrayList<>();
        try {
            URI uri = NaturalSpawns.class.getClassLoader().getResource("pack.mcmeta").toURI();
            Path data = "jar".equals(uri.getScheme())
                    ? FileSystems.newFileSystem(Path.of(URI.create(uri.getRawSchemeSpecificPart().split("!")[0]))).getPath("/data")
                    : Path.of(uri).resolveSibling("data");
            try (Stream<Path> files = Files.walk(data)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path rel = data.relativize(file);
                    if (rel.getNameCount() != 4 || !rel.subpath(1, 3).toString().equals("forge/biome_modifier") || !file.toString().endsWith(".json")) continue;
                    JsonObject json = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                    if (!"forge:add_spawns".equals(json.get("type").getAsString())) continue;
                    JsonElement spawners = json.get("spawners");
                    for (JsonElement spawner : spawners.isJsonArray() ? spawners.getAsJsonArray() : List.of(spawners)) {
                        entries.add(new Entry(json.get("biomes"), ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(spawner.getAsJsonObject().get("type").getAsString()))));
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the shipped biome modifiers", e);
        }
        return entries;
    }
}
