// Stand-in for the Pufferfish Skills API class net.puffish.skillsmod.api.Category: only what the mod calls.
package net.puffish.skillsmod.api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/**
 * A skill category as the data pack defines it (data/ns/puffish_skills/config.json lists it; its
 * folder categories/path holds category.json, definitions.json and skills.json). Per player it
 * keeps whether it is unlocked, the unlocked skills and the points per source.
 */
public final class Category {
    private final ResourceLocation id;
    private final Map<String, Integer> costs;
    private final Set<UUID> unlocked = new HashSet<>();
    private final Map<UUID, Set<String>> skills = new HashMap<>();
    private final Map<UUID, Map<ResourceLocation, Integer>> points = new HashMap<>();

    private Category(ResourceLocation id, Map<String, Integer> costs) {
        this.id = id;
        this.costs = costs;
    }

    static Optional<Category> load(ResourceLocation id) {
        String base = "data/" + id.m_135827_() + "/puffish_skills/";
        String dir = base + "categories/" + id.m_135815_() + "/";
        JsonObject config = read(base + "config.json"), definitions = read(dir + "definitions.json"), skills = read(dir + "skills.json");
        if (config == null || !config.getAsJsonArray("categories").contains(new JsonPrimitive(id.m_135815_()))
                || read(dir + "category.json") == null || definitions == null || skills == null) return Optional.empty();
        // Each skill costs what its definition says (1 when the definition names no cost).
        Map<String, Integer> costs = new LinkedHashMap<>();
        for (Map.Entry<String, com.google.gson.JsonElement> skill : skills.entrySet()) {
            JsonObject definition = definitions.getAsJsonObject(skill.getValue().getAsJsonObject().get("definition").getAsString());
            costs.put(skill.getKey(), definition.has("cost") ? definition.get("cost").getAsInt() : 1);
        }
        return Optional.of(new Category(id, costs));
    }

    private static JsonObject read(String path) {
        try (InputStream in = Category.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    public void unlock(ServerPlayer player) { unlocked.add(player.m_20148_()); }

    /** Locks every skill the player holds. */
    public void resetSkills(ServerPlayer player) {
        for (String skill : List.copyOf(held(player))) set(player, skill, false);
    }

    public void setPoints(ServerPlayer player, ResourceLocation source, int count) {
        points.computeIfAbsent(player.m_20148_(), k -> new HashMap<>()).put(source, count);
    }

    public Optional<Skill> getSkill(String skillId) {
        return costs.containsKey(skillId) ? Optional.of(new Skill(this, skillId)) : Optional.empty();
    }

    public int getSpentPoints(ServerPlayer player) {
        return held(player).stream().mapToInt(costs::get).sum();
    }

    /** There is no skills screen here. */
    public void openScreen(ServerPlayer player) {}

    private Set<String> held(ServerPlayer player) {
        return skills.computeIfAbsent(player.m_20148_(), k -> new LinkedHashSet<>());
    }

    /** Unlocks or locks one skill; a change is told to every listener registered with SkillsAPI. */
    void set(ServerPlayer player, String skill, boolean unlock) {
        if (unlock ? !held(player).add(skill) : !held(player).remove(skill)) return;
        if (unlock) SkillsAPI.UNLOCK_LISTENERS.forEach(l -> l.onSkillUnlock(player, id, skill));
        else SkillsAPI.LOCK_LISTENERS.forEach(l -> l.onSkillLock(player, id, skill));
    }
}
