// Stand-in for the host class net.minecraft.world.effect.MobEffect: only what the mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/** A kind of status effect: category, colour, attribute modifiers and the per-tick work of the plain vanilla kinds. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> modifiers = new LinkedHashMap<>();
    String fallbackId;

    protected MobEffect(MobEffectCategory category, int color) { this.category = category; this.color = color; }

    public MobEffectCategory m_19483_() { return category; }

    public String m_19481_() {
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(this);
        // The game turns slashes in the path into dots and names an unregistered effect
        // effect.unregistered_sadface; here slashes stay and fallbackId or unknown is used.
        if (id != null) return "effect." + id.m_135827_() + "." + id.m_135815_();
        return "effect.minecraft." + (fallbackId == null ? "unknown" : fallbackId);
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        modifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), this::m_19481_, amount, operation));
        return this;
    }


    /** Adds this effect's modifiers, scaled by amplifier + 1. */
    public void m_6385_(LivingEntity entity, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance inst = entity.m_21051_(e.getKey());
            if (inst == null) continue;
            AttributeModifier m = e.getValue();
            inst.m_22130_(m);
            inst.m_22118_(new AttributeModifier(m.m_22209_(), m.m_22214_(), m.m_22218_() * (amplifier + 1), m.m_22217_()));
        }
    }

    public void m_6386_(LivingEntity entity, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : modifiers.entrySet()) {
            AttributeInstance inst = entity.m_21051_(e.getKey());
            if (inst != null) inst.m_22130_(e.getValue());
        }
    }

    public boolean m_6584_(int duration, int amplifier) {
        if (this == MobEffects.f_19605_) { int k = 50 >> amplifier; return k <= 0 || duration % k == 0; }
        if (this == MobEffects.f_19614_) { int k = 25 >> amplifier; return k <= 0 || duration % k == 0; }
        if (this == MobEffects.f_19615_) { int k = 40 >> amplifier; return k <= 0 || duration % k == 0; }
        return this == MobEffects.f_19612_;
    }

    public void m_6742_(LivingEntity entity, int amplifier) {
        if (this == MobEffects.f_19605_) {
            if (entity.m_21223_() < entity.m_21233_()) entity.m_5634_(1.0F);
        } else if (this == MobEffects.f_19614_) {
            if (entity.m_21223_() > 1.0F) entity.m_6469_(entity.m_269291_().m_269425_(), 1.0F);
        } else if (this == MobEffects.f_19615_) {
            entity.m_6469_(entity.m_269291_().m_269251_(), 1.0F);
        } else if (this == MobEffects.f_19612_ && entity instanceof net.minecraft.world.entity.player.Player p) {
            p.m_36399_(0.005F * (amplifier + 1));
        } else if (this == MobEffects.f_19601_) {
            entity.m_5634_(Math.max(4 << amplifier, 0));
        } else if (this == MobEffects.f_19602_) {
            entity.m_6469_(entity.m_269291_().m_269425_(), 6 << amplifier);
        }
    }

    /** Forge: the items that cure this effect (milk by default; the stand-in names no milk item, so none). */
    public java.util.List<net.minecraft.world.item.ItemStack> getCurativeItems() { return new java.util.ArrayList<>(); }


    @Override public String toString() { return m_19481_(); }
}
