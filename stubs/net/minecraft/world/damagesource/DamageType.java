// Stand-in for the host record net.minecraft.world.damagesource.DamageType: only what the mod calls.
package net.minecraft.world.damagesource;

/** A kind of damage: its message id and the hunger it costs. */
public record DamageType(String f_268677_, float f_268580_) {
    public DamageType(String msgId) { this(msgId, 0.1F); }
    public String f_268677_() { return f_268677_; }
}
