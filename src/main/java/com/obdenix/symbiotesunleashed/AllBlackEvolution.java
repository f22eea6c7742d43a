/*
 * Tracks and applies an evolution for All-Black hosts. Experience for each skill name is stored in
 * a compound inside the profile's autonomy memory and turned into tiers by
 * AllBlackEvolutionProgress. While armor is active, damage taken is reduced by the tier of its
 * resistance category and also trains that category. Hits on hostile mobs train claws and
 * aggression, and a periodic player tick trains the darkness skills, grants effects and lets
 * passive tendrils strike one nearby hostile. use runs one of the twelve ACTIONS on a shared
 * cooldown. Every XP write goes through learn, which persists the tracker and announces tier
 * rises.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.compat.MermaidTridentSuppression;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AllBlackEvolution {
    private AllBlackEvolution() {
    }

    /**
     * Order matters: use maps indices 0 to 6 onto WEAPONS and 7 to 11 onto DARKNESS by position,
     * and its gate, cooldown and targeting checks compare raw indices, so entries cannot be
     * reordered on their own.
     */
    public static final String[] ACTIONS = {
        "Evolved Claws",
        "Living Blades",
        "Crushing Hammer",
        "Piercing Spear",
        "Tendril Whip",
        "Organic Shield",
        "Biomass Spikes",
        "Shadow Camouflage",
        "Shadow Step",
        "Living Darkness Field",
        "Predator Vision",
        "Umbral Tendrils"
    };

    /**
     * Skill keys for selections 0 to 6, in the same order as the first seven ACTIONS.
     */
    private static final String[] WEAPONS = {"claws", "blades", "hammer", "spear", "whip", "shield", "spikes"};
    /**
     * Skill keys for selections 7 to 11, reached with the offset WEAPONS.length, so selection 8
     * (Shadow Step) trains movement and selection 9 trains field.
     */
    private static final String[] DARKNESS = {"camouflage", "movement", "field", "vision", "umbral"};
    private static final String STATE_KEY = "allBlackEvolutionV7809";
    /**
     * Both cooldown keys live in the player's persistent data and hold the game time before which
     * use, or damage training, is refused.
     */
    private static final String COOLDOWN = "su_ab_evolution_action_until";
    private static final String TRAINING_COOLDOWN = "su_ab_evolution_training_until";

    public static CompoundTag state(SymbioteProfile profile) {
        return profile.autonomyMemory.m_128469_(STATE_KEY);
    }

    public static int tier(SymbioteProfile profile, String type) {
        return tierForXp(state(profile).m_128451_(type));
    }

    public static int tierForXp(int xp) {
        return AllBlackEvolutionProgress.tier(xp);
    }

    /**
     * Adds XP to one skill, clamped to MAX_XP by AllBlackEvolutionProgress.add, stamps the
     * compound with the current symbiote id, stores it back and persists the tracker on every
     * call. A message is sent only when the tier rises, and it is shown one-based: going from XP
     * 20 to 25 moves tier 0 to tier 1 and reports "tier 2". It does nothing when evolution is
     * disabled, the player is not All-Black, the profile has no symbiote id, or amount is zero or
     * negative.
     */
    public static void learn(ServerPlayer player, SymbioteProfile profile, String type, int amount) {
        if (!ApexConfig.ALL_BLACK_EVOLUTION_ENABLED.get() || !AllBlackEvents.isAllBlack(player)
            || profile.symbioteId == null || amount <= 0) {
            return;
        }
        CompoundTag memory = profile.autonomyMemory;
        CompoundTag evolution = memory.m_128469_(STATE_KEY);
        int before = tierForXp(evolution.m_128451_(type));
        // Once XP reaches MAX_XP, further learning leaves it there, so the before and after tiers
        // match and no message repeats.
        evolution.m_128405_(type, AllBlackEvolutionProgress.add(evolution.m_128451_(type), amount));
        evolution.m_128362_("symbiote", profile.symbioteId);
        memory.m_128365_(STATE_KEY, evolution);
        int after = tierForXp(evolution.m_128451_(type));
        SymbioteTracker.get(player.m_284548_()).persist(player);
        if (after > before) {
            ModNetwork.sendGuiMessageRaw(player, "All-Black evolved " + type.replace('_', ' ') + " to tier " + (after + 1) + ".");
        }
    }

    /**
     * May return null; active treats null as inactive, so callers that go through it need no
     * separate check.
     */
    private static SymbioteProfile profile(ServerPlayer p) {
        return SymbioteTracker.get(p.m_284548_()).peek(p.m_20148_());
    }

    /**
     * Abilities and training all require manifested armor, no full hiding, no dormancy at the
     * current game time, and no MermaidTridentSuppression lock.
     */
    private static boolean active(ServerPlayer p, SymbioteProfile profile) {
        return profile != null && profile.livingArmorActive && !profile.fullHiding
            && !profile.isDormant(p.m_284548_().m_46467_()) && !MermaidTridentSuppression.isLocked(p);
    }

    /**
     * Picks a resistance key by substring of the source id, tested in order so the first match
     * wins. An id containing both "fire" and "explosion" counts as res_fire, and an exploding
     * projectile counts as res_explosion. A null id becomes empty, so it can still match the
     * projectile check; anything unmatched is res_physical.
     */
    private static String resistance(DamageSource source) {
        String id = source.m_19385_() == null ? "" : source.m_19385_().toLowerCase(Locale.ROOT);
        if (id.contains("fire") || id.contains("lava") || id.contains("hotfloor") || id.contains("onfire")) {
            return "res_fire";
        }
        if (id.contains("sonic") || id.contains("sound")) {
            return "res_sonic";
        }
        if (id.contains("explosion")) {
            return "res_explosion";
        }
        if (source.m_7640_() instanceof Projectile || id.contains("arrow") || id.contains("trident")) {
            return "res_projectile";
        }
        return "res_physical";
    }

    /**
     * Server side only. The victim branch and the attacker branch are independent, but the
     * attacker branch also requires the victim to be an Enemy, so a player victim never trains the
     * attacker.
     */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (event.getEntity().m_9236_().m_5776_() || !ApexConfig.ALL_BLACK_EVOLUTION_ENABLED.get()) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer victim && AllBlackEvents.isAllBlack(victim)) {
            SymbioteProfile victimProfile = profile(victim);
            if (victimProfile == null || !active(victim, victimProfile) || event.getAmount() <= 0.0F) {
                return;
            }
            String type = resistance(event.getSource());
            int t = tier(victimProfile, type);
            // The reduction is 0.125 per tier, capped by config and by 0.8. For example, tier 3
            // with cap 0.5 multiplies damage by 1 − 0.375 = 0.625.
            if (t > 0) {
                event.setAmount(event.getAmount()
                    * (1.0F - (float) AllBlackEvolutionProgress.resistance(
                        t, ApexConfig.ALL_BLACK_EVOLVED_RESISTANCE_CAP.get())));
            }
            // Game time divided by 24000 gives a day index; whenever it differs from the stored
            // one, the daily training count resets to zero.
            long now = victim.m_284548_().m_46467_();
            long day = now / 24_000L;
            var data = victim.getPersistentData();
            if (data.m_128454_("su_ab_training_day") != day) {
                data.m_128356_("su_ab_training_day", day);
                data.m_128405_("su_ab_training_count", 0);
            }
            // Training needs the 100-tick cooldown to have passed and fewer than 12 trainings
            // today. It also tests the already-reduced amount against 1, so high resistance can
            // push small hits below training. Finally, the source entity must not be the victim.
            if (now >= data.m_128454_(TRAINING_COOLDOWN)
                && data.m_128451_("su_ab_training_count") < 12
                && event.getAmount() >= 1.0F && event.getSource().m_7639_() != victim) {
                data.m_128356_(TRAINING_COOLDOWN, now + 100L);
                data.m_128405_("su_ab_training_count", data.m_128451_("su_ab_training_count") + 1);
                learn(victim, victimProfile, type, 3);
                learn(victim, victimProfile, "resilience", 1);
            }
        }
        // The attacker trains only on hostile Enemy targets, at most once per 60 ticks, never on
        // self-damage and only for positive amounts.
        if (event.getSource().m_7639_() instanceof ServerPlayer attacker && AllBlackEvents.isAllBlack(attacker) && event.getEntity() != attacker && event.getAmount() > 0.0F) {
            SymbioteProfile attackerProfile = profile(attacker);
            if (attackerProfile != null && active(attacker, attackerProfile) && event.getEntity() instanceof Enemy && attacker.m_284548_().m_46467_() >= attacker.getPersistentData().m_128454_("su_ab_evolve_melee_training")) {
                attacker.getPersistentData().m_128356_("su_ab_evolve_melee_training", attacker.m_284548_().m_46467_() + 60L);
                learn(attacker, attackerProfile, "claws", 2);
                learn(attacker, attackerProfile, "aggression", 1);
            }
        }
    }

    /**
     * Runs on every 40th tick of the player's counter. The 200-tick training checks inside still
     * line up, because 200 is a multiple of 40.
     */
    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
            || !ApexConfig.ALL_BLACK_EVOLUTION_ENABLED.get() || !AllBlackEvents.isAllBlack(player)
            || player.f_19797_ % 40 != 0) {
            return;
        }
        SymbioteProfile playerProfile = profile(player);
        if (playerProfile == null || !active(player, playerProfile)) {
            return;
        }
        int light = player.m_284548_().m_46803_(player.m_20183_());
        // Light 7 or lower is treated as darkness here and in the camouflage action.
        if (light <= 7) {
            if (player.m_20184_().m_165925_() > 0.005 && player.f_19797_ % 200 == 0) {
                learn(player, playerProfile, "camouflage", 1);
                learn(player, playerProfile, "vision", 1);
                learn(player, playerProfile, "curiosity", 1);
            }
            if (tier(playerProfile, "vision") >= 1) {
                // The 260-tick duration outlasts the 40-tick cadence, so the effect stays up
                // without gaps while the conditions hold; the same holds for the 80-tick effect
                // below.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 260, 0, true, false, false));
            }
            if (tier(playerProfile, "movement") >= 2 && player.m_20142_()) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 80, 0, true, false, false));
            }
        }
        // Movement training is not tied to light level, unlike the three skills above.
        if (player.m_20142_() && player.m_20184_().m_165925_() > 0.005 && player.f_19797_ % 200 == 0) {
            learn(player, playerProfile, "movement", 1);
        }
        // The passive strike runs only every 80 ticks and only with the passive-weapons config
        // enabled.
        if (!ApexConfig.ALL_BLACK_PASSIVE_WEAPONS_ENABLED.get() || player.f_19797_ % 80 != 0
            || !playerProfile.livingArmorActive) {
            return;
        }
        // Strikes at most one candidate, the first in query order that is a Mob whose m_5448_ is
        // the player, or any Mob once aggression reaches tier 2. Damage is 1.5 + 0.6 per whip
        // tier, so tier 3 deals 3.3. Each strike trains protectiveness.
        for (LivingEntity candidate : targets(player, 6.0D)) {
            if (candidate instanceof Mob mob && (mob.m_5448_() == player || tier(playerProfile, "aggression") >= 2)) {
                TendrilFxEntity fx = TendrilFxEntity.spawnGrab(player.m_284548_(), player, candidate, 12, SymbioteStrain.ROYAL);
                fx.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
                fx.setThick(true);
                candidate.m_6469_(player.m_269291_().m_269075_(player), 1.5F + tier(playerProfile, "whip") * 0.6F);
                learn(player, playerProfile, "protectiveness", 1);
                break;
            }
        }
    }

    /**
     * Collects living Enemy entities, excluding the player and tamed pets, inside the player's box
     * grown by range on every side, that pass both m_142582_ and
     * TendrilPathing.hasDirectLineOfSight. The list is not sorted, so "first" in callers is not
     * necessarily the nearest.
     */
    private static List<LivingEntity> targets(ServerPlayer player, double range) {
        return player.m_284548_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(range), entity ->
            entity != player && entity.m_6084_()
                && entity instanceof Enemy
                && !(entity instanceof TamableAnimal pet && pet.m_21824_())
                && player.m_142582_(entity) && TendrilPathing.hasDirectLineOfSight(player, entity));
    }

    /**
     * Checks in order: selection bounds, active armor, the shared cooldown, then the unlock gate.
     * The cooldown is written only after the gate, so a refused or locked action costs no time.
     */
    public static void use(ServerPlayer player, int selection) {
        if (player == null || !ApexConfig.ALL_BLACK_EVOLUTION_ENABLED.get() || !AllBlackEvents.isAllBlack(player)
            || selection < 0 || selection >= ACTIONS.length) {
            return;
        }
        SymbioteProfile symbioteProfile = profile(player);
        if (!active(player, symbioteProfile)) {
            ModNetwork.sendGuiMessageRaw(player, "Manifest Living Armor before using evolved weapons.");
            return;
        }
        long now = player.m_284548_().m_46467_();
        if (now < player.getPersistentData().m_128454_(COOLDOWN)) {
            return;
        }
        boolean weapon = selection < WEAPONS.length;
        // For example, selection 11 gives DARKNESS[4], umbral; selection 7 gives camouflage.
        String skill = weapon ? WEAPONS[selection] : DARKNESS[selection - WEAPONS.length];
        int mastery = tier(symbioteProfile, skill);
        // Hammer, whip, spikes, darkness field and umbral tendrils need resilience tier plus claws
        // tier of at least 2, for example tiers 1 and 1.
        if ((selection == 2 || selection == 4 || selection == 6 || selection == 9 || selection == 11)
            && tier(symbioteProfile, "resilience") + tier(symbioteProfile, "claws") < 2) {
            ModNetwork.sendGuiMessageRaw(player, "All-Black has not yet evolved this weapon.");
            return;
        }
        // Shield costs 100 ticks, darkness field 240, shadow step 90 and every other action 55.
        // The cooldown is committed even if the action later finds no target.
        int cooldown = selection == 5 ? 100 : selection == 9 ? 240 : selection == 8 ? 90 : 55;
        player.getPersistentData().m_128356_(COOLDOWN, now + cooldown);
        ServerLevel level = player.m_284548_();
        if (selection == 5) {
            // Duration grows by 12 ticks per mastery tier, so tier 4 gives 108.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 60 + mastery * 12, 0, true, true));
        } else if (selection == 7) {
            // In bright light only a message is sent, but the cooldown is already spent and
            // training below still runs.
            if (level.m_46803_(player.m_20183_()) <= 7) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 35 + mastery * 15, 0, true, false));
            } else {
                ModNetwork.sendGuiMessageRaw(player, "Camouflage is weak under bright light.");
            }
        } else if (selection == 8) {
            // Dashes along the horizontal part of the look vector and skips when looking almost
            // straight up or down. Speed is 0.5 + 0.13 per tier, so tier 4 pushes about 1.02.
            Vec3 look = player.m_20154_();
            Vec3 direction = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (direction.m_82556_() > 0.001D) {
                direction = direction.m_82541_();
                player.m_5997_(direction.f_82479_ * (0.5D + mastery * 0.13D), 0.06D,
                               direction.f_82481_ * (0.5D + mastery * 0.13D));
                player.f_19864_ = true;
            }
        } else if (selection == 10) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 240 + mastery * 80, 0, true, false));
        } else {
            // Spear, whip and umbral reach 8 blocks and the rest 5. The darkness field affects up
            // to 6 targets, spikes and umbral up to 3, and the others 1.
            double range = selection == 3 || selection == 4 || selection == 11 ? 8.0D : 5.0D;
            int count = selection == 9 ? 6 : selection == 6 || selection == 11 ? 3 : 1;
            int hits = 0;
            for (LivingEntity target : targets(player, range)) {
                if (hits >= count) {
                    break;
                }
                hits++;
                // The darkness field only applies two effects, the first lasting 100 + 20 per
                // tier; it deals no damage and spawns no tendril.
                if (selection == 9) {
                    target.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100 + mastery * 20, 0));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 65, 0));
                } else {
                    TendrilFxEntity fx = TendrilFxEntity.spawnGrab(level, player, target, 14, SymbioteStrain.ROYAL);
                    fx.setVisualVariantOrdinal(SymbioteVariant.ALL_BLACK.ordinal());
                    fx.setThick(true);
                    fx.setGirth(selection == 2 ? 2.3F : 1.5F);
                    // Damage is 3 + 1.2 per tier, plus 3 for the hammer, so a tier 2 hammer deals
                    // 8.4.
                    target.m_6469_(player.m_269291_().m_269075_(player),
                                   (float) (3.0D + mastery * 1.2D + (selection == 2 ? 3.0D : 0.0D)));
                    // The whip pulls the target toward the player and the hammer pushes it away,
                    // each with a small upward lift; other weapons add no knockback here.
                    if (selection == 4) {
                        Vec3 toward = player.m_20182_().m_82546_(target.m_20182_()).m_82541_();
                        target.m_5997_(toward.f_82479_ * 0.65D, 0.12D, toward.f_82481_ * 0.65D);
                    } else if (selection == 2) {
                        Vec3 away = target.m_20182_().m_82546_(player.m_20182_()).m_82541_();
                        target.m_5997_(away.f_82479_ * 0.7D, 0.16D, away.f_82481_ * 0.7D);
                    }
                }
            }
            // An area action that found no target returns without training, although its cooldown
            // is already spent.
            if (hits == 0) {
                return;
            }
        }
        // Every other path trains the chosen skill by 1, including a skipped dash and camouflage
        // under bright light.
        learn(player, symbioteProfile, skill, 1);
    }
}
