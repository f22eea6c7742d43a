// Stand-in for the host class net.minecraft.world.entity.player.Abilities: only what the mod calls.
package net.minecraft.world.entity.player;

/** What a player may do: invulnerable, flying, may fly, instant build, may build, and speeds. */
public class Abilities {
    public boolean f_35934_;          // invulnerable
    public boolean f_35935_;          // flying
    public boolean f_35936_;          // mayfly
    public boolean f_35937_;          // instabuild
    public boolean f_35938_ = true;   // mayBuild
    private float flyingSpeed = 0.05F, walkingSpeed = 0.1F;

}
