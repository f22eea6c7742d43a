// Stand-in for the host class net.minecraft.world.effect.MobEffects: only what the mod calls.
package net.minecraft.world.effect;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla effects, registered under minecraft:<name> in the mob-effect registry. */
public final class MobEffects {
    public static final MobEffect f_19596_ = reg("speed", MobEffectCategory.BENEFICIAL); // MOVEMENT_SPEED
    public static final MobEffect f_19597_ = reg("slowness", MobEffectCategory.HARMFUL); // MOVEMENT_SLOWDOWN
    public static final MobEffect f_19598_ = reg("haste", MobEffectCategory.BENEFICIAL); // DIG_SPEED
    public static final MobEffect f_19599_ = reg("mining_fatigue", MobEffectCategory.HARMFUL); // DIG_SLOWDOWN
    public static final MobEffect f_19600_ = reg("strength", MobEffectCategory.BENEFICIAL); // DAMAGE_BOOST
    public static final MobEffect f_19601_ = reg("instant_health", MobEffectCategory.BENEFICIAL); // HEAL
    public static final MobEffect f_19602_ = reg("instant_damage", MobEffectCategory.HARMFUL); // HARM
    public static final MobEffect f_19603_ = reg("jump_boost", MobEffectCategory.BENEFICIAL); // JUMP
    public static final MobEffect f_19604_ = reg("nausea", MobEffectCategory.HARMFUL); // CONFUSION
    public static final MobEffect f_19605_ = reg("regeneration", MobEffectCategory.BENEFICIAL); // REGENERATION
    public static final MobEffect f_19606_ = reg("resistance", MobEffectCategory.BENEFICIAL); // DAMAGE_RESISTANCE
    public static final MobEffect f_19607_ = reg("fire_resistance", MobEffectCategory.BENEFICIAL); // FIRE_RESISTANCE
    public static final MobEffect f_19608_ = reg("water_breathing", MobEffectCategory.BENEFICIAL); // WATER_BREATHING
    public static final MobEffect f_19609_ = reg("invisibility", MobEffectCategory.BENEFICIAL); // INVISIBILITY
    public static final MobEffect f_19610_ = reg("blindness", MobEffectCategory.HARMFUL); // BLINDNESS
    public static final MobEffect f_19611_ = reg("night_vision", MobEffectCategory.BENEFICIAL); // NIGHT_VISION
    public static final MobEffect f_19612_ = reg("hunger", MobEffectCategory.HARMFUL); // HUNGER
    public static final MobEffect f_19613_ = reg("weakness", MobEffectCategory.HARMFUL); // WEAKNESS
    public static final MobEffect f_19614_ = reg("poison", MobEffectCategory.HARMFUL); // POISON
    public static final MobEffect f_19615_ = reg("wither", MobEffectCategory.HARMFUL); // WITHER
    public static final MobEffect f_19616_ = reg("health_boost", MobEffectCategory.BENEFICIAL); // HEALTH_BOOST
    public static final MobEffect f_19617_ = reg("absorption", MobEffectCategory.BENEFICIAL); // ABSORPTION
    public static final MobEffect f_19619_ = reg("glowing", MobEffectCategory.NEUTRAL); // GLOWING
    public static final MobEffect f_19620_ = reg("levitation", MobEffectCategory.HARMFUL); // LEVITATION
    public static final MobEffect f_19592_ = reg("conduit_power", MobEffectCategory.BENEFICIAL); // CONDUIT_POWER
    public static final MobEffect f_19593_ = reg("dolphins_grace", MobEffectCategory.BENEFICIAL); // DOLPHINS_GRACE
    public static final MobEffect f_216964_ = reg("darkness", MobEffectCategory.HARMFUL); // DARKNESS

    private static MobEffect reg(String name, MobEffectCategory category) {
        // Every effect here shares one white colour and gets no attribute modifiers, unlike
        // Minecraft, where each effect has its own colour and ones such as speed or strength
        // change the entity's attributes.
        MobEffect effect = new MobEffect(category, 0xFFFFFF) {};
        effect.fallbackId = name;
        ForgeRegistries.MOB_EFFECTS.register(new ResourceLocation("minecraft", name), effect);
        return effect;
    }

    private MobEffects() {}
}
