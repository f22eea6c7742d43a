/*
 * Runs the server-side behaviour of the LUXUMBRA symbiote variant: Forge event handlers for player
 * ticks, kills, finished food, right-clicked items and three damage passes, plus public activate
 * methods that other code calls to trigger abilities. Almost all per-player state sits in the
 * player's persistent data tag under the string keys declared below, as absolute level-tick
 * deadlines and cooldowns that each handler compares against the current tick. Two static
 * in-memory maps hold the Ender Echo movement trails and the Coronal Cocoon shields, and the
 * per-player tick advances both. Each activation checks the variant, the bond stage, suppression,
 * cooldown and stamina in turn, then writes deadlines, persists the profile and syncs it to the
 * client. The end-phase player tick then plays out the pending effects.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.expansion.ExpansionContent;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.entity.LuxumbraHardLightProjectile;
import com.obdenix.symbiotesunleashed.symbiote.entity.LuxumbraLanceProjectile;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbioteHostMind;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static state and methods; the private constructor keeps it from being instantiated.
 * The *_UNTIL and *_COOLDOWN keys store absolute level ticks: an effect counts as active while the
 * current tick is below the stored value, and a cooldown has ended once the current tick reaches
 * it.
 */
public final class LuxumbraEvents {
    /**
     * Need timestamps: each stores the last level tick at which the need was met, and
     * processDeprivation compares the elapsed ticks against a configured number of DAY units.
     */
    public static final String LAST_SUNLIGHT = "luxumbra_last_sunlight";
    public static final String LAST_NIGHT = "luxumbra_last_night";
    public static final String LAST_KILL = "luxumbra_last_kill";
    public static final String LAST_RAW_MEAT = "luxumbra_last_raw_meat";
    public static final String LAST_SUGAR = "luxumbra_last_sugar";
    /**
     * Blackout state: the cooldown deadline gates reactivation, and BLACKOUT_UNTIL drives bit 0x80
     * of the tendril mood in syncEclipseOrbitVisualState.
     */
    public static final String BLACKOUT_COOLDOWN = "luxumbra_blackout_cooldown";
    public static final String BLACKOUT_UNTIL = "luxumbra_blackout_until";
    public static final String SEAR_COOLDOWN = "luxumbra_sear_cooldown";
    public static final String HARD_LIGHT_COOLDOWN = "luxumbra_hard_light_cooldown";
    public static final String URU_HARVEST_COOLDOWN = "luxumbra_uru_harvest_cooldown";
    public static final String LANCE_FIRE_MODE = "luxumbra_lance_fire_mode";
    /**
     * Combined with the mantle slot number (negative slots clamp to 0), this key stores each
     * slot's regrow deadline, so every tendril slot regrows on its own.
     */
    public static final String LANCE_REGROW_UNTIL_PREFIX = "luxumbra_lance_regrow_until_";
    public static final String LAST_TAX_WARNING = "luxumbra_last_tax_warning";
    public static final String DISRUPTED_UNTIL = "luxumbra_disrupted_until";
    /**
     * Boolean flag set by markTaxDue and removed by clearTax; processTax only warns while it is
     * present.
     */
    public static final String TAX_DUE = "luxumbra_tax_due";
    /**
     * Round-robin position for single-lance mode, shared by the lance volley and the Void Swarm,
     * so both advance the same sequence.
     */
    private static final String LANCE_SINGLE_CURSOR = "luxumbra_lance_single_cursor";
    /**
     * Tick at which an aimed volley fires; tickLanceVolleyAndRegrowth removes it when it fires,
     * and while it is in the future it blocks a second activation.
     */
    private static final String LANCE_VOLLEY_PENDING_TICK = "luxumbra_lance_volley_pending_tick";
    /**
     * A fired or swarm-held tip stays unavailable for this many ticks. The fire message hardcodes
     * "20 seconds", so changing this value needs the text changed as well.
     */
    public static final int LANCE_REGROW_TICKS = 400;
    /**
     * Cache for hasUruWarmth: the tick of the last volume scan and its boolean result.
     */
    private static final String URU_WARMTH_SCAN_TICK = "luxumbra_uru_warmth_scan_tick";
    private static final String URU_WARMTH_SCAN_RESULT = "luxumbra_uru_warmth_scan_result";
    /**
     * UUID of the last living entity struck by a lance or rift, used as the Ender Pursuit
     * destination and marked each fourth tick by tickEnderPursuitMarker.
     */
    private static final String ENDER_PURSUIT_TARGET = "luxumbra_ender_pursuit_target";
    private static final String ENDER_PURSUIT_COOLDOWN = "luxumbra_ender_pursuit_cooldown";
    private static final String VOID_STEP_COOLDOWN = "luxumbra_void_step_cooldown";
    private static final String ENDER_ECHO_UNTIL = "luxumbra_ender_echo_until";
    /**
     * Trail of recent positions per player UUID for Ender Echo. It lives only in memory, not in
     * the tag, and tickEnderEcho removes the entry once the echo deadline passes.
     */
    private static final Map<UUID, ArrayDeque<Vec3>> ENDER_ECHO_PATHS = new HashMap<>();
    private static final String ENDER_ECHO_COOLDOWN = "luxumbra_ender_echo_cooldown";
    private static final String RIFT_LANCE_COOLDOWN = "luxumbra_rift_lance_cooldown";
    private static final String RIFT_LANCE_PENDING_TICK = "luxumbra_rift_lance_pending_tick";
    private static final String RIFT_VISUAL_UNTIL = "luxumbra_rift_visual_until";
    /**
     * The Rift Lance direction is frozen into these three doubles at activation, so the charge and
     * the shot use the aim from that moment, not the player's later view.
     */
    private static final String RIFT_DIR_X = "luxumbra_rift_dir_x";
    private static final String RIFT_DIR_Y = "luxumbra_rift_dir_y";
    private static final String RIFT_DIR_Z = "luxumbra_rift_dir_z";
    private static final String BLINK_COUNTER_UNTIL = "luxumbra_blink_counter_until";
    private static final String BLINK_COUNTER_COOLDOWN = "luxumbra_blink_counter_cooldown";

    private static final String VOID_SWARM_ACTIVE_UNTIL = "luxumbra_void_swarm_active_until";
    private static final String VOID_SWARM_COOLDOWN = "luxumbra_void_swarm_cooldown";
    /**
     * Hunt window for a released Void Swarm. The cooldown written at activation adds 120 ticks, so
     * a new swarm is possible 720 ticks after the last one started.
     */
    public static final int VOID_SWARM_HUNT_TICKS = 600;

    private static final String CROWN_UNTIL = "luxumbra_crown_until";
    /**
     * Short window after raising the Crown during which a shielded hit becomes a perfect parry
     * instead of a partial reduction.
     */
    private static final String CROWN_PARRY_UNTIL = "luxumbra_crown_parry_until";
    private static final String CROWN_COOLDOWN = "luxumbra_crown_cooldown";
    private static final String HYMN_UNTIL = "luxumbra_hymn_until";
    private static final String HYMN_COOLDOWN = "luxumbra_hymn_cooldown";
    /**
     * 0 selects the radiant flare and 1 the shadow flare. Sneaking with the ability toggles it,
     * and reads clamp it to that range.
     */
    private static final String DUAL_FLARE_MODE = "luxumbra_dual_flare_mode";
    private static final String DUAL_FLARE_COOLDOWN = "luxumbra_dual_flare_cooldown";
    private static final String FLARE_VISUAL_UNTIL = "luxumbra_flare_visual_until";
    private static final String WISP_UNTIL = "luxumbra_wisp_until";
    /**
     * Wisp destination and start point, plus the start tick; tickWillOWisp interpolates between
     * them.
     */
    private static final String WISP_X = "luxumbra_wisp_x";
    private static final String WISP_Y = "luxumbra_wisp_y";
    private static final String WISP_Z = "luxumbra_wisp_z";
    private static final String WISP_START_X = "luxumbra_wisp_start_x";
    private static final String WISP_START_Y = "luxumbra_wisp_start_y";
    private static final String WISP_START_Z = "luxumbra_wisp_start_z";
    private static final String WISP_STARTED = "luxumbra_wisp_started";
    private static final String WISP_COOLDOWN = "luxumbra_wisp_cooldown";
    private static final String COCOON_COOLDOWN = "luxumbra_cocoon_cooldown";
    /**
     * These two deadlines are written into the target entity's persistent data, not the caster's.
     * Every nearby Luxumbra tick reads the shadow one to keep clearing the mob's target.
     */
    private static final String SHADOW_ISOLATION_UNTIL = "luxumbra_shadow_isolation_until";
    private static final String RADIANT_MARK_UNTIL = "luxumbra_radiant_mark_until";
    /**
     * Active cocoon shields keyed by the protected entity's UUID, which need not be a player.
     * Entries are removed when they expire, when their health is used up, or when the entity is no
     * longer found alive.
     */
    private static final Map<UUID, CocoonState> CORONAL_COCOONS = new HashMap<>();

    /**
     * Length of one deprivation "day" in ticks; the configured day counts are multiplied by it.
     */
    private static final long DAY = 24000L;

    private LuxumbraEvents() {
    }

    /**
     * Gate used by every handler and activation: a null player or any other variant returns false.
     * This does not check the bond stage.
     */
    public static boolean isLuxumbra(ServerPlayer player) {
        return player != null && SymbioteVariant.forPlayer(player) == SymbioteVariant.LUXUMBRA;
    }

    /**
     * Runs once per player per tick in the END phase. It first advances all timed ability effects,
     * then applies cold, light, plant and breathing effects, and on every needsProcessTicks-th
     * tick evaluates the slower needs and saves and syncs the profile.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Events for START, client-side players and other variants are ignored. An unbonded or
        // untracked profile also stops the tick, so none of the timers below advance for such
        // players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !isLuxumbra(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }
        long now = level.m_46467_();
        // Missing need timestamps must be seeded before the checks below read them; otherwise a
        // fresh bond would count the whole level age as time without sunlight, kills, meat or
        // sugar.
        initializeNeeds(player, now);
        // The volley runs before the visual sync, so on the tick the pending volley fires, its aim
        // bit is already cleared from the tendril mood in the same tick.
        tickLanceVolleyAndRegrowth(player, level, profile, now);
        tickRiftLanceCharge(player, level, now);
        syncEclipseOrbitVisualState(player, level, now);
        tickEnderPursuitMarker(player, level, now);
        tickEnderEcho(player, level, now);
        tickBlinkCounterVisual(player, level, now);
        tickIcarrionHymn(player, level, profile, now);
        tickWillOWisp(player, level, now);
        // Cocoons are global, not tied to this player, so this pass walks the whole map, including
        // shields placed on other entities or owned by other casters.
        tickCoronalCocoons(level, now);
        tickShadowIsolationNear(player, level, now);

        // The cold and warmth results are computed once and reused for this tick's effect, stamina
        // and retraction decisions; hasUruWarmth is only consulted while cold.
        boolean cold = isCold(player, level);
        boolean uruWarmth = cold && hasUruWarmth(player, level);
        if (cold) {
            int coldDuration = Math.max(1, ApexConfig.i("luxumbra.coldEffectDurationTicks"));
            // The refresh interval is half the effect duration, capped at 5 and at least 1.
            // Example: a 40-tick duration refreshes every 5 ticks, and a 3-tick duration refreshes
            // every tick (3/2 = 1).
            int coldRefresh = Math.max(1, Math.min(5, coldDuration / 2));
            // Reapplies on the refresh interval, or at once if either cold effect is missing, so
            // the effects never lapse between refreshes.
            if (now % coldRefresh == 0L || !player.m_21023_(MobEffects.f_19597_) || !player.m_21023_(MobEffects.f_19613_)) {
                // Uru warmth lowers this first effect's amplifier from 1 to 0; the second effect
                // below is always applied at amplifier 0.
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19597_,
                        coldDuration,
                        uruWarmth ? 0 : 1,
                        false,
                        false,
                        true
                ));
                player.m_7292_(new MobEffectInstance(
                        MobEffects.f_19613_,
                        coldDuration,
                        0,
                        false,
                        false,
                        true
                ));
            }
            // Drains stamina on its own configured interval, at the smaller uru-warm rate when
            // warmth is present. Negative config values are treated as 0, and stamina floors at 0.
            if (now % Math.max(1, ApexConfig.i("luxumbra.coldStaminaDrainTicks")) == 0L) {
                profile.stamina = Math.max(0, profile.stamina - (uruWarmth
                        ? Math.max(0, ApexConfig.i("luxumbra.uruWarmStaminaDrain"))
                        : Math.max(0, ApexConfig.i("luxumbra.coldStaminaDrain"))));
            }
            // Uru warmth blocks the forced retraction entirely. The retraction also only fires
            // when something is actually on, so the message is not repeated every interval once
            // everything is already off and furled.
            if (!uruWarmth && now % Math.max(1, ApexConfig.i("luxumbra.coldUtilityCheckTicks")) == 0L
                    && (profile.passiveAttackEnabled || profile.helperEnabled || !profile.mantleFurled)) {
                profile.passiveAttackEnabled = false;
                profile.helperEnabled = false;
                profile.mantleFurled = true;
                TendrilMantle.clearPassiveDefensePrimaries(player, level);
                TendrilMantle.clearHelperPrimaries(player, level);
                TendrilMantle.dismiss(player, level);
                ModNetwork.sendGuiMessage(player, "Cold is locking our structure. Utility retracting.");
            }
        }
        // Sunlight only counts when both m_46461_ and m_45527_ at the player's block hold and the
        // player is not cold, so standing in the sun while frozen does not satisfy the need.
        if (level.m_46461_() && level.m_45527_(player.m_20183_()) && !cold) {
            player.getPersistentData().m_128356_(LAST_SUNLIGHT, now);
        }
        // The night need is met whenever m_46462_ holds, regardless of location or cold.
        if (level.m_46462_()) {
            player.getPersistentData().m_128356_(LAST_NIGHT, now);
        }
        // Plant growth pauses while cold and otherwise runs on its own configured interval.
        if (!cold && now % Math.max(1, ApexConfig.i("luxumbra.plantGrowthTicks")) == 0L) {
            stimulateNearbyPlants(player, level);
        }
        // While m_20072_ holds, the air value is set from m_6062_ every tick, and the effect is
        // reapplied for 60 ticks once it is missing or has 30 or fewer ticks left, so it never
        // expires between refreshes.
        if (player.m_20072_()) {
            player.m_20301_(player.m_6062_());
            MobEffectInstance breathing = player.m_21124_(MobEffects.f_19608_);
            if (breathing == null || breathing.m_19557_() <= 30) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 60, 0, false, false, false));
            }
        }

        // The slower needs run on every needsProcessTicks-th tick and are followed by one persist
        // and one sync. Any stamina or stress changes made on other ticks reach the client at the
        // next such interval or through an ability's own sync.
        if (now % Math.max(1, ApexConfig.i("luxumbra.needsProcessTicks")) == 0L) {
            processDeprivation(player, level, profile, now);
            processPossessiveness(player, level, profile, now);
            processAffection(player, level, profile, now);
            processTax(player, profile, now);
            SymbioteTracker.get(level).persist(player);
            ModNetwork.syncToPlayer(level, player);
        }
    }

    /**
     * Writes the current tick into each of the five need keys that is absent; keys that already
     * exist are left alone, so restarts do not reset progress.
     */
    private static void initializeNeeds(ServerPlayer player, long now) {
        CompoundTag tag = player.getPersistentData();
        if (!tag.m_128441_(LAST_SUNLIGHT)) {
            tag.m_128356_(LAST_SUNLIGHT, now);
        }
        if (!tag.m_128441_(LAST_NIGHT)) {
            tag.m_128356_(LAST_NIGHT, now);
        }
        if (!tag.m_128441_(LAST_KILL)) {
            tag.m_128356_(LAST_KILL, now);
        }
        if (!tag.m_128441_(LAST_RAW_MEAT)) {
            tag.m_128356_(LAST_RAW_MEAT, now);
        }
        if (!tag.m_128441_(LAST_SUGAR)) {
            tag.m_128356_(LAST_SUGAR, now);
        }
    }

    /**
     * Utility abilities are blocked when the player is cold without Uru warmth, or while
     * DISRUPTED_UNTIL (set by sonic damage) is still in the future.
     */
    private static boolean utilitySuppressed(ServerPlayer player, ServerLevel level) {
        return (isCold(player, level) && !hasUruWarmth(player, level))
                || player.getPersistentData().m_128454_(DISRUPTED_UNTIL) > level.m_46467_();
    }

    /**
     * Cold if any one of three tests holds: the biome temperature at the player's block is at or
     * below the configured threshold, the block at the player's feet is Blocks.f_152499_, or
     * m_146888_ exceeds the configured frozen-ticks threshold.
     */
    private static boolean isCold(ServerPlayer player, ServerLevel level) {
        float temperature = level.m_204166_(player.m_20183_()).m_203334_().m_47554_();
        return temperature <= (float) ApexConfig.d("luxumbra.coldTemperatureThreshold")
                || level.m_8055_(player.m_20183_()).m_60713_(Blocks.f_152499_)
                || player.m_146888_() > ApexConfig.i("luxumbra.frozenTicksThreshold");
    }

    /**
     * Looks for an URU_FLAME block in a box around the player, caching the boolean in the player's
     * tag so repeated calls within the cache window cost no block reads.
     */
    private static boolean hasUruWarmth(ServerPlayer player, ServerLevel level) {
        long now = level.m_46467_();
        CompoundTag tag = player.getPersistentData();
        // Cold status is consulted from multiple ticks/abilities. Do not scan the full Uru
        // volume every time while freezing; reuse the last bounded result for the configured number of ticks.
        long lastScan = tag.m_128454_(URU_WARMTH_SCAN_TICK);
        // The cache is used only if a result exists, the stored tick is not in the future (for
        // example after the level time was set back), and fewer than uruScanCacheTicks have
        // passed; otherwise the box is rescanned.
        if (tag.m_128441_(URU_WARMTH_SCAN_RESULT)
                && now >= lastScan
                && now - lastScan < Math.max(1, ApexConfig.i("luxumbra.uruScanCacheTicks"))) {
            return tag.m_128471_(URU_WARMTH_SCAN_RESULT);
        }

        BlockPos center = player.m_20183_();
        boolean found = false;
        // Scans (2·hr+1)² × (2·vr+1) positions. Example: hr = 4 and vr = 2 give 9 × 9 × 5 = 405
        // block reads. Negative config values clamp to 0, so a single block is still checked.
        int hr = Math.max(0, ApexConfig.i("luxumbra.uruHorizontalRange"));
        int vr = Math.max(0, ApexConfig.i("luxumbra.uruVerticalRange"));
        // The break only leaves the innermost loop; the !found checks on the two outer loops end
        // the rest of the scan.
        for (int dx = -hr; dx <= hr && !found; dx++) {
            for (int dy = -vr; dy <= vr && !found; dy++) {
                for (int dz = -hr; dz <= hr; dz++) {
                    if (level.m_8055_(center.m_7918_(dx, dy, dz)).m_60713_(LuxumbraContent.URU_FLAME.get())) {
                        found = true;
                        break;
                    }
                }
            }
        }
        tag.m_128356_(URU_WARMTH_SCAN_TICK, now);
        tag.m_128379_(URU_WARMTH_SCAN_RESULT, found);
        return found;
    }

    /**
     * Each need whose last timestamp is more than its configured number of days old adds weighted
     * pressure, and any pressure then adds stress and drains hunger. With a configured 0 days, any
     * tick after the stamp counts as deprived.
     */
    private static void processDeprivation(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        CompoundTag tag = player.getPersistentData();
        boolean noSun = now - tag.m_128454_(LAST_SUNLIGHT) > DAY * Math.max(0, ApexConfig.i("luxumbra.noSunDays"));
        boolean noNight = now - tag.m_128454_(LAST_NIGHT) > DAY * Math.max(0, ApexConfig.i("luxumbra.noNightDays"));
        boolean noKill = now - tag.m_128454_(LAST_KILL) > DAY * Math.max(0, ApexConfig.i("luxumbra.noKillDays"));
        boolean noMeat = now - tag.m_128454_(LAST_RAW_MEAT) > DAY * Math.max(0, ApexConfig.i("luxumbra.noMeatDays"));
        boolean noSugar = now - tag.m_128454_(LAST_SUGAR) > DAY * Math.max(0, ApexConfig.i("luxumbra.noSugarDays"));
        // Weights are sun 3, night 2, kill 4, meat 2, sugar 2, for a maximum of 13. Example: no
        // sun and no kill give 7, so stress rises by min(cap, 7) and hunger falls by min(cap,
        // max(1, 7/3 = 2)) = 2.
        int pressure = (noSun ? 3 : 0) + (noNight ? 2 : 0) + (noKill ? 4 : 0)
                + (noMeat ? 2 : 0) + (noSugar ? 2 : 0);
        if (pressure <= 0) {
            return;
        }
        // Both effects are clamped by their configured caps; the hunger drain is at least 1
        // whenever there is pressure, unless the cap itself is 0.
        profile.addStress(Math.min(Math.max(0, ApexConfig.i("luxumbra.maxDeprivationStress")), pressure));
        profile.addHunger(-Math.min(Math.max(0, ApexConfig.i("luxumbra.maxDeprivationHungerDrain")),
                Math.max(1, pressure / 3)));
        // Only a sun deficit applies this effect, for the configured number of ticks at amplifier
        // 0.
        if (noSun) {
            player.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_,
                    Math.max(1, ApexConfig.i("luxumbra.deprivationSlowTicks")),
                    0,
                    false,
                    true,
                    true
            ));
        }
        // Pain needs a kill or sun deficit, trust below the threshold and a random roll under the
        // configured chance. The message names the kill deficit when both apply.
        if ((noKill || noSun)
                && profile.trust < ApexConfig.i("luxumbra.deprivationTrustThreshold")
                && player.m_217043_().m_188501_() < ApexConfig.d("luxumbra.deprivationPainChance")) {
            player.m_6469_(
                    level.m_269111_().m_269264_(),
                    (float) ApexConfig.d("luxumbra.deprivationPainDamage")
            );
            ModNetwork.sendGuiMessage(
                    player,
                    noKill
                            ? "Days without a kill. You knew this would happen."
                            : "No sun. No cycle. We are becoming unreasonable."
            );
        }
    }

    /**
     * Reacts to living, unclaimed SymbioteMassEntity instances (those not marked as a former
     * player drop) within the configured range. Any such mass raises stress; at low trust, a
     * random roll can also seize the body and walk it away from the nearest one.
     */
    private static void processPossessiveness(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        List<SymbioteMassEntity> unbound = level.m_6443_(SymbioteMassEntity.class,
                player.m_20191_().m_82400_(Math.max(1.0, ApexConfig.d("luxumbra.possessiveRange"))),
                mass -> mass.m_6084_() && !mass.isFormerPlayerDrop());
        if (unbound.isEmpty()) {
            return;
        }
        // Sorts by squared distance from the player so index 0 is the closest mass; only that one
        // sets the retreat direction.
        unbound.sort(Comparator.comparingDouble(player::m_20280_));
        SymbioteMassEntity nearest = unbound.get(0);
        profile.addStress(profile.trust < ApexConfig.i("luxumbra.possessiveStressTrustThreshold")
                ? Math.max(0, ApexConfig.i("luxumbra.possessiveLowTrustStress"))
                : Math.max(0, ApexConfig.i("luxumbra.possessiveHighTrustStress")));
        // The seizure is skipped while WalkSeizure already reports itself active for this player,
        // so a running walk is never restarted.
        if (profile.trust < ApexConfig.i("luxumbra.possessiveControlTrustThreshold")
                && !WalkSeizure.isActive(player.m_20148_())
                && player.m_217043_().m_188501_() < ApexConfig.d("luxumbra.possessiveControlChance")) {
            // Retreats straight away from the mass. When both stand on the same point, the
            // direction defaults to +X, and the distance is at least 0.5 blocks.
            Vec3 away = player.m_20182_().m_82546_(nearest.m_20182_());
            if (away.m_82556_() < 0.01) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            Vec3 destination = player.m_20182_().m_82549_(away.m_82541_()
                    .m_82490_(Math.max(0.5, ApexConfig.d("luxumbra.possessiveRetreatDistance"))));
            profile.bodySeized = true;
            WalkSeizure.start(player, level, profile, BlockPos.m_274446_(destination), true);
            ModNetwork.sendGuiMessage(player, "That one is too close. We are leaving.");
        }
    }

    /**
     * Raises trust near owned pets or other players for which m_7307_ holds, and lowers it when
     * the player holds an unwilling mob on a lead.
     */
    private static void processAffection(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // This only runs when the tick is also a multiple of affectionCheckTicks, so together with
        // the caller's interval it fires at their common multiples. Example: intervals of 20 and
        // 30 run it every 60 ticks.
        if (now % Math.max(1, ApexConfig.i("luxumbra.affectionCheckTicks")) != 0L) {
            return;
        }
        // A pet counts only when its m_21805_ value equals this player's UUID. Other players are
        // only searched when no such pet was found.
        boolean lovedNearby = !level.m_6443_(
                TamableAnimal.class,
                player.m_20191_().m_82400_(Math.max(1.0, ApexConfig.d("luxumbra.affectionRange"))),
                pet -> pet.m_6084_() && player.m_20148_().equals(pet.m_21805_())
        ).isEmpty();
        if (!lovedNearby) {
            lovedNearby = !level.m_6443_(
                    ServerPlayer.class,
                    player.m_20191_().m_82400_(Math.max(1.0, ApexConfig.d("luxumbra.affectionRange"))),
                    other -> other != player && other.m_6084_() && player.m_7307_(other)
            ).isEmpty();
        }
        // Trust rises by 1 per check, capped at 100, and the message shows on about one check in
        // four (a random int below 4 equal to 0).
        if (lovedNearby) {
            profile.trust = Math.min(100, profile.trust + 1);
            if (player.m_217043_().m_188503_(4) == 0) {
                ModNetwork.sendGuiMessage(player, "Keep them close. Not everything near us needs to become prey.");
            }
        }
        // Counts mobs for which m_21523_ holds and m_21524_ is this player, excluding the player's
        // own tamable pets. One or more such mobs costs 2 trust (floored at 0) and 5 stress per
        // check.
        boolean unwillingLeash = !level.m_6443_(
                Mob.class,
                player.m_20191_().m_82400_(Math.max(1.0, ApexConfig.d("luxumbra.unwillingLeashRange"))),
                mob -> mob.m_6084_() && mob.m_21523_()
                        && mob.m_21524_() == player
                        && !(mob instanceof TamableAnimal pet && player.m_20148_().equals(pet.m_21805_()))
        ).isEmpty();
        if (unwillingLeash) {
            profile.trust = Math.max(0, profile.trust - 2);
            profile.addStress(5);
            ModNetwork.sendGuiMessage(player, "If it did not choose the cage, open it.");
        }
    }

    /**
     * While a tax is due, warns at most once per taxWarningTicks and adds stress at low trust.
     * Because clearTax also removes LAST_TAX_WARNING, the first warning after a new markTaxDue is
     * not held back.
     */
    private static void processTax(ServerPlayer player, SymbioteProfile profile, long now) {
        if (!player.getPersistentData().m_128471_(TAX_DUE)) {
            return;
        }
        long last = player.getPersistentData().m_128454_(LAST_TAX_WARNING);
        // Also returns if the stored warning tick lies in the future, since the difference is then
        // negative.
        if (now - last < Math.max(1, ApexConfig.i("luxumbra.taxWarningTicks"))) {
            return;
        }
        player.getPersistentData().m_128356_(LAST_TAX_WARNING, now);
        ModNetwork.sendGuiMessage(player, "We were separated. A tax is due: sugar, raw meat, or a little pain.");
        if (profile.trust < ApexConfig.i("luxumbra.taxTrustThreshold")) {
            profile.addStress(3);
        }
    }

    /**
     * Credits a kill to the Luxumbra player returned by the damage source's m_7639_. The kill
     * timestamp and the tax clearing apply even without a tracked profile.
     */
    @SubscribeEvent
    public static void onKill(LivingDeathEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !isLuxumbra(player)) {
            return;
        }
        // The timestamp resets the no-kill deprivation clock, and the profile changes below reward
        // the kill with hunger and lower stress.
        player.getPersistentData().m_128356_(LAST_KILL, player.m_284548_().m_46467_());
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile != null) {
            profile.addHunger(ApexConfig.i("luxumbra.killHungerGain"));
            profile.setStress(Math.max(0, profile.stress - ApexConfig.i("luxumbra.killStressReduction")));
            SymbioteTracker.get(player.m_284548_()).persist(player);
        }
        // A kill pays any outstanding separation tax.
        clearTax(player);
    }

    /**
     * Fires when an item use finishes. Raw meat resets the meat clock and pays the tax; sweets go
     * through satisfySugar. An item that is in both lists triggers both.
     */
    @SubscribeEvent
    public static void onFoodFinished(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isLuxumbra(player)) {
            return;
        }
        ItemStack stack = event.getItem();
        long now = player.m_284548_().m_46467_();
        if (isRawMeat(stack)) {
            player.getPersistentData().m_128356_(LAST_RAW_MEAT, now);
            clearTax(player);
        }
        if (isSweet(stack)) {
            satisfySugar(player, now);
        }
    }

    /**
     * Lets the Luxumbra host consume one specific item instantly on right-click, without the
     * normal use action.
     */
    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isLuxumbra(player)) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!stack.m_150930_(Items.f_42501_)) {
            return;
        }
        // Consumes one item unless the player's abilities flag f_35937_ is set.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        satisfySugar(player, player.m_284548_().m_46467_());
        // Cancelling with SUCCESS stops the default item use while still reporting the interaction
        // as handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * The sugar payoff: it resets the sugar clock, lowers stress, raises trust (capped at 100),
     * ends any body seizure, clears SymbioteHostMind state and any tax, and sends the message. The
     * profile part is skipped when there is no profile.
     */
    private static void satisfySugar(ServerPlayer player, long now) {
        player.getPersistentData().m_128356_(LAST_SUGAR, now);
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile != null) {
            profile.setStress(Math.max(0, profile.stress - ApexConfig.i("luxumbra.sugarStressReduction")));
            profile.trust = Math.min(100, profile.trust + ApexConfig.i("luxumbra.sugarTrustGain"));
            profile.bodySeized = false;
            SymbioteTracker.get(player.m_284548_()).persist(player);
        }
        // The seizure flag alone does not stop an ongoing walk, so an active WalkSeizure is also
        // aborted with its own reason key.
        if (profile != null && WalkSeizure.isActive(player.m_20148_())) {
            WalkSeizure.abort(player, player.m_284548_(), profile, "luxumbra_sugar");
        }
        SymbioteHostMind.clear(player.m_20148_());
        clearTax(player);
        ModNetwork.sendGuiMessage(player, "Sugar. Acceptable. The hunt can wait.");
    }

    /**
     * Seven items count as raw meat; eating any of them resets LAST_RAW_MEAT and clears the tax.
     */
    private static boolean isRawMeat(ItemStack stack) {
        return stack.m_150930_(Items.f_42579_)
                || stack.m_150930_(Items.f_42485_)
                || stack.m_150930_(Items.f_42581_)
                || stack.m_150930_(Items.f_42658_)
                || stack.m_150930_(Items.f_42697_)
                || stack.m_150930_(Items.f_42526_)
                || stack.m_150930_(Items.f_42527_);
    }

    /**
     * Five items count as sweet and route through satisfySugar when eaten.
     */
    private static boolean isSweet(ItemStack stack) {
        return stack.m_150930_(Items.f_42572_)
                || stack.m_150930_(Items.f_42687_)
                || stack.m_150930_(Items.f_42787_)
                || stack.m_150930_(Items.f_42780_)
                || stack.m_150930_(Items.f_151079_);
    }

    /**
     * Runs at HIGHEST priority, so cocoon absorption and Crown shielding happen before the other
     * handlers, including the LOWEST pass below, see the amount. It handles every living victim,
     * not only Luxumbra players.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLuxumbraDefense(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();

        // A stale cocoon (expired or at 0 health) is removed here without absorbing anything. A
        // live one absorbs the incoming amount from its own health pool.
        CocoonState cocoon = CORONAL_COCOONS.get(victim.m_20148_());
        if (cocoon != null) {
            if (cocoon.until <= now || cocoon.health <= 0.0F) {
                CORONAL_COCOONS.remove(victim.m_20148_());
            } else {
                float incoming = Math.max(0.0F, event.getAmount());
                // Example with a 40-health cocoon: a 15-damage hit leaves 25 shield and 0 damage.
                // A later 30-damage hit overflows by 5, breaks the cocoon, and lets 5 × 0.35 =
                // 1.75 damage through.
                if (incoming <= cocoon.health) {
                    cocoon.health -= incoming;
                    event.setAmount(0.0F);
                } else {
                    float overflow = incoming - cocoon.health;
                    cocoon.health = 0.0F;
                    CORONAL_COCOONS.remove(victim.m_20148_());
                    event.setAmount(overflow * 0.35F);
                    level.m_8767_(ParticleTypes.f_123789_, victim.m_20185_(), victim.m_20186_() + victim.m_20206_() * 0.5, victim.m_20189_(), 36, 0.45, 0.7, 0.45, 0.04);
                }
            }
        }

        // A Luxumbra victim with an active Crown shields itself. Otherwise the code looks for a
        // nearby Crown bearer who stands between the victim and the attacker.
        ServerPlayer crown = null;
        if (victim instanceof ServerPlayer sp && isLuxumbra(sp)
                && sp.getPersistentData().m_128454_(CROWN_UNTIL) > now) {
            crown = sp;
        }
        if (crown == null) {
            // The first Crown bearer in the level's player list that passes every test is chosen;
            // a hit without a living attacker from m_7639_ is never shielded for someone else.
            for (ServerPlayer candidate : level.m_6907_()) {
                if (!isLuxumbra(candidate) || candidate.getPersistentData().m_128454_(CROWN_UNTIL) <= now) {
                    continue;
                }
                // Compares squared distance, so the bearer must be within 5 blocks of the victim.
                if (candidate.m_20280_(victim) > 25.0) {
                    continue;
                }
                if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
                    continue;
                }
                // Flattens the bearer's m_20154_ vector to the horizontal plane. A vector pointing
                // straight up or down has no horizontal part, and such a bearer is skipped.
                Vec3 front = candidate.m_20154_();
                front = new Vec3(front.f_82479_, 0.0, front.f_82481_);
                if (front.m_82556_() < 0.00001) {
                    continue;
                }
                front = front.m_82541_();
                double victimSide = victim.m_20182_().m_82546_(candidate.m_20182_()).m_82526_(front);
                double attackerSide = attacker.m_20182_().m_82546_(candidate.m_20182_()).m_82526_(front);
                // The victim must lie behind or only slightly ahead of the bearer (dot below 0.35)
                // and the attacker in front (above 0.15). Example: a bearer at the origin facing
                // +Z, the victim at z = −2 and the attacker at z = 5 give −2 and 5, so the bearer
                // shields.
                if (victimSide < 0.35 && attackerSide > 0.15) {
                    crown = candidate;
                    break;
                }
            }
        }
        if (crown == null) {
            return;
        }

        // A hit during the 6-tick parry window after raising the Crown is fully negated. A later
        // hit is only scaled down.
        boolean perfect = crown.getPersistentData().m_128454_(CROWN_PARRY_UNTIL) > now;
        if (perfect) {
            event.setAmount(0.0F);
            if (event.getSource().m_7640_() instanceof Projectile projectile) {
                Vec3 motion = projectile.m_20184_();
                if (motion.m_82556_() > 0.000001) {
                    // Reverses a moving projectile at 1.45 times its speed and hands ownership to
                    // the Crown bearer through m_5602_. A projectile that is almost still keeps
                    // its motion but still changes owner.
                    projectile.m_20256_(motion.m_82490_(-1.45));
                }
                projectile.m_5602_(crown);
            }
            if (event.getSource().m_7639_() instanceof LivingEntity attacker) {
                attacker.m_147240_(1.15, crown.m_20185_() - attacker.m_20185_(), crown.m_20189_() - attacker.m_20189_());
            }
            level.m_5594_(null, crown.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 1.45F);
        } else {
            // After the parry window, the bearer takes 24% of the hit when the victim is the
            // bearer itself, and a shielded ally takes 18%. Example: 10 damage becomes 2.4 or 1.8.
            event.setAmount(event.getAmount() * (victim == crown ? 0.24F : 0.18F));
        }
    }

    /**
     * Runs at LOWEST priority, after the cocoon and Crown reductions and after the outgoing echo
     * handler. It applies damage-type multipliers, then a possible Blink Counter dodge, then the
     * emergency retreat check on the final amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !isLuxumbra(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }
        // The damage kind is guessed by substrings of the lowercased string from m_19385_, with an
        // empty string when it is null. Any id containing "sound", "sonic" and the others listed
        // counts.
        String id = event.getSource().m_19385_() == null
                ? ""
                : event.getSource().m_19385_().toLowerCase();
        boolean sonic = id.contains("sonic")
                || id.contains("shriek")
                || id.contains("sound")
                || id.contains("vibration")
                || id.contains("microwave");
        // Fire is detected by the damage-type tag, unlike the sonic and explosion checks, which
        // use the id text.
        boolean fire = event.getSource().m_269533_(DamageTypeTags.f_268745_);
        boolean explosion = id.contains("explosion") || id.contains("blast");

        if (fire) {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("luxumbra.fireDamageMultiplier"));
        }
        // The explosion multiplier only applies while m_20072_ holds for the player.
        if (explosion && player.m_20072_()) {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("luxumbra.waterExplosionDamageMultiplier"));
        }
        // Sonic damage also disrupts the player, which blocks utility through utilitySuppressed
        // until DISRUPTED_UNTIL, and forces the same retraction as the cold lockout.
        if (sonic) {
            event.setAmount(event.getAmount() * (float) ApexConfig.d("luxumbra.sonicDamageMultiplier"));
            player.getPersistentData().m_128356_(
                    DISRUPTED_UNTIL,
                    level.m_46467_() + Math.max(1, ApexConfig.i("luxumbra.disruptedTicks"))
            );
            profile.passiveAttackEnabled = false;
            profile.helperEnabled = false;
            profile.mantleFurled = true;
            TendrilMantle.clearPassiveDefensePrimaries(player, level);
            TendrilMantle.clearHelperPrimaries(player, level);
            TendrilMantle.dismiss(player, level);
            profile.addStress(ApexConfig.i("luxumbra.sonicStress"));
            ModNetwork.sendGuiMessage(player, "The frequency fractures our structure. Utility offline.");
        }

        long now = level.m_46467_();
        // An armed Blink Counter reacts only to a hit that still has a positive amount after the
        // multipliers above, so a hit fully absorbed by a cocoon or parry does not use it up.
        if (player.getPersistentData().m_128454_(BLINK_COUNTER_UNTIL) > now && event.getAmount() > 0.0F) {
            Vec3 look = player.m_20154_();
            // Rotating the m_20154_ vector by 90 degrees in the horizontal plane gives a sideways
            // direction; a random sign picks the side. A vertical vector falls back to +X.
            Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
            if (side.m_82556_() < 0.01) {
                side = new Vec3(1.0, 0.0, 0.0);
            }
            if (player.m_217043_().m_188499_()) {
                side = side.m_82490_(-1.0);
            }
            // Aims 4.5 blocks sideways. When findSafeBlink finds no spot, the counter stays armed
            // and the hit continues to the emergency check.
            Vec3 destination = findSafeBlink(player, player.m_20182_().m_82549_(side.m_82541_().m_82490_(4.5)));
            if (destination != null) {
                Vec3 old = player.m_20182_();
                spawnVoidSilhouette(level, old, player.m_20206_(), true);
                spawnCurvedVoidTrail(level, old.m_82520_(0, 1.0, 0), destination.m_82520_(0, 1.0, 0), 12, 0.18);
                player.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
                spawnVoidSilhouette(level, destination, player.m_20206_(), false);
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.8F, 1.15F);
                // A successful blink uses up the counter, negates this hit and returns, so the
                // emergency retreat cannot start on the same hit.
                player.getPersistentData().m_128473_(BLINK_COUNTER_UNTIL);
                event.setAmount(0.0F);
                ModNetwork.sendGuiMessageRaw(player, "Blink Counter.");
                return;
            }
        }

        // Fires when the hit would leave health at or below the larger of a fixed floor and a
        // fraction of maximum health. Example: max 20, ratio 0.25 and floor 4 give a threshold of
        // 5, so 8 health taking 4 triggers it. The damage itself is not changed.
        if (player.m_21223_() - event.getAmount() <= Math.max(
                (float) ApexConfig.d("luxumbra.emergencyMinHealth"),
                player.m_21233_() * (float) ApexConfig.d("luxumbra.emergencyHealthRatio")
        )) {
            // Flees away from the living attacker, or backwards along m_20154_ when there is none;
            // the fallback and minimum distance match the possessiveness retreat.
            LivingEntity attacker = event.getSource().m_7639_() instanceof LivingEntity living ? living : null;
            Vec3 away = attacker == null
                    ? player.m_20154_().m_82490_(-1.0)
                    : player.m_20182_().m_82546_(attacker.m_20182_());
            if (away.m_82556_() < 0.01) {
                away = new Vec3(1.0, 0.0, 0.0);
            }
            Vec3 destination = player.m_20182_().m_82549_(away.m_82541_()
                    .m_82490_(Math.max(0.5, ApexConfig.d("luxumbra.emergencyRetreatDistance"))));
            profile.bodySeized = true;
            WalkSeizure.start(player, level, profile, BlockPos.m_274446_(destination), true);
            ModNetwork.sendGuiMessage(player, "No. We survive this. Move.");
        }
    }

    /**
     * Starts an aimed lance volley: it checks that at least one tendril tip in the selected bank
     * is ready, charges stamina, and schedules the shot. The projectiles are spawned later by
     * tickLanceVolleyAndRegrowth, which calls fireLanceVolley.
     */
    public static void activateLanceVolley(ServerPlayer player) {
        if (!isLuxumbra(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }
        long now = level.m_46467_();
        if (utilitySuppressed(player, level)) {
            ModNetwork.sendGuiMessage(player, "Too cold or disrupted. The lance tissue will not stabilize.");
            return;
        }
        long pending = player.getPersistentData().m_128454_(LANCE_VOLLEY_PENDING_TICK);
        if (pending > now) {
            ModNetwork.sendGuiMessage(player, "The tendril lances are already taking aim.");
            return;
        }

        int cost = Math.max(0, ApexConfig.i("luxumbra.lanceVolleyStamina"));
        if (profile.stamina < cost) {
            ModNetwork.sendGuiMessage(player, "Not enough stamina to launch the tendril lances.");
            return;
        }

        // Ready the primary mantle arms; their endpoints become the lance origins.
        int eclipsePrimaryCount = TendrilMantle.primaryArmCount(player);
        // Arms are prepared before searching so tendrils exist to fire from. The returned list is
        // kept only to measure how freshly they were deployed.
        List<TendrilFxEntity> primaries = TendrilMantle.prepareAbilityPrimaryArms(
                player,
                level,
                eclipsePrimaryCount,
                480
        );

        // Minimum age 0 here, so tendrils spawned this tick count for the readiness check, while
        // the actual shot requires an age of 4.
        List<TendrilFxEntity> manifested = findLanceTendrils(player, level, 0);
        if (manifested.isEmpty()) {
            ModNetwork.sendGuiMessage(player, "No living tendril can form a lance right now.");
            return;
        }

        // The bank filter here mirrors fireLanceVolley's, so stamina is only charged when the
        // later shot has at least one candidate at this moment.
        int fireMode = Math.max(0, Math.min(3, player.getPersistentData().m_128451_(LANCE_FIRE_MODE)));
        float fireYaw = (float) Math.toRadians(player.m_146908_());
        Vec3 fireRight = new Vec3(Math.cos(fireYaw), 0.0, Math.sin(fireYaw));
        boolean anyReady = false;
        for (TendrilFxEntity arm : manifested) {
            if (lanceRegrowUntil(player, arm.getMantleSlot()) > now) {
                continue;
            }
            Vec3 origin = arm.currentServerEndpoint();
            if (!finite(origin)) {
                continue;
            }
            // The side value is the dot of the tip's offset from the player with the horizontal
            // vector (cos a, 0, sin a) built from m_146908_ in degrees. Mode 1 keeps only values
            // below −0.02 and mode 2 only values above 0.02, so tips within 0.02 of the centre
            // plane belong to neither bank.
            double side = origin.m_82546_(player.m_20182_()).m_82526_(fireRight);
            if ((fireMode == 1 && side >= -0.02) || (fireMode == 2 && side <= 0.02)) {
                continue;
            }
            anyReady = true;
            break;
        }
        if (!anyReady) {
            ModNetwork.sendGuiMessage(player, "The selected lance bank is still regrowing.");
            return;
        }

        // The stamina check above only refuses early with a message; trySpendStamina is what
        // actually deducts it.
        if (!profile.trySpendStamina(cost)) {
            return;
        }
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);

        // Any primary arm younger than 16 ticks means the mantle is still unfolding, so the aim
        // delay doubles from 8 to 16 ticks.
        boolean deploying = primaries.stream().anyMatch(arm -> arm.f_19797_ < 16);
        int aimTicks = deploying ? 16 : 8;
        player.getPersistentData().m_128356_(LANCE_VOLLEY_PENDING_TICK, now + aimTicks);
        ModNetwork.sendGuiMessage(player, deploying ? "Tendril lances forming." : "Eclipse orbit converging.");
    }

    /**
     * Fires a pending volley once its tick is reached; a missing key (read as 0) or a future tick
     * does nothing.
     */
    private static void tickLanceVolleyAndRegrowth(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        CompoundTag data = player.getPersistentData();
        long pending = data.m_128454_(LANCE_VOLLEY_PENDING_TICK);
        if (pending <= 0L || now < pending) {
            return;
        }
        // The pending key is cleared before the suppression check, so a volley that collapses from
        // cold or disruption is lost and its stamina is not refunded.
        data.m_128473_(LANCE_VOLLEY_PENDING_TICK);
        if (utilitySuppressed(player, level)) {
            ModNetwork.sendGuiMessage(player, "The forming lances collapsed before they could fire.");
            return;
        }
        fireLanceVolley(player, level, profile, now);
    }

    /**
     * Copies which Luxumbra effects are active into flag bits of every owned tendril's mantle
     * mood, so tendril visuals can reflect the abilities. Bits outside the cleared mask are kept
     * as they are.
     */
    private static void syncEclipseOrbitVisualState(ServerPlayer player, ServerLevel level, long now) {
        boolean blackout = now < player.getPersistentData().m_128454_(BLACKOUT_UNTIL);
        boolean volleyAim = player.getPersistentData().m_128454_(LANCE_VOLLEY_PENDING_TICK) > now;
        boolean crown = now < player.getPersistentData().m_128454_(CROWN_UNTIL);
        boolean hymn = now < player.getPersistentData().m_128454_(HYMN_UNTIL);
        boolean cocoon = CORONAL_COCOONS.containsKey(player.m_20148_());
        boolean echo = now < player.getPersistentData().m_128454_(ENDER_ECHO_UNTIL);
        boolean rift = now < player.getPersistentData().m_128454_(RIFT_VISUAL_UNTIL);
        boolean blink = now < player.getPersistentData().m_128454_(BLINK_COUNTER_UNTIL);
        boolean flare = now < player.getPersistentData().m_128454_(FLARE_VISUAL_UNTIL);
        boolean wisp = now < player.getPersistentData().m_128454_(WISP_UNTIL);
        // The ability visual flags occupy bits 7 through 16 of the mantle mood.
        int clearMask = ~(0x80
                | 0x100
                | 0x200
                | 0x400
                | 0x800
                | 0x1000
                | 0x2000
                | 0x4000
                | 0x8000
                | 0x10000);
        // Each flag is recomputed from the current state every tick. Example: a mood of 0x3 with
        // Crown and Hymn active becomes 0x3 | 0x200 | 0x400 = 0x603.
        for (TendrilFxEntity arm : findLanceTendrils(player, level, 0)) {
            int mood = arm.getMantleMood();
            int next = mood & clearMask;
            if (blackout) next |= 0x80;
            if (volleyAim) next |= 0x100;
            if (crown) next |= 0x200;
            if (hymn) next |= 0x400;
            if (cocoon) next |= 0x800;
            if (echo) next |= 0x1000;
            if (rift) next |= 0x2000;
            if (blink) next |= 0x4000;
            if (flare) next |= 0x8000;
            if (wisp) next |= 0x10000;
            // Writes only when the value changes, avoiding a mood update every tick when nothing
            // differs.
            if (next != mood) {
                arm.setMantleMood(next);
            }
        }
    }

    /**
     * Spawns one projectile per eligible tendril tip and starts that slot's regrow timer, aiming
     * every shot at one shared point ahead of the player so the lances converge.
     */
    private static void fireLanceVolley(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Tendrils younger than 4 ticks are excluded, so arms that appeared on this tick cannot
        // fire.
        List<TendrilFxEntity> manifested = findLanceTendrils(player, level, 4);
        if (manifested.isEmpty()) {
            ModNetwork.sendGuiMessage(player, "No lance-bearing tendrils are extended.");
            return;
        }

        int mode = Math.max(0, Math.min(3, player.getPersistentData().m_128451_(LANCE_FIRE_MODE)));
        float yaw = (float) Math.toRadians(player.m_146908_());
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        List<TendrilFxEntity> eligible = new ArrayList<>();
        for (TendrilFxEntity arm : manifested) {
            long until = lanceRegrowUntil(player, arm.getMantleSlot());
            if (until > now) {
                continue;
            }
            Vec3 origin = arm.currentServerEndpoint();
            if (!finite(origin)) {
                continue;
            }
            double side = origin.m_82546_(player.m_20182_()).m_82526_(right);
            // Same bank rule as in activateLanceVolley, re-evaluated now because the player may
            // have turned during the aim delay.
            if ((mode == 1 && side >= -0.02) || (mode == 2 && side <= 0.02)) {
                continue;
            }
            eligible.add(arm);
        }
        if (eligible.isEmpty()) {
            ModNetwork.sendGuiMessage(player, "Those lance tips are still regrowing.");
            return;
        }
        if (mode == 3 && eligible.size() > 1) {
            // The cursor advances one tip at a time over the ready tips, ordered by mantle slot.
            int cursor = Math.floorMod(player.getPersistentData().m_128451_(LANCE_SINGLE_CURSOR), eligible.size());
            TendrilFxEntity chosen = eligible.get(cursor);
            player.getPersistentData().m_128405_(LANCE_SINGLE_CURSOR, cursor + 1);
            eligible = List.of(chosen);
        }

        double range = Math.max(1.0, ApexConfig.d("luxumbra.lanceProjectileRange"));
        double speed = Math.max(0.1, ApexConfig.d("luxumbra.lanceProjectileSpeed"));
        // The shared aim point lies lanceProjectileRange blocks along m_20154_ from m_146892_;
        // each shot's direction is from its own tip to that point.
        Vec3 aim = player.m_146892_().m_82549_(player.m_20154_().m_82541_().m_82490_(range));
        int fired = 0;
        for (TendrilFxEntity arm : eligible) {
            Vec3 origin = arm.currentServerEndpoint();
            // Tips more than 12 blocks from the player's position (squared distance above 144) are
            // skipped.
            if (!finite(origin) || origin.m_82557_(player.m_20182_()) > 144.0) {
                continue;
            }
            Vec3 direction = aim.m_82546_(origin);
            if (direction.m_82556_() < 0.000001) {
                direction = player.m_20154_();
            }
            direction = direction.m_82541_();

            LuxumbraLanceProjectile shot = new LuxumbraLanceProjectile(level, player);
            shot.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            shot.setLaunchOrigin(origin);
            shot.m_6686_(direction.f_82479_, direction.f_82480_, direction.f_82481_, (float) speed, 0.0f);
            if (level.m_7967_(shot)) {
                fired++;
                // The regrow timer starts only when the level accepted the projectile, so a
                // rejected spawn leaves the tip ready.
                long until = now + LANCE_REGROW_TICKS;
                setLanceRegrowUntil(player, arm.getMantleSlot(), until);
                // The regrow start tick is clamped to at least 1 and at most Integer.MAX_VALUE,
                // keeping it distinct from the 0 that reattachVoidSwarmLance writes and safe to
                // cast from long.
                arm.setLuxumbraLanceRegrowStart((int) Math.min(Integer.MAX_VALUE, Math.max(1L, now)));
            }
        }

        if (fired <= 0) {
            ModNetwork.sendGuiMessage(player, "The lances failed to find a stable firing line.");
            return;
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12520_, SoundSource.PLAYERS, 1.0F, 1.2F);
        for (TendrilFxEntity arm : eligible) {
            Vec3 p = arm.currentServerEndpoint();
            if (finite(p)) {
                level.m_8767_(ParticleTypes.f_123762_, p.f_82479_, p.f_82480_, p.f_82481_, 4, 0.04, 0.04, 0.04, 0.01);
            }
        }
        // Maps the clamped mode to the word used in the result message; 0 and any other value give
        // "full".
        String modeName = switch (mode) {
            case 1 -> "left";
            case 2 -> "right";
            case 3 -> "single";
            default -> "full";
        };
        // Example message: "1 single lance fired." The plural "s" is dropped only when exactly one
        // fired.
        ModNetwork.sendGuiMessageRaw(player, fired + " " + modeName + " lance" + (fired == 1 ? "" : "s")
                + " fired. Each fired tip regrows in 20 seconds.");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Reads the regrow deadline for a slot; a null player returns 0, which every caller treats as
     * ready.
     */
    public static long lanceRegrowUntil(ServerPlayer player, int slot) {
        return player == null ? 0L : player.getPersistentData().m_128454_(LANCE_REGROW_UNTIL_PREFIX + Math.max(0, slot));
    }

    /**
     * Deadlines at or before the current tick delete the key instead of storing it, so reading it
     * back returns the empty value and the slot counts as ready.
     */
    public static void setLanceRegrowUntil(ServerPlayer player, int slot, long until) {
        if (player == null) {
            return;
        }
        String key = LANCE_REGROW_UNTIL_PREFIX + Math.max(0, slot);
        if (until <= player.m_284548_().m_46467_()) {
            player.getPersistentData().m_128473_(key);
        } else {
            player.getPersistentData().m_128356_(key, until);
        }
    }

    /**
     * Stores the lance mode clamped to 0–3 (values outside are pulled to the nearest end) and
     * optionally announces it.
     */
    public static void setLanceFireMode(ServerPlayer player, int mode, boolean announce) {
        if (!isLuxumbra(player)) {
            return;
        }
        int safe = Math.max(0, Math.min(3, mode));
        player.getPersistentData().m_128405_(LANCE_FIRE_MODE, safe);
        // Changing the fire mode resets the selected ability.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile != null) {
            profile.selectedAbility = 0;
            SymbioteTracker.get(player.m_284548_()).persist(player);
            ModNetwork.syncToPlayer(player.m_284548_(), player);
        }
        if (announce) {
            String label = switch (safe) {
                case 1 -> "LEFT BANK";
                case 2 -> "RIGHT BANK";
                case 3 -> "SINGLE";
                default -> "ALL";
            };
            ModNetwork.sendGuiMessageRaw(player, "Lance firing mode: " + label + ".");
        }
    }

    /**
     * Lists this player's live, non-retracting LUXUMBRA tendrils within 48 blocks that are at
     * least minimumAge ticks old. The list is sorted by mantle slot, then by m_19879_, giving the
     * stable order the single-lance cursor relies on.
     */
    private static List<TendrilFxEntity> findLanceTendrils(ServerPlayer player, ServerLevel level, int minimumAge) {
        List<TendrilFxEntity> arms = level.m_6443_(
                TendrilFxEntity.class,
                player.m_20191_().m_82400_(48.0),
                arm -> !arm.m_213877_()
                        && !arm.isRetracting()
                        && arm.f_19797_ >= Math.max(0, minimumAge)
                        && arm.getVisualVariantOrdinal() == SymbioteVariant.LUXUMBRA.ordinal()
                        && arm.getOwner() != null
                        && player.m_20148_().equals(arm.getOwner().m_20148_())
        );
        // The second key breaks ties between tendrils that share a slot, so the order does not
        // depend on the search's iteration order.
        arms.sort(Comparator.comparingInt(TendrilFxEntity::getMantleSlot)
                .thenComparingInt(Entity::m_19879_));
        return arms;
    }

    /**
     * Rejects null points and any NaN or infinite coordinate before they are used as spawn or aim
     * positions.
     */
    private static boolean finite(Vec3 p) {
        return p != null && Double.isFinite(p.f_82479_) && Double.isFinite(p.f_82480_) && Double.isFinite(p.f_82481_);
    }

    /**
     * Releases the ready lance tips of the selected bank as homing Void Swarm projectiles. Their
     * slots are held unavailable through holdVoidSwarmSlot instead of a one-off regrow, and the
     * swarm deadline and cooldown are set.
     */
    public static void activateVoidSwarm(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        if (utilitySuppressed(player, level)) {
            ModNetwork.sendGuiMessageRaw(player, "Too cold or disrupted. The void flock will not separate.");
            return;
        }
        if (player.getPersistentData().m_128454_(VOID_SWARM_ACTIVE_UNTIL) > now) {
            ModNetwork.sendGuiMessageRaw(player, "The Void Swarm is already hunting.");
            return;
        }
        if (player.getPersistentData().m_128454_(VOID_SWARM_COOLDOWN) > now) {
            ModNetwork.sendGuiMessageRaw(player, "The Void Swarm is still recovering.");
            return;
        }
        // A fixed 28-stamina cost, not read from config like the volley's.
        int cost = 28;
        if (profile.stamina < cost) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina to release the Void Swarm.");
            return;
        }
        int count = TendrilMantle.primaryArmCount(player);
        // Arms are prepared for 720 ticks, covering the 600-tick hunt.
        TendrilMantle.prepareAbilityPrimaryArms(player, level, count, 720);
        List<TendrilFxEntity> manifested = findLanceTendrils(player, level, 0);
        if (manifested.isEmpty()) {
            ModNetwork.sendGuiMessageRaw(player, "No lance-bearing tendrils can form the flock.");
            return;
        }
        int mode = Math.max(0, Math.min(3, player.getPersistentData().m_128451_(LANCE_FIRE_MODE)));
        float yaw = (float) Math.toRadians(player.m_146908_());
        Vec3 right = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        List<TendrilFxEntity> eligible = new ArrayList<>();
        for (TendrilFxEntity arm : manifested) {
            if (lanceRegrowUntil(player, arm.getMantleSlot()) > now) continue;
            Vec3 origin = arm.currentServerEndpoint();
            if (!finite(origin)) continue;
            double side = origin.m_82546_(player.m_20182_()).m_82526_(right);
            if ((mode == 1 && side >= -0.02) || (mode == 2 && side <= 0.02)) continue;
            eligible.add(arm);
        }
        if (eligible.isEmpty()) {
            ModNetwork.sendGuiMessageRaw(player, "The selected lance bank is unavailable.");
            return;
        }
        // Single mode shares LANCE_SINGLE_CURSOR with the volley, so alternating between the two
        // abilities continues the same round-robin.
        if (mode == 3 && eligible.size() > 1) {
            int cursor = Math.floorMod(player.getPersistentData().m_128451_(LANCE_SINGLE_CURSOR), eligible.size());
            TendrilFxEntity chosen = eligible.get(cursor);
            player.getPersistentData().m_128405_(LANCE_SINGLE_CURSOR, cursor + 1);
            eligible = List.of(chosen);
        }
        // The checks above run before any stamina is spent; from here on the swarm is committed
        // even if no projectile spawns.
        if (!profile.trySpendStamina(cost)) return;
        Vec3 halo = player.m_20182_().m_82520_(0, 1.35, 0);
        // Draws 20 points on a horizontal circle of radius 1.35 around a point 1.35 above the
        // player, with a small vertical ripple that repeats twice around the ring.
        for (int i = 0; i < 20; i++) {
            double a = i * Math.PI * 2.0 / 20.0;
            level.m_8767_(ParticleTypes.f_123789_, halo.f_82479_ + Math.cos(a) * 1.35, halo.f_82480_ + Math.sin(a * 2.0) * 0.16, halo.f_82481_ + Math.sin(a) * 1.35, 1, 0, 0, 0, 0);
        }
        int released = 0;
        for (TendrilFxEntity arm : eligible) {
            Vec3 origin = arm.currentServerEndpoint();
            if (!finite(origin)) continue;
            int slot = arm.getMantleSlot();
            LuxumbraLanceProjectile shot = new LuxumbraLanceProjectile(level, player);
            shot.m_6034_(origin.f_82479_, origin.f_82480_, origin.f_82481_);
            shot.setLaunchOrigin(origin);
            shot.configureVoidSwarm(slot);
            // The projectile leaves outward from a point 1 block above the player's position,
            // tilted up by 0.12 before renormalising, at speed 0.9. When a tip sits exactly there,
            // m_20154_ is used instead.
            Vec3 outward = origin.m_82546_(player.m_20182_().m_82520_(0, 1.0, 0));
            if (outward.m_82556_() < 0.00001) outward = player.m_20154_();
            outward = outward.m_82541_().m_82520_(0, 0.12, 0).m_82541_();
            shot.m_20256_(outward.m_82490_(0.9));
            if (level.m_7967_(shot)) {
                released++;
                // Holds the slot only for projectiles the level accepted.
                holdVoidSwarmSlot(player, slot);
                arm.setLuxumbraLanceRegrowStart((int) Math.min(Integer.MAX_VALUE, Math.max(1L, now)));
            }
        }
        if (released <= 0) {
            ModNetwork.sendGuiMessageRaw(player, "The Void Swarm failed to separate.");
            return;
        }
        // Both deadlines are written only when at least one lance was released, so a failed
        // release costs stamina but starts no cooldown.
        player.getPersistentData().m_128356_(VOID_SWARM_ACTIVE_UNTIL, now + VOID_SWARM_HUNT_TICKS);
        player.getPersistentData().m_128356_(VOID_SWARM_COOLDOWN, now + VOID_SWARM_HUNT_TICKS + 120L);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12417_, SoundSource.PLAYERS, 1.0F, 0.55F);
        ModNetwork.sendGuiMessageRaw(player, released + " lance" + (released == 1 ? "" : "s") + " released into the Void Swarm.");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Pushes the slot's regrow deadline to LANCE_REGROW_TICKS after the current tick; each call
     * extends it again from the tick of that call.
     */
    public static void holdVoidSwarmSlot(ServerPlayer player, int slot) {
        if (player == null) return;
        long now = player.m_284548_().m_46467_();
        setLanceRegrowUntil(player, slot, now + LANCE_REGROW_TICKS);
    }

    /**
     * Returns the live endpoint of the tendril in this slot when there is one. Otherwise it
     * computes a fallback point 0.2 behind the player, with height and side offset depending on
     * the slot. A null player gets Vec3.f_82478_.
     */
    public static Vec3 voidSwarmReturnPoint(ServerPlayer player, int slot) {
        if (player == null) return Vec3.f_82478_;
        ServerLevel level = player.m_284548_();
        for (TendrilFxEntity arm : findLanceTendrils(player, level, 0)) {
            if (arm.getMantleSlot() == slot) {
                Vec3 end = arm.currentServerEndpoint();
                if (finite(end)) return end;
            }
        }
        Vec3 look = player.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (flat.m_82556_() < 0.00001) flat = new Vec3(0.0, 0.0, 1.0);
        flat = flat.m_82541_();
        // Even slots shift 0.28 to one side and odd slots to the other, and the height steps 0.07
        // per slot modulo 4. Example: slot 5 gives 1.35 + 0.07 = 1.42 above the position, offset
        // 0.28 to the odd side.
        Vec3 side = new Vec3(-flat.f_82481_, 0.0, flat.f_82479_).m_82490_(((slot & 1) == 0 ? 1.0 : -1.0) * 0.28);
        return player.m_20182_().m_82520_(0, 1.35 + (slot % 4) * 0.07, 0)
                .m_82546_(flat.m_82490_(0.2))
                .m_82549_(side);
    }

    /**
     * Ends a swarm hold for the slot: it removes the regrow deadline, resets the tendril's regrow
     * start to 0 and puts particles at the return point.
     */
    public static void reattachVoidSwarmLance(ServerPlayer player, int slot) {
        if (player == null) return;
        // A deadline of 0 is never in the future, so setLanceRegrowUntil deletes the key and the
        // slot becomes ready at once.
        setLanceRegrowUntil(player, slot, 0L);
        for (TendrilFxEntity arm : findLanceTendrils(player, player.m_284548_(), 0)) {
            if (arm.getMantleSlot() == slot) {
                arm.setLuxumbraLanceRegrowStart(0);
            }
        }
        player.m_284548_().m_8767_(ParticleTypes.f_123789_, voidSwarmReturnPoint(player, slot).f_82479_, voidSwarmReturnPoint(player, slot).f_82480_, voidSwarmReturnPoint(player, slot).f_82481_, 7, 0.08, 0.08, 0.08, 0.01);
    }

    /**
     * Remembers only a living target, overwriting any earlier mark; called here by fireRiftLance.
     */
    public static void recordLanceTarget(ServerPlayer player, LivingEntity target) {
        if (isLuxumbra(player) && target != null && target.m_6084_()) {
            player.getPersistentData().m_128362_(ENDER_PURSUIT_TARGET, target.m_20148_());
        }
    }

    /**
     * Teleports the player to 2.2 blocks from the marked target, on the side the player came from,
     * and turns the player to face it. The target must still be alive and within 64 blocks.
     */
    public static void activateEnderPursuit(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        if (now < player.getPersistentData().m_128454_(ENDER_PURSUIT_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "Ender Pursuit is still folding space.");
            return;
        }
        if (!player.getPersistentData().m_128403_(ENDER_PURSUIT_TARGET)) {
            ModNetwork.sendGuiMessageRaw(player, "Strike prey with a lance first.");
            return;
        }
        Entity entity = level.m_8791_(player.getPersistentData().m_128342_(ENDER_PURSUIT_TARGET));
        LivingEntity target = entity instanceof LivingEntity living ? living : null;
        // A dead, unloaded or too distant target clears the mark, so the next attempt asks for a
        // new lance hit.
        if (target == null || !target.m_6084_() || player.m_20280_(target) > 64.0 * 64.0) {
            player.getPersistentData().m_128473_(ENDER_PURSUIT_TARGET);
            ModNetwork.sendGuiMessageRaw(player, "The marked prey is gone.");
            return;
        }
        if (!profile.trySpendStamina(16)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        // When the player stands on the target, the offset uses the reverse of the target's
        // m_20154_ vector instead.
        Vec3 away = player.m_20182_().m_82546_(target.m_20182_());
        if (away.m_82556_() < 0.01) away = target.m_20154_().m_82490_(-1.0);
        // findSafeBlink may pull the landing point back toward the player's own position if the
        // spot beside the target is blocked.
        Vec3 destination = findSafeBlink(player, target.m_20182_().m_82549_(away.m_82541_().m_82490_(2.2)));
        if (destination == null) {
            ModNetwork.sendGuiMessageRaw(player, "No stable space near the prey.");
            return;
        }
        Vec3 old = player.m_20182_();
        spawnVoidSilhouette(level, old, player.m_20206_(), true);
        spawnCurvedVoidTrail(level, old.m_82520_(0, 1.0, 0), destination.m_82520_(0, 1.0, 0), 22, 0.34);
        player.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        // Turns the player so the eyes point at the target's m_146892_ point right after the
        // teleport.
        player.m_7618_(EntityAnchorArgument.Anchor.EYES, target.m_146892_());
        spawnVoidSilhouette(level, destination, player.m_20206_(), false);
        spawnPursuitArrival(level, target);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0F, 0.9F);
        player.getPersistentData().m_128356_(ENDER_PURSUIT_COOLDOWN, now + 200L);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Blinks up to 8 blocks along the normalised m_20154_ vector (vertical part included), falling
     * back toward the start through findSafeBlink. Cooldown is 80 ticks.
     */
    public static void activateVoidStep(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        if (now < player.getPersistentData().m_128454_(VOID_STEP_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "Void Step is recovering.");
            return;
        }
        if (!profile.trySpendStamina(10)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        Vec3 look = player.m_20154_().m_82541_();
        // Because findSafeBlink also tests the start point, the player's own spot can be returned
        // when it is valid; the step then succeeds in place.
        Vec3 desired = player.m_20182_().m_82549_(look.m_82490_(8.0));
        Vec3 destination = findSafeBlink(player, desired);
        if (destination == null) {
            ModNetwork.sendGuiMessageRaw(player, "The void cannot find stable ground there.");
            return;
        }
        Vec3 old = player.m_20182_();
        spawnVoidSilhouette(level, old, player.m_20206_(), true);
        spawnCurvedVoidTrail(level, old.m_82520_(0, 1.0, 0), destination.m_82520_(0, 1.0, 0), 18, 0.22);
        player.m_6021_(destination.f_82479_, destination.f_82480_, destination.f_82481_);
        spawnVoidSilhouette(level, destination, player.m_20206_(), false);
        spawnGroundRift(level, destination);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.85F, 1.25F);
        player.getPersistentData().m_128356_(VOID_STEP_COOLDOWN, now + 80L);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Arms Ender Echo for 200 ticks with a 500-tick cooldown from activation. While active,
     * outgoing hits gain an echo hit and tickEnderEcho draws a trail of afterimages.
     */
    public static void activateEnderEcho(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        if (now < player.getPersistentData().m_128454_(ENDER_ECHO_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "Ender Echo is recovering.");
            return;
        }
        if (!profile.trySpendStamina(18)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        player.getPersistentData().m_128356_(ENDER_ECHO_UNTIL, now + 200L);
        player.getPersistentData().m_128356_(ENDER_ECHO_COOLDOWN, now + 500L);
        // Replaces any existing trail, so re-arming starts the afterimages from empty.
        ENDER_ECHO_PATHS.put(player.m_20148_(), new ArrayDeque<>());
        ModNetwork.sendGuiMessageRaw(player, "The void remembers our movement.");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Queues a piercing beam along the current m_20154_ direction: it charges for 8 ticks, its
     * visual flag lasts 11 ticks, and the cooldown is 240 ticks. It is refused while the Crown is
     * up.
     */
    public static void activateRiftLance(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        // Only the Crown blocks this; unlike the volley, utility suppression is not checked here.
        if (player.getPersistentData().m_128454_(CROWN_UNTIL) > now) {
            ModNetwork.sendGuiMessageRaw(player, "The Crown has every attacking tendril committed to defense.");
            return;
        }
        if (now < player.getPersistentData().m_128454_(RIFT_LANCE_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "Rift Lance is recovering.");
            return;
        }
        if (!profile.trySpendStamina(22)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        // The direction is normalised and saved now; tickRiftLanceCharge uses it even if the
        // player turns during the charge.
        Vec3 dir = player.m_20154_().m_82541_();
        player.getPersistentData().m_128347_(RIFT_DIR_X, dir.f_82479_);
        player.getPersistentData().m_128347_(RIFT_DIR_Y, dir.f_82480_);
        player.getPersistentData().m_128347_(RIFT_DIR_Z, dir.f_82481_);
        // The visual deadline runs 3 ticks past the firing tick, so the mood bit covers the shot
        // itself.
        player.getPersistentData().m_128356_(RIFT_LANCE_PENDING_TICK, now + 8L);
        player.getPersistentData().m_128356_(RIFT_VISUAL_UNTIL, now + 11L);
        player.getPersistentData().m_128356_(RIFT_LANCE_COOLDOWN, now + 240L);
        TendrilMantle.prepareAbilityPrimaryArms(player, level, TendrilMantle.primaryArmCount(player), 16);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 0.75F, 0.55F);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Arms a one-shot dodge for 200 ticks that onIncomingDamage consumes on the next damaging hit;
     * the 400-tick cooldown counts from arming, not from use.
     */
    public static void activateBlinkCounter(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        if (now < player.getPersistentData().m_128454_(BLINK_COUNTER_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "Blink Counter is recovering.");
            return;
        }
        if (!profile.trySpendStamina(14)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        player.getPersistentData().m_128356_(BLINK_COUNTER_UNTIL, now + 200L);
        player.getPersistentData().m_128356_(BLINK_COUNTER_COOLDOWN, now + 400L);
        spawnGroundRift(level, player.m_20182_());
        ModNetwork.sendGuiMessageRaw(player, "Blink Counter armed for 10 seconds.");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Records one point per tick while the echo lasts. Once more than 20 are stored, the oldest is
     * drawn as an afterimage, so the ghosts follow 20 ticks behind the player.
     */
    private static void tickEnderEcho(ServerPlayer player, ServerLevel level, long now) {
        long until = player.getPersistentData().m_128454_(ENDER_ECHO_UNTIL);
        if (until <= now) {
            ENDER_ECHO_PATHS.remove(player.m_20148_());
            return;
        }
        ArrayDeque<Vec3> path = ENDER_ECHO_PATHS.computeIfAbsent(player.m_20148_(), id -> new ArrayDeque<>());
        path.addLast(player.m_20182_().m_82520_(0, 1.0, 0));
        // Points are stored 1 block up and shifted back down before drawing. The afterimage uses
        // the player's current m_146908_ angle, not the angle recorded with the point.
        if (path.size() > 20) {
            Vec3 echo = path.removeFirst();
            spawnEchoAfterimage(level, echo.m_82492_(0, 1.0, 0), player.m_20206_(), player.m_146908_());
        }
    }

    /**
     * Draws the shrinking charge spiral until the pending tick, then clears the key and fires
     * once. A missing key reads as 0 and does nothing.
     */
    private static void tickRiftLanceCharge(ServerPlayer player, ServerLevel level, long now) {
        long pending = player.getPersistentData().m_128454_(RIFT_LANCE_PENDING_TICK);
        if (pending <= 0L) {
            return;
        }
        Vec3 eye = player.m_146892_();
        Vec3 dir = new Vec3(
                player.getPersistentData().m_128459_(RIFT_DIR_X),
                player.getPersistentData().m_128459_(RIFT_DIR_Y),
                player.getPersistentData().m_128459_(RIFT_DIR_Z)
        );
        if (dir.m_82556_() < 0.00001) {
            dir = player.m_20154_();
        }
        dir = dir.m_82541_();
        // A zero stored direction falls back to the current m_20154_ vector; in both cases it is
        // normalised before use.
        if (now < pending) {
            Vec3 focus = eye.m_82549_(dir.m_82490_(1.35));
            // The spiral radius shrinks with the remaining ticks but not below 15% of its size.
            // Example: 8 remaining gives 0.34, 4 gives 0.17, and 1 gives 0.34 × 0.15 = 0.051
            // because 1/8 = 0.125 is below the floor.
            double radius = 0.34 * Math.max(0.15, (pending - now) / 8.0);
            for (int i = 0; i < 8; i++) {
                double a = now * 0.32 + i * Math.PI * 0.25;
                Vec3 p = focus.m_82520_(Math.cos(a) * radius, Math.sin(a * 1.7) * radius * 0.55, Math.sin(a) * radius);
                level.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
            }
            return;
        }
        // The key is removed before firing, so the shot happens exactly once.
        player.getPersistentData().m_128473_(RIFT_LANCE_PENDING_TICK);
        fireRiftLance(player, level, dir);
    }

    /**
     * Hits up to three living entities along a 36-block line for 10 damage each, nearest first,
     * marks each as the Ender Pursuit target, and draws the beam.
     */
    private static void fireRiftLance(ServerPlayer player, ServerLevel level, Vec3 dir) {
        Vec3 start = player.m_146892_().m_82549_(dir.m_82490_(0.8));
        Vec3 end = start.m_82549_(dir.m_82490_(36.0));
        AABB beam = new AABB(start, end).m_82400_(1.15);
        // The box around the whole segment, inflated by 1.15, is only a coarse filter; entities
        // for which m_7307_ holds with the player are excluded.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class, beam, e -> e.m_6084_() && e != player && !player.m_7307_(e));
        // Keeps only entities whose m_146892_ point projects onto the segment and whose box centre
        // is within 1.5 blocks (squared 2.25) of the line.
        targets.removeIf(e -> {
            Vec3 rel = e.m_146892_().m_82546_(start);
            double along = rel.m_82526_(dir);
            if (along < 0 || along > 36.0) return true;
            Vec3 nearest = start.m_82549_(dir.m_82490_(along));
            return e.m_20191_().m_82399_().m_82557_(nearest) > 2.25;
        });
        // Sorted by distance along the beam, so the three nearest are hit and the rest are spared.
        targets.sort(Comparator.comparingDouble(e -> e.m_20182_().m_82546_(start).m_82526_(dir)));
        int pierced = 0;
        for (LivingEntity target : targets) {
            // Each hit calls recordLanceTarget, so after the loop the pursuit mark points to the
            // farthest entity hit.
            if (pierced >= 3) break;
            target.m_6469_(level.m_269111_().m_269075_(player), 10.0F);
            recordLanceTarget(player, target);
            spawnRiftCut(level, target);
            pierced++;
        }
        // Draws 73 points at 0.5-block steps covering all 36 blocks, with a small sideways wobble;
        // every third point uses a second particle type.
        for (int i = 0; i <= 72; i++) {
            double d = i * 0.5;
            Vec3 p = start.m_82549_(dir.m_82490_(d));
            double wave = Math.sin(i * 1.71) * 0.09;
            Vec3 side = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            if (side.m_82556_() > 0.00001) p = p.m_82549_(side.m_82541_().m_82490_(wave));
            level.m_8767_(i % 3 == 0 ? ParticleTypes.f_123760_ : ParticleTypes.f_123789_,
                    p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.025, 0.025, 0.025, 0);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12417_, SoundSource.PLAYERS, 1.0F, 0.58F);
    }

    /**
     * On every fourth tick (low two bits of the tick are 0), draws three particles circling the
     * marked target. A dead or unloaded target is skipped but the mark is kept here.
     */
    private static void tickEnderPursuitMarker(ServerPlayer player, ServerLevel level, long now) {
        if (!player.getPersistentData().m_128403_(ENDER_PURSUIT_TARGET) || (now & 3L) != 0L) {
            return;
        }
        Entity entity = level.m_8791_(player.getPersistentData().m_128342_(ENDER_PURSUIT_TARGET));
        LivingEntity target = entity instanceof LivingEntity living ? living : null;
        if (target == null || !target.m_6084_()) {
            return;
        }
        double y = target.m_20186_() + target.m_20206_() * 0.58;
        double radius = Math.max(0.42, target.m_20205_() * 0.65);
        for (int i = 0; i < 3; i++) {
            double a = now * 0.11 + i * (Math.PI * 2.0 / 3.0);
            Vec3 p = new Vec3(target.m_20185_() + Math.cos(a) * radius, y + Math.sin(a * 1.5) * 0.18, target.m_20189_() + Math.sin(a) * radius);
            level.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
        }
    }

    /**
     * On even ticks while the counter is armed, draws six points circling the player's feet at
     * radius 0.62.
     */
    private static void tickBlinkCounterVisual(ServerPlayer player, ServerLevel level, long now) {
        if (player.getPersistentData().m_128454_(BLINK_COUNTER_UNTIL) <= now || (now & 1L) != 0L) {
            return;
        }
        double radius = 0.62;
        for (int i = 0; i < 6; i++) {
            double a = i * (Math.PI / 3.0) + now * 0.08;
            level.m_8767_(ParticleTypes.f_123789_, player.m_20185_() + Math.cos(a) * radius, player.m_20186_() + 0.07, player.m_20189_() + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Draws a humanoid outline of seven six-point rings from the feet up; a dissolving outline
     * uses another particle and omits the two eye points.
     */
    private static void spawnVoidSilhouette(ServerLevel level, Vec3 feet, double height, boolean dissolving) {
        int rings = 7;
        for (int r = 0; r < rings; r++) {
            double y = feet.f_82480_ + 0.12 + (height - 0.2) * r / (rings - 1.0);
            // The two lowest rings use radius 0.18, the two highest 0.23 and the three middle
            // rings 0.30.
            double radius = r >= rings - 2 ? 0.23 : (r <= 1 ? 0.18 : 0.30);
            for (int i = 0; i < 6; i++) {
                double a = i * Math.PI / 3.0;
                level.m_8767_(dissolving ? ParticleTypes.f_123765_ : ParticleTypes.f_123789_,
                        feet.f_82479_ + Math.cos(a) * radius, y, feet.f_82481_ + Math.sin(a) * radius,
                        1, 0, 0, 0, 0);
            }
        }
        if (!dissolving) {
            level.m_8767_(ParticleTypes.f_123760_, feet.f_82479_ - 0.11, feet.f_82480_ + height * 0.88, feet.f_82481_, 3, 0.015, 0.015, 0.015, 0);
            level.m_8767_(ParticleTypes.f_123760_, feet.f_82479_ + 0.11, feet.f_82480_ + height * 0.88, feet.f_82481_, 3, 0.015, 0.015, 0.015, 0);
        }
    }

    /**
     * Draws steps − 1 interior points of a bowed line; the sideways offset sin(πt)·bow is 0 at
     * both ends and reaches bow at the middle. A purely vertical line leaves the side vector at
     * zero and is drawn straight.
     */
    private static void spawnCurvedVoidTrail(ServerLevel level, Vec3 from, Vec3 to, int steps, double bow) {
        Vec3 delta = to.m_82546_(from);
        Vec3 side = new Vec3(-delta.f_82481_, 0, delta.f_82479_);
        if (side.m_82556_() > 0.00001) side = side.m_82541_();
        for (int i = 1; i < steps; i++) {
            double t = i / (double) steps;
            double arc = Math.sin(Math.PI * t) * bow;
            Vec3 p = from.m_82549_(delta.m_82490_(t)).m_82549_(side.m_82490_(arc));
            level.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    /**
     * Draws a 14-point ring at the feet whose radius varies between about 0.63 and 0.81 as
     * sin(2.1·i) changes.
     */
    private static void spawnGroundRift(ServerLevel level, Vec3 feet) {
        for (int i = 0; i < 14; i++) {
            double a = i * Math.PI * 2.0 / 14.0;
            double radius = 0.72 + Math.sin(i * 2.1) * 0.09;
            level.m_8767_(ParticleTypes.f_123789_, feet.f_82479_ + Math.cos(a) * radius, feet.f_82480_ + 0.06, feet.f_82481_ + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Draws an 18-point ring around the target's middle, at least 0.55 wide, with a vertical wave
     * that repeats twice around it.
     */
    private static void spawnPursuitArrival(ServerLevel level, LivingEntity target) {
        double y = target.m_20186_() + target.m_20206_() * 0.55;
        double radius = Math.max(0.55, target.m_20205_() * 0.8);
        for (int i = 0; i < 18; i++) {
            double a = i * Math.PI * 2.0 / 18.0;
            level.m_8767_(ParticleTypes.f_123789_, target.m_20185_() + Math.cos(a) * radius, y + Math.sin(a * 2.0) * 0.22, target.m_20189_() + Math.sin(a) * radius, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Draws six pairs of points up the figure (the top two rows narrower) set 0.10 behind the feet
     * point, plus two eye points 0.16 in front.
     */
    private static void spawnEchoAfterimage(ServerLevel level, Vec3 feet, double height, float yawDegrees) {
        double yaw = Math.toRadians(yawDegrees);
        Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 forward = new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
        for (int r = 0; r < 6; r++) {
            double y = feet.f_82480_ + 0.18 + r * (height * 0.72 / 5.0);
            double half = r >= 4 ? 0.20 : 0.28;
            for (int side = -1; side <= 1; side += 2) {
                Vec3 p = new Vec3(feet.f_82479_, y, feet.f_82481_).m_82549_(right.m_82490_(side * half)).m_82549_(forward.m_82490_(-0.10));
                level.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.015, 0.03, 0.015, 0);
            }
        }
        Vec3 eye = new Vec3(feet.f_82479_, feet.f_82480_ + height * 0.88, feet.f_82481_).m_82549_(forward.m_82490_(0.16));
        level.m_8767_(ParticleTypes.f_123760_, eye.f_82479_ - right.f_82479_ * 0.10, eye.f_82480_, eye.f_82481_ - right.f_82481_ * 0.10, 1, 0, 0, 0, 0);
        level.m_8767_(ParticleTypes.f_123760_, eye.f_82479_ + right.f_82479_ * 0.10, eye.f_82480_, eye.f_82481_ + right.f_82481_ * 0.10, 1, 0, 0, 0, 0);
    }

    /**
     * Draws nine points on a short diagonal across the target's middle.
     */
    private static void spawnRiftCut(ServerLevel level, LivingEntity target) {
        double y = target.m_20186_() + target.m_20206_() * 0.52;
        for (int i = -4; i <= 4; i++) {
            level.m_8767_(ParticleTypes.f_123760_, target.m_20185_() + i * 0.055, y + i * 0.035, target.m_20189_(), 1, 0, 0, 0, 0);
        }
    }

    /**
     * Draws 25 points from start to end with a sideways wave of 1.25 cycles whose amplitude tapers
     * from 0.09 down to 0.054.
     */
    private static void spawnFlareLash(ServerLevel level, Vec3 start, Vec3 end, boolean radiant) {
        Vec3 delta = end.m_82546_(start);
        Vec3 side = new Vec3(-delta.f_82481_, 0, delta.f_82479_);
        if (side.m_82556_() > 0.00001) side = side.m_82541_();
        for (int i = 0; i <= 24; i++) {
            double t = i / 24.0;
            double wave = Math.sin(t * Math.PI * 2.5) * 0.09 * (1.0 - t * 0.4);
            Vec3 p = start.m_82549_(delta.m_82490_(t)).m_82549_(side.m_82490_(wave));
            level.m_8767_(radiant ? ParticleTypes.f_123810_ : ParticleTypes.f_123765_,
                    p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.012, 0.012, 0.012, 0);
            // The shadow lash adds a second particle at points whose index has bit 2 clear, i.e.
            // 0, 1, 4, 5, 8, 9 and so on.
            if (!radiant && (i & 2) == 0) {
                level.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.01, 0.01, 0.01, 0);
            }
        }
    }

    /**
     * Draws two wings of four ribs each, five points per rib, from a root above and behind the
     * player; ribs fold back with speed and tilt with sideways motion.
     */
    private static void spawnIcarrionWingSheet(ServerLevel level, ServerPlayer player, Vec3 motion, long now) {
        double yaw = Math.toRadians(player.m_146908_());
        Vec3 right = new Vec3(Math.cos(yaw), 0, Math.sin(yaw));
        Vec3 back = new Vec3(Math.sin(yaw), 0, -Math.cos(yaw));
        Vec3 root = player.m_20182_().m_82520_(0, 1.35, 0).m_82549_(back.m_82490_(0.18));
        // The tilt is the sideways part of the motion times 0.55, clamped to ±0.35, raising one
        // wing and lowering the other. The fold is m_165924_ of the motion times 0.16, clamped to
        // 0–0.24.
        double bank = Mth.m_14008_(motion.m_82526_(right) * 0.55, -0.35, 0.35);
        double speedFold = Mth.m_14008_(motion.m_165924_() * 0.16, 0.0, 0.24);
        for (int sideSign : new int[] { -1, 1 }) {
            for (int rib = 0; rib < 4; rib++) {
                // Example at fold 0.16: rib 0 reaches 1.25 − 0.16 = 1.09 sideways and 0.48 + 0.288
                // = 0.768 back; each further rib adds 0.36 sideways and 0.23 back.
                double span = 1.25 + rib * 0.36 - speedFold;
                double backReach = 0.48 + rib * 0.23 + speedFold * 1.8;
                Vec3 tip = root.m_82549_(right.m_82490_(sideSign * span)).m_82549_(back.m_82490_(backReach))
                        .m_82520_(0, 0.34 + rib * 0.16 - bank * sideSign, 0);
                for (int j = 1; j <= 5; j++) {
                    double t = j / 5.0;
                    Vec3 p = root.m_82549_(tip.m_82546_(root).m_82490_(t));
                    level.m_8767_(ParticleTypes.f_123789_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.01, 0.01, 0.01, 0);
                    if (rib > 0 && j < 5 && ((j + rib + now) & 1L) == 0L) {
                        level.m_8767_(ParticleTypes.f_123760_, p.f_82479_, p.f_82480_ - 0.07, p.f_82481_, 1, 0.01, 0.01, 0.01, 0);
                    }
                }
            }
        }
    }

    /**
     * Draws five rotating seven-point rings around the target, with alternate rings turning in
     * opposite directions, and adds crack points as the shield's health ratio falls.
     */
    private static void spawnCocoonShell(ServerLevel level, LivingEntity target, float healthRatio, long now) {
        double centerY = target.m_20186_() + target.m_20206_() * 0.5;
        double baseRadius = Math.max(0.52, target.m_20205_() * 0.72);
        int rings = 5;
        for (int r = 0; r < rings; r++) {
            double v = r / (double) (rings - 1);
            double y = target.m_20186_() + 0.16 + v * (target.m_20206_() - 0.18);
            // The radius follows sin(π·(0.1 + 0.8v)), so the end rings are about 31% of the full
            // radius and the middle ring is full, giving a rounded shell.
            double radius = baseRadius * Math.sin(Math.PI * (0.10 + 0.80 * v));
            for (int i = 0; i < 7; i++) {
                double a = i * Math.PI * 2.0 / 7.0 + now * 0.015 * (r % 2 == 0 ? 1 : -1);
                level.m_8767_(ParticleTypes.f_123789_, target.m_20185_() + Math.cos(a) * radius, y, target.m_20189_() + Math.sin(a) * radius, 1, 0, 0, 0, 0);
            }
        }
        // Crack count by remaining fraction: none at 0.75 or more, 2 below 0.75, 4 below 0.5 and 6
        // below 0.25. Example: 15 of 40 health is 0.375, giving 4 cracks.
        if (healthRatio < 0.75F) {
            int cracks = healthRatio < 0.25F ? 6 : (healthRatio < 0.5F ? 4 : 2);
            for (int i = 0; i < cracks; i++) {
                double a = now * 0.08 + i * (Math.PI * 2.0 / cracks);
                level.m_8767_(ParticleTypes.f_123760_, target.m_20185_() + Math.cos(a) * baseRadius * 0.92, centerY + Math.sin(a * 1.7) * 0.52, target.m_20189_() + Math.sin(a) * baseRadius * 0.92, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * Finds a landing spot on the straight line from the player toward the desired point. It tries
     * the desired point first and then steps back toward the start, returning null only if no step
     * qualifies.
     */
    private static Vec3 findSafeBlink(ServerPlayer player, Vec3 desired) {
        if (player == null || desired == null) return null;
        ServerLevel level = player.m_284548_();
        Vec3 from = player.m_20182_();
        // Thirteen samples at fractions 1, 11/12 and so on down to 0; the last sample is the
        // player's current position.
        for (int i = 0; i <= 12; i++) {
            double t = 1.0 - i / 12.0;
            Vec3 test = from.m_82549_(desired.m_82546_(from).m_82490_(t));
            // A sample qualifies when the level reports the player's box, moved to the sample, as
            // passing m_45756_, and the block state below the sample does not pass m_60795_.
            AABB box = player.m_20191_().m_82383_(test.m_82546_(player.m_20182_()));
            if (level.m_45756_(player, box)
                    && !level.m_8055_(BlockPos.m_274446_(test).m_7495_()).m_60795_()) {
                return test;
            }
        }
        return null;
    }

    /**
     * Runs at NORMAL priority for hits caused by a Luxumbra player through the source's m_7639_.
     * While Ender Echo lasts, it adds a separate echo hit on the same target; hits on oneself are
     * skipped.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onLuxumbraOutgoingDamage(LivingHurtEvent event) {
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player) || !isLuxumbra(player)) {
            return;
        }
        LivingEntity target = event.getEntity();
        if (target == player) return;
        long now = player.m_284548_().m_46467_();
        // The echo only applies before ENDER_ECHO_UNTIL; the trail drawing in tickEnderEcho uses
        // the same deadline.
        if (player.getPersistentData().m_128454_(ENDER_ECHO_UNTIL) <= now) return;
        // The echo is a separate hit of 35% of the amount at this handler's priority. Example: 10
        // damage adds a 3.5 echo. The hit being handled has just set the target's hurt immunity,
        // so it is cleared for the echo and put back after it.
        float echoDamage = Math.max(0.0F, event.getAmount() * 0.35F);
        if (echoDamage <= 0.0F) return;
        int immunity = target.f_19802_;
        target.f_19802_ = 0;
        target.m_6469_(player.m_284548_().m_269111_().m_269425_(), echoDamage);
        target.f_19802_ = immunity;
        player.m_284548_().m_8767_(ParticleTypes.f_123789_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.55, target.m_20189_(), 14, 0.25, 0.35, 0.25, 0.04);
    }

    /**
     * Holds one cocoon's expiry tick and remaining absorb pool, which starts at 40 and is lowered
     * in place by onLuxumbraDefense. The caster's UUID is kept alongside.
     */
    private static final class CocoonState {
        final java.util.UUID owner;
        final long until;
        float health;

        CocoonState(java.util.UUID owner, long until, float health) {
            this.owner = owner;
            this.until = until;
            this.health = health;
        }
    }

    /**
     * Dispatches by stance and held items: sneaking with shears in either hand harvests Uru flame,
     * sneaking alone manifests a timed blade, and otherwise a hard-light projectile is fired. The
     * blade and the projectile share one cooldown key.
     */
    public static void activateHardLight(ServerPlayer player) {
        if (!isLuxumbra(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }
        long now = level.m_46467_();
        if (utilitySuppressed(player, level)) {
            ModNetwork.sendGuiMessage(player, "Too cold or disrupted. Hard-light will not hold.");
            return;
        }

        ItemStack main = player.m_21205_();
        ItemStack off = player.m_21206_();
        // Main hand is preferred when both hands hold shears. The harvest path returns before the
        // shared cooldown check and uses its own cooldown.
        boolean shears = main.m_150930_(Items.f_42574_) || off.m_150930_(Items.f_42574_);
        if (player.m_6144_() && shears) {
            harvestUruFlame(player, level, profile, now,
                    main.m_150930_(Items.f_42574_) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND);
            return;
        }

        if (now < player.getPersistentData().m_128454_(HARD_LIGHT_COOLDOWN)) {
            ModNetwork.sendGuiMessage(player, "Hard-light is still reforming.");
            return;
        }

        // Sneaking without shears makes the blade; the expiry tick goes into the stack's own tag
        // under "LuxumbraHardLightExpires".
        if (player.m_6144_()) {
            int cost = Math.max(0, ApexConfig.i("luxumbra.hardLightBladeStamina"));
            if (!profile.trySpendStamina(cost)) {
                ModNetwork.sendGuiMessage(player, "Not enough stamina to manifest the blade.");
                return;
            }
            ItemStack blade = new ItemStack(LuxumbraContent.HARD_LIGHT_BLADE.get());
            blade.m_41784_().m_128356_(
                    "LuxumbraHardLightExpires",
                    now + Math.max(1, ApexConfig.i("luxumbra.hardLightBladeDurationTicks"))
            );
            // The blade goes into an empty main hand, otherwise into the inventory, and is dropped
            // at the player through m_36176_ when the inventory rejects it.
            if (player.m_21205_().m_41619_()) {
                player.m_21008_(InteractionHand.MAIN_HAND, blade);
            } else if (!player.m_150109_().m_36054_(blade)) {
                player.m_36176_(blade, false);
            }
            player.getPersistentData().m_128356_(
                    HARD_LIGHT_COOLDOWN,
                    now + Math.max(1, ApexConfig.i("luxumbra.hardLightBladeCooldownTicks"))
            );
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.9F, 1.55F);
            level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 18, 0.35, 0.55, 0.35, 0.03);
            ModNetwork.sendGuiMessage(player, "Hard-light edge manifested. Thirty seconds.");
        } else {
            int cost = Math.max(0, ApexConfig.i("luxumbra.hardLightProjectileStamina"));
            if (!profile.trySpendStamina(cost)) {
                ModNetwork.sendGuiMessage(player, "Not enough stamina to cast hard-light.");
                return;
            }
            LuxumbraHardLightProjectile shot = new LuxumbraHardLightProjectile(level, player);
            shot.m_6034_(player.m_20185_(), player.m_20188_() - 0.1, player.m_20189_());
            // Launched from slightly below m_20188_ at the configured speed (at least 0.1) with
            // 0.15 inaccuracy, using the player's m_146909_ and m_146908_ angles.
            shot.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F,
                    (float) Math.max(0.1, ApexConfig.d("luxumbra.hardLightProjectileSpeed")), 0.15F);
            level.m_7967_(shot);
            player.getPersistentData().m_128356_(
                    HARD_LIGHT_COOLDOWN,
                    now + Math.max(1, ApexConfig.i("luxumbra.hardLightProjectileCooldownTicks"))
            );
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.85F, 1.7F);
        }
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Trades health and stamina for one Uru flame item on its own cooldown, and wears the shears
     * by 1 point.
     */
    private static void harvestUruFlame(
            ServerPlayer player,
            ServerLevel level,
            SymbioteProfile profile,
            long now,
            InteractionHand shearsHand
    ) {
        if (now < player.getPersistentData().m_128454_(URU_HARVEST_COOLDOWN)) {
            ModNetwork.sendGuiMessage(player, "The Tinte Uru tissue has not regrown yet.");
            return;
        }
        float damage = (float) Math.max(0.0, ApexConfig.d("luxumbra.uruHarvestDamage"));
        // Refuses unless health exceeds the configured cut damage by more than 0.5. Example: a
        // 4-point cut needs more than 4.5 health.
        if (player.m_21223_() <= damage + 0.5F) {
            ModNetwork.sendGuiMessage(player, "We are not cutting that deeply while you are this weak.");
            return;
        }
        int cost = Math.max(0, ApexConfig.i("luxumbra.uruHarvestStamina"));
        if (!profile.trySpendStamina(cost)) {
            ModNetwork.sendGuiMessage(player, "Not enough stamina to regrow Tinte Uru tissue.");
            return;
        }
        player.m_6469_(level.m_269111_().m_269264_(), damage);
        ItemStack shears = player.m_21120_(shearsHand);
        // The callback passes the shears' hand to m_21190_ when the item breaks from this use.
        shears.m_41622_(1, player, p -> p.m_21190_(shearsHand));
        ItemStack flame = new ItemStack(LuxumbraContent.URU_FLAME_ITEM.get());
        if (!player.m_150109_().m_36054_(flame)) {
            player.m_36176_(flame, false);
        }
        player.getPersistentData().m_128356_(
                URU_HARVEST_COOLDOWN,
                now + Math.max(1, ApexConfig.i("luxumbra.uruHarvestCooldownTicks"))
        );
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 0.55F, 1.25F);
        level.m_8767_(ParticleTypes.f_123745_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 12, 0.25, 0.4, 0.25, 0.02);
        ModNetwork.sendGuiMessage(player, "Cut cleanly. It will regrow. Keep the flame warm.");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Sneaking redirects to searSelf before suppression is checked. Otherwise it blinds the area:
     * it removes one effect from the player and applies two timed effects to every other living
     * entity within range.
     */
    public static void activateBlackout(ServerPlayer player) {
        if (!isLuxumbra(player)) {
            return;
        }
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) {
            return;
        }
        long now = level.m_46467_();
        // searSelf does its own checks and stays silent when they fail, unlike the messaged
        // failures below.
        if (player.m_6144_()) {
            searSelf(player, level, profile, now);
            return;
        }
        if (utilitySuppressed(player, level)) {
            ModNetwork.sendGuiMessage(player, "Too cold or disrupted. The light will not bend.");
            return;
        }
        if (now < player.getPersistentData().m_128454_(BLACKOUT_COOLDOWN)) {
            ModNetwork.sendGuiMessage(player, "The gravity well has not recovered.");
            return;
        }
        if (!profile.trySpendStamina(ApexConfig.i("luxumbra.blackoutStamina"))) {
            ModNetwork.sendGuiMessage(player, "Not enough stamina to swallow the room's light.");
            return;
        }

        player.getPersistentData().m_128356_(
                BLACKOUT_COOLDOWN,
                now + Math.max(1, ApexConfig.i("luxumbra.blackoutCooldownTicks"))
        );
        player.getPersistentData().m_128356_(
                BLACKOUT_UNTIL,
                now + Math.max(1, ApexConfig.i("luxumbra.blackoutDurationTicks"))
        );
        // Removes this effect from the caster before the area is affected.
        player.m_21195_(MobEffects.f_19619_);
        AABB area = player.m_20191_().m_82400_(Math.max(1.0, ApexConfig.d("luxumbra.blackoutRange")));
        List<LivingEntity> affected = level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_);
        for (LivingEntity target : affected) {
            if (target == player) {
                continue;
            }
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_216964_,
                    Math.max(1, ApexConfig.i("luxumbra.blackoutDarknessTicks")),
                    0,
                    false,
                    true,
                    true
            ));
            target.m_7292_(new MobEffectInstance(
                    MobEffects.f_19610_,
                    Math.max(1, ApexConfig.i("luxumbra.blackoutBlindnessTicks")),
                    0,
                    false,
                    false,
                    true
            ));
        }
        level.m_8767_(ParticleTypes.f_123765_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 140, 7.5, 5.0, 7.5, 0.02);
        level.m_8767_(ParticleTypes.f_123783_,
                player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 100, 7.0, 5.0, 7.0, 0.08);
        profile.addHunger(-Math.max(0, ApexConfig.i("luxumbra.blackoutHungerCost")));
        SymbioteTracker.get(level).persist(player);
        ModNetwork.sendGuiMessage(player, "Light has mass. We are simply taking it.");
    }

    /**
     * Pays a health cost to reset the host: it removes two effects, grants one for searRegenTicks,
     * lowers stress, ends any seizure and host-mind state, and clears the tax. Every early return
     * is silent.
     */
    private static void searSelf(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        if (utilitySuppressed(player, level)) {
            return;
        }
        if (now < player.getPersistentData().m_128454_(SEAR_COOLDOWN)) {
            return;
        }
        if (!profile.trySpendStamina(ApexConfig.i("luxumbra.searStamina"))) {
            return;
        }
        if (player.m_21223_() <= ApexConfig.d("luxumbra.searMinHealth")) {
            return;
        }
        player.m_6469_(level.m_269111_().m_269549_(), (float) ApexConfig.d("luxumbra.searDamage"));
        player.m_21195_(MobEffects.f_19614_);
        player.m_21195_(MobEffects.f_19615_);
        player.m_7292_(new MobEffectInstance(
                MobEffects.f_19605_,
                Math.max(1, ApexConfig.i("luxumbra.searRegenTicks")),
                0,
                false,
                true,
                true
        ));
        player.getPersistentData().m_128356_(
                SEAR_COOLDOWN,
                now + Math.max(1, ApexConfig.i("luxumbra.searCooldownTicks"))
        );
        profile.bodySeized = false;
        profile.setStress(Math.max(0, profile.stress - ApexConfig.i("luxumbra.searStressReduction")));
        if (WalkSeizure.isActive(player.m_20148_())) {
            WalkSeizure.abort(player, level, profile, "luxumbra_sear_tax");
        }
        SymbioteHostMind.clear(player.m_20148_());
        clearTax(player);
        ModNetwork.sendGuiMessage(player, "Closed. Pain was cheaper than losing you.");
    }

    /**
     * Toggles the Crown of the Dark Sun. Lowering it early removes the active and parry deadlines
     * but keeps the cooldown set when it was raised.
     */
    public static void activateCrownOfDarkSun(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        long active = player.getPersistentData().m_128454_(CROWN_UNTIL);
        // A second activation while active lowers the Crown without spending stamina.
        if (active > now) {
            player.getPersistentData().m_128473_(CROWN_UNTIL);
            player.getPersistentData().m_128473_(CROWN_PARRY_UNTIL);
            ModNetwork.sendGuiMessageRaw(player, "Crown of the Dark Sun lowered.");
            return;
        }
        if (now < player.getPersistentData().m_128454_(CROWN_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "The Crown is still folding back into us.");
            return;
        }
        if (!profile.trySpendStamina(18)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        TendrilMantle.prepareAbilityPrimaryArms(player, level, TendrilMantle.primaryArmCount(player), 600);
        profile.passiveAttackEnabled = false;
        profile.helperEnabled = false;
        // Active for 400 ticks, with a 6-tick perfect-parry window and a 520-tick cooldown, all
        // counted from the raise tick.
        player.getPersistentData().m_128356_(CROWN_UNTIL, now + 400L);
        player.getPersistentData().m_128356_(CROWN_PARRY_UNTIL, now + 6L);
        player.getPersistentData().m_128356_(CROWN_COOLDOWN, now + 520L);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12346_, SoundSource.PLAYERS, 1.0F, 0.72F);
        ModNetwork.sendGuiMessageRaw(player, "Crown of the Dark Sun raised. Tendril attacks committed to defense.");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Toggles the Icarrion Hymn glide. While active, tickIcarrionHymn keeps gliding on and pushes
     * the player along m_20154_.
     */
    public static void activateIcarrionHymn(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        if (player.getPersistentData().m_128454_(HYMN_UNTIL) > now) {
            player.getPersistentData().m_128473_(HYMN_UNTIL);
            if (player.m_21255_()) player.m_36321_();
            ModNetwork.sendGuiMessageRaw(player, "Icarrion Hymn folded.");
            return;
        }
        if (now < player.getPersistentData().m_128454_(HYMN_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "The wings have not reformed yet.");
            return;
        }
        if (!profile.trySpendStamina(20)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        TendrilMantle.prepareAbilityPrimaryArms(player, level, TendrilMantle.primaryArmCount(player), 700);
        player.getPersistentData().m_128356_(HYMN_UNTIL, now + 600L);
        player.getPersistentData().m_128356_(HYMN_COOLDOWN, now + 800L);
        // Gliding starts at once only when neither m_20096_ nor m_20072_ holds; otherwise the tick
        // starts it when those conditions clear.
        if (!player.m_20096_() && !player.m_20072_()) {
            player.m_36320_();
        }
        ModNetwork.sendGuiMessageRaw(player, "Icarrion Hymn. Light and shadow take wing.");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Each tick of the hymn: it ends gliding while m_20096_, m_20159_ or m_20072_ holds, otherwise
     * it forces gliding, adds thrust, zeroes f_19789_ and draws the wings on even ticks.
     */
    private static void tickIcarrionHymn(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        long until = player.getPersistentData().m_128454_(HYMN_UNTIL);
        if (until <= now) return;
        // The hymn deadline stays in place, so leaving those states later resumes the glide until
        // the timer runs out.
        if (player.m_20096_() || player.m_20159_() || player.m_20072_()) {
            if (player.m_21255_()) player.m_36321_();
            return;
        }
        player.m_36320_();
        // Push along the look direction, capping the speed at 2.2 blocks per tick.
        Vec3 look = player.m_20154_().m_82541_();
        Vec3 motion = player.m_20184_();
        double boost = player.m_20142_() ? 0.035 : 0.018;
        Vec3 next = motion.m_82549_(look.m_82490_(boost));
        if (next.m_82553_() > 2.2) next = next.m_82541_().m_82490_(2.2);
        player.m_20256_(next);
        player.f_19789_ = 0.0F;
        // The wings are drawn from the motion before this tick's thrust.
        if (((now & 1L) == 0L)) spawnIcarrionWingSheet(level, player, motion, now);
    }

    /**
     * Sneaking toggles the flare mode between radiant and shadow. A normal use lashes the nearest
     * entity within 20 blocks along the view line: radiant damages, sets it alight and applies an
     * effect, while shadow applies two effects and makes a mob drop its target.
     */
    public static void activateDualFlare(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        if (player.getPersistentData().m_128454_(CROWN_UNTIL) > now) {
            ModNetwork.sendGuiMessageRaw(player, "The Crown has every attacking tendril committed to defense.");
            return;
        }
        // Stored modes outside 0–1 are clamped, so only 0 is radiant and anything else reads as
        // shadow.
        int mode = Math.max(0, Math.min(1, player.getPersistentData().m_128451_(DUAL_FLARE_MODE)));
        if (player.m_6144_()) {
            mode = mode == 0 ? 1 : 0;
            player.getPersistentData().m_128405_(DUAL_FLARE_MODE, mode);
            ModNetwork.sendGuiMessageRaw(player, "Dual Flare: " + (mode == 0 ? "RADIANT" : "SHADOW") + ".");
            return;
        }
        if (now < player.getPersistentData().m_128454_(DUAL_FLARE_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "Dual Flare is recovering.");
            return;
        }
        LivingEntity target = findLookTarget(player, 20.0);
        if (target == null) {
            ModNetwork.sendGuiMessageRaw(player, "No target in the flare path.");
            return;
        }
        if (!profile.trySpendStamina(12)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        player.getPersistentData().m_128356_(FLARE_VISUAL_UNTIL, now + 10L);
        TendrilMantle.prepareAbilityPrimaryArms(player, level, TendrilMantle.primaryArmCount(player), 12);
        // The lash starts 0.18 below the player's m_146892_ point and ends at the target's.
        spawnFlareLash(level, player.m_146892_().m_82520_(0, -0.18, 0), target.m_146892_(), mode == 0);
        if (mode == 0) {
            target.m_6469_(level.m_269111_().m_269075_(player), 6.0F);
            target.m_20254_(5);
            target.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 100, 0, false, true, true));
            target.getPersistentData().m_128356_(RADIANT_MARK_UNTIL, now + 100L);
            level.m_8767_(ParticleTypes.f_123810_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 26, 0.25, 0.45, 0.25, 0.02);
            ModNetwork.sendGuiMessageRaw(player, "Radiant Flare.");
        } else {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 1, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 120, 0, false, true, true));
            // The shadow deadline is written on the target so that tickShadowIsolationNear keeps
            // clearing the mob's target for 120 ticks, not just once.
            target.getPersistentData().m_128356_(SHADOW_ISOLATION_UNTIL, now + 120L);
            if (target instanceof Mob mob) mob.m_6710_(null);
            level.m_8767_(ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 20, 0.25, 0.35, 0.25, 0.01);
            ModNetwork.sendGuiMessageRaw(player, "Shadow Flare. The target sees almost nothing else.");
        }
        player.getPersistentData().m_128356_(DUAL_FLARE_COOLDOWN, now + 100L);
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Places three orbiting lights that travel from near the player's eyes to a point up to 24
     * blocks away over 22 ticks and stay there until 400 ticks pass, pulling nearby mobs toward
     * them.
     */
    public static void activateWillOWisp(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        if (now < player.getPersistentData().m_128454_(WISP_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "The wisps are still gathering light.");
            return;
        }
        if (!profile.trySpendStamina(10)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        // When the hit result is null, the destination is 18 blocks along m_20154_; otherwise it
        // is the hit location. The stored Y is raised 0.8.
        HitResult hit = player.m_19907_(24.0, 0.0F, false);
        Vec3 destination = hit == null ? player.m_146892_().m_82549_(player.m_20154_().m_82490_(18.0)) : hit.m_82450_();
        player.getPersistentData().m_128347_(WISP_X, destination.f_82479_);
        // Only the end point is raised; the start point is stored as computed.
        player.getPersistentData().m_128347_(WISP_Y, destination.f_82480_ + 0.8);
        player.getPersistentData().m_128347_(WISP_Z, destination.f_82481_);
        Vec3 wispStart = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.6));
        player.getPersistentData().m_128347_(WISP_START_X, wispStart.f_82479_);
        player.getPersistentData().m_128347_(WISP_START_Y, wispStart.f_82480_);
        player.getPersistentData().m_128347_(WISP_START_Z, wispStart.f_82481_);
        player.getPersistentData().m_128356_(WISP_STARTED, now);
        player.getPersistentData().m_128356_(WISP_UNTIL, now + 400L);
        player.getPersistentData().m_128356_(WISP_COOLDOWN, now + 520L);
        ModNetwork.sendGuiMessageRaw(player, "Three shadelights drift toward the chosen point.");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Recomputes the wisps' centre each tick from the stored start, destination and start tick.
     * Nothing else is stored, so this survives reloads as long as the tag does.
     */
    private static void tickWillOWisp(ServerPlayer player, ServerLevel level, long now) {
        long until = player.getPersistentData().m_128454_(WISP_UNTIL);
        if (until <= now) return;
        Vec3 destination = new Vec3(
                player.getPersistentData().m_128459_(WISP_X),
                player.getPersistentData().m_128459_(WISP_Y),
                player.getPersistentData().m_128459_(WISP_Z)
        );
        Vec3 start = new Vec3(
                player.getPersistentData().m_128459_(WISP_START_X),
                player.getPersistentData().m_128459_(WISP_START_Y),
                player.getPersistentData().m_128459_(WISP_START_Z)
        );
        long started = player.getPersistentData().m_128454_(WISP_STARTED);
        // Travel progress is elapsed ticks over 22, clamped to 0–1.
        double travelT = Mth.m_14008_((now - started) / 22.0, 0.0, 1.0);
        // Smoothstep easing t²(3 − 2t) starts and ends slowly; example: at 11 ticks t = 0.5 and
        // the eased value is 0.5, while at 5.5 ticks t = 0.25 gives 0.15625.
        double eased = travelT * travelT * (3.0 - 2.0 * travelT);
        Vec3 center = start.m_82549_(destination.m_82546_(start).m_82490_(eased));
        for (int i = 0; i < 3; i++) {
            double a = now * 0.115 + i * (Math.PI * 2.0 / 3.0);
            double spiral = 0.42 + eased * 0.34;
            Vec3 wisp = center.m_82520_(Math.cos(a) * spiral, Math.sin(a * 1.7) * 0.24, Math.sin(a) * spiral);
            level.m_8767_(ParticleTypes.f_123810_, wisp.f_82479_, wisp.f_82480_, wisp.f_82481_, 1, 0.02, 0.02, 0.02, 0.0);
            level.m_8767_(ParticleTypes.f_123789_, wisp.f_82479_, wisp.f_82480_, wisp.f_82481_, 2, 0.035, 0.035, 0.035, 0.0);
            // Every eighth tick, each wisp redirects mobs within 10 blocks of it that are alive
            // and not tamed (m_21824_), if they target the player or are within 12 blocks of the
            // player. A mob near several wisps ends up pathing to the last one in loop order.
            if ((now & 7L) == 0L) {
                for (Mob mob : level.m_6443_(Mob.class, new AABB(wisp, wisp).m_82400_(10.0), m -> m.m_6084_() && (!(m instanceof TamableAnimal t) || !t.m_21824_()))) {
                    if (mob.m_5448_() == player || mob.m_20280_(player) < 144.0) {
                        mob.m_21573_().m_26519_(wisp.f_82479_, wisp.f_82480_, wisp.f_82481_, 1.12);
                    }
                }
            }
        }
    }

    /**
     * Seals a 40-point absorb shield for 240 ticks around the looked-at entity within 12 blocks,
     * or around the player when sneaking or when nothing is in view. It costs 20 stamina on
     * oneself and 28 on another, and the cooldown is 600 ticks.
     */
    public static void activateCoronalCocoon(ServerPlayer player) {
        if (!isLuxumbra(player)) return;
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded()) return;
        long now = level.m_46467_();
        if (now < player.getPersistentData().m_128454_(COCOON_COOLDOWN)) {
            ModNetwork.sendGuiMessageRaw(player, "The cocoon plates are still recovering.");
            return;
        }
        // Sneaking always targets the player; with no entity in the line the cast also falls back
        // to the player instead of failing.
        LivingEntity target = player.m_6144_() ? player : findLookTarget(player, 12.0);
        if (target == null) target = player;
        if (!profile.trySpendStamina(target == player ? 20 : 28)) {
            ModNetwork.sendGuiMessageRaw(player, "Not enough stamina.");
            return;
        }
        // A second cocoon on the same entity replaces the first, resetting both its health and its
        // expiry.
        CORONAL_COCOONS.put(target.m_20148_(), new CocoonState(player.m_20148_(), now + 240L, 40.0F));
        player.getPersistentData().m_128356_(COCOON_COOLDOWN, now + 600L);
        if (target == player) TendrilMantle.prepareAbilityPrimaryArms(player, level, TendrilMantle.primaryArmCount(player), 280);
        level.m_8767_(ParticleTypes.f_123789_, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 60, 0.5, 0.8, 0.5, 0.02);
        ModNetwork.sendGuiMessageRaw(player, target == player ? "Coronal Cocoon sealed around us." : "Coronal Cocoon sealed around " + target.m_5446_().getString() + ".");
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Advances all cocoons: it removes expired ones and those whose entity is not found alive in
     * this level, and refreshes three 10-tick effects on the rest so they last exactly as long as
     * the shield.
     */
    private static void tickCoronalCocoons(ServerLevel level, long now) {
        Iterator<Map.Entry<UUID, CocoonState>> it = CORONAL_COCOONS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, CocoonState> entry = it.next();
            CocoonState state = entry.getValue();
            if (state.until <= now) {
                it.remove();
                continue;
            }
            Entity target = level.m_8791_(entry.getKey());
            if (!(target instanceof LivingEntity living) || !living.m_6084_()) {
                it.remove();
                continue;
            }
            // Amplifiers 4, 3 and 0 with particles and icons hidden; reapplying every tick keeps
            // the 10-tick effects from expiring while the shield lasts.
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, 4, false, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 10, 3, false, false, false));
            living.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 10, 0, false, false, false));
            if (((now & 1L) == 0L)) spawnCocoonShell(level, living, state.health / 40.0F, now);
        }
    }

    /**
     * Every bonded Luxumbra player's tick clears the target of any mob within 32 blocks still
     * under shadow isolation, so a marked mob keeps losing its target until the deadline passes.
     */
    private static void tickShadowIsolationNear(ServerPlayer player, ServerLevel level, long now) {
        for (Mob mob : level.m_6443_(Mob.class, player.m_20191_().m_82400_(32.0), m -> m.getPersistentData().m_128454_(SHADOW_ISOLATION_UNTIL) > now)) {
            mob.m_6710_(null);
        }
    }

    /**
     * Returns the entity nearest along the m_20154_ line from the m_146892_ point, within range.
     * An entity counts when its box centre lies within a width-based radius of the line.
     */
    private static LivingEntity findLookTarget(ServerPlayer player, double range) {
        Vec3 eye = player.m_146892_();
        Vec3 dir = player.m_20154_().m_82541_();
        LivingEntity best = null;
        double bestAlong = range + 1.0;
        AABB box = player.m_20191_().m_82369_(dir.m_82490_(range)).m_82400_(2.0);
        for (LivingEntity target : player.m_284548_().m_6443_(LivingEntity.class, box, e -> e.m_6084_() && e != player)) {
            Vec3 rel = target.m_20191_().m_82399_().m_82546_(eye);
            double along = rel.m_82526_(dir);
            if (along < 0.0 || along > range) continue;
            Vec3 nearest = eye.m_82549_(dir.m_82490_(along));
            // The hit radius is 0.75 × width + 0.45, but at least 0.8. Example: width 0.6 gives
            // 0.9, and width 0.3 gives 0.675, raised to 0.8.
            double radius = Math.max(0.8, target.m_20205_() * 0.75 + 0.45);
            if (target.m_20191_().m_82399_().m_82557_(nearest) <= radius * radius && along < bestAlong) {
                bestAlong = along;
                best = target;
            }
        }
        return best;
    }

    /**
     * Penalises an ignored demand with 5 trust (floored at 0) and 8 stress, then persists. Callers
     * outside this class decide when a demand counts as ignored.
     */
    public static void onDemandIgnored(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || !isLuxumbra(player)) {
            return;
        }
        profile.trust = Math.max(0, profile.trust - 5);
        profile.addStress(8);
        ModNetwork.sendGuiMessage(player, "You may call it negotiation. We call it refusing the inevitable.");
        SymbioteTracker.get(player.m_284548_()).persist(player);
    }

    /**
     * Rewards a satisfied archive like a kill: trust +4 capped at 100, stress reduced by the kill
     * amount, any seizure ended and the tax cleared.
     */
    public static void onArchiveSatisfied(ServerPlayer player, SymbioteProfile profile) {
        if (player == null || profile == null || !isLuxumbra(player)) {
            return;
        }
        profile.trust = Math.min(100, profile.trust + 4);
        profile.setStress(Math.max(0, profile.stress - ApexConfig.i("luxumbra.killStressReduction")));
        profile.bodySeized = false;
        if (WalkSeizure.isActive(player.m_20148_())) {
            WalkSeizure.abort(player, player.m_284548_(), profile, "luxumbra_archive_satisfied");
        }
        clearTax(player);
    }

    /**
     * Marks the separation tax as owed; processTax then warns on the needs interval until a kill,
     * raw meat, sugar, sear or satisfied archive clears it.
     */
    public static void markTaxDue(ServerPlayer player) {
        if (player != null) {
            player.getPersistentData().m_128379_(TAX_DUE, true);
        }
    }

    /**
     * Removes the warning timestamp too, so the first warning after a new tax is not held back by
     * an old one.
     */
    private static void clearTax(ServerPlayer player) {
        player.getPersistentData().m_128473_(TAX_DUE);
        player.getPersistentData().m_128473_(LAST_TAX_WARNING);
    }

    /**
     * True only for the four listed variants; an entity whose variant cannot be resolved returns
     * false.
     */
    public static boolean isHeatVulnerableTarget(LivingEntity target) {
        SymbioteVariant variant = resolveTargetVariant(target);
        return variant == SymbioteVariant.VEYL
                || variant == SymbioteVariant.MAEVE
                || variant == SymbioteVariant.REAPER
                || variant == SymbioteVariant.BLIGHT;
    }

    /**
     * Resolves a variant in order: the entity is itself a symbiote mass, then a bonded player,
     * then an entity hosting a mass as found by ExpansionContent. An unbonded player falls through
     * to the hosted check.
     */
    private static SymbioteVariant resolveTargetVariant(LivingEntity target) {
        if (target instanceof SymbioteMassEntity mass) {
            return mass.getVariant();
        }
        if (target instanceof ServerPlayer player) {
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            if (profile != null && profile.stage.isBonded()) {
                return SymbioteVariant.forPlayer(player);
            }
        }
        if (target.m_9236_() instanceof ServerLevel server) {
            SymbioteMassEntity hosted = ExpansionContent.findHostedMass(server, target);
            if (hosted != null) {
                return hosted.getVariant();
            }
        }
        return null;
    }

    /**
     * Extra lance damage against symbiote carriers: 12 against a VEYL mass and 7 against any other
     * mass, 8 against a bonded VEYL player and 4 against other bonded players, 7 against a hosted
     * mass, and 0 otherwise.
     */
    public static double thermalLanceBonusDamage(LivingEntity target) {
        if (target instanceof SymbioteMassEntity mass) {
            return mass.getVariant() == SymbioteVariant.VEYL ? 12.0 : 7.0;
        }
        if (target instanceof ServerPlayer player) {
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
            if (profile != null && profile.stage.isBonded()) {
                return SymbioteVariant.forPlayer(player) == SymbioteVariant.VEYL ? 8.0 : 4.0;
            }
        }
        if (target.m_9236_() instanceof ServerLevel server
                && ExpansionContent.findHostedMass(server, target) != null) {
            return 7.0;
        }
        return 0.0;
    }

    /**
     * Tries up to four random blocks in a 9 × 5 × 9 box around the player and advances the first
     * one that passes both m_7370_ and m_214167_; at most one block grows per call.
     */
    private static void stimulateNearbyPlants(ServerPlayer player, ServerLevel level) {
        RandomSource random = player.m_217043_();
        // Offsets range −4..4 horizontally and −2..2 vertically. Failed attempts use no extra
        // budget; the loop simply stops after four.
        for (int attempt = 0; attempt < 4; attempt++) {
            BlockPos pos = player.m_20183_().m_7918_(
                    random.m_188503_(9) - 4,
                    random.m_188503_(5) - 2,
                    random.m_188503_(9) - 4
            );
            BlockState state = level.m_8055_(pos);
            if (state.m_60734_() instanceof BonemealableBlock growable
                    && growable.m_7370_(level, pos, state, false)
                    && growable.m_214167_(level, random, pos, state)) {
                growable.m_214148_(level, random, pos, state);
                return;
            }
        }
    }
}
