/*
 * Makes bonded symbiote hosts and free symbiote masses react with fear to bells and fire, runs a
 * village alarm that sends a villager to ring a bell after a bonded host hurts or kills a
 * villager, and runs a bell ritual that tears the symbiote out of its host. Forge event handlers
 * feed three kinds of static state: RINGING keeps a per-level expiry tick for each bell position
 * that rang, VILLAGE_ALARMS keeps one pending alarm per aggressor, and REMOVAL_SUPPRESS_UNTIL
 * briefly blocks alarm seizures after a ritual ring. Every ring goes through ringBell, which
 * records the bell and then stresses hosts and scatters masses near it. The per-player tick cleans
 * expired entries, advances that player's alarm, applies the bell override to the tendril mantle,
 * and at staggered intervals checks for fire and ambient complaints.
 */
package com.obdenix.symbiotesunleashed;

import com.obdenix.symbiotesunleashed.item.SymbioteGrantUtil;
import com.obdenix.symbiotesunleashed.item.SymbioteVariant;
import com.obdenix.symbiotesunleashed.sound.SymbioteVocalEvents;
import com.obdenix.symbiotesunleashed.symbiote.ability.FirePanicEscape;
import com.obdenix.symbiotesunleashed.symbiote.ability.LivingArmor;
import com.obdenix.symbiotesunleashed.symbiote.ability.SymbioteTentacleAutonomy;
import com.obdenix.symbiotesunleashed.symbiote.ability.TendrilMantle;
import com.obdenix.symbiotesunleashed.symbiote.entity.SymbioteMassEntity;
import com.obdenix.symbiotesunleashed.symbiote.helper.SymbioteHelper;
import com.obdenix.symbiotesunleashed.symbiote.network.ModNetwork;
import com.obdenix.symbiotesunleashed.symbiote.personality.SymbioteFearLines;
import com.obdenix.symbiotesunleashed.symbiote.registry.ModEntities;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteProfile;
import com.obdenix.symbiotesunleashed.symbiote.tracker.SymbioteTracker;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Holds only static handlers and state; the private constructor stops anyone from creating an
 * instance.
 */
public final class SymbioteFearEvents {
    /**
     * Serves as the half-size of the ringBell search box and, squared to 1600, as the distance
     * limit in isBellOverride.
     */
    private static final int BELL_REACTION_RADIUS = 40;
    /**
     * A ring stays active until 80 ticks after it happens. Bell sound events at the same position
     * inside that window are ignored.
     */
    private static final int BELL_MEMORY_TICKS = 80;
    /**
     * The ritual counts only when 4 to 6 bells sit in the 13 by 7 by 13 box around the host
     * (radius 6, vertical 3).
     */
    private static final int RITUAL_MIN_BELLS = 4;
    private static final int RITUAL_MAX_BELLS = 6;
    /**
     * The ring counter is capped at this value, and reaching it triggers detachByBells.
     */
    private static final int RITUAL_REQUIRED_RINGS = 20;
    /**
     * Ritual clicks that come sooner than this many ticks after the last counted ring are
     * cancelled outright.
     */
    private static final int RITUAL_RING_DEBOUNCE = 100;
    /**
     * 12000 ticks is ten minutes at 20 ticks per second, which matches the detach message sent to
     * the player.
     */
    private static final int REMOVED_WEAK_TICKS = 12000;
    /**
     * The host must stay at the bell this many ticks to break it. The value also sets the crack
     * stage and, plus 160, the mantle duration at the moment of seizure.
     */
    private static final int BELL_BREAK_TICKS = 600;
    /**
     * Both keys store, in the player's persistent data, the tick when a line was last shown. That
     * persisted tick throttles the chat lines.
     */
    private static final String LAST_BELL_LINE = "su_last_bell_fear_line";
    private static final String LAST_FIRE_LINE = "su_last_fire_fear_line";

    /**
     * Weak keys mean a level is not held alive by this map. Each inner map pairs a bell position
     * with the tick at which its ring expires.
     */
    private static final Map<ServerLevel, Map<BlockPos, Long>> RINGING = new WeakHashMap<>();
    /**
     * Records the tick when cleanup last ran for each level, so that several players ticking on
     * the same tick clean up only once.
     */
    private static final Map<ServerLevel, Long> LAST_RING_CLEANUP = new WeakHashMap<>();
    /**
     * Keyed by the aggressor's UUID. While an entry exists, scheduleVillageAlarm ignores any
     * further attacks by that player.
     */
    private static final Map<UUID, VillageAlarm> VILLAGE_ALARMS = new HashMap<>();
    /**
     * Holds the tick up to which a rung alarm finishes instead of seizing the body. A ritual ring
     * sets it to now + 40.
     */
    private static final Map<UUID, Long> REMOVAL_SUPPRESS_UNTIL = new HashMap<>();

    private SymbioteFearEvents() {}

    /**
     * Variants that do not react to sound cues at all: no stress, no forced
     * tendrils, no bell reactions.
     */
    private static boolean isSoundImmune(ServerPlayer player) {
        // A null player counts as not immune, and isBellOverride checks for null itself before
        // calling here.
        if (player == null) return false;
        SymbioteVariant v = SymbioteVariant.forPlayer(player);
        return v == SymbioteVariant.VIRELLE
            || v == SymbioteVariant.THALASEL
            || v == SymbioteVariant.VAELTHORN;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only per-player entries are dropped here. RINGING is kept per level and expires on its
        // own schedule.
        UUID id = event.getEntity().m_20148_();
        VILLAGE_ALARMS.remove(id);
        REMOVAL_SUPPRESS_UNTIL.remove(id);
    }

    /**
     * Returns true when this player's own alarm has rung, or when any remembered bell is still
     * inside its window and within 40 blocks. The distance is the squared distance between block
     * positions, compared against 1600.
     */
    public static boolean isBellOverride(ServerPlayer player) {
        if (player == null || isSoundImmune(player)) return false;
        VillageAlarm alarm = VILLAGE_ALARMS.get(player.m_20148_());
        // After the alarm's bell has rung, the override holds for the rest of the alarm at any
        // distance.
        if (alarm != null && alarm.rang) return true;
        Map<BlockPos, Long> ringing = RINGING.get(player.m_284548_());
        if (ringing == null || ringing.isEmpty()) return false;

        long now = player.m_284548_().m_46467_();
        for (Map.Entry<BlockPos, Long> entry : ringing.entrySet()) {
            // An entry counts while its expiry is at or after now. For example, a ring at tick
            // 1000 stores 1080 and keeps the override through tick 1080.
            if (entry.getValue() >= now && player.m_20183_().m_123331_(entry.getKey()) <= BELL_REACTION_RADIUS * BELL_REACTION_RADIUS) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs once per server player per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        // floorMod keeps the result non-negative. Cleanup runs on level times that are multiples
        // of 20, and LAST_RING_CLEANUP keeps it to one run per level on that tick.
        if (Math.floorMod(now, 20L) == 0L && LAST_RING_CLEANUP.getOrDefault(level, Long.MIN_VALUE) != now) {
            LAST_RING_CLEANUP.put(level, now);
            cleanupRinging(level, now);
        }

        SymbioteProfile profile = SymbioteTracker.get(level).peek(player.m_20148_());
        // A host that is not bonded loses any pending alarm, so tickVillageAlarm only ever runs
        // for bonded hosts.
        if (profile == null || !profile.stage.isBonded()) {
            VILLAGE_ALARMS.remove(player.m_20148_());
            return;
        }

        // The alarm advances before the Maul check, so Maul hosts still go through alarms even
        // though they skip the rest of this tick.
        tickVillageAlarm(player, level, profile, now);
        // Maul skips the rest of the fear tick.
        SymbioteVariant vBellGate = SymbioteVariant.forPlayer(player);
        if (vBellGate == SymbioteVariant.MAUL) return;
        // Sound-immune variants and Desicorian never get the bell override.
        boolean deafToSound = isSoundImmune(player)
                || vBellGate == SymbioteVariant.DESICORIAN;
        // Computed once here and reused by the fire check and the hiding check below.
        boolean bellOverride = !deafToSound && isBellOverride(player);

        if (bellOverride) {
            // The same marked or unmarked split appears in ringBell. Marked hosts are forced
            // furled and cleared, and all others get the mantle raised with a duration argument of
            // 100.
            if (RavokState.isMarked(player)) {
                profile.mantleFurled = true;
                profile.livingArmorActive = false;
                profile.bodySeized = false;
                TendrilMantle.hardClear(player, level);
            } else {
                profile.mantleFurled = false;
                TendrilMantle.ensureUp(player, level, profile, 100);
            }
        }

        // Bonded players hate fire; Netherrack is exempt.
        if (Math.floorMod(now + player.m_19879_(), 20L) == 0L
                && vBellGate != SymbioteVariant.NETHERRACK) {
            tickFireFear(player, level, profile, now, bellOverride);
        }

        if (Math.floorMod(now + player.m_19879_(), 40L) == 0L) {
            tickAmbientComplaints(player, level, profile, now);
        }

        // Full hiding suppresses living-armor and tentacle display, unless a
        // bell override or Vaelthorn's emergency visibility override is active.
        if (profile.fullHiding && !bellOverride
                && !VaelthornEvents.isEmergencyVisibilityOverride(player)) {
            // Records whether anything was showing, so that hardClear runs on the very tick hiding
            // takes hold. After that, it repeats only on the staggered 40-tick beat.
            boolean neededActiveCleanup = profile.livingArmorActive || !profile.mantleFurled || profile.bodySeized;
            profile.livingArmorActive = false;
            profile.mantleFurled = true;
            profile.bodySeized = false;
            if (neededActiveCleanup || Math.floorMod(now + player.m_19879_(), 40L) == 0L) {
                TendrilMantle.hardClear(player, level);
            }
            // Climbing, tentacle autonomy and helper state are cleared every tick that hiding
            // applies, not only once.
            ClimbingState.forceDisableForHiding(player);
            SymbioteTentacleAutonomy.clear(player.m_20148_());
            // Going dormant also drops any floating held item.
            SymbioteHelper.clear(player.m_20148_());
        }
    }

    /**
     * Reacts to every bell sound played on the server.
     */
    @SubscribeEvent
    public static void onBellSound(PlayLevelSoundEvent.AtPosition event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getSound() == null || event.getPosition() == null) return;
        // Compares the sound locations rather than the holder objects, so any holder for the bell
        // sound matches.
        boolean isBell = event.getSound().m_203334_().m_11660_().equals(SoundEvents.f_11699_.m_11660_());
        if (!isBell) return;
        BlockPos pos = BlockPos.m_274446_(event.getPosition());
        // Skip bells that were already handled within their memory window.
        Map<BlockPos, Long> tracked = RINGING.get(level);
        long now = level.m_46467_();
        // ringBell writes the position before it plays its own alarm sound, so any sound event
        // that ring raises finds the fresh entry and is skipped here.
        if (tracked != null && tracked.getOrDefault(pos, Long.MIN_VALUE) >= now) return;
        ringBell(level, pos, null, false, false);
    }

    @SubscribeEvent
    public static void onBellUse(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Right-clicks on any other block leave the event untouched.
        if (!level.m_8055_(event.getPos()).m_60713_(Blocks.f_50680_)) return;
        SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
        // A cluster of 4-6 bells around a bonded host forms the removal ritual.
        int nearbyBells = profile.stage.isBonded() ? countNearbyBells(level, player.m_20183_(), 6, 3) : 0;
        boolean removalRitualBellCluster = !isSoundImmune(player)
                && nearbyBells >= RITUAL_MIN_BELLS
                && nearbyBells <= RITUAL_MAX_BELLS;
        if (removalRitualBellCluster && profile.stage.isBonded()) {
            long now = level.m_46467_();
            // For example, with the last counted ring at tick 500, a click at 560 gives 60 < 100.
            // That click is consumed with no ring and no count.
            if (now - profile.bellRemovalLastRingTick < RITUAL_RING_DEBOUNCE) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);
                return;
            }
        }
        // Every click still rings for everyone nearby. For a ritual ring, the clicker's bell line
        // is suppressed because the removal line below replaces it.
        ringBell(level, event.getPos(), player, false, removalRitualBellCluster);
        // Unbonded players only ring the bell and never touch the ritual state.
        if (!profile.stage.isBonded()) return;

        if (removalRitualBellCluster) {
            long now = level.m_46467_();
            profile.bellRemovalLastRingTick = now;
            // Capped so the counter can never pass the required total. For example, 19 + 1 gives
            // 20 and triggers the detach.
            profile.bellRemovalRings = Math.min(RITUAL_REQUIRED_RINGS, profile.bellRemovalRings + 1);
            // Gives 40 ticks during which a rung village alarm finishes instead of seizing the
            // host.
            REMOVAL_SUPPRESS_UNTIL.put(player.m_20148_(), now + 40L);
            profile.bodySeized = false;
            ModNetwork.sendGuiMessageRaw(player, SymbioteFearLines.removal(player.m_217043_()) + "  [" + profile.bellRemovalRings + "/" + RITUAL_REQUIRED_RINGS + "]");
            // If detachByBells fails to spawn the mass, the counter stays at 20, so the next
            // ritual ring tries the detach again.
            if (profile.bellRemovalRings >= RITUAL_REQUIRED_RINGS) {
                detachByBells(player, level, profile);
            } else {
                SymbioteTracker.get(level).persist(player);
                ModNetwork.syncToPlayer(level, player);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        DamageSource source = event.getSource();
        // The attacker is the entity returned by m_7639_. The Fire Aspect check below also
        // requires m_7640_ to be that same entity.
        Entity directAttacker = source.m_7639_();
        LivingEntity attacker = directAttacker instanceof LivingEntity living ? living : null;

        // Fire Aspect melee hits deal 8 extra damage to non-Vaelthorn symbiote
        // masses and bonded hosts, unless the damage is already fire damage.
        boolean hasFireAspect = attacker != null
                && source.m_7640_() == directAttacker
                && EnchantmentHelper.m_44843_(Enchantments.f_44981_, attacker.m_21205_()) > 0;
        // The bonus is skipped when the damage already carries the fire tag, so fire damage is
        // never boosted by this rule.
        if (hasFireAspect && !source.m_269533_(DamageTypeTags.f_268745_)
                && ((victim instanceof SymbioteMassEntity s && s.getVariant() != SymbioteVariant.VAELTHORN)
                    || (victim instanceof ServerPlayer p && isBonded(p)
                        && SymbioteVariant.forPlayer(p) != SymbioteVariant.VAELTHORN))) {
            event.setAmount(event.getAmount() + 8.0F);
        }

        // Maul, Netherrack and Vaelthorn hosts take no fear from this hit. For every other bonded
        // host, a fire-tagged hit or a Fire Aspect hit adds 6 stress.
        if (victim instanceof ServerPlayer player && isBonded(player)
                && SymbioteVariant.forPlayer(player) != SymbioteVariant.MAUL
                && SymbioteVariant.forPlayer(player) != SymbioteVariant.NETHERRACK
                && SymbioteVariant.forPlayer(player) != SymbioteVariant.VAELTHORN
                && (source.m_269533_(DamageTypeTags.f_268745_) || hasFireAspect)) {
            SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
            profile.addStress(6);
            maybeFireLine(player, player.m_284548_().m_46467_());
            // Flee from the attacker, or else from the nearest fire block.
            Vec3 hazard = attacker != null ? attacker.m_20182_() : nearestFireHazard(player.m_284548_(), player.m_20183_(), 5);
            // Agent hosts still gain stress and a fire line but never flee. An escape already
            // running is not restarted.
            if (SymbioteVariant.forPlayer(player) != SymbioteVariant.AGENT && !FirePanicEscape.isActive(player.m_20148_())) {
                FirePanicEscape.start(player, player.m_284548_(), profile, hazard);
            }
        } else if (victim instanceof SymbioteMassEntity symbiote
                && symbiote.getVariant() != SymbioteVariant.VAELTHORN
                && (source.m_269533_(DamageTypeTags.f_268745_) || hasFireAspect)) {
            // Vaelthorn masses do not panic from fire.
            Vec3 hazard = attacker != null ? attacker.m_20182_() : symbiote.m_9236_() instanceof ServerLevel sl ? nearestFireHazard(sl, symbiote.m_20183_(), 5) : null;
            symbiote.panicAwayFrom(hazard, 70);
        }

        // Hurting a villager and killing it can both schedule an alarm. The containsKey check in
        // scheduleVillageAlarm keeps only the first one.
        if (victim instanceof Villager villager && attacker instanceof ServerPlayer aggressor && isBonded(aggressor)) {
            scheduleVillageAlarm(aggressor, villager);
        }
    }

    @SubscribeEvent
    public static void onVillagerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Villager villager)) return;
        if (!(event.getSource().m_7639_() instanceof ServerPlayer aggressor) || !isBonded(aggressor)) return;
        scheduleVillageAlarm(aggressor, villager);
    }

    /**
     * Matches Fire Aspect, or any item whose registry path contains one of these words. The
     * namespace is ignored, so an item such as soul_campfire or another mod's ember_sword matches.
     */
    public static boolean isFireRelatedItem(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return false;
        if (EnchantmentHelper.m_44843_(Enchantments.f_44981_, stack) > 0) return true;
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).m_135815_();
        return id.contains("fire")
                || id.contains("flame")
                || id.contains("lava")
                || id.contains("magma")
                || id.contains("blaze")
                || id.contains("torch")
                || id.contains("campfire")
                || id.contains("flint_and_steel")
                || id.contains("inferno")
                || id.contains("burning")
                || id.contains("ember");
    }

    /**
     * A null state is not a hazard. Only the exact blocks listed count, not their tags.
     */
    public static boolean isFireHazard(BlockState state) {
        if (state == null) return false;
        return state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_49991_)
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_);
    }

    /**
     * Runs every 40 ticks per player. It adds small amounts of stress and a chat line when a bell
     * or fire is near.
     */
    private static void tickAmbientComplaints(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        // Deaf-to-sound hosts (Virelle, Thalasel, Vaelthorn) never "hear" the bell —
        // no chat line, no stress.
        if (!isSoundImmune(player) && hasNearbyBell(level, player.m_20183_(), 10)) {
            long last = player.getPersistentData().m_128454_(LAST_BELL_LINE);
            // The gap is at least 140 ticks plus a random term drawn each check, so repeated lines
            // do not land at a fixed rhythm.
            if (now - last >= 140L + player.m_217043_().m_188503_(100)) {
                player.getPersistentData().m_128356_(LAST_BELL_LINE, now);
                profile.addStress(1);
                ModNetwork.sendGuiMessageRaw(player, SymbioteFearLines.bell(player.m_217043_()));
            }
        }

        // Being in the dimension compared here counts as fire by itself, and it also doubles the
        // stress to 2.
        boolean fireNearby = level.m_46472_().equals(Level.f_46429_)
                || nearestFireHazard(level, player.m_20183_(), 6) != null
                || isFireRelatedItem(player.m_21205_())
                || isFireRelatedItem(player.m_21206_())
                || nearbyHeldFireItem(level, player);
        if (fireNearby) {
            // LAST_FIRE_LINE is shared with maybeFireLine, so burn lines and ambient fire lines
            // throttle each other.
            long last = player.getPersistentData().m_128454_(LAST_FIRE_LINE);
            if (now - last >= 140L + player.m_217043_().m_188503_(100)) {
                player.getPersistentData().m_128356_(LAST_FIRE_LINE, now);
                profile.addStress(level.m_46472_().equals(Level.f_46429_) ? 2 : 1);
                ModNetwork.sendGuiMessageRaw(player, SymbioteFearLines.fire(player.m_217043_()));
            }
        }
    }

    /**
     * Runs every 20 ticks for bonded hosts other than Maul and Netherrack. It only acts when the
     * host is burning or standing in or on a fire hazard.
     */
    private static void tickFireFear(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now, boolean bellOverride) {
        // Agent and Vaelthorn do not panic from standing in fire.
        SymbioteVariant fearVariant = SymbioteVariant.forPlayer(player);
        if (fearVariant == SymbioteVariant.AGENT || fearVariant == SymbioteVariant.VAELTHORN) return;
        // Checks the player's own flags, the block at the feet and the block directly below.
        boolean inFire = player.m_6060_()
                || player.m_20077_()
                || isFireHazard(level.m_8055_(player.m_20183_()))
                || isFireHazard(level.m_8055_(player.m_20183_().m_7495_()));
        if (!inFire) return;
        profile.addStress(1);
        maybeFireLine(player, now);
        // A new escape starts only when none is active, so a host standing in fire keeps a single
        // escape running.
        if (!FirePanicEscape.isActive(player.m_20148_())) {
            Vec3 hazard = nearestFireHazard(level, player.m_20183_(), 6);
            FirePanicEscape.start(player, level, profile, hazard);
        }
    }

    private static void maybeFireLine(ServerPlayer player, long now) {
        long last = player.getPersistentData().m_128454_(LAST_FIRE_LINE);
        // At most one fire line every 80 ticks, counted from the last line of either kind.
        if (now - last < 80L) return;
        player.getPersistentData().m_128356_(LAST_FIRE_LINE, now);
        ModNetwork.sendGuiMessageRaw(player, SymbioteFearLines.fire(player.m_217043_()));
    }

    /**
     * The shared path for every ring: player clicks, bell sounds and villager alarms. It records
     * the expiry first so that isBellOverride and the duplicate check in onBellSound see this
     * ring.
     */
    private static void ringBell(ServerLevel level, BlockPos pos, @Nullable Entity source, boolean villageAlarm, boolean suppressSourceDialogue) {
        Map<BlockPos, Long> map = RINGING.computeIfAbsent(level, ignored -> new HashMap<>());
        map.put(pos.m_7949_(), level.m_46467_() + BELL_MEMORY_TICKS);
        BlockState state = level.m_8055_(pos);
        // Only alarm rings play the sound and swing the bell here. Clicks and sound events already
        // come with their own ring.
        if (state.m_60713_(Blocks.f_50680_) && villageAlarm) {
            // Play the ring sound and swing the bell for a villager's alarm.
            level.m_5594_(null, pos, SoundEvents.f_11699_, SoundSource.BLOCKS, 2.0F, 0.82F);
            level.m_7696_(pos, state.m_60734_(), 1, Direction.NORTH.m_122411_());
        }
        AABB area = new AABB(pos).m_82400_(BELL_REACTION_RADIUS);
        // The box reaches 40 blocks past the bell block on every axis, about 81 blocks wide, and
        // holds only bonded players.
        for (ServerPlayer player : level.m_6443_(ServerPlayer.class, area, SymbioteFearEvents::isBonded)) {
            // Vaelthorn comments on the noise even though it is otherwise immune.
            if (SymbioteVariant.forPlayer(player) == SymbioteVariant.VAELTHORN) {
                VaelthornEvents.commentSoundAnnoyance(player);
            }
            // Vaelthorn hosts are sound-immune, so they make their comment and then stop here with
            // no stress or tendrils.
            if (isSoundImmune(player)) continue;
            SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(player);
            SymbioteVocalEvents.playDistress(player);
            if (SymbioteVariant.forPlayer(player) == SymbioteVariant.ROSE) {
                RoseEvents.reactToLoudNoise(player, Vec3.m_82512_(pos), "bell");
            }
            if (RavokState.isMarked(player)) {
                profile.mantleFurled = true;
                profile.livingArmorActive = false;
                profile.bodySeized = false;
                TendrilMantle.hardClear(player, level);
            } else {
                profile.mantleFurled = false;
                TendrilMantle.ensureUp(player, level, profile, 100);
            }
            // Each ring adds 4 stress. In a 20-ring ritual, a host who stays in range gains 80
            // from the rings alone.
            profile.addStress(4);
            // The bell line is skipped only when dialogue suppression is on and this player is the
            // one who rang.
            if (!suppressSourceDialogue || source == null || !player.m_20148_().equals(source.m_20148_())) {
                ModNetwork.sendGuiMessageRaw(player, SymbioteFearLines.bell(player.m_217043_()));
            }
            // Saved and synced for each host, because the mantle and stress changes must reach the
            // client right away.
            SymbioteTracker.get(level).persist(player);
            ModNetwork.syncToPlayer(level, player);
        }
        for (SymbioteMassEntity mass : level.m_6443_(SymbioteMassEntity.class, area, Entity::m_6084_)) {
            // Deaf-to-sound variants — including Vaelthorn — don't flee bells.
            if (mass.getVariant() != SymbioteVariant.VIRELLE
                    && mass.getVariant() != SymbioteVariant.THALASEL
                    && mass.getVariant() != SymbioteVariant.VAELTHORN) {
                mass.panicAwayFrom(Vec3.m_82512_(pos), 90);
            }
        }
    }

    /**
     * Picks the bell nearest the victim within 32 blocks across and 8 up or down. The ringer is
     * the live villager, other than the victim, closest to that bell within 32 by 12 by 32. Any
     * failure schedules nothing. The current mantle state is stored so finishAlarm can restore it.
     */
    private static void scheduleVillageAlarm(ServerPlayer aggressor, Villager victim) {
        if (aggressor == null || victim == null || VILLAGE_ALARMS.containsKey(aggressor.m_20148_())) return;
        if (isSoundImmune(aggressor)) return;
        if (SymbioteVariant.forPlayer(aggressor) == SymbioteVariant.AGENT) return;
        ServerLevel level = aggressor.m_284548_();
        BlockPos bell = findNearestBell(level, victim.m_20183_(), 32, 8);
        if (bell == null) return;
        Villager ringer = level.m_6443_(Villager.class, new AABB(bell).m_82377_(32.0, 12.0, 32.0), v -> v.m_6084_() && v != victim).stream()
                .min(Comparator.comparingDouble(v -> v.m_20238_(Vec3.m_82512_(bell))))
                .orElse(null);
        if (ringer == null) return;
        SymbioteProfile profile = SymbioteTracker.get(level).getOrLoad(aggressor);
        VILLAGE_ALARMS.put(aggressor.m_20148_(), new VillageAlarm(bell.m_7949_(), ringer.m_20148_(), profile.mantleFurled));
    }

    /**
     * Moves through three phases, one step per tick: a villager walks to the bell and rings it,
     * the seized host hunts and kills that villager, then the host breaks the bell. Removing the
     * bell ends the alarm in any phase.
     */
    private static void tickVillageAlarm(ServerPlayer player, ServerLevel level, SymbioteProfile profile, long now) {
        VillageAlarm alarm = VILLAGE_ALARMS.get(player.m_20148_());
        if (alarm == null) return;
        // Sound-immune hosts drop any pending alarm.
        if (isSoundImmune(player)) {
            VILLAGE_ALARMS.remove(player.m_20148_());
            return;
        }
        Villager ringer = entityVillager(level, alarm.ringerId);
        // Checked before anything else, so a bell that was broken or replaced ends the alarm in
        // any phase.
        if (!level.m_8055_(alarm.bellPos).m_60713_(Blocks.f_50680_)) {
            finishAlarm(player, level, profile, alarm);
            return;
        }
        if (!alarm.rang) {
            // If the ringer is missing or dead before ringing, the alarm is dropped without a
            // finish, since nothing was seized yet.
            if (ringer == null || !ringer.m_6084_()) {
                VILLAGE_ALARMS.remove(player.m_20148_());
                return;
            }
            ringer.m_21573_().m_26519_(alarm.bellPos.m_123341_() + 0.5, alarm.bellPos.m_123342_(), alarm.bellPos.m_123343_() + 0.5, 1.18);
            ringer.m_21563_().m_24946_(alarm.bellPos.m_123341_() + 0.5, alarm.bellPos.m_123342_() + 0.5, alarm.bellPos.m_123343_() + 0.5);
            // 2.8 squared is 7.84 in squared distance to the bell's center. Reaching it counts as
            // ringing.
            if (ringer.m_20238_(Vec3.m_82512_(alarm.bellPos)) <= 2.8 * 2.8) {
                alarm.rang = true;
                ringBell(level, alarm.bellPos, ringer, true, false);
                if (RavokState.isMarked(player)) {
                    finishAlarm(player, level, profile, alarm);
                } else if (SymbioteVariant.forPlayer(player) == SymbioteVariant.ROSE) {
                    // Rose only hears the ring: no body seizure, no leap, no feeding.
                    VILLAGE_ALARMS.remove(player.m_20148_());
                    SymbioteTracker.get(level).persist(player);
                    ModNetwork.syncToPlayer(level, player);
                } else if (REMOVAL_SUPPRESS_UNTIL.getOrDefault(player.m_20148_(), 0L) <= now) {
                    profile.bodySeized = true;
                    profile.mantleFurled = false;
                    TendrilMantle.ensureUp(player, level, profile, BELL_BREAK_TICKS + 160);
                    leapToward(player, ringer.m_20182_(), 1.35, 0.48);
                } else {
                    finishAlarm(player, level, profile, alarm);
                }
            }
            // Returning keeps the ringing phase separate from the hunt, which starts on the next
            // tick.
            return;
        }
        if (RavokState.isMarked(player)) {
            finishAlarm(player, level, profile, alarm);
            return;
        }

        // The seizure is re-applied every tick, and the mantle is renewed with 80 each time so it
        // never lapses mid-alarm.
        profile.bodySeized = true;
        profile.mantleFurled = false;
        TendrilMantle.ensureUp(player, level, profile, 80);

        if (!alarm.ateRinger) {
            if (ringer == null || !ringer.m_6084_()) {
                alarm.ateRinger = true;
            } else {
                // Beyond 2.2 blocks the host is steered toward the ringer each tick. On ticks
                // where now mod 18 is 0 it also leaps.
                if (player.m_20280_(ringer) > 2.2 * 2.2) {
                    steerHost(player, ringer.m_20182_(), 0.82);
                    if (now % 18L == 0L) leapToward(player, ringer.m_20182_(), 1.05, 0.34);
                    return;
                }
                alarm.ateRinger = true;
                // The damage exceeds the ringer's maximum health by 40. If the ringer died first,
                // the hunt counts as done without any feeding.
                ringer.m_6469_(level.m_269111_().m_269075_(player), ringer.m_21233_() + 40.0F);
                level.m_8767_(ParticleTypes.f_123798_, ringer.m_20185_(), ringer.m_20186_() + 1.0, ringer.m_20189_(), 16, 0.35, 0.55, 0.35, 0.08);
                level.m_5594_(null, ringer.m_20183_(), SoundEvents.f_11912_, SoundSource.NEUTRAL, 1.2F, 0.55F);
                profile.addHunger(30);
                // Stamina gains the larger of 20 and an eighth of the maximum, capped at the
                // maximum. A maximum of 200 gives 25, and a maximum of 100 gives 20.
                profile.stamina = Math.min(profile.staminaMax(), profile.stamina + Math.max(20, profile.staminaMax() / 8));
            }
            return;
        }

        Vec3 bell = Vec3.m_82512_(alarm.bellPos);
        // The host is steered back to within 3 blocks of the bell before any break progress
        // counts.
        if (player.m_20182_().m_82557_(bell) > 3.0 * 3.0) {
            steerHost(player, bell, 0.62);
            return;
        }

        // Velocity is cut to 12 percent every tick, which holds the host in place while it breaks
        // the bell.
        player.m_20256_(player.m_20184_().m_82490_(0.12));
        player.f_19864_ = true;
        alarm.breakTicks++;
        if (alarm.breakTicks % 40 == 0) {
            level.m_5594_(null, alarm.bellPos, SoundEvents.f_11668_, SoundSource.BLOCKS, 0.55F, 0.55F + player.m_217043_().m_188501_() * 0.15F);
            level.m_8767_(ParticleTypes.f_123797_, bell.f_82479_, bell.f_82480_, bell.f_82481_, 7, 0.35, 0.35, 0.35, 0.05);
        }
        // The crack stage runs from 0 to 9. For example, 300 of 600 ticks gives 3000 / 600 = 5,
        // and the cap keeps it at 9 at the last step.
        int crack = Math.min(9, alarm.breakTicks * 10 / BELL_BREAK_TICKS);
        level.m_6801_(player.m_19879_(), alarm.bellPos, crack);
        if (alarm.breakTicks >= BELL_BREAK_TICKS) {
            // The crack overlay is cleared before the bell is destroyed with drops, credited to
            // the player.
            level.m_6801_(player.m_19879_(), alarm.bellPos, -1);
            level.m_46953_(alarm.bellPos, true, player);
            finishAlarm(player, level, profile, alarm);
        }
    }

    /**
     * Ends an alarm in any phase. It clears the crack overlay and the seizure, and refurls the
     * mantle if it was furled when the alarm began or the host is fully hiding.
     */
    private static void finishAlarm(ServerPlayer player, ServerLevel level, SymbioteProfile profile, VillageAlarm alarm) {
        level.m_6801_(player.m_19879_(), alarm.bellPos, -1);
        profile.bodySeized = false;
        profile.mantleFurled = alarm.mantleWasFurled || profile.fullHiding;
        if (profile.mantleFurled) TendrilMantle.dismiss(player, level);
        VILLAGE_ALARMS.remove(player.m_20148_());
        SymbioteTracker.get(level).persist(player);
        ModNetwork.syncToPlayer(level, player);
    }

    /**
     * Spawns a mass that carries the host's variant, identity and predator growth. It lands 1.6
     * blocks ahead on the horizontal look direction, faces back toward the host, and starts at 20
     * percent health, minimum 1. Host state is reset only after the spawn succeeds.
     */
    private static void detachByBells(ServerPlayer player, ServerLevel level, SymbioteProfile profile) {
        SymbioteVariant variant = SymbioteVariant.forPlayer(player);
        int predatorGrowth = profile.predatorConsumedSymbiotes;
        SymbioteMassEntity mass = ModEntities.SYMBIOTE_MASS.get().m_20615_(level);
        // If the entity cannot be created, the host stays bonded and no message is sent.
        if (mass == null) return;
        mass.markPreviouslyBonded(player, profile);
        mass.setVariant(variant);
        mass.setSymbioteIdentity(profile.symbioteId);
        if (variant.mobPhenotype() == SymbioteVariant.MobPhenotype.PREDATOR) {
            mass.setConsumedSymbiotesForContainment(predatorGrowth);
        }
        Vec3 side = player.m_20154_();
        Vec3 horizontal = new Vec3(side.f_82479_, 0.0, side.f_82481_);
        // When the player looks nearly straight up or down, the horizontal look direction is close
        // to zero, so the mass goes toward positive Z instead.
        if (horizontal.m_82556_() < 0.001) horizontal = new Vec3(0.0, 0.0, 1.0);
        horizontal = horizontal.m_82541_();
        Vec3 drop = player.m_20182_().m_82549_(horizontal.m_82490_(1.6)).m_82520_(0.0, 0.15, 0.0);
        mass.m_7678_(drop.f_82479_, drop.f_82480_, drop.f_82481_, player.m_146908_() + 180.0F, 0.0F);
        mass.m_21153_(Math.max(1.0F, mass.m_21233_() * 0.20F));
        mass.setRemovalWeaknessTicks(REMOVED_WEAK_TICKS);
        // If the spawn fails, the profile is left untouched and the player is told the host
        // remains bonded.
        if (!level.m_7967_(mass)) {
            ModNetwork.sendGuiMessageRaw(player, "The symbiote could not separate safely and remains bonded.");
            return;
        }
        profile.passiveAttackEnabled = false;
        if (profile.livingArmorActive) LivingArmor.forceOff(player, level, profile);
        TendrilMantle.hardClear(player, level);
        SymbioteTentacleAutonomy.clear(player.m_20148_());
        SymbioteHelper.clear(player.m_20148_());
        SymbioteGrantUtil.clearAll(player);
        // Swapping in a fresh profile ends the bond and also resets the ritual counter.
        SymbioteTracker.get(level).replace(player, new SymbioteProfile());
        REMOVAL_SUPPRESS_UNTIL.remove(player.m_20148_());
        VILLAGE_ALARMS.remove(player.m_20148_());
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12388_, SoundSource.NEUTRAL, 1.2F, 0.42F);
        level.m_8767_(ParticleTypes.f_123765_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 35, 0.55, 0.75, 0.55, 0.03);
        ModNetwork.sendGuiMessageRaw(player, "The symbiote tears itself free, exhausted and unable to bond for ten minutes.");
    }

    /**
     * Called at most once per level every 20 ticks. Emptied per-level maps are removed, and
     * suppression entries are kept until 200 ticks after they expire.
     */
    private static void cleanupRinging(ServerLevel level, long now) {
        Map<BlockPos, Long> map = RINGING.get(level);
        if (map != null) {
            map.entrySet().removeIf(e -> e.getValue() < now);
            if (map.isEmpty()) RINGING.remove(level);
        }
        REMOVAL_SUPPRESS_UNTIL.entrySet().removeIf(e -> e.getValue() < now - 200L);
    }

    /**
     * getOrLoad is used, unlike the peek in onPlayerTick, so the profile is loaded when needed.
     */
    private static boolean isBonded(ServerPlayer player) {
        SymbioteProfile profile = SymbioteTracker.get(player.m_284548_()).getOrLoad(player);
        return profile != null && profile.stage.isBonded();
    }

    /**
     * Scans (2r+1) by (2v+1) by (2r+1) blocks, which is 1183 for the ritual's 6 and 3. Counting
     * stops after 7, so it never reports more than 7.
     */
    private static int countNearbyBells(ServerLevel level, BlockPos center, int radius, int vertical) {
        int count = 0;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -vertical, -radius), center.m_7918_(radius, vertical, radius))) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_50680_)) count++;
            if (count > RITUAL_MAX_BELLS) break;
        }
        return count;
    }

    /**
     * With radius 10 and vertical 5, this reads 21 x 11 x 21 = 4851 blocks per ambient check.
     */
    private static boolean hasNearbyBell(ServerLevel level, BlockPos center, int radius) {
        return findNearestBell(level, center, radius, 5) != null;
    }

    @Nullable
    private static BlockPos findNearestBell(ServerLevel level, BlockPos center, int radius, int vertical) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -vertical, -radius), center.m_7918_(radius, vertical, radius))) {
            if (!level.m_8055_(pos).m_60713_(Blocks.f_50680_)) continue;
            double d = center.m_123331_(pos);
            if (d < bestD) {
                bestD = d;
                best = pos.m_7949_();
            }
        }
        return best;
    }

    @Nullable
    private static Vec3 nearestFireHazard(ServerLevel level, BlockPos center, int radius) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -3, -radius), center.m_7918_(radius, 3, radius))) {
            if (!isFireHazard(level.m_8055_(pos))) continue;
            double d = center.m_123331_(pos);
            if (d < bestD) {
                bestD = d;
                best = pos.m_7949_();
            }
        }
        return best == null ? null : Vec3.m_82512_(best);
    }

    /**
     * Looks within 6 blocks of the host's box for other live players holding a fire item in either
     * hand, or for dropped fire items.
     */
    private static boolean nearbyHeldFireItem(ServerLevel level, ServerPlayer host) {
        AABB box = host.m_20191_().m_82400_(6.0);
        for (ServerPlayer other : level.m_6443_(ServerPlayer.class, box, o -> o != host && o.m_6084_())) {
            if (isFireRelatedItem(other.m_21205_()) || isFireRelatedItem(other.m_21206_())) return true;
        }
        for (ItemEntity item : level.m_6443_(ItemEntity.class, box, Entity::m_6084_)) {
            if (isFireRelatedItem(item.m_32055_())) return true;
        }
        return false;
    }

    /**
     * Sets horizontal speed toward the target to the given magnitude. Vertical speed is at least
     * the given value but keeps a larger upward speed. It does nothing when the target is directly
     * above or below.
     */
    private static void leapToward(ServerPlayer player, Vec3 target, double horizontal, double vertical) {
        Vec3 delta = target.m_82546_(player.m_20182_());
        Vec3 flat = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
        if (flat.m_82556_() < 0.001) return;
        flat = flat.m_82541_().m_82490_(horizontal);
        player.m_20334_(flat.f_82479_, Math.max(vertical, player.m_20184_().f_82480_), flat.f_82481_);
        player.f_19864_ = true;
    }

    /**
     * Unlike leapToward, it never adds lift. On the ground it only stops downward speed, and in
     * the air it keeps the current vertical speed.
     */
    private static void steerHost(ServerPlayer player, Vec3 target, double speed) {
        Vec3 delta = target.m_82546_(player.m_20182_());
        Vec3 flat = new Vec3(delta.f_82479_, 0.0, delta.f_82481_);
        if (flat.m_82556_() < 0.001) return;
        flat = flat.m_82541_().m_82490_(speed);
        player.m_20334_(flat.f_82479_, player.m_20096_() ? Math.max(0.0, player.m_20184_().f_82480_) : player.m_20184_().f_82480_, flat.f_82481_);
        player.f_19864_ = true;
    }

    @Nullable
    private static Villager entityVillager(ServerLevel level, UUID id) {
        Entity entity = id == null ? null : level.m_8791_(id);
        return entity instanceof Villager villager ? villager : null;
    }

    /**
     * Progress flags for one alarm, changed in place by tickVillageAlarm: rang, then ateRinger,
     * then breakTicks counting up to BELL_BREAK_TICKS.
     */
    private static final class VillageAlarm {
        final BlockPos bellPos;
        final UUID ringerId;
        final boolean mantleWasFurled;
        boolean rang;
        boolean ateRinger;
        int breakTicks;

        VillageAlarm(BlockPos bellPos, UUID ringerId, boolean mantleWasFurled) {
            this.bellPos = bellPos;
            this.ringerId = ringerId;
            this.mantleWasFurled = mantleWasFurled;
        }
    }
}
