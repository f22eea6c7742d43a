// Stand-in for the Pufferfish Skills API class net.puffish.skillsmod.api.Events: only what the mod calls.
package net.puffish.skillsmod.api;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** The listener kinds SkillsAPI takes; each is told the player, the category id and the skill id. */
public final class Events {
    private Events() {}

    public interface SkillUnlock {
        void onSkillUnlock(ServerPlayer player, ResourceLocation categoryId, String skillId);
    }

    public interface SkillLock {
        void onSkillLock(ServerPlayer player, ResourceLocation categoryId, String skillId);
    }
}
