// Stand-in for the host class net.minecraft.tags.DamageTypeTags: only what the mod calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

/**
 * Members here come only from fixed binds in DamageTypes; in the game, data packs define them.
 */
public final class DamageTypeTags {
    private DamageTypeTags() {}
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "damage_type"));
    /** is_fire */
    public static final TagKey<DamageType> f_268745_ = tag("is_fire");
    /** is_explosion */
    public static final TagKey<DamageType> f_268415_ = tag("is_explosion");
    /** is_projectile */
    public static final TagKey<DamageType> f_268524_ = tag("is_projectile");
    /** is_fall */
    public static final TagKey<DamageType> f_268549_ = tag("is_fall");
    /** bypasses_armor */
    public static final TagKey<DamageType> f_268490_ = tag("bypasses_armor");
    /** bypasses_invulnerability */
    public static final TagKey<DamageType> f_268738_ = tag("bypasses_invulnerability");
    private static TagKey<DamageType> tag(String name) { return TagKey.m_203882_(REGISTRY, new ResourceLocation("minecraft", name)); }
}
