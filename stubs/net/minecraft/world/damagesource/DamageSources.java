// Stand-in for the host class net.minecraft.world.damagesource.DamageSources: only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of each kind. */
public class DamageSources {
    /**
     * A new source each call here, while the game builds each fixed-kind source once and returns
     * that same object.
     */
    private DamageSource fixed(ResourceKey<DamageType> key) { return new DamageSource(key); }


    public DamageSource m_269549_() { return fixed(DamageTypes.f_268468_); }
    public DamageSource m_269341_() { return fixed(DamageTypes.f_268724_); }
    public DamageSource m_269064_() { return fixed(DamageTypes.f_268679_); }
    public DamageSource m_269264_() { return fixed(DamageTypes.GENERIC); }
    public DamageSource m_287172_() { return fixed(DamageTypes.GENERIC_KILL); }
    public DamageSource m_269425_() { return fixed(DamageTypes.MAGIC); }
    public DamageSource m_269251_() { return fixed(DamageTypes.WITHER); }
    public DamageSource m_269063_() { return fixed(DamageTypes.DROWN); }
    public DamageSource m_268989_() { return fixed(DamageTypes.FALL); }
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob); }
    public DamageSource m_269075_(Player player) { return new DamageSource(DamageTypes.f_268464_, player); }
    public DamageSource m_269390_(Entity projectile, @Nullable Entity owner) { return new DamageSource(DamageTypes.THROWN, projectile, owner); }
}
