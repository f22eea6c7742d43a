/*
 * Drives the server-side behaviour of a host bonded to the vharaxis variant. Forge event handlers
 * hook player ticks, attacks, damage in both directions, deaths, living ticks, jumps, falls and
 * entity sounds, and four public ability methods act on player commands. Most state is stored as
 * keys in the host's persistent data tag, and in the tag of a target given hemorrhage. Two static
 * maps keyed by host UUID hold the damage taken from each attacker and the adaptive resistance
 * counts. The mark is the hub: a studied threat becomes the mark, and damage multipliers,
 * abilities, kill rewards and target filtering all read it through resolveMarkedTarget.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;
import com.obdenix.symbiotesunleashed.symbiote.voice.VoiceLines;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Vector3f;

/**
 * Every member is static and the private constructor blocks instances. The two static maps are
 * shared by all players on the server thread and are emptied per host only by clearRuntime,
 * cleanupDamageMemory and the mark logic.
 */
public final class VharaxisEvents {
    /**
     * Persistent-data flag set on each vharaxis tick. A non-vharaxis tick that finds it set runs
     * one full cleanup at once and then removes the flag.
     */
    private static final String RUNTIME_ACTIVE = "su_vharaxis_runtime_active";

    /**
     * Fixed modifier ids let ensure and remove find the same modifier again on later ticks, so
     * each bonus sits on its attribute at most once instead of stacking every tick.
     */
    private static final UUID MOVE_UUID = UUID.fromString("f6d59236-b676-4b75-b9c3-47aeb1abde41");
    private static final UUID SPRINT_UUID = UUID.fromString("d9db67cf-5111-4507-baf1-c9232951750e");
    private static final UUID ARMOR_UUID = UUID.fromString("979f707e-e895-43c8-919e-651790f735d9");
    private static final UUID TOUGHNESS_UUID = UUID.fromString("47e94083-5954-4124-aa3f-a69996946eeb");
    private static final UUID MARK_CHASE_UUID = UUID.fromString("2c65a4a4-dce9-45f0-9136-9ea8d56d15d0");
    private static final UUID PURSUIT_SPEED_UUID = UUID.fromString("ce9d5c94-14b1-4ba9-8442-cc00fd5eef4b");
    private static final UUID PURSUIT_STEP_UUID = UUID.fromString("324a2416-4a3a-4e4c-9ee8-53f13c26a682");

    /**
     * Keys that applyHemorrhage writes into a pounced, marked target's persistent data. HEM_OWNER
     * holds the host's UUID, HEM_UNTIL the absolute end tick, and the X, Y and Z keys the position
     * taken at the last movement check.
     */
    private static final String HEM_OWNER = "vharaxis_hemorrhage_owner";
    private static final String HEM_UNTIL = "vharaxis_hemorrhage_until";
    private static final String HEM_LAST_TICK = "vharaxis_hemorrhage_last_tick";
    private static final String HEM_X = "vharaxis_hemorrhage_x";
    private static final String HEM_Y = "vharaxis_hemorrhage_y";
    private static final String HEM_Z = "vharaxis_hemorrhage_z";

    /**
     * Index order matters: useSelectedAbility maps indexes 0 to 3 onto these entries in this
     * order, and the stored selection indexes this array for the GUI message.
     */
    public static final String[] ABILITIES = new String[] {
            "Apex Pursuit",
            "Rending Pounce",
            "Execution Tendril",
            "The Hunt Begins"
    };

    /**
     * Host UUID to attacker UUID to accumulated damage. rememberDamage fills it, and
     * cleanupDamageMemory prunes an entry once it is older than the
     * 'vharaxis.threatDamageMemoryTicks' value.
     */
    private static final Map<UUID, Map<UUID, DamageMemory>> DAMAGE_MEMORY = new HashMap<>();
    /**
     * Host UUID to per-category hit counts against the current mark. setMarkedTarget replaces the
     * entry and clearMark removes it.
     */
    private static final Map<UUID, AdaptiveMemory> ADAPTIVE = new HashMap<>();

    private VharaxisEvents() {}

    /**
     * Drops both in-memory records for one host. A null UUID is ignored.
     */
    public static void clearRuntime(UUID uuid) {
        if (uuid == null) return;
        DAMAGE_MEMORY.remove(uuid);
        ADAPTIVE.remove(uuid);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Acts once per tick, at the END phase, and only for server players, so client-side player
        // copies never touch the state below.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;

        if (!VharaxisState.isVharaxis(player)) {
            // Flight state is cleared on every tick the host is not vharaxis.
            VharaxisFlightState.clearAll(player, false);
            boolean wasActive = player.getPersistentData().m_128471_(RUNTIME_ACTIVE);
            // Full cleanup runs at once on the first tick after the host stops being vharaxis, and
            // otherwise as a sweep every 100 ticks. Adding the entity id to the tick count spreads
            // hosts over different ticks; for example tickCount 95 with id 5 gives floorMod(100,
            // 100) = 0, so that host sweeps on that tick.
            if (wasActive || Math.floorMod(player.f_19797_ + player.m_19879_(), 100) == 0) {
                clearModifiers(player);
                clearCamouflage(player);
                clearRuntime(player.m_20148_());
            }
            // The flag is removed only after cleanup, so later non-vharaxis ticks fall back to the
            // 100-tick sweep.
            if (wasActive) player.getPersistentData().m_128473_(RUNTIME_ACTIVE);
            return;
        }

        if (!player.getPersistentData().m_128471_(RUNTIME_ACTIVE)) {
            player.getPersistentData().m_128379_(RUNTIME_ACTIVE, true);
        }

        ServerLevel level = player.m_284548_();
        SymbioteTracker tracker = SymbioteTracker.get(level);
        SymbioteProfile profile = tracker.peek(player.m_20148_());
        // With no tracker profile yet, the rest of the tick, including regeneration, control and
        // HUD sync, waits until one exists.
        if (profile == null) return;

        // Forces the stored variant and strain to match, clamps stamina to the maximum that the
        // PREDATOR strain now reports, and persists at once rather than waiting for the 20-tick
        // save.
        if (!"vharaxis".equals(profile.variantId)) {
            profile.variantId = "vharaxis";
            profile.strain = SymbioteStrain.PREDATOR;
            profile.stamina = Math.min(profile.stamina, profile.staminaMax());
            tracker.persist(player);
        }

        // Game time drives every cooldown and interval below. The '_until' and '_cooldown' keys
        // store absolute game ticks that are compared with this value.
        long now = level.m_46467_();
        VharaxisFlightState.tick(player);

        ensureModifiers(player);
        cleanupDamageMemory(player, now);

        // With full hiding on, camouflage is removed each tick instead of being allowed to build.
        if (profile.fullHiding) {
            clearCamouflage(player);
        } else {
            tickCamouflage(player, level, profile, now);
        }
        // Patience and marking run before pounce, pursuit, hunt and tendrils, so those helpers see
        // the mark as it stands after this tick's update.
        tickHunterPatience(player, level, profile, now);
        tickPredatorsMark(player, level, now);
        tickPounce(player, level, now);
        tickPursuit(player, level, profile, now);
        tickHuntBegins(player, level, profile, now);
        tickPredatoryTendrils(player, level, profile, now);

        // Each interval is wrapped in Math.max(1, ...), so a zero or negative setting cannot make
        // the modulo throw. Healing happens only for a living host below max health, and a
        // negative amount is treated as 0.
        if (now % Math.max(1, ApexConfig.i("vharaxis.regenerationInterval")) == 0L
                && player.m_21223_() > 0.0F
                && player.m_21223_() < player.m_21233_()) {
            player.m_5634_((float) Math.max(0.0D, ApexConfig.d("vharaxis.regenerationAmount")));
        }

        if (now % Math.max(1, ApexConfig.i("vharaxis.fleeCheckTicks")) == 0L) {
            tickFleeJudgment(player, level, profile, now);
        }

        // Evaluated every tick while hunger is at or below the threshold; tickStarvationJudgment
        // limits itself with its own cooldown.
        if (profile.hunger <= ApexConfig.i("vharaxis.starvationThreshold")) {
            tickStarvationJudgment(player, level, now);
        }

        // maybeTakeControl may start control, and tickControl then runs every tick while
        // VharaxisState reports auto-control. A leftover control-target key with no active control
        // is removed by endControl, which also aborts any walk still running.
        if (now % Math.max(1, ApexConfig.i("vharaxis.controlCheckTicks")) == 0L) {
            maybeTakeControl(player, level, profile, now);
        }
        if (VharaxisState.isAutoControlling(player)) {
            tickControl(player, level, profile, now);
        } else if (player.getPersistentData().m_128403_("vharaxis_control_target")) {
            endControl(player, level, profile);
        }

        if (now % Math.max(1, ApexConfig.i("vharaxis.whisperCheckTicks")) == 0L) {
            tickWhispers(player, level, now);
        }

        // The client hunt HUD is refreshed every 5 ticks and the profile is saved every 20 ticks.
        if (now % 5L == 0L) {
            syncHuntState(player, level, now);
        }
        if (now % 20L == 0L) {
            tracker.persist(player);
        }
    }

    @SubscribeEvent
    public static void onAttackEntity(final AttackEntityEvent event) {
        // A swing at any entity stamps the last-attack tick and drops camouflage; tickCamouflage
        // then keeps it broken for the 'vharaxis.camouflageAttackLockTicks' value.
        if (!(event.getEntity() instanceof ServerPlayer player) || !VharaxisState.isVharaxis(player)) return;
        player.getPersistentData().m_128356_("vharaxis_last_attack_tick", player.m_284548_().m_46467_());
        breakCamouflage(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(final LivingHurtEvent event) {
        DamageSource source = event.getSource();
        if (!(source.m_7639_() instanceof ServerPlayer player) || !VharaxisState.isVharaxis(player)) return;
        if (event.getEntity() == player) return;

        long now = player.m_284548_().m_46467_();
        player.getPersistentData().m_128356_("vharaxis_last_attack_tick", now);
        breakCamouflage(player);

        LivingEntity target = event.getEntity();
        // The unarmed floor applies only to direct hits, where the direct entity is the host
        // itself, with an empty main hand. It can only raise the amount, never lower it.
        if (source.m_7640_() == player && player.m_21205_().m_41619_()) {
            event.setAmount(Math.max(event.getAmount(), (float) ApexConfig.d("vharaxis.unarmedDamage")));
        }

        // A hit on the mark is scaled by the hunt multiplier while The Hunt Begins is active, and
        // by the mark multiplier otherwise. It also stamps the last hit and extends the mark hold,
        // so tickPredatorsMark will not drop the mark for distance until 'vharaxis.noEscapeTicks'
        // have passed.
        LivingEntity mark = resolveMarkedTarget(player, player.m_284548_());
        if (mark != null && mark.m_20148_().equals(target.m_20148_())) {
            double multiplier = VharaxisState.isHuntActive(player)
                    ? ApexConfig.d("vharaxis.huntDamageMultiplier")
                    : ApexConfig.d("vharaxis.markDamageMultiplier");
            event.setAmount(event.getAmount() * (float) multiplier);
            player.getPersistentData().m_128356_("vharaxis_mark_last_hit", now);
            player.getPersistentData().m_128356_("vharaxis_mark_hold_until", now + ApexConfig.i("vharaxis.noEscapeTicks"));
            // During Apex Pursuit, each hit on the mark also refunds stamina, capped at the
            // maximum; a negative setting adds nothing.
            if (VharaxisState.isPursuing(player)) {
                SymbioteTracker tracker = SymbioteTracker.get(player.m_284548_());
                SymbioteProfile profile = tracker.peek(player.m_20148_());
                if (profile != null) {
                    profile.stamina = Math.min(profile.staminaMax(), profile.stamina + Math.max(0, ApexConfig.i("vharaxis.pursuitHitStamina")));
                }
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncomingDamage(final LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !VharaxisState.isVharaxis(player)) return;

        LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
        long now = player.m_284548_().m_46467_();
        if (attacker != null && attacker != player) {
            rememberDamage(player, attacker, event.getAmount(), now);
        }

        // Hits from the mark are grouped by damageCategory, and each repeat of a category adds one
        // step of reduction, up to the cap. For example, with step 0.1 and cap 0.5, the third
        // melee hit finds repeats = 2, so resistance is 0.2 and 10 damage becomes 8. The first hit
        // in a category is never reduced, because its count starts at 0.
        LivingEntity mark = resolveMarkedTarget(player, player.m_284548_());
        if (attacker != null && mark != null && attacker.m_20148_().equals(mark.m_20148_())) {
            AdaptiveMemory memory = ADAPTIVE.computeIfAbsent(player.m_20148_(), ignored -> new AdaptiveMemory(mark.m_20148_()));
            // A memory kept for an older mark is discarded and started fresh for the current one.
            if (!memory.target.equals(mark.m_20148_())) {
                memory = new AdaptiveMemory(mark.m_20148_());
                ADAPTIVE.put(player.m_20148_(), memory);
            }
            String category = damageCategory(event.getSource());
            int repeats = memory.counts.getOrDefault(category, 0);
            double resistance = Math.min(ApexConfig.d("vharaxis.adaptiveMaxResistance"),
                    repeats * ApexConfig.d("vharaxis.adaptiveResistanceStep"));
            if (resistance > 0.0D) {
                event.setAmount((float) (event.getAmount() * (1.0D - resistance)));
            }
            memory.counts.put(category, repeats + 1);
        }

        // Health ratio after this hit, with max health floored at 1 so the division never uses
        // zero. For example, 8 of 20 health hit for 5 gives 3 / 20 = 0.15.
        float projected = player.m_21223_() - event.getAmount();
        float ratio = projected / Math.max(1.0F, player.m_21233_());
        long last = player.getPersistentData().m_128454_("vharaxis_last_reckless_penalty");
        // A large hit that leaves the host at or below the critical ratio costs trust, at most
        // once per cooldown.
        if (ratio <= ApexConfig.d("vharaxis.criticalHealthRatio")
                && event.getAmount() >= ApexConfig.d("vharaxis.recklessDamageThreshold")
                && now - last >= ApexConfig.i("vharaxis.recklessPenaltyCooldownTicks")) {
            player.getPersistentData().m_128356_("vharaxis_last_reckless_penalty", now);
            SymbioteTracker.adjustTrust(player.m_284548_(), player,
                    -Math.max(0, ApexConfig.i("vharaxis.recklessTrustLoss")),
                    "vharaxis_reckless_injury");
            VoiceLines.sendLiteral(player, "Careless.", 1);
        }

        // Predator instinct uses the same projected ratio but its own threshold and cooldown,
        // independent of the reckless penalty.
        if (ratio <= ApexConfig.d("vharaxis.instinctHealthRatio")
                && now >= player.getPersistentData().m_128454_("vharaxis_instinct_cooldown")) {
            triggerPredatorInstinct(player, attacker, now);
        }
    }

    @SubscribeEvent
    public static void onDeath(final LivingDeathEvent event) {
        ServerPlayer killer = null;
        if (event.getSource().m_7639_() instanceof ServerPlayer player) {
            killer = player;
        } else if (event.getEntity().getPersistentData().m_128403_(HEM_OWNER)
                && event.getEntity().m_9236_() instanceof ServerLevel level) {
            killer = level.m_7654_().m_6846_().m_11259_(
                    event.getEntity().getPersistentData().m_128342_(HEM_OWNER));
        }
        if (killer == null || !VharaxisState.isVharaxis(killer)) return;

        LivingEntity mark = resolveMarkedTarget(killer, killer.m_284548_());
        // Rewards apply only when the dead entity is the killer's current mark.
        if (mark == null || !mark.m_20148_().equals(event.getEntity().m_20148_())) return;

        if (VharaxisState.isPursuing(killer)) {
            SymbioteProfile profile = SymbioteTracker.get(killer.m_284548_()).peek(killer.m_20148_());
            if (profile != null) {
                // A pursuit kill restores a fraction of max stamina, at least 1; for example, a
                // max of 100 and a fraction of 0.25 restores 25.
                int restore = Math.max(1, (int) Math.round(profile.staminaMax()
                        * ApexConfig.d("vharaxis.pursuitKillStaminaFraction")));
                profile.stamina = Math.min(profile.staminaMax(), profile.stamina + restore);
            }
        }
        if (VharaxisState.isHuntActive(killer)) {
            // A hunt kill heals at least 1 health and ends the hunt by removing its end tick.
            killer.m_5634_((float) Math.max(1.0D, killer.m_21233_()
                    * ApexConfig.d("vharaxis.huntKillHealFraction")));
            killer.getPersistentData().m_128473_("vharaxis_hunt_until");
        }
        // Clearing the mark also wipes study state and adaptive memory, and sends the 'Done.'
        // line.
        clearMark(killer, true);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity target = event.getEntity();
        // Fires for every living entity on the server, but returns at once on the client side or
        // when no hemorrhage owner is stored.
        if (target.m_9236_().f_46443_ || !target.getPersistentData().m_128403_(HEM_OWNER)) return;
        long now = target.m_9236_().m_46467_();
        long until = target.getPersistentData().m_128454_(HEM_UNTIL);
        // An expired or dead target loses every hemorrhage key.
        if (now > until || !target.m_6084_()) {
            clearHemorrhage(target);
            return;
        }
        // Movement is sampled at most once per 'vharaxis.hemorrhageCheckTicks'; between checks
        // nothing changes.
        if (now - target.getPersistentData().m_128454_(HEM_LAST_TICK)
                < Math.max(1, ApexConfig.i("vharaxis.hemorrhageCheckTicks"))) return;

        Vec3 current = target.m_20182_();
        Vec3 last = new Vec3(
                target.getPersistentData().m_128459_(HEM_X),
                target.getPersistentData().m_128459_(HEM_Y),
                target.getPersistentData().m_128459_(HEM_Z));
        // The stored sample is replaced at every check, so movement is measured between
        // consecutive checks and not from where the bleed began.
        target.getPersistentData().m_128356_(HEM_LAST_TICK, now);
        target.getPersistentData().m_128347_(HEM_X, current.f_82479_);
        target.getPersistentData().m_128347_(HEM_Y, current.f_82480_);
        target.getPersistentData().m_128347_(HEM_Z, current.f_82481_);

        // Damage lands only if the target moved at least the squared distance since the previous
        // check, so a target that stays still takes no bleed damage.
        if (current.m_82557_(last) >= ApexConfig.d("vharaxis.hemorrhageMoveDistanceSq")) {
            target.m_6469_(target.m_9236_().m_269111_().m_269425_(),
                    (float) ApexConfig.d("vharaxis.hemorrhageDamage"));
            if (target.m_9236_() instanceof ServerLevel level) {
                // Dark red dust at mid-body marks each bleed hit.
                level.m_8767_(new DustParticleOptions(new Vector3f(0.55F, 0.01F, 0.04F), 1.0F),
                        target.m_20185_(), target.m_20186_() + 0.5D, target.m_20189_(),
                        4, 0.2D, 0.35D, 0.2D, 0.0D);
            }
        }
    }

    @SubscribeEvent
    public static void onJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !VharaxisState.isVharaxis(player)) return;
        Vec3 v = player.m_20184_();
        // Every vharaxis jump has its vertical speed scaled by the jump multiplier.
        player.m_20334_(v.f_82479_, v.f_82480_ * ApexConfig.d("vharaxis.jumpMultiplier"), v.f_82481_);
        // While pursuing a mark within 24 blocks, the jump becomes a leap. Its horizontal part
        // points at the mark's bounding-box centre with a fixed length, and its vertical speed is
        // at least the leap value. A mark almost straight above or below, with a flat squared
        // length of 0.01 or less, leaves the plain jump.
        if (VharaxisState.isPursuing(player)) {
            LivingEntity mark = resolveMarkedTarget(player, player.m_284548_());
            if (mark != null && player.m_20280_(mark) <= 24.0D * 24.0D) {
                Vec3 toward = mark.m_20191_().m_82399_().m_82546_(player.m_20182_());
                Vec3 flat = new Vec3(toward.f_82479_, 0.0D, toward.f_82481_);
                if (flat.m_82556_() > 0.01D) {
                    flat = flat.m_82541_().m_82490_(ApexConfig.d("vharaxis.pursuitLeapHorizontal"));
                    player.m_20334_(flat.f_82479_, Math.max(player.m_20184_().f_82480_,
                            ApexConfig.d("vharaxis.pursuitLeapVertical")), flat.f_82481_);
                }
            }
        }
        // Flags the velocity as changed so the server sends the new motion to the client.
        player.f_19864_ = true;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player && VharaxisState.isVharaxis(player)) {
            // Replaces the fall-damage multiplier at HIGHEST priority, so lower-priority handlers
            // can still change it afterwards.
            event.setDamageMultiplier((float) ApexConfig.d("vharaxis.fallDamageMultiplier"));
        }
    }

    @SubscribeEvent
    public static void muteAtEntity(PlayLevelSoundEvent.AtEntity event) {
        // Sounds played at the host are cancelled at camouflage stage 2, while patient, or while
        // sneaking with a mark. Because && binds tighter than ||, the sneak test pairs only with
        // the mark test.
        if (event.getEntity() instanceof ServerPlayer player
                && VharaxisState.isVharaxis(player)
                && (VharaxisState.camouflageStage(player) >= 2
                || isPatient(player)
                || player.m_6144_() && resolveMarkedTarget(player, player.m_284548_()) != null)) {
            event.setCanceled(true);
        }
    }

    public static void cycleAbility(ServerPlayer player) {
        if (!VharaxisState.isVharaxis(player)) return;
        // Wraps past the last ability: index 3 plus 1 becomes 0.
        selectAbility(player, Math.floorMod(VharaxisState.selectedAbility(player) + 1, ABILITIES.length));
    }

    public static void selectAbility(ServerPlayer player, int requested) {
        if (!VharaxisState.isVharaxis(player)) return;
        // Out-of-range requests are clamped, not wrapped: -1 gives 0 and 9 gives 3.
        int selected = Math.max(0, Math.min(ABILITIES.length - 1, requested));
        VharaxisState.setSelectedAbility(player, selected);
        // The selection always goes to VharaxisState. It is copied into the profile, saved and
        // synced only when a profile exists, while the GUI message and the hunt sync go out either
        // way.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile != null) {
            profile.selectedAbility = selected;
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
        ModNetwork.sendGuiMessageRaw(player, "Selected: " + ABILITIES[selected] + ".");
        syncHuntState(player, player.m_284548_(), player.m_284548_().m_46467_());
    }

    public static void syncSelectedAbility(ServerPlayer player) {
        if (player == null || !VharaxisState.isVharaxis(player)) return;
        syncHuntState(player, player.m_284548_(), player.m_284548_().m_46467_());
    }

    public static void useSelectedAbility(ServerPlayer player) {
        if (!VharaxisState.isVharaxis(player)) return;
        // Clamped again so a stored value out of range still picks an ability; index 3, and
        // anything clamped to it, runs The Hunt Begins.
        switch (Mth.m_14045_(VharaxisState.selectedAbility(player), 0, ABILITIES.length - 1)) {
            case 0 -> activateApexPursuit(player);
            case 1 -> activateRendingPounce(player);
            case 2 -> activateExecutionTendril(player);
            default -> activateHuntBegins(player);
        }
    }

    public static void activateApexPursuit(ServerPlayer player) {
        // Needs no active hunt, a mark and an elapsed cooldown. Duration and cooldown both count
        // from activation, so the cooldown runs while the pursuit itself is still going.
        if (!VharaxisState.isVharaxis(player)) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        if (VharaxisState.isHuntActive(player)) {
            ModNetwork.sendGuiMessageRaw(player, "The Hunt is already active.");
            return;
        }
        LivingEntity mark = resolveMarkedTarget(player, level);
        if (mark == null) {
            ModNetwork.sendGuiMessageRaw(player, "No prey marked.");
            return;
        }
        long ready = player.getPersistentData().m_128454_("vharaxis_pursuit_cooldown");
        if (now < ready) {
            // Remaining ticks are rounded up to whole seconds: 21 ticks gives (21 + 19) / 20 = 2.
            ModNetwork.sendGuiMessageRaw(player, "Apex Pursuit ready in "
                    + ((ready - now + 19L) / 20L) + "s.");
            return;
        }
        player.getPersistentData().m_128356_("vharaxis_pursuit_until",
                now + ApexConfig.i("vharaxis.pursuitDurationTicks"));
        player.getPersistentData().m_128356_("vharaxis_pursuit_cooldown",
                now + ApexConfig.i("vharaxis.pursuitCooldownTicks"));
        VoiceLines.sendLiteral(player, "Run it down.", 2);
    }

    public static void activateRendingPounce(ServerPlayer player) {
        if (!VharaxisState.isVharaxis(player)) return;
        long now = player.m_284548_().m_46467_();
        // Needs sprinting or a climb request. The target is the nearest valid prey in the look
        // cone that findLookTarget builds.
        if (!player.m_20142_() && !ClimbingState.isRequested(player)) {
            ModNetwork.sendGuiMessageRaw(player, "Sprint or climb before pouncing.");
            return;
        }
        if (now < player.getPersistentData().m_128454_("vharaxis_pounce_cooldown")) {
            ModNetwork.sendGuiMessageRaw(player, "Rending Pounce is recovering.");
            return;
        }
        LivingEntity target = findLookTarget(player, ApexConfig.d("vharaxis.pounceRange"));
        if (target == null) {
            ModNetwork.sendGuiMessageRaw(player, "No prey in the pounce line.");
            return;
        }
        // The launch points from the eyes to the target's centre. If the two nearly coincide, the
        // look vector is used, so normalising never works on a near-zero vector. Vertical speed is
        // at least the 'vharaxis.pounceVertical' value even when aiming downward.
        Vec3 delta = target.m_20191_().m_82399_().m_82546_(player.m_146892_());
        Vec3 direction = delta.m_82556_() < 0.01D ? player.m_20154_() : delta.m_82541_();
        double speed = ApexConfig.d("vharaxis.pounceVelocity");
        player.m_20334_(direction.f_82479_ * speed,
                Math.max(ApexConfig.d("vharaxis.pounceVertical"), direction.f_82480_ * speed),
                direction.f_82481_ * speed);
        player.f_19864_ = true;
        // The pounce itself resolves in tickPounce, which watches for contact with this target
        // until the window ends.
        player.getPersistentData().m_128362_("vharaxis_pounce_target", target.m_20148_());
        player.getPersistentData().m_128356_("vharaxis_pounce_until",
                now + ApexConfig.i("vharaxis.pounceWindowTicks"));
        // During a hunt a separate pounce cooldown applies; either one is at least 1 tick.
        int pounceCooldown = VharaxisState.isHuntActive(player)
                ? ApexConfig.i("vharaxis.huntPounceCooldownTicks")
                : ApexConfig.i("vharaxis.pounceCooldownTicks");
        player.getPersistentData().m_128356_("vharaxis_pounce_cooldown",
                now + Math.max(1, pounceCooldown));
    }

    public static void activateExecutionTendril(ServerPlayer player) {
        if (!VharaxisState.isVharaxis(player)) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        if (now < player.getPersistentData().m_128454_("vharaxis_execution_cooldown")) {
            ModNetwork.sendGuiMessageRaw(player, "Execution Tendril is recovering.");
            return;
        }
        LivingEntity mark = resolveMarkedTarget(player, level);
        // Reach is capped at 10 blocks whatever the setting, and the mark must also pass
        // TendrilPathing.canReach.
        double executionRange = Math.min(10.0D,
                ApexConfig.d("vharaxis.executionRange"));
        if (mark == null
                || player.m_20280_(mark) > executionRange * executionRange
                || !TendrilPathing.canReach(player, mark)) {
            ModNetwork.sendGuiMessageRaw(player, "Marked prey is out of tendril reach.");
            return;
        }
        // Max health is floored at 1 so the ratio never divides by zero.
        float healthRatio = mark.m_21223_() / Math.max(1.0F, mark.m_21233_());
        if (healthRatio > ApexConfig.d("vharaxis.executionHealthRatio")) {
            ModNetwork.sendGuiMessageRaw(player, "Prey is not weak enough.");
            return;
        }

        // When the strike returns a tendril, it is bound to the mark by entity id for both its
        // target and its wrap.
        TendrilFxEntity killingTendril = TendrilMantle.strike(player, level, mark.m_20191_().m_82399_(), 3);
        if (killingTendril != null) {
            killingTendril.setTargetId(mark.m_19879_());
            killingTendril.setWrapTarget(mark.m_19879_());
        }
        // Players and bosses take configured damage instead of being killed outright.
        boolean lethalExecution = !(mark instanceof ServerPlayer) && !isBoss(mark);
        // Lethal damage is the larger of 1000 and five times max health; for example, a mob with
        // 400 max health takes 2000.
        if (lethalExecution) {
            mark.m_6469_(level.m_269111_().m_269075_(player), Math.max(1000.0F, mark.m_21233_() * 5.0F));
        } else {
            mark.m_6469_(level.m_269111_().m_269075_(player),
                    (float) ApexConfig.d("vharaxis.executionBossDamage"));
        }
        // Besides the cooldown, the frenzy window starts here; autonomyCooldown shortens other
        // cooldowns until it ends.
        player.getPersistentData().m_128356_("vharaxis_execution_cooldown",
                now + ApexConfig.i("vharaxis.executionCooldownTicks"));
        player.getPersistentData().m_128356_("vharaxis_execution_frenzy_until",
                now + ApexConfig.i("vharaxis.executionFrenzyTicks"));

        // The feeding rewards are symbiote hunger, a stamina fraction of at least 1 capped at the
        // maximum, host food with a 0.5 saturation modifier, and direct healing.
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile != null) {
            profile.addHunger(ApexConfig.i("vharaxis.executionSymbioteHungerRestore"));
            int stamina = Math.max(1, (int) Math.round(profile.staminaMax()
                    * ApexConfig.d("vharaxis.executionStaminaFraction")));
            profile.stamina = Math.min(profile.staminaMax(), profile.stamina + stamina);
        }
        player.m_36324_().m_38707_(ApexConfig.i("vharaxis.executionFoodRestore"), 0.5F);
        player.m_5634_((float) ApexConfig.d("vharaxis.executionHeal"));
        VoiceLines.sendLiteral(player, "Fed.", 0);
    }

    public static void activateHuntBegins(ServerPlayer player) {
        if (!VharaxisState.isVharaxis(player)) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        LivingEntity mark = resolveMarkedTarget(player, level);
        // Needs a living mark. There is no check for an already active hunt here, only the hunt
        // cooldown.
        if (mark == null || !mark.m_6084_()) {
            ModNetwork.sendGuiMessageRaw(player, "No prey marked.");
            return;
        }
        long ready = player.getPersistentData().m_128454_("vharaxis_hunt_cooldown");
        if (now < ready) {
            ModNetwork.sendGuiMessageRaw(player, "The Hunt Begins ready in "
                    + ((ready - now + 19L) / 20L) + "s.");
            return;
        }

        // Starting the hunt ends any Apex Pursuit and removes its speed and step modifiers, so the
        // two never stack.
        int duration = Math.max(1, ApexConfig.i("vharaxis.huntDurationTicks"));
        long until = now + duration;
        player.getPersistentData().m_128473_("vharaxis_pursuit_until");
        remove(player.m_21051_(Attributes.f_22279_), PURSUIT_SPEED_UUID);
        remove(player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()), PURSUIT_STEP_UUID);
        player.getPersistentData().m_128356_("vharaxis_hunt_until", until);
        player.getPersistentData().m_128356_("vharaxis_hunt_cooldown",
                now + Math.max(1, ApexConfig.i("vharaxis.huntCooldownTicks")));
        // The mark hold is pinned to the hunt end, and the pounce cooldown is set to now, so
        // Rending Pounce is ready at once.
        player.getPersistentData().m_128356_("vharaxis_mark_hold_until", until);
        player.getPersistentData().m_128356_("vharaxis_pounce_cooldown", now);
        breakCamouflage(player);
        // Darkness is applied as non-ambient, with no particles and no icon.
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_,
                Math.max(1, ApexConfig.i("vharaxis.huntDarknessTicks")),
                0, false, false, false));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215762_,
                SoundSource.NEUTRAL, 1.7F, 0.55F);
        VoiceLines.sendLiteral(player, "Run.", 2);
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile != null) {
            // Opens the hunt with six tendril jobs aimed at the mark's centre.
            TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile,
                    mark.m_20191_().m_82399_(), 6, 30);
        }
        syncHuntState(player, level, now);
    }

    private static void tickHuntBegins(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Ends the hunt early, by removing its end tick, when the mark is gone or dead.
        if (!VharaxisState.isHuntActive(player)) return;
        LivingEntity mark = resolveMarkedTarget(player, level);
        if (mark == null || !mark.m_6084_()) {
            player.getPersistentData().m_128473_("vharaxis_hunt_until");
            return;
        }

        // The hold is refreshed every tick, so tickPredatorsMark never drops the mark for distance
        // during the hunt.
        player.getPersistentData().m_128356_("vharaxis_mark_hold_until",
                player.getPersistentData().m_128454_("vharaxis_hunt_until"));

        // While climbing is requested and the host is against a wall or in the air, vertical speed
        // is raised to at least the hunt climb value.
        if (ClimbingState.isRequested(player) && (player.f_19862_ || !player.m_20096_())) {
            Vec3 movement = player.m_20184_();
            player.m_20334_(movement.f_82479_, Math.max(movement.f_82480_,
                    ApexConfig.d("vharaxis.huntClimbVertical")), movement.f_82481_);
            player.f_19864_ = true;
        }

        int heartbeat = Math.max(1, ApexConfig.i("vharaxis.huntHeartbeatIntervalTicks"));
        if (now % heartbeat == 0L) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_215762_,
                    SoundSource.NEUTRAL, 2.1F, 0.48F);
        }

        // The stalking interval has a floor of 4 ticks.
        if (profile != null && now % Math.max(4, ApexConfig.i("vharaxis.stalkingTendrilIntervalTicks")) == 0L) {
            TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile,
                    mark.m_20191_().m_82399_(), 6, 26);
        }
    }

    private static void tickPredatoryTendrils(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Only bonded profiles get tendrils. The mark takes precedence over the study target.
        if (profile == null || !profile.stage.isBonded()) return;

        LivingEntity mark = resolveMarkedTarget(player, level);
        LivingEntity study = resolveStudyTarget(player, level);
        LivingEntity target = mark != null ? mark : study;
        int interval = Math.max(4, ApexConfig.i("vharaxis.stalkingTendrilIntervalTicks"));
        if (target != null && now % interval == 0L) {
            int count = 1;
            // A mark gets 4 tendrils if it threatens the host and 3 otherwise. A study target
            // scales with progress: with required = 300, 200 ticks studied reaches two thirds and
            // gives 3, 100 ticks reaches one third and gives 2, and less gives 1.
            if (mark != null) {
                count = isThreatToHost(player, target) ? 4 : 3;
            } else if (player.getPersistentData().m_128441_("vharaxis_study_started")) {
                long studied = Math.max(0L, now - player.getPersistentData()
                        .m_128454_("vharaxis_study_started"));
                long required = Math.max(1L, isBoss(target)
                        ? ApexConfig.i("vharaxis.bossStudyTicks")
                        : ApexConfig.i("vharaxis.studyTicks"));
                count = studied >= (required * 2L / 3L) ? 3 : studied >= required / 3L ? 2 : 1;
            }
            TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile,
                    target.m_20191_().m_82399_(), count, 22);
        }

        // Anchor tendrils also fire while patient or hunting, even with no target. Their interval
        // has a floor of 10 ticks, and each burst sends 1 or 2 jobs at random.
        boolean stalking = target != null || isPatient(player) || VharaxisState.isHuntActive(player);
        int anchorInterval = Math.max(10, ApexConfig.i("vharaxis.anchorTendrilIntervalTicks"));
        if (stalking && now % anchorInterval == 0L) {
            Vec3 anchor = findStalkingAnchor(player, level);
            if (anchor != null) {
                TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile,
                        anchor, 1 + player.m_217043_().m_188503_(2), 45);
            }
        }
    }

    private static Vec3 findStalkingAnchor(ServerPlayer player, ServerLevel level) {
        // Range is at least 3. For each distance d from 2 to range, the method collects the block
        // d above the feet, plus the blocks d to the north, south, east and west at 1 and 2 above
        // the feet, whenever they are not air. It returns the centre of one candidate at random,
        // or null if all of them are air.
        int range = Math.max(3, (int) Math.round(ApexConfig.d("vharaxis.anchorTendrilRange")));
        BlockPos base = player.m_20183_();
        List<BlockPos> candidates = new ArrayList<>();
        for (int d = 2; d <= range; d++) {
            BlockPos up = base.m_6630_(d);
            if (!level.m_8055_(up).m_60795_()) candidates.add(up);
            BlockPos[] sides = new BlockPos[] {
                    base.m_122013_(d).m_6630_(1), base.m_122020_(d).m_6630_(1),
                    base.m_122030_(d).m_6630_(1), base.m_122025_(d).m_6630_(1),
                    base.m_122013_(d).m_6630_(2), base.m_122020_(d).m_6630_(2),
                    base.m_122030_(d).m_6630_(2), base.m_122025_(d).m_6630_(2)
            };
            for (BlockPos side : sides) {
                if (!level.m_8055_(side).m_60795_()) candidates.add(side);
            }
        }
        if (candidates.isEmpty()) return null;
        return Vec3.m_82512_(candidates.get(player.m_217043_().m_188503_(candidates.size())));
    }

    private static LivingEntity resolveStudyTarget(ServerPlayer player, ServerLevel level) {
        // Returns null when no target is stored, when the UUID is not found in this level, or when
        // the entity found is not living or not alive.
        if (player == null || !player.getPersistentData().m_128403_("vharaxis_study_target")) return null;
        Entity raw = level.m_8791_(player.getPersistentData().m_128342_("vharaxis_study_target"));
        return raw instanceof LivingEntity living && living.m_6084_() ? living : null;
    }

    private static void tickPredatorsMark(ServerPlayer player, ServerLevel level, long now) {
        // There are three states. A resolved mark is tracked. A stored mark that cannot be
        // resolved in this level is kept until the hold expires. With no mark at all, the
        // strongest visible threat is studied until it becomes the mark.
        LivingEntity marked = resolveMarkedTarget(player, level);
        if (marked != null) {
            // The last position is stored while the mark resolves, so the HUD sync can still point
            // at it after the mark stops resolving.
            player.getPersistentData().m_128347_("vharaxis_mark_last_x", marked.m_20185_());
            player.getPersistentData().m_128347_("vharaxis_mark_last_y", marked.m_20186_());
            player.getPersistentData().m_128347_("vharaxis_mark_last_z", marked.m_20189_());
            if (player.m_20280_(marked) <= Math.pow(ApexConfig.d("vharaxis.markTrackingRange"), 2.0D)) {
                player.getPersistentData().m_128356_("vharaxis_mark_last_seen", now);
            }
            boolean hold = now <= player.getPersistentData().m_128454_("vharaxis_mark_hold_until");
            boolean huntLocked = VharaxisState.isHuntActive(player);
            // A dead mark is always dropped. A living one beyond tracking range is dropped only
            // when no hunt is active and the hold has expired.
            if (!marked.m_6084_() || (!huntLocked && !hold && player.m_20280_(marked)
                    > Math.pow(ApexConfig.d("vharaxis.markTrackingRange"), 2.0D))) {
                clearMark(player, false);
            }
            return;
        }

        if (player.getPersistentData().m_128403_("vharaxis_mark_target")) {
            if (!VharaxisState.isHuntActive(player)
                    && now > player.getPersistentData().m_128454_("vharaxis_mark_hold_until")) {
                clearMark(player, false);
            }
            return;
        }

        // The scan widens to the patience range while camouflage is at stage 2.
        LivingEntity candidate = strongestObservableThreat(player, level,
                VharaxisState.camouflageStage(player) >= 2 ? ApexConfig.d("vharaxis.patienceScanRange")
                        : ApexConfig.d("vharaxis.markStudyRange"));
        if (candidate == null) {
            player.getPersistentData().m_128473_("vharaxis_study_target");
            player.getPersistentData().m_128473_("vharaxis_study_started");
            return;
        }

        boolean same = player.getPersistentData().m_128403_("vharaxis_study_target")
                && candidate.m_20148_().equals(player.getPersistentData().m_128342_("vharaxis_study_target"));
        // A new candidate restarts the study clock, so switching targets loses any progress.
        if (!same) {
            player.getPersistentData().m_128362_("vharaxis_study_target", candidate.m_20148_());
            player.getPersistentData().m_128356_("vharaxis_study_started", now);
            return;
        }

        // Bosses need the boss study time. For example, with a study time of 200, a candidate
        // studied since tick 1000 becomes the mark at tick 1200.
        long required = isBoss(candidate)
                ? ApexConfig.i("vharaxis.bossStudyTicks")
                : ApexConfig.i("vharaxis.studyTicks");
        if (now - player.getPersistentData().m_128454_("vharaxis_study_started") >= required) {
            setMarkedTarget(player, candidate, false);
        }
    }

    private static void setMarkedTarget(ServerPlayer player, LivingEntity target, boolean instinct) {
        // Setting a mark resets last-seen and the last position, ends any study, and starts fresh
        // adaptive memory for the new target. The instinct flag only changes the voice line.
        if (player == null || target == null) return;
        long now = player.m_284548_().m_46467_();
        player.getPersistentData().m_128362_("vharaxis_mark_target", target.m_20148_());
        player.getPersistentData().m_128356_("vharaxis_mark_last_seen", now);
        player.getPersistentData().m_128347_("vharaxis_mark_last_x", target.m_20185_());
        player.getPersistentData().m_128347_("vharaxis_mark_last_y", target.m_20186_());
        player.getPersistentData().m_128347_("vharaxis_mark_last_z", target.m_20189_());
        player.getPersistentData().m_128473_("vharaxis_study_target");
        player.getPersistentData().m_128473_("vharaxis_study_started");
        ADAPTIVE.put(player.m_20148_(), new AdaptiveMemory(target.m_20148_()));
        VoiceLines.sendLiteral(player, instinct ? "It hurt us. Kill it." : "Strong.", 2);
    }

    private static void clearMark(ServerPlayer player, boolean huntedDown) {
        // Removes the mark, hold and study keys, the adaptive memory and the chase modifier, then
        // syncs the HUD. The last-position keys are kept, so the HUD still has a point to show.
        if (player == null) return;
        player.getPersistentData().m_128473_("vharaxis_mark_target");
        player.getPersistentData().m_128473_("vharaxis_mark_last_seen");
        player.getPersistentData().m_128473_("vharaxis_mark_hold_until");
        player.getPersistentData().m_128473_("vharaxis_mark_last_hit");
        player.getPersistentData().m_128473_("vharaxis_study_target");
        player.getPersistentData().m_128473_("vharaxis_study_started");
        ADAPTIVE.remove(player.m_20148_());
        remove(player.m_21051_(Attributes.f_22279_), MARK_CHASE_UUID);
        if (huntedDown) VoiceLines.sendLiteral(player, "Done.", 0);
        syncHuntState(player, player.m_284548_(), player.m_284548_().m_46467_());
    }

    private static LivingEntity resolveMarkedTarget(ServerPlayer player, ServerLevel level) {
        // Looks up the stored UUID only in the given level and does not check whether the entity
        // is alive, so callers test that themselves.
        if (player == null || !player.getPersistentData().m_128403_("vharaxis_mark_target")) return null;
        Entity e = level.m_8791_(player.getPersistentData().m_128342_("vharaxis_mark_target"));
        return e instanceof LivingEntity living ? living : null;
    }

    public static boolean isMarkedPrey(ServerPlayer player, LivingEntity target) {
        LivingEntity mark = resolveMarkedTarget(player, player.m_284548_());
        // Compares by UUID and is false if either side is null.
        return mark != null && target != null && mark.m_20148_().equals(target.m_20148_());
    }

    private static void tickPursuit(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Outside pursuit, both pursuit modifiers are removed every tick, so an expired pursuit
        // needs no separate cleanup.
        if (!VharaxisState.isPursuing(player)) {
            remove(player.m_21051_(Attributes.f_22279_), PURSUIT_SPEED_UUID);
            remove(player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()), PURSUIT_STEP_UUID);
            return;
        }
        LivingEntity mark = resolveMarkedTarget(player, level);
        // Losing the mark ends the pursuit early.
        if (mark == null || !mark.m_6084_()) {
            player.getPersistentData().m_128473_("vharaxis_pursuit_until");
            remove(player.m_21051_(Attributes.f_22279_), PURSUIT_SPEED_UUID);
            remove(player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()), PURSUIT_STEP_UUID);
            return;
        }

        // The speed bonus multiplies base speed, and the step bonus is added to step height.
        ensure(player.m_21051_(Attributes.f_22279_), PURSUIT_SPEED_UUID,
                "Vharaxis Apex Pursuit", ApexConfig.d("vharaxis.pursuitSpeedBonus"),
                AttributeModifier.Operation.MULTIPLY_BASE);
        ensure(player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()), PURSUIT_STEP_UUID,
                "Vharaxis pursuit step", ApexConfig.d("vharaxis.pursuitStepHeightBonus"),
                AttributeModifier.Operation.ADDITION);

        if (ClimbingState.isRequested(player) && (player.f_19862_ || !player.m_20096_())) {
            Vec3 movement = player.m_20184_();
            player.m_20334_(movement.f_82479_, Math.max(movement.f_82480_,
                    ApexConfig.d("vharaxis.pursuitClimbVertical")), movement.f_82481_);
            player.f_19864_ = true;
        }

        // Every 8 ticks, three tendril jobs aim at a point 2.2 blocks behind the host along its
        // look direction and 1 block up.
        if (now % 8L == 0L) {
            Vec3 back = player.m_20182_().m_82546_(player.m_20154_().m_82541_().m_82490_(2.2D))
                    .m_82520_(0.0D, 1.0D, 0.0D);
            TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, back, 3, 16);
        }
    }

    private static void tickPounce(ServerPlayer player, ServerLevel level, long now) {
        // A pounce stays pending until contact, until its window ends, or until the target dies or
        // can no longer be resolved in this level.
        if (!player.getPersistentData().m_128403_("vharaxis_pounce_target")) return;
        if (now > player.getPersistentData().m_128454_("vharaxis_pounce_until")) {
            player.getPersistentData().m_128473_("vharaxis_pounce_target");
            return;
        }
        Entity raw = level.m_8791_(player.getPersistentData().m_128342_("vharaxis_pounce_target"));
        if (!(raw instanceof LivingEntity target) || !target.m_6084_()) {
            player.getPersistentData().m_128473_("vharaxis_pounce_target");
            return;
        }
        // Contact means within 2 blocks (squared distance 4); until then the pounce stays pending.
        if (player.m_20280_(target) > 4.0D) return;

        boolean marked = isMarkedPrey(player, target);
        // A marked target takes the larger configured damage, is driven down harder (-0.8 rather
        // than -0.25), is slowed at a higher amplifier, and is pinned by tendrils and given
        // hemorrhage. Horizontal speed drops to a fifth either way.
        float damage = (float) (marked
                ? ApexConfig.d("vharaxis.pounceMarkedDamage")
                : ApexConfig.d("vharaxis.pounceDamage"));
        target.m_6469_(level.m_269111_().m_269075_(player), damage);
        target.m_20334_(target.m_20184_().f_82479_ * 0.2D,
                marked ? -0.8D : -0.25D,
                target.m_20184_().f_82481_ * 0.2D);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                ApexConfig.i("vharaxis.pounceSlowTicks"), marked ? 2 : 1, false, true, true));
        if (marked) {
            List<TendrilFxEntity> pins = TendrilMantle.strikePrimary(player, level,
                    target.m_20191_().m_82399_(), 4, 3, 5);
            for (TendrilFxEntity arm : pins) {
                arm.setTargetId(target.m_19879_());
                arm.setWrapTarget(target.m_19879_());
            }
            applyHemorrhage(player, target, now);
        }
        // The pounce is spent after one hit.
        player.getPersistentData().m_128473_("vharaxis_pounce_target");
        VoiceLines.sendLiteral(player, marked ? "Pinned." : "Down.", 2);
    }

    private static void applyHemorrhage(ServerPlayer player, LivingEntity target, long now) {
        // Starts or restarts the bleed. The current position becomes the first sample, so the
        // first check measures movement from here.
        target.getPersistentData().m_128362_(HEM_OWNER, player.m_20148_());
        target.getPersistentData().m_128356_(HEM_UNTIL, now + ApexConfig.i("vharaxis.hemorrhageDurationTicks"));
        target.getPersistentData().m_128356_(HEM_LAST_TICK, now);
        target.getPersistentData().m_128347_(HEM_X, target.m_20185_());
        target.getPersistentData().m_128347_(HEM_Y, target.m_20186_());
        target.getPersistentData().m_128347_(HEM_Z, target.m_20189_());
    }

    private static void clearHemorrhage(LivingEntity target) {
        target.getPersistentData().m_128473_(HEM_OWNER);
        target.getPersistentData().m_128473_(HEM_UNTIL);
        target.getPersistentData().m_128473_(HEM_LAST_TICK);
        target.getPersistentData().m_128473_(HEM_X);
        target.getPersistentData().m_128473_(HEM_Y);
        target.getPersistentData().m_128473_(HEM_Z);
    }

    private static void tickCamouflage(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Camouflage builds only while sneaking, moving horizontally slower than the limit, not
        // having attacked recently, and not pursuing. Failing any of these resets it to zero.
        boolean slow = player.m_20184_().m_165925_() <= ApexConfig.d("vharaxis.camouflageMaxHorizontalSpeedSq");
        boolean recentlyAttacked = now - player.getPersistentData().m_128454_("vharaxis_last_attack_tick")
                < ApexConfig.i("vharaxis.camouflageAttackLockTicks");
        if (!player.m_6144_() || !slow || recentlyAttacked || VharaxisState.isPursuing(player)) {
            breakCamouflage(player);
            return;
        }

        int ticks = player.getPersistentData().m_128451_("vharaxis_camouflage_ticks") + 1;
        player.getPersistentData().m_128405_("vharaxis_camouflage_ticks", ticks);

        int brightness = level.m_46803_(player.m_20183_());
        // The stage comes from sneak time and is then capped by light: bright light allows only
        // stage 0, dim light at most 1, and darkness 2. For example, with thresholds of 40 and
        // 100, 120 ticks in dim light gives stage 1.
        int stage = ticks >= ApexConfig.i("vharaxis.camouflageFullTicks") ? 2
                : ticks >= ApexConfig.i("vharaxis.camouflageMidTicks") ? 1 : 0;
        if (brightness >= ApexConfig.i("vharaxis.camouflageBrightThreshold")) {
            stage = Math.min(stage, 0);
        } else if (brightness >= ApexConfig.i("vharaxis.camouflageDimThreshold")) {
            stage = Math.min(stage, 1);
        }
        player.getPersistentData().m_128405_("vharaxis_camouflage_stage", stage);
        // The 12-tick effect is renewed on every qualifying tick, so it runs out soon after the
        // host stops qualifying. It is ambient, with no particles and no icon.
        player.m_7292_(new MobEffectInstance(ModEffects.VHARAXIS_CAMOUFLAGE.get(), 12, stage, true, false, false));

        // At stage 2, every 10 ticks, mobs inside the clear range that target the host lose that
        // target unless they are within the detection range.
        if (stage >= 2 && now % 10L == 0L) {
            double detection = ApexConfig.d("vharaxis.camouflageMobDetectionRange");
            java.util.function.Predicate<Mob> clearTarget = mob -> mob.m_5448_() == player;
            for (Mob mob : level.m_6443_(Mob.class,
                    player.m_20191_().m_82400_(ApexConfig.d("vharaxis.camouflageClearTargetRange")),
                    clearTarget)) {
                if (mob.m_20280_(player) > detection * detection) {
                    mob.m_6710_(null);
                }
            }
        }
    }

    private static void breakCamouflage(ServerPlayer player) {
        // Zeroes the counters, while clearCamouflage removes the keys; both remove the effect.
        player.getPersistentData().m_128405_("vharaxis_camouflage_ticks", 0);
        player.getPersistentData().m_128405_("vharaxis_camouflage_stage", 0);
        player.m_21195_(ModEffects.VHARAXIS_CAMOUFLAGE.get());
    }

    private static void clearCamouflage(ServerPlayer player) {
        if (player == null) return;
        player.getPersistentData().m_128473_("vharaxis_camouflage_ticks");
        player.getPersistentData().m_128473_("vharaxis_camouflage_stage");
        player.m_21195_(ModEffects.VHARAXIS_CAMOUFLAGE.get());
    }

    private static void tickHunterPatience(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // The patient pose is sneaking with horizontal speed squared under 0.001. Leaving it
        // resets the count to 0.
        boolean patientPose = player.m_6144_() && player.m_20184_().m_165925_() < 0.001D;
        int ticks = patientPose ? player.getPersistentData().m_128451_("vharaxis_patience_ticks") + 1 : 0;
        player.getPersistentData().m_128405_("vharaxis_patience_ticks", ticks);
        // Once the goal is reached, stamina recovers every 20 ticks. Every 40 ticks, two tendrils
        // probe either the strongest visible threat or a random point 4 to 9 blocks away
        // horizontally and 0.5 to 3 blocks up.
        if (ticks >= ApexConfig.i("vharaxis.patienceTicks") && now % 20L == 0L) {
            if (profile.stamina < profile.staminaMax()) {
                profile.stamina = Math.min(profile.staminaMax(), profile.stamina + ApexConfig.i("vharaxis.patienceStaminaRecovery"));
            }
            if (now % 40L == 0L) {
                LivingEntity scan = strongestObservableThreat(player, level, ApexConfig.d("vharaxis.patienceScanRange"));
                Vec3 searchPoint;
                if (scan != null) {
                    searchPoint = scan.m_20191_().m_82399_();
                } else {
                    double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D;
                    double radius = 4.0D + player.m_217043_().m_188500_() * 5.0D;
                    searchPoint = player.m_20182_().m_82520_(
                            Math.cos(angle) * radius,
                            0.5D + player.m_217043_().m_188500_() * 2.5D,
                            Math.sin(angle) * radius);
                }
                TendrilMantle.beginPersonalityPrimaryJobs(player, level, profile, searchPoint, 2, 30);
            }
        }
    }

    public static boolean isPatient(ServerPlayer player) {
        // True only for a vharaxis host whose patience count has reached the goal.
        return VharaxisState.isVharaxis(player)
                && player.getPersistentData().m_128451_("vharaxis_patience_ticks")
                >= ApexConfig.i("vharaxis.patienceTicks");
    }

    /**
     * Host metabolism multiplier; ramps from 1x to 4x as patience builds while crouched and still.
     */
    public static double patienceMetabolismMultiplier(ServerPlayer player) {
        if (!VharaxisState.isVharaxis(player)) return 1.0D;
        // The goal is floored at 1 to avoid dividing by zero. For example, a goal of 100 with 50
        // ticks gives 1 + 0.5 * 3 = 2.5.
        int goal = Math.max(1, ApexConfig.i("vharaxis.patienceTicks"));
        int ticks = Math.max(0, player.getPersistentData().m_128451_("vharaxis_patience_ticks"));
        double progress = Math.min(1.0D, (double) ticks / (double) goal);
        return 1.0D + progress * 3.0D;
    }

    private static void triggerPredatorInstinct(ServerPlayer player, LivingEntity immediate, long now) {
        // Marks the biggest recent damager, or else the immediate attacker, and grants speed and
        // resistance for the instinct duration. With no target, no cooldown is set and instinct
        // can retry on the next hit.
        LivingEntity target = highestRecentDamager(player, immediate, now);
        if (target == null) return;
        setMarkedTarget(player, target, true);
        player.getPersistentData().m_128356_("vharaxis_instinct_until",
                now + ApexConfig.i("vharaxis.instinctDurationTicks"));
        player.getPersistentData().m_128356_("vharaxis_instinct_cooldown",
                now + ApexConfig.i("vharaxis.instinctCooldownTicks"));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                ApexConfig.i("vharaxis.instinctDurationTicks"),
                ApexConfig.i("vharaxis.instinctSpeedAmplifier"), false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                ApexConfig.i("vharaxis.instinctDurationTicks"),
                ApexConfig.i("vharaxis.instinctResistanceAmplifier"), false, false, true));
    }

    private static LivingEntity highestRecentDamager(ServerPlayer player, LivingEntity immediate, long now) {
        Map<UUID, DamageMemory> memories = DAMAGE_MEMORY.get(player.m_20148_());
        LivingEntity best = immediate;
        // A present immediate attacker starts at 0 damage, so any remembered attacker with
        // positive damage replaces it. With no immediate attacker, the start of -1 lets any
        // remembered entry that passes the filters win. The immediate attacker itself is not
        // checked for range or life.
        double bestDamage = immediate == null ? -1.0D : 0.0D;
        if (memories != null) {
            for (Map.Entry<UUID, DamageMemory> e : memories.entrySet()) {
                // Entries that are stale, unresolved, dead or beyond the instinct range are
                // skipped.
                if (now - e.getValue().lastTick > ApexConfig.i("vharaxis.threatDamageMemoryTicks")) continue;
                Entity raw = player.m_284548_().m_8791_(e.getKey());
                if (!(raw instanceof LivingEntity living) || !living.m_6084_()) continue;
                if (player.m_20280_(living) > Math.pow(ApexConfig.d("vharaxis.instinctRange"), 2.0D)) continue;
                if (e.getValue().damage > bestDamage) {
                    best = living;
                    bestDamage = e.getValue().damage;
                }
            }
        }
        return best;
    }

    private static void rememberDamage(ServerPlayer player, LivingEntity attacker, float damage, long now) {
        // Damage accumulates per attacker, with negative amounts counted as 0, and the timestamp
        // moves to the latest hit, so a steady attacker's entry never expires.
        Map<UUID, DamageMemory> map = DAMAGE_MEMORY.computeIfAbsent(player.m_20148_(), ignored -> new HashMap<>());
        DamageMemory memory = map.computeIfAbsent(attacker.m_20148_(), ignored -> new DamageMemory());
        memory.damage += Math.max(0.0F, damage);
        memory.lastTick = now;
    }

    private static void cleanupDamageMemory(ServerPlayer player, long now) {
        Map<UUID, DamageMemory> map = DAMAGE_MEMORY.get(player.m_20148_());
        if (map == null) return;
        // Drops stale entries, and the host's whole map once it is empty.
        map.entrySet().removeIf(e -> now - e.getValue().lastTick
                > ApexConfig.i("vharaxis.threatDamageMemoryTicks"));
        if (map.isEmpty()) DAMAGE_MEMORY.remove(player.m_20148_());
    }

    private static String damageCategory(DamageSource source) {
        // Matched by substring on the lower-cased message id, in this order, and the order settles
        // overlaps: an id containing 'fireball' also contains 'fire', so it is filed as fire and
        // never as projectile. Anything unmatched counts as melee.
        String id = source.m_19385_().toLowerCase(Locale.ROOT);
        if (id.contains("fire") || id.contains("lava") || id.contains("hotfloor")) return "fire";
        if (id.contains("explosion")) return "explosion";
        if (id.contains("arrow") || id.contains("trident") || id.contains("projectile") || id.contains("fireball")) return "projectile";
        if (id.contains("magic") || id.contains("wither") || id.contains("dragon")) return "magic";
        return "melee";
    }

    private static void tickFleeJudgment(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Scans for the strongest powerful threat. With none, the streak and the stored target and
        // distance are reset.
        LivingEntity target = strongestPowerfulTarget(player, level, ApexConfig.d("vharaxis.powerfulScanRange"), false, true);
        if (target == null) {
            player.getPersistentData().m_128473_("vharaxis_last_flee_target");
            player.getPersistentData().m_128473_("vharaxis_last_flee_distance");
            player.getPersistentData().m_128405_("vharaxis_flee_streak", 0);
            return;
        }
        double distance = Math.sqrt(player.m_20280_(target));
        UUID id = target.m_20148_();
        boolean same = player.getPersistentData().m_128403_("vharaxis_last_flee_target")
                && id.equals(player.getPersistentData().m_128342_("vharaxis_last_flee_target"));
        double previous = player.getPersistentData().m_128459_("vharaxis_last_flee_distance");
        int streak = player.getPersistentData().m_128451_("vharaxis_flee_streak");
        // The streak grows when the same target is checked again, the host is sprinting, and the
        // distance grew by at least the increase. Otherwise it drops by one, not to zero. The
        // previous > 0 test skips the first check, where no distance has been stored yet.
        if (same && player.m_20142_() && previous > 0.0D
                && distance - previous >= ApexConfig.d("vharaxis.fleeDistanceIncrease")) {
            streak++;
        } else {
            streak = Math.max(0, streak - 1);
        }
        player.getPersistentData().m_128362_("vharaxis_last_flee_target", id);
        player.getPersistentData().m_128347_("vharaxis_last_flee_distance", distance);
        player.getPersistentData().m_128405_("vharaxis_flee_streak", streak);

        long lastPenalty = player.getPersistentData().m_128454_("vharaxis_last_flee_penalty");
        // At a streak of 3, once the cooldown has passed, the host loses trust and the streak
        // resets.
        if (streak >= 3 && now - lastPenalty >= ApexConfig.i("vharaxis.fleePenaltyCooldownTicks")) {
            player.getPersistentData().m_128356_("vharaxis_last_flee_penalty", now);
            player.getPersistentData().m_128405_("vharaxis_flee_streak", 0);
            SymbioteTracker.adjustTrust(level, player,
                    -Math.max(0, ApexConfig.i("vharaxis.fleeTrustLoss")),
                    "vharaxis_fled_powerful_prey");
            VoiceLines.sendLiteral(player, "Don't run.", 2);
        }
    }

    private static void tickStarvationJudgment(ServerPlayer player, ServerLevel level, long now) {
        long last = player.getPersistentData().m_128454_("vharaxis_last_starve_penalty");
        // The penalty is given at most once per cooldown while the starvation check keeps firing.
        if (now - last < ApexConfig.i("vharaxis.starvationPenaltyCooldownTicks")) return;
        player.getPersistentData().m_128356_("vharaxis_last_starve_penalty", now);
        SymbioteTracker.adjustTrust(level, player,
                -Math.max(0, ApexConfig.i("vharaxis.starvationTrustLoss")),
                "vharaxis_starved");
        VoiceLines.sendLiteral(player, "Feed us.", 1);
    }

    private static void maybeTakeControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Takes control only below the trust threshold, when control is not already running, after
        // the cooldown, with a weakened powerful threat in range, and when the random roll is at
        // or under the chance; a chance of 0.3 fires about 30% of the time.
        if (profile.trust >= ApexConfig.i("vharaxis.lowTrustThreshold") || VharaxisState.isAutoControlling(player)) return;
        if (now - player.getPersistentData().m_128454_("vharaxis_last_control")
                < ApexConfig.i("vharaxis.controlCooldownTicks")) return;
        LivingEntity target = strongestPowerfulTarget(player, level, ApexConfig.d("vharaxis.controlRange"), true, true);
        if (target == null) return;
        if (player.m_217043_().m_188500_() > ApexConfig.d("vharaxis.controlChance")) return;

        // The control target also becomes the mark, and WalkSeizure walks the host toward it.
        player.getPersistentData().m_128356_("vharaxis_control_until",
                now + ApexConfig.i("vharaxis.controlDurationTicks"));
        player.getPersistentData().m_128356_("vharaxis_last_control", now);
        player.getPersistentData().m_128362_("vharaxis_control_target", target.m_20148_());
        setMarkedTarget(player, target, false);
        WalkSeizure.start(player, level, profile, target.m_20183_(), false);
        VoiceLines.sendLiteral(player, "Now.", 2);
    }

    private static void tickControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        LivingEntity target = resolveControlTarget(player, level);
        // Control ends when the target is gone, dead, no longer a threat, or beyond the control
        // range.
        if (target == null || !target.m_6084_() || !isThreatToHost(player, target)) {
            endControl(player, level, profile);
            return;
        }
        if (player.m_20280_(target) > ApexConfig.d("vharaxis.controlRange") * ApexConfig.d("vharaxis.controlRange")) {
            endControl(player, level, profile);
            return;
        }
        // A walk that has stopped is restarted while the host is more than about 2.83 blocks away
        // (squared 8). Within 3 blocks (squared 9) the host attacks, at most once per melee gap.
        if (!WalkSeizure.isActive(player.m_20148_()) && player.m_20280_(target) > 8.0D) {
            WalkSeizure.start(player, level, profile, target.m_20183_(), false);
        }
        long lastMelee = player.getPersistentData().m_128454_("vharaxis_last_melee");
        if (player.m_20280_(target) <= 9.0D && now - lastMelee >= ApexConfig.i("vharaxis.meleeGapTicks")) {
            player.getPersistentData().m_128356_("vharaxis_last_melee", now);
            player.m_5706_(target);
        }
    }

    private static void endControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        // Removes both control keys and aborts any walk still running.
        player.getPersistentData().m_128473_("vharaxis_control_until");
        player.getPersistentData().m_128473_("vharaxis_control_target");
        if (WalkSeizure.isActive(player.m_20148_())) {
            WalkSeizure.abort(player, level, profile, "vharaxis_hunt_ended");
        }
    }

    private static LivingEntity resolveControlTarget(ServerPlayer player, ServerLevel level) {
        if (!player.getPersistentData().m_128403_("vharaxis_control_target")) return null;
        Entity e = level.m_8791_(player.getPersistentData().m_128342_("vharaxis_control_target"));
        return e instanceof LivingEntity living ? living : null;
    }

    private static void tickWhispers(ServerPlayer player, ServerLevel level, long now) {
        long last = player.getPersistentData().m_128454_("vharaxis_last_whisper");
        // At most one whisper per cooldown, and only while any powerful prey is in scan range. The
        // line is picked at random.
        if (now - last < ApexConfig.i("vharaxis.whisperCooldownTicks")) return;
        LivingEntity target = strongestPowerfulTarget(player, level, ApexConfig.d("vharaxis.powerfulScanRange"), false, false);
        if (target == null) return;
        player.getPersistentData().m_128356_("vharaxis_last_whisper", now);
        String[] lines = new String[] {"Strong.", "It noticed us.", "Don't move.", "Let it come closer.", "Now."};
        VoiceLines.sendLiteral(player, lines[player.m_217043_().m_188503_(lines.length)], 0);
    }

    public static LivingEntity strongestPowerfulCandidate(ServerPlayer player, ServerLevel level, double range) {
        // Accepts any powerful prey, threatening or not, with no weakened filter.
        return strongestPowerfulTarget(player, level, range, false, false);
    }

    public static LivingEntity strongestPowerfulThreat(ServerPlayer player, ServerLevel level, double range) {
        // During a hunt only the mark, alive and in range, counts. Otherwise a mark in range wins
        // if allowAutonomousTarget passes; failing that, the strongest powerful threat is used,
        // which during pursuit is returned only when the random roll is under 0.20.
        LivingEntity marked = resolveMarkedTarget(player, level);
        if (VharaxisState.isHuntActive(player)) {
            return marked != null && marked.m_6084_()
                    && player.m_20280_(marked) <= range * range ? marked : null;
        }
        if (marked != null && marked.m_6084_()
                && player.m_20280_(marked) <= range * range
                && allowAutonomousTarget(player, marked)) return marked;

        LivingEntity fallback = strongestPowerfulTarget(player, level, range, false, true);
        // While pursuing, most fallback threats are ignored.
        if (fallback != null && VharaxisState.isPursuing(player)
                && player.m_217043_().m_188500_() >= 0.20D) return null;
        return fallback;
    }

    private static LivingEntity strongestPowerfulTarget(ServerPlayer player, ServerLevel level,
                                                        double range, boolean weakenedOnly, boolean threatsOnly) {
        // Range is floored at 1. Candidates must be valid and powerful, threatening when
        // threatsOnly is set, and at or under the weakened ratio when weakenedOnly is set. The
        // highest threatScore wins, or null when none pass.
        AABB box = player.m_20191_().m_82400_(Math.max(1.0D, range));
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box, e -> {
            if (!validPrey(player, e)) return false;
            if (!isPowerfulPrey(player, e)) return false;
            if (threatsOnly && !isThreatToHost(player, e)) return false;
            float ratio = e.m_21223_() / Math.max(1.0F, e.m_21233_());
            if (weakenedOnly && ratio > ApexConfig.d("vharaxis.weakenedHealthRatio")) return false;
            return true;
        });
        return candidates.stream()
                .max(Comparator.comparingDouble(e -> threatScore(player, e)))
                .orElse(null);
    }

    private static LivingEntity strongestObservableThreat(ServerPlayer player, ServerLevel level, double range) {
        // Unlike strongestPowerfulTarget, this needs line of sight but no power test.
        AABB box = player.m_20191_().m_82400_(Math.max(1.0D, range));
        return level.m_6443_(LivingEntity.class, box,
                        e -> validPrey(player, e) && isThreatToHost(player, e) && player.m_142582_(e)).stream()
                .max(Comparator.comparingDouble(e -> threatScore(player, e)))
                .orElse(null);
    }

    public static boolean allowAutonomousTarget(ServerPlayer player, LivingEntity target) {
        // A non-vharaxis host or a null target is always allowed. During a hunt only the mark
        // passes. Otherwise the mark passes, the study target passes only while it actively
        // threatens the host, pursuit lets about one in five other targets through, and anything
        // else must be powerful prey.
        if (!VharaxisState.isVharaxis(player) || target == null) return true;
        LivingEntity mark = resolveMarkedTarget(player, player.m_284548_());
        if (VharaxisState.isHuntActive(player)) {
            return mark != null && mark.m_20148_().equals(target.m_20148_());
        }
        if (mark != null && mark.m_20148_().equals(target.m_20148_())) return true;

        LivingEntity study = resolveStudyTarget(player, player.m_284548_());
        if (study != null && study.m_20148_().equals(target.m_20148_())) {
            return isActivelyThreateningHost(player, target);
        }

        if (VharaxisState.isPursuing(player)) return player.m_217043_().m_188500_() < 0.20D;
        return isPowerfulPrey(player, target);
    }

    public static boolean isPowerfulPrey(ServerPlayer host, LivingEntity target) {
        // An entity with no attack attribute counts as 0 attack.
        double armor = target.m_21133_(Attributes.f_22284_);
        double attack = target.m_21051_(Attributes.f_22281_) == null ? 0.0D
                : target.m_21133_(Attributes.f_22281_);
        if (isBoss(target) || target instanceof SymbioteMassEntity) return true;
        if (target instanceof ServerPlayer other) {
            SymbioteProfile otherProfile = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
            if (otherProfile != null && otherProfile.stage.isBonded()) return true;
        }
        // Otherwise a target is powerful with max health of 40 or more, armor of 12 or more,
        // attack of 10 or more, or as an Enemy with max health of 30 or more.
        return target.m_21233_() >= 40.0F
                || armor >= 12.0D
                || attack >= 10.0D
                || target instanceof Enemy && target.m_21233_() >= 30.0F;
    }

    private static boolean validPrey(ServerPlayer host, LivingEntity target) {
        // Excludes null, the host, dead entities, allies and the host's own tamed animals. Players
        // count only with PvP on and when not in creative or spectator mode.
        if (target == null || target == host || !target.m_6084_() || target.m_7307_(host)) return false;
        if (target instanceof TamableAnimal tame && tame.m_21824_() && tame.m_21830_(host)) return false;
        if (target instanceof ServerPlayer other) {
            // Players are only prey when PvP is allowed and they are not in creative or spectator mode.
            if (other.m_7500_() || other.m_5833_() || !host.m_284548_().m_7654_().m_129799_()) return false;
        }
        return true;
    }

    private static boolean isThreatToHost(ServerPlayer host, LivingEntity target) {
        // A player threatens only with PvP on, outside creative or spectator, and with a recent
        // hit in either direction. Any other entity threatens if it targets the host, is any
        // Enemy, or shares a recent hit with it.
        if (target instanceof ServerPlayer other) {
            if (!host.m_284548_().m_7654_().m_129799_()) return false;
            if (other.m_7500_() || other.m_5833_()) return false;
            return host.m_21188_() == other || other.m_21188_() == host
                    || host.m_21214_() == other;
        }
        if (target instanceof Mob mob && mob.m_5448_() == host) return true;
        return target instanceof Enemy || host.m_21188_() == target
                || target.m_21188_() == host || host.m_21214_() == target;
    }

    private static boolean isActivelyThreateningHost(ServerPlayer host, LivingEntity target) {
        // Narrower than isThreatToHost: being an Enemy is not enough. Remembered damage inside the
        // memory window also counts.
        if (target instanceof Mob mob && mob.m_5448_() == host) return true;
        if (host.m_21188_() == target || target.m_21188_() == host
                || host.m_21214_() == target) return true;
        Map<UUID, DamageMemory> map = DAMAGE_MEMORY.get(host.m_20148_());
        DamageMemory memory = map == null ? null : map.get(target.m_20148_());
        return memory != null
                && memory.damage > 0.0D
                && host.m_284548_().m_46467_() - memory.lastTick
                <= ApexConfig.i("vharaxis.threatDamageMemoryTicks");
    }

    public static double preyPowerScore(LivingEntity target) {
        double armor = target.m_21133_(Attributes.f_22284_);
        double attack = target.m_21051_(Attributes.f_22281_) == null ? 0.0D
                : target.m_21133_(Attributes.f_22281_);
        // For example, max health 20, armor 2 and attack 3 give 20 + 4 + 4.5 = 28.5; bosses add
        // 100.
        return target.m_21233_() + armor * 2.0D + attack * 1.5D
                + (isBoss(target) ? 100.0D : 0.0D);
    }

    public static double threatScore(ServerPlayer host, LivingEntity target) {
        // Adds 50 for a player bonded to a symbiote, the recent damage times its weight, and 25
        // when the target was the host's last attacker.
        double score = preyPowerScore(target);
        if (target instanceof ServerPlayer other) {
            SymbioteProfile p = SymbioteTracker.get(other.m_284548_()).peek(other.m_20148_());
            if (p != null && p.stage.isBonded()) score += 50.0D;
        }
        Map<UUID, DamageMemory> map = DAMAGE_MEMORY.get(host.m_20148_());
        DamageMemory memory = map == null ? null : map.get(target.m_20148_());
        if (memory != null && host.m_284548_().m_46467_() - memory.lastTick
                <= ApexConfig.i("vharaxis.threatDamageMemoryTicks")) {
            score += memory.damage * ApexConfig.d("vharaxis.threatRecentDamageWeight");
        }
        if (host.m_21188_() == target) score += 25.0D;
        return score;
    }

    private static boolean isBoss(LivingEntity target) {
        // A boss is a Wither, an Ender Dragon, or anything at or above the health threshold. This
        // affects study time, execution lethality and power scores.
        return target instanceof WitherBoss || target instanceof EnderDragon
                || target.m_21233_() >= ApexConfig.d("vharaxis.bossHealthThreshold");
    }

    private static LivingEntity findLookTarget(ServerPlayer player, double range) {
        // A dot product above 0.90 means within about 26 degrees of the look direction. Candidates
        // must also be in range, not at the eye point, and in line of sight, and the nearest one
        // wins.
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_().m_82541_();
        List<LivingEntity> candidates = player.m_284548_().m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(range), entity -> {
                    if (!validPrey(player, entity)) return false;
                    Vec3 to = entity.m_20191_().m_82399_().m_82546_(eye);
                    return to.m_82556_() <= range * range && to.m_82556_() > 0.001D
                            && look.m_82526_(to.m_82541_()) > 0.90D && player.m_142582_(entity);
                });
        return candidates.stream().min(Comparator.comparingDouble(player::m_20280_)).orElse(null);
    }

    private static void ensureModifiers(ServerPlayer player) {
        // The base movement bonus is always kept, the sprint bonus only while sprinting, and armor
        // and toughness are added on top.
        ensure(player.m_21051_(Attributes.f_22279_), MOVE_UUID, "Vharaxis movement",
                ApexConfig.d("vharaxis.moveBonus"), AttributeModifier.Operation.MULTIPLY_BASE);
        if (player.m_20142_()) {
            ensure(player.m_21051_(Attributes.f_22279_), SPRINT_UUID, "Vharaxis sprint",
                    ApexConfig.d("vharaxis.sprintExtraBonus"), AttributeModifier.Operation.MULTIPLY_BASE);
        } else {
            remove(player.m_21051_(Attributes.f_22279_), SPRINT_UUID);
        }

        ensure(player.m_21051_(Attributes.f_22284_), ARMOR_UUID, "Vharaxis natural armor",
                ApexConfig.d("vharaxis.naturalArmor"), AttributeModifier.Operation.ADDITION);
        ensure(player.m_21051_(Attributes.f_22285_), TOUGHNESS_UUID, "Vharaxis natural toughness",
                ApexConfig.d("vharaxis.naturalToughness"), AttributeModifier.Operation.ADDITION);
        // The chase bonus applies only while the host moves horizontally faster than 0.02 blocks
        // per tick and within about 63 degrees (dot > 0.45) of the mark's direction.
        LivingEntity mark = resolveMarkedTarget(player, player.m_284548_());
        if (mark != null) {
            Vec3 toward = mark.m_20182_().m_82546_(player.m_20182_());
            Vec3 velocity = player.m_20184_();
            Vec3 flatToward = new Vec3(toward.f_82479_, 0.0D, toward.f_82481_);
            Vec3 flatMove = new Vec3(velocity.f_82479_, 0.0D, velocity.f_82481_);
            if (flatToward.m_82556_() > 0.01D && flatMove.m_82556_() > 0.0004D
                    && flatToward.m_82541_().m_82526_(flatMove.m_82541_()) > 0.45D) {
                double chaseBonus = VharaxisState.isHuntActive(player)
                        ? ApexConfig.d("vharaxis.huntMoveBonus")
                        : ApexConfig.d("vharaxis.markMoveBonus");
                ensure(player.m_21051_(Attributes.f_22279_), MARK_CHASE_UUID,
                        "Vharaxis marked pursuit", chaseBonus,
                        AttributeModifier.Operation.MULTIPLY_BASE);
            } else {
                remove(player.m_21051_(Attributes.f_22279_), MARK_CHASE_UUID);
            }
        } else {
            remove(player.m_21051_(Attributes.f_22279_), MARK_CHASE_UUID);
        }
    }

    public static int autonomyCooldown(ServerPlayer player, int base) {
        // During frenzy the cooldown is scaled, with a floor of 2 ticks; for example, a base of 20
        // with a multiplier of 0.5 gives 10.
        if (player != null && player.m_284548_().m_46467_()
                < player.getPersistentData().m_128454_("vharaxis_execution_frenzy_until")) {
            return Math.max(2, (int) Math.round(base
                    * ApexConfig.d("vharaxis.executionFrenzyCooldownMultiplier")));
        }
        return base;
    }

    private static void syncHuntState(ServerPlayer player, ServerLevel level, long now) {
        LivingEntity mark = resolveMarkedTarget(player, level);
        // Without a resolved mark, the id is -1 and the coordinates are the last stored ones, or 0
        // if never set. The mark counts as sensed only when it resolves within the sense range.
        int id = mark == null ? -1 : mark.m_19879_();
        double x = mark == null ? player.getPersistentData().m_128459_("vharaxis_mark_last_x") : mark.m_20185_();
        double y = mark == null ? player.getPersistentData().m_128459_("vharaxis_mark_last_y") : mark.m_20186_();
        double z = mark == null ? player.getPersistentData().m_128459_("vharaxis_mark_last_z") : mark.m_20189_();
        boolean sensed = mark != null && player.m_20280_(mark)
                <= Math.pow(ApexConfig.d("vharaxis.markSenseRange"), 2.0D);
        ModNetwork.sendVharaxisHunt(player, id, VharaxisState.camouflageStage(player),
                VharaxisState.isPursuing(player), VharaxisState.selectedAbility(player),
                x, y, z, sensed);
    }

    public static void clearModifiers(ServerPlayer player) {
        // Removes every modifier this class can add, including the pursuit step modifier.
        if (player == null) return;
        remove(player.m_21051_(Attributes.f_22279_), MOVE_UUID);
        remove(player.m_21051_(Attributes.f_22279_), SPRINT_UUID);
        remove(player.m_21051_(Attributes.f_22279_), MARK_CHASE_UUID);
        remove(player.m_21051_(Attributes.f_22279_), PURSUIT_SPEED_UUID);
        remove(player.m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()), PURSUIT_STEP_UUID);
        remove(player.m_21051_(Attributes.f_22284_), ARMOR_UUID);
        remove(player.m_21051_(Attributes.f_22285_), TOUGHNESS_UUID);
    }

    private static void ensure(AttributeInstance attribute, UUID id, String name, double amount, AttributeModifier.Operation operation) {
        // A missing attribute is skipped. An existing modifier is replaced only when its amount
        // differs by more than 0.000001 or its operation differs, so an unchanged setting adds no
        // work per tick.
        if (attribute == null) return;
        AttributeModifier old = attribute.m_22111_(id);
        if (old != null && (Math.abs(old.m_22218_() - amount) > 0.000001D || old.m_22217_() != operation)) {
            attribute.m_22130_(old);
            old = null;
        }
        if (old == null) attribute.m_22118_(new AttributeModifier(id, name, amount, operation));
    }

    private static void remove(AttributeInstance attribute, UUID id) {
        // Does nothing when the attribute or the modifier is missing.
        if (attribute == null) return;
        AttributeModifier old = attribute.m_22111_(id);
        if (old != null) attribute.m_22130_(old);
    }

    /**
     * Running damage total from one attacker and the tick of its latest hit.
     */
    private static final class DamageMemory {
        double damage;
        long lastTick;
    }

    /**
     * Hit counts by damage category, tied to the UUID of one mark.
     */
    private static final class AdaptiveMemory {
        final UUID target;
        final Map<String, Integer> counts = new HashMap<>();

        AdaptiveMemory(UUID target) {
            this.target = target;
        }
    }
}
