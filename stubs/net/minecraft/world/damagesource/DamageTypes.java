// Stand-in for the host class net.minecraft.world.damagesource.DamageTypes: only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;

/** The damage type keys (minecraft:<name>), their types, and the damage-type tags they belong to. */
public final class DamageTypes {
    public static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "damage_type"));
    /**
     * Every type here comes from the one-argument DamageType constructor, so all share one hunger
     * cost; the game sets that cost per kind.
     */
    private static final Map<ResourceKey<DamageType>, DamageType> TYPES = new HashMap<>();
    public static final ResourceKey<DamageType> f_268631_ = key("in_fire", "inFire");
    public static final ResourceKey<DamageType> f_268468_ = key("on_fire", "onFire");
    public static final ResourceKey<DamageType> f_268546_ = key("lava", "lava");
    public static final ResourceKey<DamageType> f_268434_ = key("hot_floor", "hotFloor");
    public static final ResourceKey<DamageType> f_268724_ = key("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> f_268464_ = key("player_attack", "player");
    public static final ResourceKey<DamageType> f_268679_ = key("starve", "starve");
    /**
     * Package-private here, unlike the game where every key is public, so outside code can't name
     * these.
     */
    static final ResourceKey<DamageType> GENERIC = key("generic", "generic");
    static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill");
    static final ResourceKey<DamageType> MAGIC = key("magic", "magic");
    static final ResourceKey<DamageType> INDIRECT_MAGIC = key("indirect_magic", "indirectMagic");
    static final ResourceKey<DamageType> WITHER = key("wither", "wither");
    static final ResourceKey<DamageType> DROWN = key("drown", "drown");
    static final ResourceKey<DamageType> FALL = key("fall", "fall");
    static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob");
    static final ResourceKey<DamageType> MOB_ATTACK_NO_AGGRO = key("mob_attack_no_aggro", "mob");
    static final ResourceKey<DamageType> THROWN = key("thrown", "thrown");
    static final ResourceKey<DamageType> ARROW = key("arrow", "arrow");
    static final ResourceKey<DamageType> MOB_PROJECTILE = key("mob_projectile", "mob");
    static final ResourceKey<DamageType> EXPLOSION = key("explosion", "explosion");
    static final ResourceKey<DamageType> PLAYER_EXPLOSION = key("player_explosion", "explosion.player");
    static final ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt", "lightningBolt");
    static final ResourceKey<DamageType> FREEZE = key("freeze", "freeze");
    static final ResourceKey<DamageType> IN_WALL = key("in_wall", "inWall");
    static final ResourceKey<DamageType> CACTUS = key("cactus", "cactus");
    static final ResourceKey<DamageType> SONIC_BOOM = key("sonic_boom", "sonic_boom");
    static final ResourceKey<DamageType> FIREBALL = key("fireball", "fireball");
    static final ResourceKey<DamageType> TRIDENT = key("trident", "trident");
    static final ResourceKey<DamageType> FIREWORKS = key("fireworks", "fireworks");
    static final ResourceKey<DamageType> STALAGMITE = key("stalagmite", "stalagmite");
    static final ResourceKey<DamageType> DRAGON_BREATH = key("dragon_breath", "dragonBreath");

    static {
        // Fixed lists bound at class load; the game fills these tags from data packs.
        DamageTypeTags.f_268745_.bind(f_268631_, f_268468_, f_268546_, f_268434_, FIREBALL, LIGHTNING_BOLT);
        DamageTypeTags.f_268415_.bind(EXPLOSION, PLAYER_EXPLOSION, FIREWORKS);
        DamageTypeTags.f_268524_.bind(ARROW, TRIDENT, MOB_PROJECTILE, FIREBALL, THROWN);
        DamageTypeTags.f_268549_.bind(FALL, STALAGMITE);
        DamageTypeTags.f_268490_.bind(f_268468_, IN_WALL, DROWN, GENERIC, GENERIC_KILL, WITHER, f_268679_, FALL, FREEZE, STALAGMITE, MAGIC, INDIRECT_MAGIC, f_268724_, SONIC_BOOM, DRAGON_BREATH);
        DamageTypeTags.f_268738_.bind(f_268724_, GENERIC_KILL);
    }

    private static ResourceKey<DamageType> key(String name, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("minecraft", name));
        TYPES.put(key, new DamageType(msgId));
        return key;
    }

    /** The type behind a key; keys made elsewhere get a type named after their path. */
    public static synchronized DamageType type(ResourceKey<DamageType> key) {
        // The game has no type for an unregistered key; here one is made.
        return TYPES.computeIfAbsent(key, k -> new DamageType(k.m_135782_().m_135815_()));
    }

    private DamageTypes() {}
}
