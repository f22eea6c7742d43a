// Stand-in for the host class net.minecraft.world.damagesource.DamageSource: only what the mod calls.
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** One hit: its damage type (key), the entity behind it and the entity that touched. */
public class DamageSource {
    private final ResourceKey<DamageType> key;
    private final DamageType type;
    @Nullable private final Entity causingEntity, directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    /**
     * Takes a key and finds its type in DamageTypes; the game's constructors take a registry
     * holder.
     */
    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing, @Nullable Vec3 position) {
        this.key = key; this.type = DamageTypes.type(key);
        this.directEntity = direct; this.causingEntity = causing; this.damageSourcePosition = position;
    }
    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) { this(key, direct, causing, null); }
    public DamageSource(ResourceKey<DamageType> key, @Nullable Entity entity) { this(key, entity, entity); }
    public DamageSource(ResourceKey<DamageType> key) { this(key, null, null); }

    public String m_19385_() { return type.f_268677_(); }
    @Nullable public Entity m_7639_() { return causingEntity; }
    @Nullable public Entity m_7640_() { return directEntity; }
    public boolean m_276093_(ResourceKey<DamageType> other) { return key.equals(other); }
    /**
     * Reads the fixed binds in DamageTypes, not data-pack tags.
     */
    public boolean m_269533_(TagKey<DamageType> tag) { return tag.contains(key); }
    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
