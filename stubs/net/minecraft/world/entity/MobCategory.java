// Stand-in for the host enum net.minecraft.world.entity.MobCategory: only what the mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER("monster", 70, false, false), CREATURE("creature", 10, true, true), AMBIENT("ambient", 15, true, false),
    AXOLOTLS("axolotls", 5, true, false), UNDERGROUND_WATER_CREATURE("underground_water_creature", 5, true, false),
    WATER_CREATURE("water_creature", 5, true, false), WATER_AMBIENT("water_ambient", 20, true, false), MISC("misc", -1, true, true);

    /**
     * The game's enum also has despawn distances and getters; this stub has neither.
     */
    private final String name;
    private final int max;
    private final boolean friendly, persistent;
    MobCategory(String name, int max, boolean friendly, boolean persistent) { this.name = name; this.max = max; this.friendly = friendly; this.persistent = persistent; }
}
