// Stand-in for the Pufferfish Skills API class net.puffish.skillsmod.api.Skill: only what the mod calls.
package net.puffish.skillsmod.api;

import net.minecraft.server.level.ServerPlayer;

/** One skill of a category, unlocked or locked per player. */
public final class Skill {
    private final Category category;
    private final String id;

    Skill(Category category, String id) {
        this.category = category;
        this.id = id;
    }

    public void unlock(ServerPlayer player) { category.set(player, id, true); }

    public void lock(ServerPlayer player) { category.set(player, id, false); }
}
