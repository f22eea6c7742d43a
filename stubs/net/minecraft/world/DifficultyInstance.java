// Stand-in for the host class net.minecraft.world.DifficultyInstance: only what the mod calls.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    public DifficultyInstance(Difficulty base) { this.base = base; }
}
