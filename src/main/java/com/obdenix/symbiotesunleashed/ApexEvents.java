/*
 * Forge event handlers that apply the Apex symbiote form's runtime effects to server players.
 * Login, clone and tracking events mirror each player's stored form flags into the shared
 * SymbioteProfile registries and push state to clients through ApexNetwork. The end-of-tick
 * handler keeps an apex player's registry marks, stamina, milestone armor and status effects
 * current, and on timed intervals runs autonomous tendril strikes, a human-form repel and
 * involuntary walk control. Damage and fall handlers rescale amounts using the same profile, and a
 * thread-local flag passes tendril strikes from the tick code to the damage handler.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.inventory.ApexInventory;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.network.ApexNetwork;
import com.obdenix.symbiotesunleashed.symbiote.ability.DeepSeizure;
import com.obdenix.symbiotesunleashed.symbiote.ability.GroundSlam;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilPathing;
import com.obdenix.symbiotesunleashed.symbiote.ability.WalkSeizure;
import com.obdenix.symbiotesunleashed.symbiote.entity.TendrilFxEntity;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteCompatibility;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class ApexEvents {
    /**
     * Persistent flag meaning apex runtime effects were applied on an earlier tick, so leaving the
     * form triggers one immediate cleanup instead of waiting for the periodic sweep.
     */
    private static final String RUNTIME_ACTIVE = "su_apex_runtime_active";
    /**
     * Fixed id of the max-health modifier, so it can be found and removed by id.
     */
    private static final UUID HEALTH_UUID = UUID.fromString("46e5c117-a0a8-46ca-89d0-e474252490bf");
    /**
     * Fixed id of the milestone natural-armor modifier; reusing it keeps at most one such modifier
     * on the armor attribute.
     */
    private static final UUID BOND_500_ARMOR_UUID = UUID.fromString("eb468f62-d4dc-45b8-b7ac-76fe0b0310bd");
    private static final String LAST_TENDRIL = "symbiotesunleashed_last_tendril";
    private static final String LAST_CONTROL = "symbiotesunleashed_last_control";
    /**
     * Per-thread marker set only while tickAutonomousTendrils deals damage, so onOutgoingDamage
     * can tell those hits from ordinary player attacks on the same thread.
     */
    private static final ThreadLocal<Boolean> AUTO_TENDRIL_DAMAGE = ThreadLocal.withInitial(() -> false);
    private static final String LAST_REPEL = "faesaral_last_repel";

    private ApexEvents() {
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players carry the persistent data and tracker profile used below.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A stored Kiko mark is cleared at login, and the Kiko registry is set false below to
        // match, so that form never survives a reconnect.
        if (KikoState.isMarked(player)) {
            KikoState.set(player, false);
        }
        // The peeked profile goes straight into every registry, so each registry reflects the
        // flags stored on the player before any sync is sent.
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        MaeveProfileRegistry.mark(profile, MaeveState.isMarked(player));
        KikoProfileRegistry.mark(profile, false);
        ViridianProfileRegistry.mark(profile, ViridianState.isMarked(player));
        PlasmaProfileRegistry.mark(profile, PlasmaState.isMarked(player));
        ApexProfileRegistry.mark(profile, ApexState.isMarked(player));
        VexrenProfileRegistry.mark(profile, VexrenState.isMarked(player));
        TenacityProfileRegistry.mark(profile, TenacityState.isMarked(player));
        RayquazaProfileRegistry.mark(profile, RayquazaState.isMarked(player));
        ReaperProfileRegistry.mark(profile, ReaperState.isMarked(player));
        RookProfileRegistry.mark(profile, RookState.isMarked(player));
        NexusProfileRegistry.mark(profile, NexusState.isMarked(player));
        JuggernautProfileRegistry.mark(profile, JuggernautState.isMarked(player));
        BiohazardProfileRegistry.mark(profile, BiohazardState.isMarked(player));
        NoctyraProfileRegistry.mark(profile, NoctyraState.isMarked(player));
        NyctusProfileRegistry.mark(profile, NyctusState.isMarked(player));
        VesperaProfileRegistry.mark(profile, VesperaState.isMarked(player));
        // Sync order: the joining player's state goes out to nearby watchers, then its inventory,
        // then every online player's state is sent back to the joiner so its client starts
        // complete.
        ApexNetwork.syncAround(player);
        ApexNetwork.syncInventory(player);
        syncExistingPlayersTo(player);
        updateHealth(player);
        updateBond500Armor(player, profile);
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Fires when one player starts tracking another; only player-to-player pairs need the
        // subject's form state sent.
        if (event.getEntity() instanceof ServerPlayer watcher && event.getTarget() instanceof ServerPlayer subject) {
            ApexNetwork.sendTo(watcher, subject);
        }
    }

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Both the old and new player objects must be server players for persistent data to be
        // copied.
        if (!(event.getOriginal() instanceof ServerPlayer oldPlayer) || !(event.getEntity() instanceof ServerPlayer newPlayer)) {
            return;
        }
        // Every form and control flag is read from the old player first, then written below, so
        // the new player starts with the same flags; any key not listed here is not carried
        // across.
        boolean marked = oldPlayer.getPersistentData().m_128471_("symbiotesunleashed_active");
        boolean plasma = oldPlayer.getPersistentData().m_128471_("plasma_active");
        boolean kiko = oldPlayer.getPersistentData().m_128471_("kiko_active");
        boolean viridian = oldPlayer.getPersistentData().m_128471_("viridian_active");
        boolean maeve = oldPlayer.getPersistentData().m_128471_("maeve_active");
        boolean vexren = oldPlayer.getPersistentData().m_128471_("vexren_active");
        boolean tenacity = oldPlayer.getPersistentData().m_128471_("tenacity_active");
        boolean rayquaza = oldPlayer.getPersistentData().m_128471_("rayquaza_active");
        boolean reaper = oldPlayer.getPersistentData().m_128471_("reaper_active");
        boolean rook = oldPlayer.getPersistentData().m_128471_("rook_active");
        boolean nexus = oldPlayer.getPersistentData().m_128471_("nexus_active");
        boolean juggernaut = oldPlayer.getPersistentData().m_128471_("juggernaut_active");
        boolean biohazard = oldPlayer.getPersistentData().m_128471_("biohazard_active");
        boolean noctyra = oldPlayer.getPersistentData().m_128471_("noctyra_active");
        boolean nyctus = oldPlayer.getPersistentData().m_128471_("nyctus_active");
        boolean vespera = oldPlayer.getPersistentData().m_128471_("vespera_active");
        boolean mirra = oldPlayer.getPersistentData().m_128471_("mirra_active");
        boolean rayquazaControl = oldPlayer.getPersistentData().m_128471_("rayquaza_control_given");
        boolean controlGiven = oldPlayer.getPersistentData().m_128471_("symexp_control_given");
        boolean mantleHidden = ApexState.isMantleHidden(oldPlayer);

        newPlayer.getPersistentData().m_128379_("symbiotesunleashed_active", marked);
        newPlayer.getPersistentData().m_128379_("plasma_active", plasma);
        newPlayer.getPersistentData().m_128379_("kiko_active", kiko);
        newPlayer.getPersistentData().m_128379_("viridian_active", viridian);
        newPlayer.getPersistentData().m_128379_("maeve_active", maeve);
        newPlayer.getPersistentData().m_128379_("vexren_active", vexren);
        newPlayer.getPersistentData().m_128379_("tenacity_active", tenacity);
        newPlayer.getPersistentData().m_128379_("rayquaza_active", rayquaza);
        newPlayer.getPersistentData().m_128379_("reaper_active", reaper);
        newPlayer.getPersistentData().m_128379_("rook_active", rook);
        newPlayer.getPersistentData().m_128379_("nexus_active", nexus);
        newPlayer.getPersistentData().m_128379_("juggernaut_active", juggernaut);
        newPlayer.getPersistentData().m_128379_("biohazard_active", biohazard);
        newPlayer.getPersistentData().m_128379_("noctyra_active", noctyra);
        newPlayer.getPersistentData().m_128379_("nyctus_active", nyctus);
        newPlayer.getPersistentData().m_128379_("vespera_active", vespera);
        newPlayer.getPersistentData().m_128379_("mirra_active", mirra);
        newPlayer.getPersistentData().m_128379_("rayquaza_control_given", rayquazaControl);
        newPlayer.getPersistentData().m_128379_("symexp_control_given", controlGiven);
        // The mantle-hidden state and the custom inventory travel with the flags so they are not
        // lost on respawn.
        ApexState.setMantleHidden(newPlayer, mantleHidden);
        ApexInventory.copy(oldPlayer, newPlayer);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per tick, at the END phase only, and only for server players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        if (!ApexState.isApex(player)) {
            boolean wasActive = player.getPersistentData().m_128471_(RUNTIME_ACTIVE);
            // Outside the form, modifiers are stripped at once if the runtime flag was set, else
            // every 100 ticks offset by entity id so players are swept on different ticks; e.g.
            // tick count 250 plus id 50 gives 300, floorMod 0, so a sweep runs.
            if (wasActive || Math.floorMod(player.f_19797_ + player.m_19879_(), 100) == 0) {
                removeHealth(player);
                removeBond500Armor(player);
            }
            // The flag is cleared after cleanup so the immediate branch runs only on the first
            // tick outside the form.
            if (wasActive) {
                player.getPersistentData().m_128473_(RUNTIME_ACTIVE);
            }
            return;
        }
        if (!player.getPersistentData().m_128471_(RUNTIME_ACTIVE)) {
            player.getPersistentData().m_128379_(RUNTIME_ACTIVE, true);
        }
        // This removes any leftover max-health modifier, since updateHealth only delegates to
        // removeHealth.
        updateHealth(player);
        ServerLevel level = player.m_284548_();
        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // Without a profile, the milestone armor cannot be justified, so it is removed and the
        // rest of the tick is skipped.
        if (profile == null) {
            removeBond500Armor(player);
            return;
        }
        // Each tick the apex registry is set and each listed form registry cleared, so registry
        // lookups treat this profile as apex only.
        ApexProfileRegistry.mark(profile, true);
        MaeveProfileRegistry.mark(profile, false);
        PlasmaProfileRegistry.mark(profile, false);
        KikoProfileRegistry.mark(profile, false);
        ViridianProfileRegistry.mark(profile, false);
        VexrenProfileRegistry.mark(profile, false);
        TenacityProfileRegistry.mark(profile, false);
        RayquazaProfileRegistry.mark(profile, false);
        ReaperProfileRegistry.mark(profile, false);
        RookProfileRegistry.mark(profile, false);
        NexusProfileRegistry.mark(profile, false);
        JuggernautProfileRegistry.mark(profile, false);
        BiohazardProfileRegistry.mark(profile, false);
        NoctyraProfileRegistry.mark(profile, false);
        NyctusProfileRegistry.mark(profile, false);
        VesperaProfileRegistry.mark(profile, false);
        // Stamina is clamped down to staminaMax, which may be lower for the current form.
        if (profile.stamina > profile.staminaMax()) {
            profile.stamina = profile.staminaMax();
        }
        updateBond500Armor(player, profile);
        FaesaralFormState.tick(player, level, profile);

        long now = level.m_46467_();
        // An active walk or deep seizure forces living armor on when it is off, so seizures always
        // run in armor.
        if ((WalkSeizure.isActive(player.m_20148_()) || DeepSeizure.isActive(player.m_20148_()))
                && !profile.livingArmorActive) {
            LivingArmor.forceOn(player, level, profile);
        }
        // Every 20 game ticks the speed effect is reapplied, using configured duration and
        // amplifier, so it never lapses while armor is up.
        if (profile.livingArmorActive && now % 20L == 0L) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19596_,
                    ApexConfig.i("faesaral.armorSpeedRefreshTicks"),
                    ApexConfig.i("faesaral.armorSpeedAmplifier"), true, false, false));
        }

        // At or above the milestone bond the night vision, effect and resistance are reapplied
        // once per configured interval; the same interval is read again inside to size night
        // vision.
        if (SymbioteCompatibility.effectiveAbilityBond(profile) >= ApexConfig.i("faesaral.apexMilestoneBond")
                && now % ApexConfig.interval("faesaral.milestoneEffectRefreshInterval") == 0L) {
            int milestoneRefresh = ApexConfig.interval("faesaral.milestoneEffectRefreshInterval");
            int milestoneDuration = ApexConfig.i("faesaral.milestoneEffectDuration");
            // Night vision duration comes from the helper using both duration and refresh
            // interval, kept apart from the other two effects that use the raw duration.
            int stableNightVision = SymbioteEffectUtil.stableNightVisionDuration(milestoneDuration,
                    milestoneRefresh);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19611_,
                    stableNightVision, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19608_,
                    milestoneDuration, 0, true, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19606_,
                    milestoneDuration,
                    ApexConfig.i("faesaral.milestoneResistanceAmplifier"), true, false, false));
        }

        // The repel scan runs only in human form, that is with living armor off, and only on its
        // interval tick.
        if (!profile.livingArmorActive
                && now % ApexConfig.interval("faesaral.humanRepelScanInterval") == 0L) {
            tickHumanFormRepel(player, level, profile, now);
        }
        // Tendril and control checks run on their own configured intervals, whatever the armor
        // state.
        if (now % ApexConfig.interval("faesaral.autoTendrilCheck") == 0L) {
            tickAutonomousTendrils(player, level, profile, now);
        }
        if (now % ApexConfig.interval("faesaral.controlCheck") == 0L) {
            tickControl(player, level, profile, now);
        }
    }

    /**
     * LOWEST priority makes these amount changes apply after other handlers of this event.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onOutgoingDamage(LivingHurtEvent event) {
        DamageSource source = event.getSource();
        // Only damage whose causing entity is a server player is rescaled, and self-inflicted
        // damage is ignored.
        if (!(source.m_7639_() instanceof ServerPlayer player)) return;
        if (event.getEntity() == player) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        // Unbonded players and players with no profile deal unmodified damage.
        if (profile == null || !profile.stage.isBonded()) return;

        // Registries are refreshed from stored marks before balance values are read, so damage
        // uses the player's current form.
        MaeveProfileRegistry.mark(profile, MaeveState.isMarked(player));
        KikoProfileRegistry.mark(profile, KikoState.isMarked(player));
        ViridianProfileRegistry.mark(profile, ViridianState.isMarked(player));
        PlasmaProfileRegistry.mark(profile, PlasmaState.isMarked(player));
        ApexProfileRegistry.mark(profile, ApexState.isMarked(player));
        VexrenProfileRegistry.mark(profile, VexrenState.isMarked(player));
        TenacityProfileRegistry.mark(profile, TenacityState.isMarked(player));
        ReaperProfileRegistry.mark(profile, ReaperState.isMarked(player));
        RookProfileRegistry.mark(profile, RookState.isMarked(player));
        NexusProfileRegistry.mark(profile, NexusState.isMarked(player));
        JuggernautProfileRegistry.mark(profile, JuggernautState.isMarked(player));
        BiohazardProfileRegistry.mark(profile, BiohazardState.isMarked(player));
        NoctyraProfileRegistry.mark(profile, NoctyraState.isMarked(player));
        VesperaProfileRegistry.mark(profile, VesperaState.isMarked(player));

        boolean apex = ApexState.isApex(player);
        // Checks run in order and the first match returns: tendril strike, mantle autonomy or
        // ground slam all set the amount to the configured tendril base damage, replacing any
        // earlier value.
        if (AUTO_TENDRIL_DAMAGE.get()) {
            event.setAmount(ApexConfig.f("faesaral.autoTendrilBaseDamage"));
            return;
        }
        if (apex && ApexCombatContext.isMantleAutonomy()) {
            event.setAmount(ApexConfig.f("faesaral.autoTendrilBaseDamage"));
            return;
        }
        if (apex && GroundSlam.isActive(player.m_20148_())) {
            event.setAmount(ApexConfig.f("faesaral.autoTendrilBaseDamage"));
            return;
        }
        // Apex players at the milestone bond hitting directly, with the m_21205_ stack reporting
        // empty, deal the configured fist damage instead.
        if (apex
                && SymbioteCompatibility.effectiveAbilityBond(profile) >= ApexConfig.i("faesaral.apexMilestoneBond")
                && source.m_7640_() == player
                && player.m_21205_().m_41619_()) {
            event.setAmount(ApexConfig.f("faesaral.apexMilestoneFistDamage"));
            return;
        }
        // Direct hits from the ALL_BLACK variant always deal exactly 30.
        if (SymbioteVariant.byId(profile.variantId) == SymbioteVariant.ALL_BLACK
                && source.m_7640_() == player) {
            event.setAmount(30.0F);
            return;
        }
        // Multiplier then flat bonus: 10 damage with multiplier 1.5 and bonus 2 gives 10 × 1.5 + 2
        // = 17, not 18 as bonus first would give.
        double configured = SymbioteBalance.damageMultiplier(profile);
        if (configured != 1.0D) {
            event.setAmount(event.getAmount() * (float) configured);
        }
        double flatBonus = SymbioteBalance.flatDamageBonus(profile);
        if (flatBonus > 0.0D) {
            event.setAmount(event.getAmount() + (float) flatBonus);
        }
    }

    /**
     * HIGHEST priority so the zeroed fall multiplier is in place before other fall handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onFaesaralFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!ApexState.isApex(player)) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile != null
                && SymbioteCompatibility.effectiveAbilityBond(profile) >= ApexConfig.i("faesaral.apexMilestoneBond")) {
            // A multiplier of zero leaves no fall damage for apex players at the milestone bond.
            event.setDamageMultiplier(0.0F);
        }
    }

    /**
     * Incoming damage is touched only while a bonded player's living armor is active.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onIncomingDamage(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).peek(player.m_20148_());
        if (profile == null || !profile.stage.isBonded() || !profile.livingArmorActive) return;
        MaeveProfileRegistry.mark(profile, MaeveState.isMarked(player));
        KikoProfileRegistry.mark(profile, KikoState.isMarked(player));
        ViridianProfileRegistry.mark(profile, ViridianState.isMarked(player));
        PlasmaProfileRegistry.mark(profile, PlasmaState.isMarked(player));
        ApexProfileRegistry.mark(profile, ApexState.isMarked(player));
        VexrenProfileRegistry.mark(profile, VexrenState.isMarked(player));
        TenacityProfileRegistry.mark(profile, TenacityState.isMarked(player));
        ReaperProfileRegistry.mark(profile, ReaperState.isMarked(player));
        RookProfileRegistry.mark(profile, RookState.isMarked(player));
        NexusProfileRegistry.mark(profile, NexusState.isMarked(player));
        JuggernautProfileRegistry.mark(profile, JuggernautState.isMarked(player));
        BiohazardProfileRegistry.mark(profile, BiohazardState.isMarked(player));
        NoctyraProfileRegistry.mark(profile, NoctyraState.isMarked(player));
        VesperaProfileRegistry.mark(profile, VesperaState.isMarked(player));
        double armorMultiplier = SymbioteBalance.armorMultiplier(profile);
        // A multiplier within 0.000001 of 1 means no change, so the event is left alone.
        if (Math.abs(armorMultiplier - 1.0D) < 0.000001D) return;
        float baseDr = LivingArmor.damageReduction(profile);
        // Reductions at or above 0.999 are skipped because the divisor 1 - baseDr below would be
        // near zero.
        if (baseDr <= 0.0F || baseDr >= 0.999F) return;
        // The scaled reduction is capped by the configured living-armor cap before use.
        float targetDr = Math.min(ApexConfig.f("core.livingArmorReductionCap"), baseDr * (float) armorMultiplier);
        // The factor turns a share of (1 - baseDr) into (1 - targetDr); e.g. baseDr 0.4 times 1.5
        // gives 0.6 if under the cap, correction 0.4 / 0.6 ≈ 0.667, so 30 damage becomes 20.
        float correction = (1.0F - targetDr) / (1.0F - baseDr);
        event.setAmount(Math.max(0.0F, event.getAmount() * correction));
    }

    private static void tickAutonomousTendrils(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Strikes need a deployed mantle and the configured cooldown since the stored last-strike
        // time.
        if (!TendrilMantle.isDeployed(level, player.m_20148_())) return;
        long last = player.getPersistentData().m_128454_(LAST_TENDRIL);
        if (now - last < ApexConfig.i("faesaral.autoTendrilCooldown")) return;

        List<LivingEntity> hostiles = hostileTargets(player, level,
                ApexConfig.d("faesaral.autoTendrilRange"));
        if (hostiles.isEmpty()) return;
        // In body form only the engaged entity may be struck, and only if it is also in the
        // hostile list; in armor form every hostile in range qualifies.
        if (!profile.livingArmorActive) {
            LivingEntity engaged = player.m_21214_();
            if (engaged == null || !hostiles.contains(engaged)) return;
            hostiles.removeIf(e -> e != engaged);
            if (hostiles.isEmpty()) return;
        }

        double chance = profile.livingArmorActive
                ? ApexConfig.d("faesaral.autoTendrilChanceArmor")
                : ApexConfig.d("faesaral.autoTendrilChanceBody");
        // The roll fails when above chance, so a chance of 0.3 strikes on about 30% of checks; the
        // cooldown is stamped only once the roll passes.
        if (player.m_217043_().m_188500_() > chance) return;
        player.getPersistentData().m_128356_(LAST_TENDRIL, now);
        // Hits are capped at the list size so hostiles.get(i) stays in range, and the list is
        // nearest-first, so the closest targets are struck.
        int hits = Math.min(profile.livingArmorActive
                ? ApexConfig.i("faesaral.armorAutoTendrilHits")
                : ApexConfig.i("faesaral.bodyAutoTendrilHits"), hostiles.size());
        for (int i = 0; i < hits; i++) {
            LivingEntity target = hostiles.get(i);
            TendrilFxEntity arm = TendrilMantle.beginRandomPrimaryJob(player, level, target.m_20191_().m_82399_());
            // No arm returned stops further hits this round.
            if (arm == null) break;
            arm.setTargetId(target.m_19879_());
            arm.setReachTicksOverride(3);
            arm.endMantleJob(now + 6L);
            // The flag wraps the damage call so onOutgoingDamage, running on this thread with the
            // player as causing entity, sets the amount to the tendril base damage; finally resets
            // it even if the call throws.
            AUTO_TENDRIL_DAMAGE.set(true);
            try {
                target.m_6469_(level.m_269111_().m_269075_(player),
                        ApexConfig.f("faesaral.autoTendrilBaseDamage"));
            } finally {
                AUTO_TENDRIL_DAMAGE.set(false);
            }
        }
    }

    private static void tickHumanFormRepel(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Like the tendril strike, the repel needs a deployed mantle and its own cooldown, stored
        // under LAST_REPEL.
        if (!TendrilMantle.isDeployed(level, player.m_20148_())) return;
        long last = player.getPersistentData().m_128454_(LAST_REPEL);
        if (now - last < ApexConfig.i("faesaral.humanRepelCooldown")) return;

        net.minecraft.world.entity.LivingEntity engaged = player.m_21214_();
        AABB box = player.m_20191_().m_82400_(ApexConfig.d("faesaral.humanRepelRange"));
        // Candidates are living, non-player Enemy instances in range with direct line of sight,
        // excluding the engaged entity, which tendril strikes handle.
        List<LivingEntity> candidates = level.m_6443_(LivingEntity.class, box, e ->
                e != player
                        && e.m_6084_()
                        && !(e instanceof ServerPlayer)
                        && e instanceof Enemy && e != engaged
                        && TendrilPathing.hasDirectLineOfSight(player, e));
        if (candidates.isEmpty()) return;
        // Sorting by squared distance makes index 0 the nearest candidate.
        candidates.sort(Comparator.comparingDouble(player::m_20280_));
        LivingEntity target = candidates.get(0);
        TendrilFxEntity arm = TendrilMantle.beginRandomPrimaryJob(player, level, target.m_20191_().m_82399_());
        // The cooldown is stamped only after an arm is obtained, so a failed job retries on the
        // next scan.
        if (arm == null) return;
        arm.setTargetId(target.m_19879_());
        arm.setReachTicksOverride(3);
        arm.endMantleJob(now + 6L);
        player.getPersistentData().m_128356_(LAST_REPEL, now);
        // Push the target horizontally away from the player, with a fixed upward lift.
        Vec3 away = target.m_20182_().m_82546_(player.m_20182_());
        // Below 0.01 squared length (about 0.1 blocks apart) the direction is unreliable, so a
        // fixed +X direction is used.
        if (away.m_82556_() < 0.01D) away = new Vec3(1, 0, 0);
        // Zeroing Y before normalizing keeps the push horizontal with unit length, so the
        // configured push values give the exact speed.
        away = new Vec3(away.f_82479_, 0, away.f_82481_).m_82541_();
        target.m_5997_(away.f_82479_ * ApexConfig.d("faesaral.humanRepelHorizontalPush"),
                ApexConfig.d("faesaral.humanRepelVerticalPush"),
                away.f_82481_ * ApexConfig.d("faesaral.humanRepelHorizontalPush"));
    }

    private static void tickControl(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // An active walk seizure blocks starting another.
        if (WalkSeizure.isActive(player.m_20148_())) return;
        long last = player.getPersistentData().m_128454_(LAST_CONTROL);
        boolean inArmor = profile.livingArmorActive;
        // Cooldown and chance depend on the armor state, and chance also on whether any hostile is
        // within the threat range.
        int cooldown = inArmor
                ? ApexConfig.i("faesaral.controlCooldownArmor")
                : ApexConfig.i("faesaral.controlCooldownBody");
        if (now - last < cooldown) return;
        List<LivingEntity> hostiles = hostileTargets(player, level,
                ApexConfig.d("faesaral.controlThreatRange"));
        boolean inCombat = !hostiles.isEmpty();
        double chance;
        if (inArmor) {
            chance = inCombat
                    ? ApexConfig.d("faesaral.controlChanceCombatArmor")
                    : ApexConfig.d("faesaral.controlChanceIdleArmor");
        } else {
            chance = inCombat
                    ? ApexConfig.d("faesaral.controlChanceCombatBody")
                    : ApexConfig.d("faesaral.controlChanceIdleBody");
        }
        if (player.m_217043_().m_188500_() > chance) return;

        BlockPos destination;
        // In combat the walk heads to the nearest hostile's block; when idle it needs an open-sky
        // spot within roam range, and none found ends the check.
        if (inCombat) {
            destination = hostiles.get(0).m_20183_();
        } else {
            destination = WalkSeizure.findOpenSkySpot(player, level,
                    ApexConfig.i("faesaral.controlRoamRange"));
            if (destination == null) return;
        }
        // The cooldown is stamped only when the walk actually starts, so a refused start retries
        // on the next check.
        if (WalkSeizure.start(player, level, profile, destination, false)) {
            player.getPersistentData().m_128356_(LAST_CONTROL, now);
        }
    }

    private static List<LivingEntity> hostileTargets(ServerPlayer player, ServerLevel level, double range) {
        net.minecraft.world.phys.AABB box = player.m_20191_().m_82400_(range);
        // Players are never targets; Enemy instances always qualify, and other mobs only if
        // m_21188_ links them to the player in either direction; each needs life and line of
        // sight.
        java.util.List<LivingEntity> targets = level.m_6443_(LivingEntity.class, box, e -> {
            if (e == player || !e.m_6084_()) return false;
            if (!TendrilPathing.hasDirectLineOfSight(player, e)) return false;
            if (e instanceof ServerPlayer) {
                return false;
            }
            if (e instanceof Enemy) return true;
            return e.m_21188_() == player || player.m_21188_() == e;
        });
        // Nearest-first order is relied on by callers taking index 0 or the first hits.
        targets.sort(java.util.Comparator.comparingDouble(player::m_20280_));
        return targets;
    }

    private static void updateHealth(ServerPlayer player) {
        removeHealth(player);
    }

    private static void removeHealth(ServerPlayer player) {
        AttributeInstance max = player.m_21051_(Attributes.f_22276_);
        if (max == null) return;
        AttributeModifier existing = max.m_22111_(HEALTH_UUID);
        if (existing != null) {
            max.m_22130_(existing);
            // After the modifier is removed, max health may drop, so current health is clamped
            // down to the new maximum.
            if (player.m_21223_() > player.m_21233_()) player.m_21153_(player.m_21233_());
        }
    }

    private static void updateBond500Armor(ServerPlayer player, SymbioteProfile profile) {
        if (player == null) return;
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (armor == null) return;
        AttributeModifier existing = armor.m_22111_(BOND_500_ARMOR_UUID);
        // The armor bonus needs all four: apex form, a profile, bonded stage and milestone bond.
        boolean shouldHave = ApexState.isApex(player)
                && profile != null
                && profile.stage.isBonded()
                && SymbioteCompatibility.effectiveAbilityBond(profile) >= ApexConfig.i("faesaral.apexMilestoneBond");
        if (shouldHave) {
            double amount = ApexConfig.d("faesaral.apexMilestoneNaturalArmor");
            // The modifier is replaced when its amount differs from config by more than 0.000001,
            // so config changes take effect without stacking a second copy.
            if (existing == null || Math.abs(existing.m_22218_() - amount) > 0.000001D) {
                if (existing != null) armor.m_22130_(existing);
                armor.m_22118_(new AttributeModifier(BOND_500_ARMOR_UUID,
                        "Faesaral apex-milestone natural armor", amount,
                        AttributeModifier.Operation.ADDITION));
            }
        } else if (existing != null) {
            armor.m_22130_(existing);
        }
    }

    /**
     * Unconditional removal for paths that leave the form or have no profile.
     */
    private static void removeBond500Armor(ServerPlayer player) {
        if (player == null) return;
        AttributeInstance armor = player.m_21051_(Attributes.f_22284_);
        if (armor == null) return;
        AttributeModifier existing = armor.m_22111_(BOND_500_ARMOR_UUID);
        if (existing != null) armor.m_22130_(existing);
    }

    private static void syncExistingPlayersTo(ServerPlayer recipient) {
        // Sends every online player's state, the recipient's own included, to the recipient.
        for (ServerPlayer subject : recipient.f_8924_.m_6846_().m_11314_()) {
            ApexNetwork.sendTo(recipient, subject);
        }
    }

}
