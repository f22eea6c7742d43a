/*
 * Reacts to combat and to each player tick for bonded Vaelthorn hosts, and to hits on Vaelthorn
 * symbiote masses. The hurt listener first adjusts the damage a Vael host deals and applies
 * toxins. It then lets masses retaliate, and for a hurt host it forces protective armor and, for a
 * recognized host, throws the attacker back and can break Full Hide. The tick listener applies
 * defaults, clears flags and effects, re-arms armor and switches the autonomous G-mode on and off.
 * State is shared through SymbioteProfile and string keys in the player's persistent data, and
 * each profile change is persisted through SymbioteTracker and then synced with ModNetwork.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.util.EntityQueryUtil;

import java.util.Locale;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Static-only holder of event listeners; the constants below are the persistent-data keys and tick
 * windows that the listeners and helpers read and write between calls.
 */
public final class VaelthornEvents {
    private static final String LAST_SOUND_LINE = "su_vaelthorn_last_sound_line";
    private static final String AUTO_G_UNTIL = "su_vaelthorn_recognized_auto_g_until";
    private static final String AUTO_G_OWNED = "su_vaelthorn_recognized_auto_g_owned";
    private static final String EMERGENCY_HIDE_OVERRIDE_UNTIL = "su_vaelthorn_emergency_hide_override_until";
    private static final String LAST_REGEN_BURST = "su_vaelthorn_last_regen_burst";
    private static final String ARMOR_FORCE_UNTIL = "su_vaelthorn_armor_force_until";
    private static final String MANUAL_ARMOR_RETRACTED = "su_vaelthorn_manual_armor_retracted";
    private static final String FIRE_RESIST_OWNED = "su_vaelthorn_fire_resist_owned";
    /**
     * 20 * 12 = 240 ticks, the length of the emergency Full Hide override and of the mantle hold
     * it requests.
     */
    private static final long EMERGENCY_OVERRIDE_MIN_TICKS = 20L * 12L;
    /**
     * 20 * 60 * 10 = 12000 ticks between regeneration bursts from the chosen-host emergency.
     */
    private static final long REGEN_BURST_COOLDOWN_TICKS = 20L * 60L * 10L;

    private VaelthornEvents() {}

    private static boolean isVael(ServerPlayer player) {
        return player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN;
    }

    /**
     * Any of four bonded variants may flip the flag, even though only a Vaelthorn host has the
     * damage cut and stacking toxin that read it. A missing profile, unbonded stage or other
     * variant leaves the flag unchanged and sends nothing.
     */
    public static void toggleToxinFocus(ServerPlayer player) {
        if (player == null) return;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded()) return;
        String variantId = p.variantId == null ? "" : p.variantId;
        if (!"vaelthorn".equals(variantId) && !"praetyr".equals(variantId)
                && !"virelle".equals(variantId) && !"luxumbra".equals(variantId)) return;
        p.vaelToxinFocusEnabled = !p.vaelToxinFocusEnabled;
        // The flip is persisted before the sync, so the client receives the saved value.
        SymbioteTracker.get(player.m_284548_()).persist(player);
        ModNetwork.syncToPlayer(player.m_284548_(), player);
        // The message names the payload by variant: "Decaying Toxin" for vaelthorn, "Poison" for
        // praetyr, and "Ivy Virus" for both virelle and luxumbra.
        String payload = "vaelthorn".equals(variantId) ? "Decaying Toxin"
                : "praetyr".equals(variantId) ? "Poison"
                : "Ivy Virus";
        ModNetwork.sendGuiMessageRaw(player, p.vaelToxinFocusEnabled
                ? "Toxin Focus enabled: damage -75%, " + payload + " guaranteed for 15 seconds per contact hit."
                : "Toxin Focus disabled.");
    }

    private static boolean toxinFocusEnabled(ServerPlayer player) {
        if (!isVael(player)) return false;
        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        return p != null && p.stage.isBonded() && p.vaelToxinFocusEnabled;
    }

    /**
     * Recognition needs both the Vaelthorn variant and SymbioteCompatibility's host check; each
     * emergency branch below keys off this result.
     */
    private static boolean recognized(ServerPlayer player, SymbioteProfile p) {
        return isVael(player) && SymbioteCompatibility.isRecognizedVaelthornHost(player, p);
    }

    private static void activateRecognizedGuarding(ServerPlayer player, SymbioteProfile p) {
        // Does nothing while the host is in Full Hide or the profile is dormant, so neither hits
        // nor nearby enemies can switch G-mode on then.
        if (!recognized(player, p) || p.fullHiding || p.isDormant(player.m_284548_().m_46467_())) return;
        long now = player.m_284548_().m_46467_();
        // Each call pushes the end of the G-mode window 100 ticks past now; the tick listener
        // switches the mode off only after this passes with no enemy in range.
        player.getPersistentData().m_128356_(AUTO_G_UNTIL, now + 100L);
        // The ownership marker is set only when this class turned passive attack on. A mode the
        // player enabled is left alone when enemies leave.
        if (!p.passiveAttackEnabled) {
            TendrilMantle.setPassiveAttackModeAutonomous(player, player.m_284548_(), p, true);
            player.getPersistentData().m_128379_(AUTO_G_OWNED, true);
        }
    }

    /**
     * True only during a short chosen-host override after critical damage. While this is active,
     * otherwise-automatic shielding systems may deploy protection without cancelling Full Hide.
     */
    public static boolean isEmergencyVisibilityOverride(ServerPlayer player) {
        if (player == null) return false;
        // Strictly before the stored tick; once that tick is reached the override is over, and the
        // tick listener then removes the key.
        return player.m_284548_().m_46467_() < player.getPersistentData().m_128454_(EMERGENCY_HIDE_OVERRIDE_UNTIL);
    }

    /** Records a manual armor retraction, which overrides automatic defense. */
    public static void noteManualArmorRetraction(ServerPlayer player) {
        if (!isVael(player)) return;
        // The flag stays set until the tick listener sees health back above the threshold plus
        // 0.05, or until a threshold hit or the chosen-host emergency clears it.
        player.getPersistentData().m_128379_(MANUAL_ARMOR_RETRACTED, true);
        // Do not leave an old emergency deployment request armed behind a manual retraction.
        player.getPersistentData().m_128473_(ARMOR_FORCE_UNTIL);
    }

    private static boolean manualArmorRetractionSuppressed(ServerPlayer player) {
        return player != null && player.getPersistentData().m_128471_(MANUAL_ARMOR_RETRACTED);
    }

    /** Clears the manual-retraction suppression. */
    private static void clearManualArmorRetraction(ServerPlayer player) {
        if (player != null) player.getPersistentData().m_128473_(MANUAL_ARMOR_RETRACTED);
    }

    /** True while health is at the armor threshold or a forced-armor window is open. */
    public static boolean isProtectiveArmorEmergency(ServerPlayer player, SymbioteProfile profile) {
        if (!isVael(player) || profile == null || !profile.stage.isBonded()
                || profile.isDormant(player.m_284548_().m_46467_())) {
            return false;
        }

        // A deliberate retraction should not immediately redeploy the armor.
        if (manualArmorRetractionSuppressed(player)) return false;

        boolean recognized = recognized(player, profile);
        // Recognized hosts get armor earlier. With 20 max health the limit is 15 when recognized
        // and 10 otherwise, inclusive.
        float emergencyThreshold = recognized ? 0.75F : 0.5F;
        boolean belowThreshold = player.m_21223_() <= player.m_21233_() * emergencyThreshold;
        // Inclusive comparison, so a window opened with now + 5 reports true for six tick values.
        boolean explicitForce = player.m_284548_().m_46467_() <= player.getPersistentData().m_128454_(ARMOR_FORCE_UNTIL);
        // Full Hide blocks protection unless the emergency override window is open.
        return (belowThreshold || explicitForce) && (!profile.fullHiding || isEmergencyVisibilityOverride(player));
    }

    private static float projectedHealthRatio(ServerPlayer player, LivingHurtEvent event) {
        // A zero or negative maximum returns 1.0, which avoids dividing by zero and never meets a
        // threshold.
        if (player == null || player.m_21233_() <= 0.0F) return 1.0F;
        // Health after the pending hit, floored at 0, with negative amounts treated as 0. Example:
        // health 20, max 20, hit 7 gives 13 / 20 = 0.65.
        float projectedHealth = Math.max(0.0F, player.m_21223_() - Math.max(0.0F, event.getAmount()));
        return projectedHealth / player.m_21233_();
    }

    private static void forceProtectiveArmor(ServerPlayer player, SymbioteProfile p) {
        if (player == null || p == null || p.isDormant(player.m_284548_().m_46467_())) return;
        // Only switches armor on; it never turns it off, so repeated calls while armor is active
        // do nothing.
        if (!p.livingArmorActive) LivingArmor.forceOn(player, player.m_284548_(), p);
    }

    private static void throwAttackerAway(ServerPlayer player, Entity source) {
        // Only a living source other than the host itself that passes m_6084_ is pushed.
        if (!(source instanceof LivingEntity attacker) || attacker == player || !attacker.m_6084_()) return;
        Vec3 away = attacker.m_20182_().m_82546_(player.m_20182_());
        // The vertical part is dropped so the push is horizontal before the lift is added.
        away = new Vec3(away.f_82479_, 0.0, away.f_82481_);
        // When the attacker stands at nearly the same horizontal spot, the reversed m_20154_
        // vector of the host is used, since a zero vector cannot be normalized.
        if (away.m_82556_() < 1.0E-6) away = player.m_20154_().m_82490_(-1.0);
        away = new Vec3(away.f_82479_, 0.0, away.f_82481_).m_82541_();
        // Unit horizontal direction times 1.25, plus 0.95 upward.
        attacker.m_20256_(away.m_82490_(1.25).m_82520_(0.0, 0.95, 0.0));
        attacker.f_19789_ = 0.0F;
        attacker.f_19864_ = true;
    }

    private static void triggerChosenEmergencyOverride(ServerPlayer player, SymbioteProfile p) {
        if (!recognized(player, p)) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();

        // Only acts while Full Hide is on, because its purpose is to break Full Hide.
        if (!p.fullHiding) return;
        p.fullHiding = false;

        // A life-threatening hit bypasses any earlier toggle-off suppression. Clearing suppression
        // prevents old input state from immediately undoing the emergency redeployment.
        clearManualArmorRetraction(player);
        // Opens the 240-tick override so isProtectiveArmorEmergency and other shielding may deploy
        // while hiding state is being rebuilt.
        player.getPersistentData().m_128356_(EMERGENCY_HIDE_OVERRIDE_UNTIL, now + EMERGENCY_OVERRIDE_MIN_TICKS);
        // A 5-tick forced-armor window keeps isProtectiveArmorEmergency true even after health is
        // restored.
        player.getPersistentData().m_128356_(ARMOR_FORCE_UNTIL, now + 5L);

        // Defensive instincts are reactivated.
        forceProtectiveArmor(player, p);
        p.mantleFurled = false;
        // 12000 / 50 = 240, so the deploy uses the same length as the override window.
        TendrilMantle.deploy(player, level, p, (int) (REGEN_BURST_COOLDOWN_TICKS / 50L));
        TendrilMantle.ensureUp(player, level, p, (int) EMERGENCY_OVERRIDE_MIN_TICKS);

        long lastRegen = player.getPersistentData().m_128454_(LAST_REGEN_BURST);
        // A stored value of 0 or less means no burst yet; otherwise at least 12000 ticks must have
        // passed since the last one.
        if (lastRegen <= 0L || now - lastRegen >= REGEN_BURST_COOLDOWN_TICKS) {
            // Regeneration V for six seconds.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 40 * 3, 4, false, true, true));
            player.getPersistentData().m_128356_(LAST_REGEN_BURST, now);
        }

        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    private static boolean hasActiveVaelTendrilOnTarget(ServerPlayer player, LivingEntity target) {
        if (player == null || target == null || !isVael(player)) return false;
        // Looks for TendrilFxEntity instances within the target's box inflated by 12 blocks that
        // belong to this player, aim at this target's id and are not retracting.
        return !player.m_284548_().m_6443_(TendrilFxEntity.class,
                target.m_20191_().m_82400_(12.0),
                arm -> arm.m_6084_() && !arm.isRetracting()
                        && arm.getOwner() == player
                        && arm.getTargetId() == target.m_19879_()).isEmpty();
    }

    private static boolean isDirectContactDamage(DamageSource source) {
        if (source == null) return false;
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        // Counts only when the attacker is living and is also the direct entity, so damage
        // delivered through another entity does not count.
        return attacker instanceof LivingEntity && direct == attacker;
    }

    private static void tryTentacleToxin(ServerPlayer player, LivingEntity target, DamageSource source) {
        if (player == null || target == null || !target.m_6084_()) return;
        // Needs direct contact or a held tendril before any toxin is tried.
        if (!isDirectContactDamage(source) && !hasActiveVaelTendrilOnTarget(player, target)) return;
        // With Toxin Focus a stacking toxin of 20 * 15 = 300 ticks is applied on every qualifying
        // hit. Without it, only a tendril hold gives a 50% chance of the plain toxin, and direct
        // contact alone gives nothing.
        if (toxinFocusEnabled(player)) {
            DecayingToxinEvents.applyStacking(target, player, 20 * 15);
        } else if (hasActiveVaelTendrilOnTarget(player, target) && player.m_217043_().m_188501_() < 0.50F) {
            DecayingToxinEvents.apply(target, player);
        }
    }

    private static void tryRetaliationToxin(LivingEntity vael, DamageSource source) {
        if (vael == null || !isDirectContactDamage(source)) return;
        Entity src = source.m_7639_();
        if (!(src instanceof LivingEntity living) || living == vael || !living.m_6084_()) return;
        // A 25% roll per qualifying direct-contact hit.
        if (vael.m_217043_().m_188501_() < 0.25F) DecayingToxinEvents.apply(living, vael);
    }

    /**
     * HIGHEST priority makes these amount changes run before normal-priority listeners on the same
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        // A luxumbra host's direct hit feeds Toxin Instability before the Vael checks, whatever
        // the variant of the target.
        if (event.getSource().m_7639_() instanceof ServerPlayer luxAttacker
                && "luxumbra".equals(SymbioteTracker.get(luxAttacker.m_284548_()).getOrLoad(luxAttacker).variantId)
                && event.getSource().m_7640_() == luxAttacker) {
            ToxinInstability.hit(luxAttacker, event.getEntity());
        }
        if (event.getSource().m_7639_() instanceof ServerPlayer hostAttacker && isVael(hostAttacker)) {
            SymbioteProfile attackerProfile = SymbioteTracker.get(hostAttacker.m_284548_()).peek(hostAttacker.m_20148_());
            activateRecognizedGuarding(hostAttacker, attackerProfile);
            VaelthornAdaptiveCore.noteHostAttack(hostAttacker, event.getEntity());
            // Scales the hit as the order below requires. Example: 12 with Toxin Focus becomes 3,
            // against an armored player host 3.75, and with Toxin Instability the cap last makes
            // it 2.
            if (attackerProfile != null && attackerProfile.stage.isBonded() && attackerProfile.vaelToxinFocusEnabled) {
                event.setAmount(event.getAmount() * 0.25F);
            }
            // Player targets with active Living Armor take 25% more damage from a Vael host.
            if (event.getEntity() instanceof ServerPlayer targetHost && targetHost != hostAttacker) {
                SymbioteProfile targetProfile = SymbioteTracker.get(targetHost.m_284548_()).getOrLoad(targetHost);
                if (targetProfile != null && targetProfile.stage.isBonded() && targetProfile.livingArmorActive) {
                    event.setAmount(event.getAmount() * 1.25F);
                }
            }
            // With Toxin Instability enabled, the host's damage is capped at 2.
            if (ToxinInstability.isEnabled(hostAttacker) && event.getAmount() > 0.0F) {
                event.setAmount(Math.min(event.getAmount(), 2.0F));
            }
            tryTentacleToxin(hostAttacker, event.getEntity(), event.getSource());
            // Venom hits apply on direct contact or while a Vael tendril holds the target.
            if (event.getAmount() > 0.0F && (isDirectContactDamage(event.getSource()) || hasActiveVaelTendrilOnTarget(hostAttacker, event.getEntity()))) {
                VaelthornVenomAbilities.venomHit(hostAttacker, event.getEntity());
            }
        }

        // Vael masses may pass toxin back to direct-contact attackers.
        if (event.getEntity() instanceof SymbioteMassEntity mass
                && mass.getVariant() == SymbioteVariant.VAELTHORN) {
            tryRetaliationToxin(mass, event.getSource());
            // The early return keeps mass hits out of the host logic below.
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isVael(player)) return;

        SymbioteProfile p = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Unbonded or untracked Vael players get none of the host defenses.
        if (p == null || !p.stage.isBonded()) return;
        activateRecognizedGuarding(player, p);

        // A Vael host may pass toxin back to direct-contact attackers.
        tryRetaliationToxin(player, event.getSource());

        // Let the adaptive core react to the hit.
        VaelthornAdaptiveCore.onHostHurt(
                player, p, event.getSource().m_7639_() instanceof LivingEntity living ? living : null,
                event.getSource(), event);

        // Damage with the DamageTypeTags.f_268745_ tag is cancelled only with a level-1 full
        // adaptation and no Vael's Bane disruption. The return skips armor, emergency and sonic
        // handling.
        if (event.getSource().m_269533_(DamageTypeTags.f_268745_)
                && VaelthornAdaptiveCore.hasActiveFullAdaptation(player, p, 1)
                && !VaelthornAdaptiveCore.isVaelsBaneDisruptionActive(player)) {
            // A fully adapted Vael ignores this damage.
            event.setCanceled(true);
            return;
        }

        // Force armor on when projected health falls to 75% for a recognized host, 50% otherwise.
        float projectedHealth = projectedHealthRatio(player, event);
        boolean recognized = recognized(player, p);
        float emergencyArmorThreshold = recognized ? 0.75F : 0.5F;
        // Projected health is used, so armor goes up on the hit that crosses the threshold rather
        // than a tick later.
        if (projectedHealth <= emergencyArmorThreshold && (!p.fullHiding || isEmergencyVisibilityOverride(player))) {
            // A hit at the threshold overrides an earlier manual retraction, and the 5-tick force
            // window covers the gap before the tick listener re-arms armor.
            clearManualArmorRetraction(player);
            player.getPersistentData().m_128356_(ARMOR_FORCE_UNTIL, player.m_284548_().m_46467_() + 5L);
            forceProtectiveArmor(player, p);
        }

        // Chosen-host emergency instincts: at 75% or below throw the attacker away, and at 30% or
        // below force Full Hide off and trigger the emergency override.
        if (recognized) {
            if (projectedHealth <= 0.75F) throwAttackerAway(player, event.getSource().m_7639_());
            // Example: health 10 of 20 and a hit of 5 gives 0.25, so the attacker is thrown and,
            // while hiding, the override fires.
            if (projectedHealth <= 0.30F && p.fullHiding) triggerChosenEmergencyOverride(player, p);
        }

        // Sonic-flavored damage sources draw a remark.
        String id = event.getSource().m_19385_().toLowerCase(Locale.ROOT);
        // The source's id is matched case-insensitively on substrings, so any id containing one of
        // the four words counts.
        boolean sonic = id.contains("sonic") || id.contains("sound")
                || id.contains("shriek") || id.contains("wail");
        if (!sonic) return;
        commentSoundAnnoyance(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase is handled, so the work runs once per player tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer player)) return;
        if (!isVael(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile p = SymbioteTracker.get(level).peek(player.m_20148_());
        if (p == null || !p.stage.isBonded()) return;
        // Toxin Focus defaults to on once; the persistent marker keeps later player toggles intact.
        if (!player.getPersistentData().m_128471_("su_vael_focus_default_initialized")) {
            player.getPersistentData().m_128379_("su_vael_focus_default_initialized", true);
            p.vaelToxinFocusEnabled = true;
            SymbioteTracker.get(level).persist(player);
            ModNetwork.syncToPlayer(level, player);
        }

        VaelthornServants.tickPlayer(player, p);
        VaelthornTextureAdaptation.tick(player, p);
        VaelthornAdaptiveCore.tick(player, p);
        if (p.farmingEnabled || p.breedingEnabled || p.cropsEnabled) {
            // These flags are forced off for Vael hosts; persist and sync run only when one was
            // set.
            p.farmingEnabled = p.breedingEnabled = p.cropsEnabled = false;
            SymbioteTracker.get(level).persist(player);
            ModNetwork.syncToPlayer(level, player);
        }
        // Clean up the short-lived Fire Resistance marked as owned by this class.
        if (player.getPersistentData().m_128471_(FIRE_RESIST_OWNED)) {
            MobEffectInstance fireResist = player.m_21124_(MobEffects.f_19607_);
            // The effect is removed only when its m_19564_ is 4 and its m_19557_ is at most 60.
            // The marker is cleared in every case, so the check runs once per marking.
            if (fireResist != null && fireResist.m_19564_() == 4 && fireResist.m_19557_() <= 60) {
                player.m_21195_(MobEffects.f_19607_);
            }
            player.getPersistentData().m_128473_(FIRE_RESIST_OWNED);
        }

        boolean recognized = recognized(player, p);
        float passiveArmorThreshold = recognized ? 0.75F : 0.5F;
        // Bar is 0.80 of max for recognized hosts and 0.55 otherwise, capped at 1. With 20 max a
        // recognized host's suppression ends above 16 health.
        if (manualArmorRetractionSuppressed(player)
                && player.m_21223_() > player.m_21233_() * Math.min(1.0F, passiveArmorThreshold + 0.05F)) {
            // Recover with a small buffer so health hovering at the threshold cannot immediately
            // cancel a deliberate retraction.
            clearManualArmorRetraction(player);
        }
        // Unrecognized hosts get only the 50% armor floor and return here, so the rest of the
        // method applies only to recognized hosts.
        if (!recognized) {
            if (!manualArmorRetractionSuppressed(player)
                    && player.m_21223_() <= player.m_21233_() * 0.5F
                    && !p.fullHiding) {
                forceProtectiveArmor(player, p);
            }
            return;
        }
        // A recognized host is kept clear of these effects.
        player.m_21195_(MobEffects.f_19610_);
        player.m_21195_(MobEffects.f_216964_);
        player.m_21195_(MobEffects.f_19615_);
        player.m_21195_(MobEffects.f_19614_);
        long now = level.m_46467_();
        long emergencyHide = player.getPersistentData().m_128454_(EMERGENCY_HIDE_OVERRIDE_UNTIL);
        // An expired override key is removed, so the stored value goes back to its unset state.
        if (emergencyHide > 0L && now >= emergencyHide) {
            player.getPersistentData().m_128473_(EMERGENCY_HIDE_OVERRIDE_UNTIL);
        }
        // At 75% health or below, outside Full Hide, protective armor is forced on.
        if (recognized && !manualArmorRetractionSuppressed(player)
                && player.m_21223_() <= player.m_21233_() * 0.75F
                && !p.fullHiding) {
            forceProtectiveArmor(player, p);
        }

        // Keep G-mode on only while an enemy is in range; scan every fourth tick.
        if (((now & 3L) != 0L) || p.isDormant(now) || p.fullHiding) return;
        // Candidates lie within 9 blocks, are Enemy instances that pass m_6084_, and are not
        // m_7307_ with the host.
        LivingEntity foe = EntityQueryUtil.nearestTo(player, level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(9.0),
                e -> e instanceof Enemy && e.m_6084_() && e != player && !e.m_7307_(player)));
        if (foe != null) {
            activateRecognizedGuarding(player, p);
        } else if (p.passiveAttackEnabled
                && player.getPersistentData().m_128471_(AUTO_G_OWNED)
                && now >= player.getPersistentData().m_128454_(AUTO_G_UNTIL)) {
            TendrilMantle.setPassiveAttackModeAutonomous(player, level, p, false);
            player.getPersistentData().m_128473_(AUTO_G_OWNED);
        }
    }

    /** Sends a remark about sonic damage, at most once every 40 ticks. */
    public static void commentSoundAnnoyance(ServerPlayer player) {
        if (!isVael(player)) return;
        long now = player.m_284548_().m_46467_();
        long last = player.getPersistentData().m_128454_(LAST_SOUND_LINE);
        // The stored tick starts unset, so the first remark can come at once. Later remarks need
        // 40 ticks since the last, and calls in between are dropped.
        if (now - last < 40L) return;
        player.getPersistentData().m_128356_(LAST_SOUND_LINE, now);
        ModNetwork.sendGuiMessageRaw(player, "Hmm. Mildly inconveniencing.");
    }
}
