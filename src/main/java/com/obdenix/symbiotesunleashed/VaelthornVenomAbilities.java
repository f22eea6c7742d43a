/*
 * Handles the Vaelthorn variant's combat toggles and its resistance to toxins, using the server
 * player's persistent data as shared state. use() toggles Black Venom and Venom Leech, or starts
 * Toxic Dominion with a cooldown. venomHit() and paralyticGrip() read those flags and stamps when
 * the player strikes or grabs. The event handlers strip toxic effects from Vaelthorns and cancel
 * toxin-named damage to them. Victims hit with Black Venom on get a heal-lock stamp, and onHeal()
 * uses it through healingBlocked() to cut their healing.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Vaelthorn venom abilities: ability toggles, toxin-spreading hits, the paralytic grip,
 * heal-lock on victims and Vaelthorn's own immunity to toxins.
 */
public final class VaelthornVenomAbilities {
    /**
     * BLACK and LEECH are on/off flags on the attacker; the DOMINION keys hold world game-time
     * ticks on the attacker, and HEAL_LOCK holds an end tick on the victim.
     */
    private static final String BLACK = "su_vael_black_venom";
    private static final String LEECH = "su_vael_venom_leech";
    private static final String DOMINION_END = "su_vael_toxic_dominion_end";
    private static final String DOMINION_READY = "su_vael_toxic_dominion_ready";
    private static final String HEAL_LOCK = "su_vael_black_venom_heal_lock";
    /** End-tick (world game time) of the paralytic grip lock on a victim. */
    private static final String GRIP_UNTIL = "su_vael_paralytic_grip_until";

    private VaelthornVenomAbilities() {
    }

    public static boolean isVael(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            return SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN;
        }
        return entity instanceof SymbioteMassEntity mass && mass.getVariant() == SymbioteVariant.VAELTHORN;
    }

    /**
     * Checks the tracker's profile rather than the variant check in isVael, so only a bonded
     * player whose stored variant id is "vaelthorn" gets the abilities; a null player is rejected.
     */
    public static boolean bondedVael(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        return profile.stage.isBonded() && "vaelthorn".equals(profile.variantId);
    }

    public static void use(ServerPlayer player, String ability) {
        if (!bondedVael(player)) {
            return;
        }
        CompoundTag data = player.getPersistentData();
        // Ability names are matched exactly, and an unknown name falls through to the empty
        // default and does nothing.
        switch (ability) {
            case "Black Venom" -> {
                // A missing key reads as false, so the first use of each toggle turns it ON.
                boolean value = !data.m_128471_(BLACK);
                data.m_128379_(BLACK, value);
                ModNetwork.sendGuiMessageRaw(player, "Black Venom: " + (value ? "ON" : "OFF"));
            }
            case "Venom Leech" -> {
                boolean value = !data.m_128471_(LEECH);
                data.m_128379_(LEECH, value);
                ModNetwork.sendGuiMessageRaw(player, "Venom Leech: " + (value ? "ON" : "OFF"));
            }
            case "Toxic Dominion" -> {
                long now = player.m_284548_().m_46467_();
                // A missing ready stamp reads as 0, so a player who has never used Dominion is not
                // on cooldown.
                if (now < data.m_128454_(DOMINION_READY)) {
                    ModNetwork.sendGuiMessageRaw(player, "Toxic Dominion cooling down.");
                    return;
                }
                // Dominion lasts 240 ticks (12 s at 20 ticks per second) and becomes usable 1800
                // ticks after activation, so the cooldown counts from the start and leaves 1560
                // ticks after it ends.
                data.m_128356_(DOMINION_END, now + 240L);
                data.m_128356_(DOMINION_READY, now + 1800L);
                ModNetwork.sendGuiMessageRaw(player, "Toxic Dominion active (12 seconds).");
            }
            default -> {
            }
        }
    }

    public static boolean dominion(ServerPlayer player) {
        return bondedVael(player) && player.m_284548_().m_46467_() < player.getPersistentData().m_128454_(DOMINION_END);
    }

    /** Applies Vaelthorn's venom effects when the attacker hits a victim. */
    public static void venomHit(ServerPlayer attacker, LivingEntity victim) {
        // Hits on the attacker itself or on another Vaelthorn, player or mass, do nothing.
        if (!bondedVael(attacker) || victim == attacker || isVael(victim)) {
            return;
        }
        ToxinInstability.hit(attacker, victim);
        long now = attacker.m_284548_().m_46467_();
        if (attacker.getPersistentData().m_128471_(BLACK)) {
            // Each hit restarts the lock at 160 ticks (8 s) from now, so steady hits keep the
            // victim's healing reduced.
            victim.getPersistentData().m_128356_(HEAL_LOCK, now + 160L);
        }
        // The toxin is checked before Dominion spreads it below, so the 1.0 health gained on a hit
        // depends on toxin that was already on the victim.
        if (attacker.getPersistentData().m_128471_(LEECH) && victim.m_21023_(ModEffects.DECAYING_TOXIN.get())) {
            attacker.m_5634_(1.0F);
        }
        // With Dominion active, the victim is struck twice by ToxinInstability.hit on one swing
        // and also gets stacking toxin.
        if (dominion(attacker)) {
            DecayingToxinEvents.applyStacking(victim, attacker, 100);
            ToxinInstability.hit(attacker, victim);
            // The search box is the victim's bounding box grown by 3 blocks in each direction, and
            // the filter skips the attacker, the victim, any Vaelthorn and dead entities.
            for (LivingEntity nearby : attacker.m_284548_().m_6443_(LivingEntity.class, victim.m_20191_().m_82400_(3.0),
                    other -> other != attacker && other != victim && !isVael(other) && other.m_6084_())) {
                DecayingToxinEvents.applyStacking(nearby, attacker, 100);
            }
        }
    }

    /**
     * Vaelthorn's paralytic grip: records {@link #GRIP_UNTIL} on the victim and applies a short,
     * strong Slowness and Mining Fatigue.
     */
    public static void paralyticGrip(ServerPlayer attacker, LivingEntity victim) {
        if (!bondedVael(attacker) || victim == attacker || isVael(victim)) {
            return;
        }
        // The stamp and both effects share the same 40 ticks (2 s). The amplifiers 6 and 3 are
        // zero-based, so they give levels 7 and 4.
        victim.getPersistentData().m_128356_(GRIP_UNTIL, attacker.m_284548_().m_46467_() + 40L);
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 6));
        victim.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 40, 3));
        ToxinInstability.grab(attacker, victim);
    }

    /** Poison, Decaying Toxin, Ivy Virus, or any effect whose registry path names a toxin. */
    public static boolean isToxin(MobEffect effect) {
        if (effect == MobEffects.f_19614_ || effect == ModEffects.DECAYING_TOXIN.get()
                || effect == ModEffects.IVY_VIRUS.get()) {
            return true;
        }
        // Effects not in the registry have no id and are not counted as toxins.
        ResourceLocation id = BuiltInRegistries.f_256974_.m_7981_(effect);
        if (id == null) {
            return false;
        }
        // Matching is by substring on the lower-cased path, so an effect path such as
        // "spider_venom" or "corrosive_acid" counts.
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        return path.contains("poison") || path.contains("venom") || path.contains("toxin") || path.contains("virus")
                || path.contains("ivy") || path.contains("neurotoxin") || path.contains("corrosive");
    }

    /** Flags a Vaelthorn for a toxin purge when a toxic effect lands on it. */
    @SubscribeEvent
    public static void effectAdded(MobEffectEvent.Added event) {
        // Runs for player and mass Vaelthorns alike, but only for effects that isToxin accepts.
        if (!isVael(event.getEntity()) || !isToxin(event.getEffectInstance().m_19544_())) {
            return;
        }
        event.getEntity().getPersistentData().m_128379_("su_vael_purge_toxins", true);
    }

    /** Bonded Vaelthorn players shed every toxic effect at the end of each tick. */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on the server, and only for a bonded Vaelthorn player.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !bondedVael(player)) {
            return;
        }
        // Copy first: removing effects while iterating the live collection would fail.
        for (MobEffectInstance instance : List.copyOf(player.m_21220_())) {
            if (isToxin(instance.m_19544_())) {
                player.m_21195_(instance.m_19544_());
            }
        }
        // Clears the purge flag once this tick's toxins have been removed.
        player.getPersistentData().m_128473_("su_vael_purge_toxins");
    }

    /** Heal-locked entities receive only a quarter of incoming healing. */
    @SubscribeEvent
    public static void onHeal(LivingHealEvent event) {
        if (healingBlocked(event.getEntity())) {
            // For example, 4 points of healing become 1.
            event.setAmount(event.getAmount() * 0.25F);
        }
    }

    /** Every server-side living tick, a Vaelthorn strips whatever toxic effect is active. */
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Client-side ticks are skipped; unlike tick(), this also covers Vaelthorn mass entities
        // and players that are not bonded but whose variant is Vaelthorn.
        if (entity.m_9236_().f_46443_ || !isVael(entity)) return;
        for (MobEffectInstance instance : List.copyOf(entity.m_21220_())) {
            if (isToxin(instance.m_19544_())) {
                entity.m_21195_(instance.m_19544_());
            }
        }
    }

    @SubscribeEvent
    public static void damage(LivingHurtEvent event) {
        if (!isVael(event.getEntity())) {
            return;
        }
        // Damage whose source id names a poison, venom, toxin, ivy or virus is negated for Vaelthorn.
        String id = event.getSource().m_19385_().toLowerCase(Locale.ROOT);
        if (id.contains("poison") || id.contains("venom") || id.contains("toxin") || id.contains("ivy")
                || id.contains("virus")) {
            // Cancelling drops the whole hit, so no part of its damage lands.
            event.setCanceled(true);
        }
    }

    /**
     * Only server worlds can report a lock; a missing stamp reads as 0, so an entity that was
     * never hit is not locked.
     */
    public static boolean healingBlocked(LivingEntity entity) {
        return entity.m_9236_() instanceof ServerLevel level
                && level.m_46467_() < entity.getPersistentData().m_128454_(HEAL_LOCK);
    }

}
