/*
 * Ties a tamable pet's vitality to whether a SymbioteMassEntity is hosting it, on each living tick
 * that passes the m_21824_ check, runs on a ServerLevel and has an f_19797_ that is a multiple of
 * 20. The host is looked up first through the id cached under HOST_TAG in the pet's persistent
 * data, then by scanning nearby masses. While the pet is hosted, an additive modifier under a
 * fixed UUID lifts the attribute read into health to a total of 60, and the f_19606_ effect is
 * refreshed. With no host, the cached id, the modifier and a matching effect are dropped and
 * current health is clamped.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class SymbiotePetVitalityEvents {
    /**
     * A fixed id lets each run find, replace or remove the same modifier rather than stacking a
     * new one.
     */
    private static final UUID HEALTH_MODIFIER_ID = UUID.fromString("42713da6-5e8b-4e5f-9f9c-cd38cffb0798");
    private static final String HOST_TAG = "su_symbiote_pet_host";

    private SymbiotePetVitalityEvents() {}

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        if (!(event.getEntity() instanceof TamableAnimal pet) || !pet.m_21824_()) {
            return;
        }
        if (!(pet.m_9236_() instanceof ServerLevel world) || pet.f_19797_ % 20 != 0) {
            return;
        }
        CompoundTag tag = pet.getPersistentData();
        SymbioteMassEntity host = null;
        if (tag.m_128403_(HOST_TAG)) {
            UUID hostId = tag.m_128342_(HOST_TAG);
            Entity candidate = world.m_8791_(hostId);
            // The cached id is kept only if that entity passes m_6084_, is hosting, and hosts this
            // exact pet by reference; otherwise the search below runs.
            if (candidate instanceof SymbioteMassEntity mass && mass.m_6084_() && mass.isHosting()
                    && mass.getHostedEntity() == pet) {
                host = mass;
            }
        }
        if (host == null) {
            // Scans a box around the pet grown by 32 on every side; the first match wins, so if
            // several masses host the same pet, list order decides.
            for (SymbioteMassEntity mass : world.m_6443_(SymbioteMassEntity.class,
                    pet.m_20191_().m_82400_(32.0),
                    candidate -> candidate.m_6084_() && candidate.isHosting()
                            && candidate.getHostedEntity() == pet)) {
                host = mass;
                break;
            }
        }
        AttributeInstance health = pet.m_21051_(Attributes.f_22276_);
        // Without this attribute the run stops before HOST_TAG is written or the effect is
        // touched.
        if (health == null) {
            return;
        }
        AttributeModifier existing = health.m_22111_(HEALTH_MODIFIER_ID);
        if (host != null) {
            // Caching the host's m_20148_ lets the next run try the direct lookup before scanning.
            tag.m_128362_(HOST_TAG, host.m_20148_());
            // The current bonus is removed from the value to find the base, and the bonus fills
            // the gap to 60: value 40 with an existing bonus of 20 gives a base of 20 and a bonus
            // of 40.
            double desiredBonus = 60.0 - (health.m_22135_() - (existing == null ? 0.0 : existing.m_22218_()));
            // The 0.001 tolerance keeps floating-point drift from swapping the modifier out on
            // every run.
            if (existing == null || Math.abs(existing.m_22218_() - desiredBonus) > 0.001) {
                if (existing != null) {
                    health.m_22120_(HEALTH_MODIFIER_ID);
                }
                health.m_22118_(new AttributeModifier(
                        HEALTH_MODIFIER_ID,
                        "Symbiote pet vitality",
                        desiredBonus,
                        AttributeModifier.Operation.ADDITION
                ));
            }
            // Health is refilled only on the run that first adds the modifier, so later runs don't
            // heal the pet.
            if (pet.m_21223_() < pet.m_21233_() && existing == null) {
                pet.m_21153_(pet.m_21233_());
            }
            // Duration 50 outlasts the 20-step gap between runs, so the effect is renewed before
            // it lapses while hosting continues.
            pet.m_7292_(new MobEffectInstance(
                    MobEffects.f_19606_,
                    50,
                    1,
                    true,
                    false,
                    false
            ));
        } else {
            tag.m_128473_(HOST_TAG);
            if (existing != null) {
                health.m_22120_(HEALTH_MODIFIER_ID);
                // After the bonus is gone, current health may exceed the new maximum, so it is
                // brought down to match.
                if (pet.m_21223_() > pet.m_21233_()) {
                    pet.m_21153_(pet.m_21233_());
                }
            }
            MobEffectInstance effect = pet.m_21124_(MobEffects.f_19606_);
            // These checks mirror the 1 and 50 used when the effect is applied above, so an
            // instance from another source that differs is left in place.
            if (effect != null && effect.m_19564_() == 1
                    && effect.m_19557_() <= 50 && effect.m_19571_() && !effect.m_19572_()) {
                pet.m_21195_(MobEffects.f_19606_);
            }
        }
    }
}
