// Stand-in for the Pufferfish Skills API class net.puffish.skillsmod.api.SkillsAPI: only what the mod calls.
package net.puffish.skillsmod.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** The skills mod's entry point: event listeners and the categories its data on the classpath defines. */
public final class SkillsAPI {
    static final List<Events.SkillUnlock> UNLOCK_LISTENERS = new CopyOnWriteArrayList<>();
    static final List<Events.SkillLock> LOCK_LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<ResourceLocation, Optional<Category>> CATEGORIES = new HashMap<>();

    private SkillsAPI() {}

    public static void registerSkillUnlockEvent(Events.SkillUnlock listener) { UNLOCK_LISTENERS.add(listener); }

    public static void registerSkillLockEvent(Events.SkillLock listener) { LOCK_LISTENERS.add(listener); }

    public static synchronized Optional<Category> getCategory(ResourceLocation id) {
        return CATEGORIES.computeIfAbsent(id, Category::load);
    }

    /** There is no skills screen here. */
    public static void openScreen(ServerPlayer player) {}
}
