/*
 * Runs the Praetyr variant on the server: per-tick upkeep for bonded hosts, plus a toggled
 * camouflage that drains stamina and reports the nearest life. Ending camouflage voluntarily opens
 * an ambush window. Damage hooks add poison, debuffs and an unarmed damage floor, and sounds are
 * muted around hosts with active Living Armor. Camouflage and ambush state lives in the player's
 * persistent data under praetyr_ keys, and PraetyrState.isCamouflaged is consulted for the current
 * state. Most tunables come from ApexConfig and are clamped to at least 1, so modulo cadences and
 * effect durations stay valid.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEffects;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteStrain;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** Events for the Praetyr symbiote variant. */
public final class PraetyrEvents {
    /**
     * These modifier ids are only ever removed here, on every Praetyr tick and through
     * removeModifiers.
     */
    public static final UUID HEALTH_UUID =
            UUID.fromString("ab8a4c8a-7fd9-4bb8-9306-bb5954f29862");
    public static final UUID SPEED_UUID =
            UUID.fromString("64e88a74-f352-4ca9-8286-48f28effd4da");

    private PraetyrEvents() {}

    /**
     * Null-safe. The variant comes from SymbioteVariant.forPlayer, not from the tracked profile.
     */
    public static boolean isPraetyr(ServerPlayer player) {
        return player != null
                && SymbioteVariant.forPlayer(player) == SymbioteVariant.PRAETYR;
    }

    /** Poisons a living target struck by a Praetyr tendril, ending camouflage first. */
    public static void applyTendrilPoison(ServerPlayer owner, LivingEntity target) {
        // Camouflage is broken before the 100-tick poison is applied, so a tendril hit never
        // leaves the owner hidden.
        if (!isPraetyr(owner) || target == null || target == owner || !target.m_6084_()) {
            return;
        }
        breakCamouflageForAggression(owner);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0, false, true, true));
    }


    /** Attacking ends camouflage without granting the ambush window. */
    public static void breakCamouflageForAggression(ServerPlayer player) {
        // Passes createAmbush false and no message, so aggression ends camouflage silently and
        // without opening an ambush window.
        if (player != null && isPraetyr(player)
                && PraetyrState.isCamouflaged(player)) {
            endCamouflage(player, false, null);
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        // Players not on Praetyr have the legacy modifiers stripped and health clamped on every
        // tick.
        if (!isPraetyr(player)) {
            removeModifiers(player);
            return;
        }

        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        PraetyrState.purgeRemovedExpansionState(player);
        // Forces the tracked profile to match the Praetyr item variant. Stamina is clamped to the
        // new strain's maximum and saved immediately rather than waiting for the 20-tick save.
        if (profile.strain != SymbioteStrain.PREDATOR
                || !"praetyr".equals(profile.variantId)) {
            profile.strain = SymbioteStrain.PREDATOR;
            profile.variantId = "praetyr";
            profile.stamina = Math.min(profile.stamina, profile.staminaMax());
            SymbioteTracker.get(level).persist(player);
        }

        // Strip the legacy attribute modifiers.
        var health = player.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22120_(HEALTH_UUID);
        var speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SPEED_UUID);

        long now = level.m_46467_();
        boolean day = level.m_46461_();
        // Refreshed every 20 ticks with a 40-tick duration, so the effect never expires while the
        // player stays Praetyr.
        if (now % 20L == 0L) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19596_, 40, 1, true, false, true));
        }
        // Duration is clamped to at least 1 and amplifier to at least 0. The refresh cadence is
        // clamped to at least 1 so the modulo cannot divide by zero.
        int regenDuration = Math.max(1, ApexConfig.i("praetyr.dayRegenDurationTicks"));
        int regenAmplifier = Math.max(0, ApexConfig.i("praetyr.dayRegenAmplifier"));
        // Daytime regeneration is refreshed on the configured cadence.
        if (day && now % Math.max(1, ApexConfig.i("praetyr.dayRegenRefreshTicks")) == 0L) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19605_, regenDuration, regenAmplifier, true, false, true));
        }

        if (PraetyrState.isCamouflaged(player)) {
            // Once stamina hits zero, camouflage ends without an ambush window.
            if (profile.stamina <= 0) {
                endCamouflage(player, false, "We need to move. The camouflage is exhausted.");
            } else {
                // Example: a check interval of 20 and a drain of 2 costs 2 stamina per second.
                // Stamina floors at 0, so the next tick ends camouflage through the branch above.
                if (now % Math.max(1, ApexConfig.i("praetyr.camouflageStaminaCheckTicks")) == 0L) {
                    profile.stamina = Math.max(0,
                            profile.stamina - Math.max(0, ApexConfig.i("praetyr.camouflageStaminaDrain")));
                }
                // The 12-tick effects are reapplied every 5 ticks, or at once if either is
                // missing, so they never lapse while camouflaged. Their 12 ticks fall under the
                // 15-tick cutoff that endCamouflage uses when removing invisibility.
                if (now % 5L == 0L
                        || !player.m_21023_(MobEffects.f_19609_)
                        || !player.m_21023_(ModEffects.PRAETYR_CAMOUFLAGE.get())) {
                    player.m_7292_(new MobEffectInstance(
                            MobEffects.f_19609_, 12, 0, true, false, false));
                    player.m_7292_(new MobEffectInstance(
                            ModEffects.PRAETYR_CAMOUFLAGE.get(), 12, 0, true, false, false));
                }
                // A missing praetyr_last_sense_message key reads 0, so the first report comes as
                // soon as game time exceeds the cooldown.
                if (now - player.getPersistentData().m_128454_("praetyr_last_sense_message")
                        >= Math.max(1, ApexConfig.i("praetyr.senseMessageCooldownTicks"))) {
                    reportNearestLife(player, level, now);
                }
            }
        }

        if (now % 20L == 0L) {
            SymbioteTracker.get(level).persist(player);
        }
    }

    /**
     * Turning camouflage off by hand is the only path that asks for an ambush window. The
     * minimum-stamina threshold is read from config without clamping.
     */
    public static void toggleCamouflage(ServerPlayer player) {
        if (!isPraetyr(player)) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;

        if (PraetyrState.isCamouflaged(player)) {
            endCamouflage(player, true, "The hunt opens.");
        } else if (profile.stamina < ApexConfig.i("praetyr.camouflageMinimumStamina")) {
            ModNetwork.sendGuiMessage(player, "Not enough stamina to root into camouflage.");
        } else {
            // The effects are applied at once so the player is hidden before the next tick's
            // refresh.
            player.getPersistentData().m_128379_("praetyr_camouflage_active", true);
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19609_, 12, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(
                    ModEffects.PRAETYR_CAMOUFLAGE.get(), 12, 0, true, false, false));
            ModNetwork.sendGuiMessage(player, "Still. Listen. Everything nearby is moving.");
        }
    }

    /**
     * Invisibility is removed only with 15 ticks or less remaining, which matches the short
     * camouflage instances. A longer invisibility from another source is kept.
     */
    private static void endCamouflage(ServerPlayer player, boolean createAmbush, String message) {
        if (player == null) return;
        player.getPersistentData().m_128379_("praetyr_camouflage_active", false);
        player.m_21195_(ModEffects.PRAETYR_CAMOUFLAGE.get());
        MobEffectInstance invisibility = player.m_21124_(MobEffects.f_19609_);
        if (invisibility != null && invisibility.m_19557_() <= 15) {
            player.m_21195_(MobEffects.f_19609_);
        }
        long now = player.m_284548_().m_46467_();
        // The ambush opens only after the previous cooldown expires. Example: window 60, cooldown
        // 400, ended at tick 1000 gives an ambush until 1060 and no new one before 1400.
        if (createAmbush && now >= player.getPersistentData().m_128454_("praetyr_ambush_cooldown")) {
            player.getPersistentData().m_128356_("praetyr_ambush_until",
                    now + Math.max(1L, ApexConfig.l("praetyr.ambushWindowTicks")));
            player.getPersistentData().m_128356_("praetyr_ambush_cooldown",
                    now + Math.max(1L, ApexConfig.l("praetyr.ambushCooldownTicks")));
        }
        if (message != null && !message.isBlank()) {
            ModNetwork.sendGuiMessage(player, message);
        }
    }

    private static void ruinHunt(ServerPlayer player) {
        // Camouflage ends without an ambush, and both debuffs use the same configured duration.
        endCamouflage(player, false, "They found us. Hunt ruined.");
        player.m_7292_(new MobEffectInstance(MobEffects.f_19597_,
                Math.max(1, ApexConfig.i("praetyr.ruinedHuntDebuffTicks")), 0, false, true, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_19613_,
                Math.max(1, ApexConfig.i("praetyr.ruinedHuntDebuffTicks")), 0, false, true, true));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingHurtEvent event) {
        // Any positive damage to a camouflaged Praetyr host ruins the hunt. The attacker checks
        // below still run for the same event.
        if (event.getEntity() instanceof ServerPlayer target
                && isPraetyr(target)
                && PraetyrState.isCamouflaged(target)
                && event.getAmount() > 0.0F) {
            ruinHunt(target);
        }

        // Everything after this point applies only when the damage source's entity is a Praetyr
        // player.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer attacker)
                || !isPraetyr(attacker)) {
            return;
        }
        breakCamouflageForAggression(attacker);

        LivingEntity target = event.getEntity();

        SymbioteProfile profile = SymbioteTracker.get(attacker.m_284548_())
                .peek(attacker.m_20148_());
        // The toxin path also needs the hit's m_7640_ entity to be the attacker itself.
        boolean toxin = profile != null && profile.stage.isBonded()
                && profile.vaelToxinFocusEnabled
                && event.getSource().m_7640_() == attacker;
        if (toxin) {
            // Cut the hit's damage and extend any existing poison by 300 ticks.
            event.setAmount(event.getAmount() * 0.25F);
            MobEffectInstance old = target.m_21124_(MobEffects.f_19614_);
            int duration = old == null ? 0 : old.m_19557_();
            // Saturates instead of overflowing. Example: an existing 200 ticks becomes 500, and no
            // poison becomes 300.
            duration = duration > Integer.MAX_VALUE - 300 ? Integer.MAX_VALUE : duration + 300;
            // The old instance is removed first so the longer instance replaces it, and the new
            // one is attributed to the attacker.
            target.m_21195_(MobEffects.f_19614_);
            target.m_147207_(new MobEffectInstance(
                    MobEffects.f_19614_, duration, 0, false, true, true), attacker);
        }

        // Hits inside the ambush window also debuff and poison the target.
        long gameTime = attacker.m_284548_().m_46467_();
        // The comparison is inclusive of the ambush end tick, and a missing key reads 0, so
        // players who never ambushed get no debuff.
        if (gameTime <= attacker.getPersistentData().m_128454_("praetyr_ambush_until")) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_,
                    Math.max(1, ApexConfig.i("praetyr.ambushDebuffTicks")),
                    0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_,
                    Math.max(1, ApexConfig.i("praetyr.ambushDebuffTicks")),
                    0, false, true, true));
        }

        // Bare-handed direct hits deal at least the configured day/night damage.
        if (attacker.m_21205_().m_41619_()
                && event.getSource().m_7640_() == attacker) {
            // The unarmed amount is a floor: it raises weaker hits and never lowers stronger ones.
            boolean night = !attacker.m_284548_().m_46461_();
            float unarmedDamage = (float)(night
                    ? ApexConfig.d("praetyr.nightUnarmedDamage")
                    : ApexConfig.d("praetyr.dayUnarmedDamage"));
            event.setAmount(Math.max(event.getAmount(), unarmedDamage));
        }
    }

    /** Mutes a Praetyr host's own sounds while Living Armor is active. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void silenceHostSounds(PlayLevelSoundEvent.AtEntity event) {
        // Runs at HIGHEST priority so the cancel happens before other listeners see the sound.
        if (!(event.getEntity() instanceof ServerPlayer player) || !isPraetyr(player)) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile != null && profile.livingArmorActive) event.setCanceled(true);
    }

    /** Mutes block and player sounds within 2.5 blocks of an armored Praetyr host. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void silenceNearbyActionSounds(PlayLevelSoundEvent.AtPosition event) {
        // Only BLOCKS and PLAYERS sounds are checked, using a box of 2.5 blocks in each direction
        // around the sound. The first Praetyr host in range with active Living Armor cancels it.
        if (!(event.getLevel() instanceof ServerLevel level) || event.getPosition() == null) return;
        if (event.getSource() != SoundSource.BLOCKS
                && event.getSource() != SoundSource.PLAYERS) return;
        Vec3 point = event.getPosition();
        AABB zone = new AABB(point, point).m_82400_(2.5);
        for (ServerPlayer player : level.m_6443_(
                ServerPlayer.class, zone, PraetyrEvents::isPraetyr)) {
            SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
            if (profile != null && profile.livingArmorActive) {
                event.setCanceled(true);
                return;
            }
        }
    }

    private static void reportNearestLife(ServerPlayer player, ServerLevel level, long gameTime) {
        // The query box extends at least 1 block past the player's bounds, using the config sense
        // range. Its corners can reach entities farther away than the range itself.
        List<LivingEntity> life = level.m_6443_(LivingEntity.class,
                player.m_20191_().m_82400_(Math.max(1.0, ApexConfig.d("praetyr.senseRange"))),
                entity -> entity != player && entity.m_6084_());
        if (life.isEmpty()) return;
        LivingEntity nearest = life.stream()
                .min(Comparator.comparingDouble(player::m_20280_))
                .orElse(null);
        if (nearest == null) return;
        Vec3 delta = nearest.m_20182_().m_82546_(player.m_20182_());
        // The larger of the x and z offsets picks the direction word, with positive x as east and
        // positive z as south. Example: delta (3, 6, -10) reports north and above, about 12
        // blocks, since the square root of 145 rounds to 12.
        String horizontal = Math.abs(delta.f_82479_) > Math.abs(delta.f_82481_)
                ? (delta.f_82479_ > 0 ? "east" : "west")
                : (delta.f_82481_ > 0 ? "south" : "north");
        String vertical = delta.f_82480_ > 4.0 ? " and above"
                : delta.f_82480_ < -4.0 ? " and below" : "";
        int distance = (int)Math.round(Math.sqrt(player.m_20280_(nearest)));
        ModNetwork.sendGuiMessage(player, "Life " + horizontal + vertical
                + ", about " + distance + " blocks. "
                + life.size() + " signatures nearby.");
        // Storing the tick here starts the sense-message cooldown checked in onPlayerTick.
        player.getPersistentData().m_128356_("praetyr_last_sense_message", gameTime);
    }

    private static void removeModifiers(ServerPlayer player) {
        // Strip the legacy attribute modifiers and clamp health to the new maximum.
        var health = player.m_21051_(Attributes.f_22276_);
        if (health != null) health.m_22120_(HEALTH_UUID);
        var speed = player.m_21051_(Attributes.f_22279_);
        if (speed != null) speed.m_22120_(SPEED_UUID);
        // Health above the new maximum is cut down to it once the modifiers are gone.
        if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
    }

    /**
     * Shared teardown: removes the modifiers and the camouflage effect, and drops invisibility
     * only under the same 15-tick rule as endCamouflage.
     */
    public static void cleanup(ServerPlayer player) {
        if (player == null) return;
        removeModifiers(player);
        player.m_21195_(ModEffects.PRAETYR_CAMOUFLAGE.get());
        MobEffectInstance invisibility = player.m_21124_(MobEffects.f_19609_);
        if (invisibility != null && invisibility.m_19557_() <= 15) {
            player.m_21195_(MobEffects.f_19609_);
        }
    }
}
